/*
 * Feeds pages of videos from the server into a list adapter as the user scrolls. onLoadMore picks
 * one of four requests by mode, and each one builds a request key from the last queued video or
 * from the matching shared list in ItemManager. Its reply callback turns the JSONArray into Video
 * objects, drops those already held locally and appends the rest to queue. dispatchNext then hands
 * queued videos to the adapter one per Handler message and reports onLoadFinished once the queue
 * is empty. listener, when set, is notified around loads through CALLBACK.
 */
package io.cymeria.app;

import android.os.Handler;
import android.util.Log;

import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.net.ApiClient;

import java.util.LinkedList;

import org.json.JSONArray;

public class VideoListLoader extends EndlessScrollListener {

	/**
	 * Adapter that receives each dispatched video through addItem; setOwner swaps it, and later
	 * dispatches go to the new one.
	 */
	private VideoItemListFragment.VideoAdapter owner;
	private int mode;
	/**
	 * Category name passed to the category request and to collectByCategory; only read in mode 0.
	 */
	private String category;
	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
	 * this loader, and dispatchNext and addItem run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Videos received but not yet handed to owner; filled by the reply callbacks and drained from
	 * the front by dispatchNext.
	 */
	private LinkedList<Video> queue = new LinkedList<Video>();
	private CALLBACK listener = null;
	/**
	 * Tag id sent by the mode 3 request.
	 */
	private int tagId;

	VideoListLoader(VideoItemListFragment.VideoAdapter owner, int mode,
			String category, int tagId) {
		this.owner = owner;
		this.mode = mode;
		this.category = category;
		this.tagId = tagId;
	}

	/**
	 * onLoadFinished also fires when a reply brings nothing new, because an empty queue makes
	 * dispatchNext finish at once.
	 */
	public static interface CALLBACK {
		void onLoadStarted();

		void onLoadFinished();
	}

	public void setListener(CALLBACK listener) {
		this.listener = listener;
	}

	public void setOwner(VideoItemListFragment.VideoAdapter owner) {
		this.owner = owner;
	}

	@Override
	public void onLoadMore(int lastVisiblePosition) {
		// Modes: 0 category listing, 1 newest, 2 top, 3 favorites for tagId. Any other value only
		// resets the loading state and sends no request.
		switch (mode) {
		case 0:
			loadByCategory();
			break;
		case 1:
			loadNewest();
			break;
		case 2:
			loadTop();
			break;
		case 3:
			loadByTag();
			break;
		default:
			resetLoading();
			break;
		}
	}

	private void loadNewest() {
		// The request key comes from the last video still queued; when that gives null or empty,
		// ItemManager's newest list supplies it instead.
		String key = ItemManager.lastKey(queue);
		if (key == null || key.isEmpty()) {
			key = ItemManager.lastKey(ItemManager.getInstance()
					.getNewest());
		}

		if (listener != null)
			listener.onLoadStarted();
		ApiClient.getNewestWallpapers(key, new ApiClient.ResponseCallback() {

			@Override
			public void onRawData(byte[] bytes) {

			}

			@Override
			public void onSuccess(Object json) {
				// Loading state is reset before the reply is parsed and before any item reaches
				// owner.
				resetLoading();
				// A JSON null reply, whose toString is "null", ends the load without touching
				// queue.
				if (json != null && !json.toString().equals("null")) {
					LinkedList<Video> local = ItemManager.getInstance()
							.getNewest();
					Log.i("lwp-videolistloader", "json data: " + json.toString());
					// A non-null reply must be a JSONArray for this cast to hold.
					JSONArray data = (JSONArray) json;
					LinkedList<Video> listing = new LinkedList<Video>();
					// offset counts videos already in the shared list plus those waiting in queue,
					// e.g. 40 local and 3 queued give 43, and is passed to loadAt with the array.
					int offset = local.size() + queue.size();
					ItemManager.getInstance().loadAt(data, listing, offset);
					for (Video item : listing) {
						// Rank 1 videos are queued even when their key is already local; any other
						// video is queued only if findByKey finds no match in local. Example:
						// ranks 1, 2, 3 where 1 and 2 are already local queue 1 and 3.
						if (item.rank == 1) {
							queue.add(item);
							continue;
						}
						// duplicated ?
						if (ItemManager.findByKey(item.key, local) == null) {
							queue.add(item);
						}
					}
					// Starts handing queued videos to owner; with nothing queued this reports
					// onLoadFinished at once.
					dispatchNext();
				} else if (listener != null) {
					listener.onLoadFinished();
				}
			}

			@Override
			public void onFailure(int statusCode) {
				if (listener != null) {
					listener.onLoadFinished();
				}
				resetLoading();
			}
		});
	}

	/**
	 * Same flow as loadNewest, against the hottest list and the hot wallpapers request.
	 */
	private void loadTop() {
		String key = ItemManager.lastKey(queue);
		if (key == null || key.isEmpty()) {
			key = ItemManager.lastKey(ItemManager.getInstance()
					.getHottest());
		}
		if (listener != null)
			listener.onLoadStarted();
		ApiClient.getHotestWallpapers(key, new ApiClient.ResponseCallback() {

			@Override
			public void onRawData(byte[] bytes) {

			}

			@Override
			public void onSuccess(Object json) {
				resetLoading();
				if (json != null && !json.toString().equals("null")) {
					LinkedList<Video> local = ItemManager.getInstance()
							.getHottest();
					Log.i("lwp-videolistloader", "json data: " + json.toString());
					JSONArray data = (JSONArray) json;
					LinkedList<Video> listing = new LinkedList<Video>();
					int offset = local.size() + queue.size();
					ItemManager.getInstance().loadAt(data, listing, offset);
					for (Video item : listing) {
						if (item.rank == 1) {
							queue.add(item);
							continue;
						}
						// duplicated ?
						if (ItemManager.findByKey(item.key, local) == null) {
							queue.add(item);
						}
					}
					dispatchNext();
				} else if (listener != null) {
					listener.onLoadFinished();
				}
			}

			@Override
			public void onFailure(int statusCode) {
				if (listener != null) {
					listener.onLoadFinished();
				}
				resetLoading();
			}
		});
	}

	/**
	 * Same flow keyed by category; the local list is rebuilt by collectByCategory for each reply.
	 */
	private void loadByCategory() {
		String key = ItemManager.lastKey(queue);
		if (key == null || key.isEmpty()) {
			// first load auto populated
			key = ItemManager.lastKey(ItemManager.getInstance()
					.collectByCategory(category, null));
		}
		ApiClient.getWallpaperByCategory(category, key, new ApiClient.ResponseCallback() {

			@Override
			public void onRawData(byte[] bytes) {

			}

			@Override
			public void onSuccess(Object json) {
				resetLoading();
				if (json != null && !json.toString().equals("null")) {
					LinkedList<Video> local = ItemManager.getInstance()
							.collectByCategory(category, null);
					Log.i("lwp-videolistloader", "json data: " + json.toString());
					JSONArray data = (JSONArray) json;
					LinkedList<Video> listing = new LinkedList<Video>();
					int offset = local.size() + queue.size();
					ItemManager.getInstance().loadAt(data, listing, offset);
					for (Video item : listing) {
						if (item.rank == 1) {
							queue.add(item);
							continue;
						}
						// duplicated ?
						if (ItemManager.findByKey(item.key, local) == null) {
							queue.add(item);
						}
					}
					dispatchNext();
				}
			}

			@Override
			public void onFailure(int statusCode) {
				if (listener != null) {
					listener.onLoadFinished();
				}
				resetLoading();
			}
		});
	}

	/**
	 * Same flow for the favorites list and the tagId query.
	 */
	private void loadByTag() {
		String key = ItemManager.lastKey(queue);
		if (key == null || key.isEmpty()) {
			key = ItemManager.lastKey(ItemManager.getInstance()
					.getFavorites());
		}
		if (listener != null)
			listener.onLoadStarted();
		ApiClient.queryWallpaper(tagId, key, new ApiClient.ResponseCallback() {

			@Override
			public void onRawData(byte[] bytes) {

			}

			@Override
			public void onSuccess(Object json) {
				resetLoading();

				if (json != null && !json.toString().equals("null")) {
					LinkedList<Video> local = ItemManager.getInstance()
							.getFavorites();
					Log.i("lwp-videolistloader", "json data: " + json.toString());
					JSONArray data = (JSONArray) json;
					LinkedList<Video> listing = new LinkedList<Video>();
					int offset = local.size() + queue.size();
					ItemManager.getInstance().loadAt(data, listing, offset);
					for (Video item : listing) {
						if (item.rank == 1) {
							queue.add(item);
							continue;
						}
						// duplicated ?
						if (ItemManager.findByKey(item.key, local) == null) {
							queue.add(item);
						}
					}
					dispatchNext();
				} else if (listener != null) {
					listener.onLoadFinished();
				}
			}

			@Override
			public void onFailure(int statusCode) {
				if (listener != null) {
					listener.onLoadFinished();
				}
				resetLoading();
			}
		});
	}
	
	/**
	 * Hands over one video per call and posts nextItemRunnable for the next, so the Looper can
	 * process other messages between additions. With queue empty it drops any pending runnable and
	 * reports onLoadFinished, which ends the chain.
	 */
	private void dispatchNext() {
		Video item = queue.pollFirst();
		if (item != null) {
			owner.addItem(item);
			handler.post(nextItemRunnable);
		} else {
			handler.removeCallbacks(nextItemRunnable);
			if (listener != null)
				listener.onLoadFinished();
		}
	}

	/**
	 * Re-enters dispatchNext from the Handler; it stays a single instance so removeCallbacks can
	 * match what post queued.
	 */
	private Runnable nextItemRunnable = new Runnable() {
		@Override
		public void run() {
			dispatchNext();
		}
	};

}
