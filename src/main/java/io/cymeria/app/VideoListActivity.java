/*
 * Hosts a VideoItemListFragment and feeds it one of three lists chosen by the "type" extra: 1 for
 * a category, 3 for a tag, and 6 for the viewing history, which is also the default when the extra
 * is missing. The static start methods build matching intents with a title. onCreate wires the
 * fragment, its refresh and load-more behaviour and the back button. Clicks return through
 * onItemClick and open PreviewSlideActivity, and selected activity results are passed on to the
 * fragment.
 */
package io.cymeria.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.LocalVideoProvider;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.model.VideoHistory;
import io.cymeria.hd.net.ApiClient;
import io.cymeria.hd.preview.PreviewSlideActivity;
import io.cymeria.hd.stats.Analytics;

import java.util.LinkedList;

import org.json.JSONArray;

/**
 * Category, tag or history video list
 */
public class VideoListActivity extends BaseActivity implements VideoItemListFragment.ItemClickListener {
    private VideoItemListFragment listFragment = null;
    /**
     * Same default as the getIntExtra call in onCreate.
     */
    private int listType = 6;
    private int tagId = 0;
    private String category;

    public static void startCategory(
            Context context,
            String category,
            String title
    ) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), VideoListActivity.class.getCanonicalName());
        intent.putExtra("type", 1);
        intent.putExtra("category", category);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public static void startTag(
            Context context,
            String title,
            int tagId
    ) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), VideoListActivity.class.getCanonicalName());
        intent.putExtra("type", 3);
        intent.putExtra("title", title);
        intent.putExtra("tagId", tagId);
        // The tag title is logged as the event label before the list opens.
        Analytics.logEventWithLabel("hot_tag", title);
        context.startActivity(intent);
    }

    public static void startHistory(Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), VideoListActivity.class.getCanonicalName());
        intent.putExtra("type", 6);
        intent.putExtra("title", activity.getString(R.string.title_history));
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        ImageButton back = (ImageButton)findViewById(R.id.btn_topbar_back);
        TextView title = (TextView)findViewById(R.id.tv_topbar_title);

        // The fragment comes from the layout; attachListener must run first because this activity
        // is its click listener.
        listFragment = (VideoItemListFragment)getSupportFragmentManager().findFragmentById(R.id.list);
        listFragment.attachListener(this);

        LinkedList<Video> videos = null;
        Intent intent = getIntent();
        listType = intent.getIntExtra("type", 6);
        switch(listType) {
            case 6:
                videos = VideoHistory.getInstance().getItems();
                // The device's own videos join the history in memory only, once per key.
                LocalVideoProvider.getInstance().loadAsync(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 10001) {
                            listFragment.addItem((Video) msg.obj);
                        }
                    }
                });
                break;

            case 1:
                category = intent.getStringExtra("category");
                videos = ItemManager.getInstance().collectByCategory(category, null);
                listFragment.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        fetchCategoryVideos();
                    }
                });
                // Passes 0, not 1, so the fragment's own listType becomes 0; onItemClick here
                // decides by the activity's listType and ignores that value.
                listFragment.loadList(0, category, 0);
                break;

            case 3:
                tagId = intent.getIntExtra("tagId", 0);
                // Tag lists start from the shared favorites collection. The fragment clears it
                // again in onDetach().
                videos = ItemManager.getInstance().getFavorites();
                // Type 3 also makes the fragment clear the favorites collection on detach.
                listFragment.loadList(3, null, tagId);
                break;

            default:
                break;
        }
        // History gets no load-more loader, and an unknown type passes null, which the fragment
        // shows as an empty list.
        listFragment.setItems(this, videos, null);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        title.setText(intent.getStringExtra("title"));
    }

    @Override
    public void finish() {
        super.finish();
        // Only the history screen, opened by startHistory, slides out.
        if(listType == 6) {
            overridePendingTransition(R.anim.activity_slide_in_l2r, R.anim.activity_slide_out_l2r);
        }
    }

    @Override
    public void onItemClick(Video item, int type) {
        // Decides from this activity's listType, not the type argument. Local items and history
        // open by video, category items open with their category, tag items open by video, and any
        // other type opens nothing.
        if (listType == 6 || item.local) { // history
            PreviewSlideActivity.launchFromVideo(this, item, listType);
        } else {
            if (listType == 1) {
                PreviewSlideActivity.launchFromCategory(this, item, category);
            }
            if (listType == 3) {
                PreviewSlideActivity.launchFromVideo(this, item, listType);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with result 4, 5 or 6 reaches the fragment; results 2 and 3 and all other
        // requests stop here.
        switch(requestCode) {
            default:
                break;

            case 1:
                switch(resultCode) {
                    case 6:
                        listFragment.onActivityResult(requestCode, resultCode, data);
                        break;

                    case 4:
                    case 5:
                        listFragment.onActivityResult(requestCode, resultCode, data);
                        break;
                }
                break;
        }
    }

    /**
     * Reads the category again from the intent. A non-null array is merged into ItemManager, the
     * category collection is rebuilt and handed to the fragment, and the spinner stops on success,
     * null data and failure alike.
     */
    private void fetchCategoryVideos() {
        final Intent intent = getIntent();
        final String category = intent.getStringExtra("category");
        ApiClient.getWallpaperByCategory(category, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    Log.i("lwp-videolist", "json data: " + data.toString());
                    JSONArray array = (JSONArray)data;
                    ItemManager.getInstance().load(array);
                    LinkedList<Video> videos = ItemManager.getInstance().collectByCategory(category, null);
                    listFragment.setItems(VideoListActivity.this, videos, null);
                }
                listFragment.stopRefreshing();
            }

            @Override
            public void onRawData(byte[] data) {
            }

            @Override
            public void onFailure(int error) {
                listFragment.stopRefreshing();
            }
        });
    }
}
