/*
 * Image-cache listener that waits for one preview page's thumbnail, decodes it from its cache path
 * and shows a blurred copy in that page's holder. Callbacks for any other URL are ignored.
 */
package io.cymeria.hd.preview;

import android.app.Activity;
import android.graphics.Bitmap;

import io.cymeria.app.AppUtils;
import io.cymeria.app.BitmapBlurer;
import io.cymeria.app.ImageCache;
import io.cymeria.hd.model.Video;

public class BlurImageCallback implements ImageCache.ImageCacheListener {

    private Video item;
    private PreviewPagerAdapter.ViewHolder holder;
    private Activity activity;

    public BlurImageCallback(Video item, PreviewPagerAdapter.ViewHolder holder, final Activity activity) {
        this.item = item;
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void onImageLoaded(String url, final String cached) {
        // The cache can report any loaded URL, so only the one equal to this item's thumbnail is
        // used. A null thumbUrl never matches.
        if (null == item.thumbUrl || !item.thumbUrl.equals(url)) {
            return;
        }
        final String path = ImageCache.getInstance().getCachedPath(item.thumbUrl, item.key);
        final Bitmap b = AppUtils.decodeBitmap(path);
        holder.thumb.setImageBitmap(b);
        // The blurred bitmap, at radius 8f, replaces the plain one set on the line above.
        holder.thumb.setImageBitmap(BitmapBlurer.blur(activity, b, 8f));
    }
}
