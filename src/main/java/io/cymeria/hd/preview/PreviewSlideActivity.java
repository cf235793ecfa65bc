/*
 * Full-screen vertical pager that plays preview videos, opened for one video and filled with the
 * list that video came from. The launch type picks the source list: category, newest, hottest,
 * favorites, flagged or history. Only entries with a video URL become pages, and the pager starts
 * on the requested video. PreviewPageListener drives playback as pages change and follows the
 * activity's pause and resume. On back, a result code chosen by the type returns the key of the
 * video on screen.
 */
package io.cymeria.hd.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.cymeria.app.BaseActivity;
import io.cymeria.app.R;
import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.model.VideoHistory;
import io.cymeria.hd.stats.Analytics;
import io.cymeria.hd.ui.ThemeHelper;
import io.cymeria.hd.ui.VerticalViewPager;

import java.util.LinkedList;

import js.nch.videoplay.VideoPlayView;

public class PreviewSlideActivity extends BaseActivity {

	/**
	 * The playable subset of sourceItems, shared by the adapter and the page listener.
	 */
	private LinkedList<Video> pageItems = new LinkedList<Video>();
	/**
	 * The full list chosen by mode; it stays null for modes that no case below handles.
	 */
	private LinkedList<Video> sourceItems = null;
	private String category;

	private VerticalViewPager pager;
	private PreviewPagerAdapter adapter = null;
	private PreviewPageListener pageListener = null;
    private VideoPlayView playerView;
	private int mode;

	/**
	 * The context must be an Activity because the launch uses startActivityForResult with request
	 * code 1. The type becomes the mode read in onCreate.
	 */
	public static void launchFromVideo(Context context, Video video, int type) {
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), PreviewSlideActivity.class.getCanonicalName());
		intent.putExtra("key", video.key);
		intent.putExtra("type", type);
		((Activity)context).startActivityForResult(intent, 1);
		Analytics.logEventWithParams("video_enter", "", Analytics.buildVideoParams(video));
	}

	/**
	 * Always launches with type 0, the category mode, and passes the category that onCreate uses
	 * to collect the list.
	 */
	public static void launchFromCategory(Context context, Video video, final String category) {
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), PreviewSlideActivity.class.getCanonicalName());
		intent.putExtra("type", 0);
		intent.putExtra("key", video.key);
		intent.putExtra("category", category);
		((Activity)context).startActivityForResult(intent, 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.apply(this);
		setContentView(R.layout.activity_slide_previe);
        playerView = new VideoPlayView(this);
		pager = (VerticalViewPager) findViewById(R.id.preview_viewpager);

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();

		final String key = extras.getString("key");
		mode = extras.getInt("type");
		// Looks the key up in ItemManager first and then in VideoHistory. If both miss, the
		// activity closes without building pages.
		Video video = ItemManager.getInstance().findByKey(key);
		if (null == video) {
		    video = VideoHistory.getInstance().find(key);
		}
		if (null == video) {
			finish();
			return;
		}
		category = null;
        switch (mode) {
            case 0:
                category = intent.getStringExtra("category");
                sourceItems = ItemManager.getInstance().collectByCategory(category, sourceItems);
                break;
            case 1:
                sourceItems = ItemManager.getInstance().getNewest();
                break;
            case 2:
                sourceItems = ItemManager.getInstance().getHottest();
                break;
            case 3:
                sourceItems = ItemManager.getInstance().getFavorites();
                break;
            case 4:
                sourceItems = ItemManager.getInstance().collectFlagged(sourceItems);
                break;
            case 6:
                sourceItems = VideoHistory.getInstance().getItems();
                break;
        }

		// Copies only videos with a video URL into pageItems, keeping their order.
		collectPlayable(sourceItems);

		adapter = new PreviewPagerAdapter(this, mode, category, pageItems);
		adapter.prepare();
		pageListener = new PreviewPageListener(this, pageItems, playerView);
		pager.setOnPageChangeListener(pageListener);
		pager.setPageTransformer(false, pageListener);
		pager.setAdapter(adapter);

		// indexOf finds the launching video among the playable pages, so the pager opens on it.
		final int index = pageItems.indexOf(video);
		//根据跳过来的key设置起始页面
		pager.setCurrentItem(index);
	}

	/**
	 * Adds videos loaded later. sourceItems receives them before ItemManager.removeInvalid is
	 * called on them, and the adapter gets the list afterwards. A null or empty list changes
	 * nothing.
	 */
	public void appendItems(final LinkedList<Video> newItems) {
		if (null == newItems || newItems.size() == 0) {
			return;
		}
        if (null != sourceItems) {
            sourceItems.addAll(newItems);
        }
		ItemManager.removeInvalid(newItems);
		if (null != adapter) {
			adapter.appendVideos(newItems);
		}
	}

	private void collectPlayable(final LinkedList<Video> list) {
		final int size = list.size();
		for (int i = 0; i < size; i++) {
			final Video video = list.get(i);
			if (null != video.videoUrl) {
				pageItems.add(video);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pageListener.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		pageListener.resume();
	}
	
	/**
	 * Clears the shared page list and releases the adapter and page listener, so no page keeps
	 * playing after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != pageItems) {
			pageItems.clear();
		}
        if (null != adapter) {
            adapter.prepare();
            adapter.release();
            adapter = null;
        }
        if (null != pageListener) {
            pageListener.release();
        }
        if (null != playerView) {
            playerView = null;
        }
	}

	@Override
	public void onBackPressed() {
		// With no current video, the activity closes without setting a result.
		Video video = pageListener.getCurrentVideo();
		if (null == video) {
			finish();
			return;
		}
		Intent intent = new Intent();
        // Result codes by mode: 3 gives 5, 2 gives 3, 1 gives 2, and 0 gives 4, with
        // VIDEO_CATEGORY added. Each of these carries VIDEO_KEY. Mode 4 and any other mode close
        // without a result.
        switch(mode) {
        case 4:
            finish();
            break;
        case 3:
            intent.putExtra("VIDEO_KEY", video.key);
            setResult(5, intent);
            finish();
            break;
        case 2:
            intent.putExtra("VIDEO_KEY", video.key);
            setResult(3, intent);
            finish();
            break;
        case 1:
            intent.putExtra("VIDEO_KEY", video.key);
            setResult(2, intent);
            finish();
            break;
        case 0:
            intent.putExtra("VIDEO_KEY", video.key);
            intent.putExtra("VIDEO_CATEGORY", category);
            setResult(4, intent);
            finish();
            break;
        default:
            finish();
            break;
        }
	}

}
