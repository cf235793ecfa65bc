/*
 * Feeds a grid with category cells, where a null entry in the list becomes a native ad slot and a
 * non-null entry shows a cached thumbnail and display name. Every cell inflates one layout that
 * holds both an ad panel and a category panel, and getView switches which of the two is visible.
 * The adapter registers itself with the shared ImageCache when built. When an image finishes
 * downloading, it rebinds only the visible cells whose category uses that URL, calling getView
 * again on the existing child views.
 */
package io.cymeria.hd.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briviria.admgr.AdManager;

import io.cymeria.app.AppUtils;
import io.cymeria.app.ImageCache;
import io.cymeria.app.Prefs;
import io.cymeria.app.R;
import io.cymeria.hd.model.Category;

import java.util.LinkedList;

public class CategoryAdapter extends BaseAdapter implements ImageCache.ImageCacheListener {
    /**
     * Held by reference to the caller's list; null entries are allowed and are drawn as ad slots.
     */
    private LinkedList<Category> items = null;
    private Context context = null;
    private GridView gridView = null;

    private float itemHeight = 0;

    public CategoryAdapter(Context ctx, GridView gridView) {
        context = ctx;
        this.gridView = gridView;

        ImageCache.getInstance().addListener(this);
    }

    public void setItems(LinkedList<Category> cates) {
        items = cates;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A recycled view already holds both panels, so only a fresh cell needs inflating.
        if ( convertView == null ) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.category_item, viewGroup, false);
        }

        Category cate = (Category)getItem(position);

        View layoutNative = convertView.findViewById(R.id.native_ad_panel);
        View layoutCate = convertView.findViewById(R.id.cate_panel);

        if ( cate == null ) {
            layoutNative.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden panel in the layout while the other one
            // shows.
            layoutCate.setVisibility(View.INVISIBLE);

            // Load native ad
            loadNativeAd(layoutNative);
        }
        else {
            layoutNative.setVisibility(View.INVISIBLE);
            layoutCate.setVisibility(View.VISIBLE);

            bindCategory(layoutCate, cate);
        }

        return convertView;
    }

    private void loadNativeAd(View convertView) {
        // Ads are skipped once the stored "payed" preference equals 1.
        if ( Prefs.getInt("payed") != 1 ) {
            // Show native ad
            AdManager.getInstance().showNativeAd("category", (ViewGroup) convertView);
        }
    }

    private void bindCategory(View convertView, Category cate) {
        ImageView imgView = (ImageView)convertView.findViewById(R.id.thumb);
        String thumbPath = ImageCache.getInstance().getCachedPath( cate.imageUrl, cate.getKey() );
        // With no cached file the image is cleared, so a recycled cell never keeps a previous
        // category's thumbnail; onImageLoaded fills it in later.
        if ( thumbPath != null ) {
            imgView.setImageBitmap(AppUtils.decodeBitmap(thumbPath));
        }
        else {
            imgView.setImageBitmap(null);
        }

        TextView textView = (TextView)convertView.findViewById(R.id.name);
        textView.setText(cate.displayName);
    }

    @Override
    public void onImageLoaded(String url, String path) {
        if ( this.gridView != null ) {
            int firstItem = gridView.getFirstVisiblePosition();
            int lastItem = gridView.getLastVisiblePosition();

            // Child views are indexed from the first visible position, so grid position i maps to
            // child j; for example, with first visible 6, position 8 is child 2.
            for( int i = firstItem ; i <= lastItem ; i++ ) {
                int j = i - firstItem;
                // Ignores positions past the list; null entries, which are ad slots, are skipped
                // below.
                if ( i >= 0 && i < getCount()) {

                    Category cate = (Category)getItem(i);
                    if ( cate != null && cate.imageUrl != null) {
                        if ( cate.imageUrl.equals(url) ) {

                            // refresh
                            getView(i, gridView.getChildAt(j), gridView);
                        }
                    }
                }
            }
        }
    }
}
