// Stand-in for the Facebook Audience Network SDK: the AdChoices mark of a native ad.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

/**
 * A placeholder image in place of the mark.
 */
public class AdChoicesView extends ImageView {

    public AdChoicesView(Context context, NativeAdBase ad, boolean expandable) {
        super(context);
        setImageDrawable(new ColorDrawable(Color.GRAY));
    }
}
