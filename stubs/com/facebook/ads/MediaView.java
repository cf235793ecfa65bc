// Stand-in for the Facebook Audience Network SDK: view for a native ad's media.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the placeholder image of the ad registered with it. Placeholder ads have no video, so the
 * listener is kept but never called.
 */
public class MediaView extends ImageView {

    private MediaViewListener listener = null;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MediaViewListener listener) {
        this.listener = listener;
    }
}
