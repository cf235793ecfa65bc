/*
 * Drives the home screen by wiring two list fragments from the layout to the shared hottest and
 * newest video lists and toggling which one is visible. Button taps lead to category search and to
 * settings. Pull-to-refresh fetches the first page for the list's type and feeds it into the same
 * shared list before redrawing. Results from preview and settings go to the fragment they concern,
 * and back presses go through the exit dialog.
 */
package io.cymeria.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import io.cymeria.hd.category.SearchListActivity;
import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.net.ApiClient;
import io.cymeria.hd.preview.PreviewSlideActivity;
import io.cymeria.hd.setting.SettingActivity;

import java.util.LinkedList;

import org.json.JSONArray;

/**
 * Home screen: the hottest list (type 2) and the newest list (type 1), each in its own
 * VideoItemListFragment, with buttons to switch between them, to the categories and to the
 * settings.
 */
public class MainActivity extends BaseActivity implements VideoItemListFragment.ItemClickListener, View.OnClickListener {
    private VideoItemListFragment hottestList = null;
    private VideoItemListFragment newestList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Both fragments load their first page and show whatever ItemManager already holds; the
        // hottest list starts visible.
        hottestList = setupList(R.id.home_list_hottest, 2, ItemManager.getInstance().getHottest());
        newestList = setupList(R.id.home_list_newest, 1, ItemManager.getInstance().getNewest());
        showList(hottestList);

        findViewById(R.id.home_btn_hottest).setOnClickListener(this);
        findViewById(R.id.home_btn_newest).setOnClickListener(this);
        findViewById(R.id.home_btn_category).setOnClickListener(this);
        findViewById(R.id.home_btn_setting).setOnClickListener(this);
    }

    /**
     * The fragment must already exist in the inflated layout under id. The refresh listener
     * captures type and the shared videos list, so a refresh updates the same list object the
     * fragment was given.
     */
    private VideoItemListFragment setupList(int id, final int type, final LinkedList<Video> videos) {
        final VideoItemListFragment fragment = (VideoItemListFragment)getSupportFragmentManager().findFragmentById(id);
        fragment.attachListener(this);
        fragment.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList(fragment, type, videos);
            }
        });
        fragment.loadList(type, null, 0);
        fragment.setItems(this, videos, null);
        return fragment;
    }

    private void showList(VideoItemListFragment shown) {
        // Needs both fragments to have views, so it must run after setContentView and after both
        // setupList calls have filled the fields.
        hottestList.getView().setVisibility(shown == hottestList ? View.VISIBLE : View.GONE);
        newestList.getView().setVisibility(shown == newestList ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches the first page again and adds the videos the list does not hold yet.
     */
    private void refreshList(final VideoItemListFragment fragment, int type, final LinkedList<Video> videos) {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                // Data of any other type leaves the list untouched, but the spinner is stopped on
                // every success or failure.
                if (data instanceof JSONArray) {
                    ItemManager.getInstance().load((JSONArray)data, videos);
                    fragment.setItems(MainActivity.this, videos, null);
                }
                fragment.stopRefreshing();
            }

            @Override
            public void onRawData(byte[] data) {
            }

            @Override
            public void onFailure(int error) {
                fragment.stopRefreshing();
            }
        };
        // Type 2 fetches the hottest list; any other type, including 1, fetches the newest.
        if (type == 2) {
            ApiClient.getHotestWallpapers(null, callback);
        } else {
            ApiClient.getNewestWallpapers(null, callback);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_btn_hottest:
                showList(hottestList);
                break;
            case R.id.home_btn_newest:
                showList(newestList);
                break;
            case R.id.home_btn_category:
                startActivity(new Intent(this, SearchListActivity.class));
                break;
            case R.id.home_btn_setting:
                // SettingActivity answers 7 when paid; request 6 makes the lists drop invalid items.
                startActivityForResult(new Intent(this, SettingActivity.class), 6);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(Video item, int type) {
        // Opens the preview at the tapped video, passing along the list type it came from.
        PreviewSlideActivity.launchFromVideo(this, item, type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees every result first; result pairs not matched below reach neither
        // fragment.
        super.onActivityResult(requestCode, resultCode, data);
        // The preview answers 3 for the hottest list and 2 for the newest list.
        if (requestCode == 1 && resultCode == 3) {
            hottestList.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1 && resultCode == 2) {
            newestList.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 6 && resultCode == 7) {
            hottestList.onActivityResult(requestCode, resultCode, data);
            newestList.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; it closes only through the dialog's yes
        // button or the double-press fallback.
        ExitDialogHelper.showExitDialog(this);
    }
}
