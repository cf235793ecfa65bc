/*
 * Recycler row for one video in the waterfall list. It shows the cached thumbnail, sizes the row
 * from the screen height and the video's scale, tags the view with its video, and shows a badge
 * for videos with a positive score. Because holders are reused, bind first resets the title, icon
 * and thumbnail, so nothing from a previous video shows.
 */
package io.cymeria.hd.waterfall;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.cymeria.app.AppUtils;
import io.cymeria.app.ImageCache;
import io.cymeria.app.R;
import io.cymeria.hd.model.Video;

public class VideoViewHolder extends WaterfallViewHolder {

    public ImageView thumbnail;
    public TextView title;
    /**
     * Looked up by id and may be absent from the layout, which is why bind checks it for null.
     */
    private TextView videoIdLabel;
    private ImageView preferredIcon;

    public VideoViewHolder(View itemView) {
        super(itemView);
        thumbnail = (ImageView) itemView.findViewById(R.id.thumb);
        title = (TextView) itemView.findViewById(R.id.title);
        this.videoIdLabel = (TextView) itemView.findViewById(R.id.video_id);
        this.preferredIcon = (ImageView) itemView.findViewById(R.id.video_preferred);
    }

    @Override
    public void bind(Video item) {
        this.title.setVisibility(View.GONE);
        this.preferredIcon.setBackgroundResource(R.drawable.transparent_dot);
        // Uses the thumbnail only if the image cache already has it on disk. Otherwise the bitmap
        // is cleared so a recycled row does not show an older image.
        final String cached = ImageCache.getInstance().getCachedPath(item.thumbUrl, item.key);
        if (null != cached) {
            thumbnail.setImageBitmap(AppUtils.decodeBitmap(cached));
        } else {
            thumbnail.setImageBitmap(null);
        }
        // Row height is the screen height divided by item.scale; for example, a 1920-pixel screen
        // and a scale of 2 give a 960-pixel row.
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                (int) (AppUtils.screenSize.y / item.scale)));
        itemView.setTag(item);
        if (null != videoIdLabel) {
            videoIdLabel.setText(item.id);
            videoIdLabel.setVisibility(View.INVISIBLE);
        }
        //set preferred icon
        if (itemView.getTag() == item && item.score != 0) {
            if (item.score > 0) {
                preferredIcon.setVisibility(View.VISIBLE);
                preferredIcon.setBackgroundResource(R.drawable.good_video);
            }
        }
    }

    /**
     * Attaches the listener to the whole row view. The clicked view's tag holds the bound video.
     */
    public void setItemClickListener(final View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }

}
