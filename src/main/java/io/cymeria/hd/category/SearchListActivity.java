/*
 * Screen that lists categories in an expanding grid and tags in a flow layout, under a top bar
 * with a back button. Tapping a category or a tag shows a loading dialog and requests wallpapers
 * from ApiClient. It then loads the returned JSON array into the shared ItemManager and opens
 * VideoListActivity for that category or tag. The grid's adapter and the click handler both index
 * the same categories list taken from ItemManager, so grid positions map straight to list entries.
 * onCreate must bind views before setupData, which wires the adapter and data into them.
 */
package io.cymeria.hd.category;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import io.cymeria.app.BaseActivity;
import io.cymeria.app.R;
import io.cymeria.app.VideoListActivity;
import io.cymeria.hd.model.Category;
import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.TagList;
import io.cymeria.hd.net.ApiClient;
import io.cymeria.hd.stats.Analytics;
import io.cymeria.hd.ui.FlowLayout;
import io.cymeria.hd.ui.LoadingDialog;

import java.util.LinkedList;

import org.json.JSONArray;

public class SearchListActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, FlowLayout.ItemClickListener<TagList> {
    private static final String TAG = SearchListActivity.class.getSimpleName();

    private CategoryGridView gridView;
    private ImageButton backButton;
    private TextView titleView;
    private FlowLayout tagLayout;
    private ScrollView scrollView;

    private LoadingDialog loadingDialog;
    /**
     * Read once at construction; the same list object goes to the adapter, so the null entries
     * drawn as ad cells are also what onItemClick sees.
     */
    private LinkedList<Category> categories = ItemManager.getInstance().getCategories();
    private CategoryAdapter adapter = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_search);
        setupViews();
        setupData();
    }

    private void setupViews() {

        backButton = (ImageButton)findViewById(R.id.btn_topbar_back);
        titleView = (TextView)findViewById(R.id.tv_topbar_title);
        tagLayout = (FlowLayout)findViewById(R.id.fl_video_tag);
        gridView = (CategoryGridView)findViewById(R.id.category_list);
        scrollView = (ScrollView)findViewById(R.id.sl_search);
        loadingDialog = new LoadingDialog(this);

        backButton.setOnClickListener(this);
        gridView.setOnItemClickListener(this);
    }

    private void setupData() {
        titleView.setText(getString(R.string.tab_category));

        adapter = new CategoryAdapter(this, gridView);
        gridView.setAdapter(adapter);

        adapter.setItems(categories);
        tagLayout.setItems(TagList.getInstance().getTags(), this);

        // Posted so it runs after the pending layout of the newly filled grid and tags, leaving
        // the scroll view at the top.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_topbar_back:
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after finish, so every way of closing, including the back button, uses the
        // left-to-right slide animations.
        overridePendingTransition(R.anim.activity_slide_in_l2r, R.anim.activity_slide_out_l2r);
    }

    @Override
    public void onItemSelected(final TagList tag) {
        loadingDialog.show();
        // The dialog is dismissed on both success and failure; onRawData does nothing.
        ApiClient.queryWallpaper(tag.id, "", new ApiClient.ResponseCallback() {
            @Override
            public void onRawData(byte[] data) {
            }

            @Override
            public void onSuccess(Object jdata) {
                loadingDialog.dismiss();
                if ( jdata != null ) {
                    Log.i(TAG, "json data: " + jdata.toString());
                    JSONArray videos = (JSONArray)jdata;
                    // An empty result opens nothing; a non-empty list is loaded together with the
                    // current favorites before the tag screen starts.
                    if ( videos.length() != 0 ) {
                        ItemManager.getInstance().load(videos, ItemManager.getInstance().getFavorites());
                        VideoListActivity.startTag(SearchListActivity.this, tag.tag, tag.id);
                    }
                }
            }

            @Override
            public void onFailure(int code) {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Position i indexes categories directly; an ad cell yields null and the tap is ignored.
        final Category category = categories.get(i);
        if ( category != null ) {

            loadingDialog.show();
            ApiClient.getWallpaperByCategory(category.name, "", new ApiClient.ResponseCallback() {
                @Override
                public void onRawData(byte[] data) {
                }

                @Override
                public void onSuccess(Object jdata) {
                    loadingDialog.dismiss();
                    if ( jdata != null ) {
                        Log.i(TAG, "json data: " + jdata.toString());
                        JSONArray videos = (JSONArray)jdata;
                        // Unlike tag search, an empty array still opens the category screen.
                        ItemManager.getInstance().load(videos);
                        VideoListActivity.startCategory(SearchListActivity.this, category.name, category.displayName);
                    }
                }

                @Override
                public void onFailure(int code) {
                    loadingDialog.dismiss();
                }
            });

            // Log event: category_show, {name: CATE}
            Analytics.logEventWithParams(
                    "category_show",
                    "",
                    Analytics.buildCategoryParams(category) );
        }

    }
}
