/*
 * Builds the waterfall holder for a recycler view type by inflating its layout. Type 0 gives a
 * clickable video row and type 1 a native ad row with no click listener attached. Any other type
 * is logged and yields null, so callers must pass only these two types.
 */
package io.cymeria.hd.waterfall;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.cymeria.app.R;
import io.cymeria.hd.stats.AdItemFactory;

public class ViewHolderFactory {

    public static WaterfallViewHolder createViewHolder(final LayoutInflater inflater,
                                                final ViewGroup parent, int viewType, View.OnClickListener listener) {
        WaterfallViewHolder holder = null;
        switch (viewType) {
            case 0:
                View view = inflater.inflate(R.layout.video_item, parent, false);
                holder = new VideoViewHolder(view);
                ((VideoViewHolder)holder).setItemClickListener(listener);
                break;
            case 1:
                view = inflater.inflate(R.layout.facebook_native_ad, parent, false);
                holder = new AdItemFactory.AdItemHolder(view);
                break;
            default:
                Log.e("lwp-waterfall", "unsupported waterfall view item type!~");
                break;
        }
        return holder;
    }
}
