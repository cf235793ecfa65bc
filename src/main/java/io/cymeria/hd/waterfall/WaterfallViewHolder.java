/*
 * Base for every waterfall row holder; subclasses fill the row from a Video in bind, and the
 * listener field starts as null.
 */
package io.cymeria.hd.waterfall;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.cymeria.app.VideoItemListFragment;
import io.cymeria.hd.model.Video;

public abstract class WaterfallViewHolder extends RecyclerView.ViewHolder {

    public VideoItemListFragment.VideoAdapter listener = null;

    public WaterfallViewHolder(View view) {
        super(view);
    }

    public abstract void bind(Video item);
}
