/*
 * Wraps native ad slots as Video entries so they can sit in a video list, and binds them into
 * waterfall cells. An AdItem looks up a Facebook native ad by its key, stamps it with its list
 * position and registers itself as the ad's listener. When the ad loads or fails, it asks the
 * attached VideoAdapter to refresh it. AdItemHolder gives the cell zero height until the ad is
 * loaded.
 */
package io.cymeria.hd.stats;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.briviria.admgr.AdBinder;
import com.briviria.admgr.AdManager;
import com.briviria.admgr.network.FacebookNativeAdapter;

import io.cymeria.app.AppUtils;
import io.cymeria.app.VideoItemListFragment;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.waterfall.WaterfallViewHolder;

public class AdItemFactory {
    public static Video createAdItem(Context context, String slotId, int index) {

        AdItem item = new AdItem();

        // A null or empty slotId leaves the key that Video already had.
        if ( slotId != null && slotId.length() > 0 ) {
            item.key = slotId;
        }

        // Set before loadAd so the ad that is found receives this position.
        item.position = index;
        item.loadAd();

        return item;
    }

   public static class AdItem extends Video implements FacebookNativeAdapter.FacebookNativeAdListener {

        FacebookNativeAdapter.FacebookNativeAd nativeAd = null;
        VideoItemListFragment.VideoAdapter listener = null;

        public int position = 0;

        AdItem() {
            rank = 1;
        }

        public void loadAd() {
            AdBinder binder = AdManager.getInstance().findNativeAdAny(key);
            if ( binder != null && binder instanceof FacebookNativeAdapter ) {
                nativeAd = ((FacebookNativeAdapter)binder).findAd(key);
            }

            if ( nativeAd != null ) {
                nativeAd.position = this.position;
                nativeAd.listener = this;
            }
        }

        public void setListener(VideoItemListFragment.VideoAdapter listener) {
            this.listener = listener;

            // Looked up again here because the ad may have become available since creation.
            loadAd();
        }

        @Override
        public void onLoaded() {
            if ( listener != null ) {
                listener.refreshItem(this);
            }
        }

        @Override
        public void onFailed() {
            if ( listener != null ) {
                listener.refreshItem(this);
            }
        }
    }

    public static class AdItemHolder extends WaterfallViewHolder {

        AdItem adItem = null;

        public AdItemHolder(View view) {
            super(view);
        }

        @Override
        public void bind(Video video) {
            // The cast assumes every video bound to this holder is an AdItem.
            adItem = (AdItem)video;
            adItem.setListener(listener);

            boolean loaded = false;
            if ( adItem.nativeAd != null && adItem.nativeAd.isLoaded() ) {
                loaded = true;
            }

            if ( loaded ) {
                adItem.nativeAd.bindView(this.itemView);
            }

            // A loaded ad gets the screen height divided by the item's scale, e.g. 1920 / 2.0
            // gives 960 pixels; otherwise height 0 hides the cell until refreshItem rebinds it.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    loaded ? (int)(AppUtils.screenSize.y / video.scale ) : 0 );

            this.itemView.setLayoutParams( lp );
        }
    }
}
