/*
 * Displays a list of Video objects in a two-column vertical grid with pull-to-refresh and a
 * load-more progress bar. The host activity calls attachListener and setItems, and optionally
 * loadList and setRefreshListener. The fragment keeps the caller's list object itself in
 * videoItems, which the inner VideoAdapter reads on every bind, so addItem and addItems change the
 * caller's collection. loadList attaches a VideoListLoader as scroll listener whose callbacks
 * toggle the progress bar. ImageCache tells the adapter when a thumbnail is ready, and activity
 * results relayed to onActivityResult refresh, trim or scroll the list.
 */
package io.cymeria.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.model.VideoHistory;
import io.cymeria.hd.waterfall.ViewHolderFactory;
import io.cymeria.hd.waterfall.WaterfallViewHolder;

import java.util.LinkedList;

public class VideoItemListFragment extends Fragment implements View.OnClickListener {
    private Context context = null;
    private VideoItemListFragment.ItemClickListener clickListener;
    private LayoutInflater inflater = null;
    private LinkedList<Video> videoItems = null;
    /**
     * Set by loadList and handed to the click listener; the value 3 also makes onDetach clear the
     * favorites collection.
     */
    private int listType = 1;
    private String paramOne;
    private String paramTwo;

    private RecyclerView recyclerView = null;
    private VideoAdapter adapter = null;
    private SwipeRefreshLayout swipeRefresh = null;
    /**
     * The default only hides the spinner, so a pull without an owner-supplied listener ends at
     * once.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            stopRefreshing();
        }
    };
    private VideoListLoader loadMoreListener = null;
    private ProgressBar loadMoreBar = null;
    private VideoListLoader.CALLBACK loadMoreCallback = new VideoListLoader.CALLBACK() {
        @Override
        public void onLoadStarted() {
            if (loadMoreBar != null) {
                loadMoreBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoadFinished() {
            if (loadMoreBar != null) {
                loadMoreBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Throws when the activity does not implement ItemClickListener. The click listener is cleared
     * again in onDetach().
     */
    public void attachListener(Activity activity) {
        // Called by the host rather than found in onAttach; clicks are dropped until this has run.
        context = activity;
        if (context instanceof VideoItemListFragment.ItemClickListener) {
            clickListener = (VideoItemListFragment.ItemClickListener)activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Can be called before the view exists; onCreateView then installs the stored listener on the
     * SwipeRefreshLayout it creates.
     */
    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        refreshListener = listener;
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(refreshListener);
        }
    }

    /**
     * Replaces any earlier loader, removing the old one first so that two loaders never react to
     * the same scroll. If the view is not built yet, the loader gets a null adapter and no layout
     * manager until onCreateView passes them in.
     */
    public void loadList(int type, String category, int tagId) {
        listType = type;
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(loadMoreListener);
        }
        loadMoreListener = new VideoListLoader(adapter, type, category, tagId);
        loadMoreListener.setListener(loadMoreCallback);
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(loadMoreListener);
            RecyclerViewNoBugLinearLayoutManager layoutManager = (RecyclerViewNoBugLinearLayoutManager)recyclerView.getLayoutManager();
            loadMoreListener.setLayoutManager(layoutManager);
        }
    }

    public void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paramOne = getArguments().getString("param1");
            paramTwo = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_video_item_list_with_swiper_refresh, container, false);
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        // 50 dp converted to pixels at the screen density; at density 2.0 this is 100 px, the
        // distance the refresh spinner travels down.
        int progressBarEndTarget = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, getResources().getDisplayMetrics());
        swipeRefresh.setProgressViewOffset(false, 0, progressBarEndTarget);
        swipeRefresh.setOnRefreshListener(refreshListener);

        loadMoreBar = (ProgressBar)view.findViewById(R.id.load_more);
        // Stays hidden until the loader reports that a load started.
        loadMoreBar.setVisibility(View.INVISIBLE);

        recyclerView = (RecyclerView)view.findViewById(R.id.item_list);
        // Two vertical columns. The casts in loadList, scrollToPosition and onImageLoaded rely on
        // this layout manager type.
        RecyclerViewNoBugLinearLayoutManager layoutManager = new RecyclerViewNoBugLinearLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter must exist before a pending loader is given it through setOwner.
        setupAdapter();
        // A loader made by an earlier loadList call is pointed at the new adapter and layout
        // manager. Removing it before adding keeps it registered once even if it was already
        // attached.
        if (loadMoreListener != null) {
            loadMoreListener.setOwner(adapter);
            recyclerView.removeOnScrollListener(loadMoreListener);
            recyclerView.addOnScrollListener(loadMoreListener);
            layoutManager = (RecyclerViewNoBugLinearLayoutManager)recyclerView.getLayoutManager();
            loadMoreListener.setLayoutManager(layoutManager);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clickListener = null;
        // Unregistered so ImageCache stops calling the adapter of a detached fragment.
        ImageCache.getInstance().removeListener(adapter);
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
        // tag lists share the favorites collection
        if (listType == 3) {
            ItemManager.getInstance().getFavorites().clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The previous adapter is removed from ImageCache before the new one registers itself in its
     * constructor, so only the current adapter gets image callbacks. Does nothing before the
     * RecyclerView exists.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            ImageCache.getInstance().removeListener(adapter);
            // The fragment itself is the click listener handed to every view holder.
            adapter = new VideoItemListFragment.VideoAdapter(recyclerView, this);
            recyclerView.setAdapter(adapter);
            recyclerView.setOnClickListener(this);
        }
    }

    /**
     * Keeps the given list object, not a copy. A null list shows as empty because the adapter
     * counts it as zero items.
     */
    public void setItems(Context context, LinkedList<Video> items, String category) {
        videoItems = items;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds each item whose key is not yet in videoItems, using ItemManager.findByKey. Because each
     * addition is visible to the next lookup, a key repeated within newItems is added only once.
     * setItems must have supplied a non-null list first.
     */
    public void addItems(LinkedList<Video> newItems) {
        for (Video item: newItems) {
            Video cur = ItemManager.findByKey(item.key, videoItems);
            if (cur == null) {
                videoItems.add(item);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Items reach here through the view's tag; a view without a tag is ignored.
        Video item = (Video)view.getTag();
        if (item != null) {
            if (clickListener != null) {
                clickListener.onItemClick(item, listType);
            }
        }
    }

    /**
     * Removes from VideoHistory's list, which is the same object shown in history mode because
     * VideoListActivity passes VideoHistory.getItems() to setItems; the notify therefore shows the
     * removal.
     */
    public void removeItem(String key) {
        Video item = VideoHistory.getInstance().find(key);
        LinkedList<Video> videos = VideoHistory.getInstance().getItems();
        videos.remove(videos.indexOf(item));
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing until the list and adapter exist. Duplicates are judged by identity or equal
     * key, so a local video whose key is already in the history is not added twice.
     */
    public void addItem(Video item) {
        if (item == null || videoItems == null || adapter == null) return;

        boolean contains = false;
        for (Video x: videoItems) {
            if (item == x || item.key.equals(x.key)) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            videoItems.add(item);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            default:
                break;

            case 1:
                // Request 1 needs non-null data, since the extras are read before the result code
                // is checked.
                Bundle extra = data.getExtras();

                switch(resultCode) {
                    case 4:
                        if (extra != null) {
                            String category = extra.getString("VIDEO_CATEGORY");
                            // For result 4, the category collection is rebuilt from ItemManager
                            // for the VIDEO_CATEGORY extra and used for trimming and scrolling.
                            LinkedList<Video> videos = ItemManager.getInstance().collectByCategory(category, null);
                            handleResults(extra, videos);
                        }
                        break;

                    // Removes the key from the shown history list before VideoHistory.remove.
                    case 6:
                        String videoKey = data.getStringExtra("key");
                        removeItem(videoKey);
                        VideoHistory.getInstance().remove(videoKey);
                        break;

                    // Results 2, 3 and 5 select the newest, hottest and favorites collections
                    // respectively.
                    case 2:
                        handleResults(extra, ItemManager.getInstance().getNewest());
                        break;

                    case 3:
                        handleResults(extra, ItemManager.getInstance().getHottest());
                        break;

                    case 5:
                        handleResults(extra, ItemManager.getInstance().getFavorites());
                        break;
                }
                break;

            // Request 6 purges invalid entries from both the hottest and the newest
            // collections.
            case 6:
                ItemManager.removeInvalid(ItemManager.getInstance().getHottest());
                ItemManager.removeInvalid(ItemManager.getInstance().getNewest());
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * When the "payed" preference is 1, invalid entries are first removed from the given
     * collection. A non-empty collection redraws the grid. If extras are present, the list scrolls
     * to the VIDEO_KEY video's index in that collection, or to the top when ItemManager has no
     * video for the key; a key found at index 7 scrolls to position 7.
     */
    private void handleResults(Bundle extra, LinkedList<Video> videos) {
        if (Prefs.getInt("payed") == 1) {
            ItemManager.removeInvalid(videos);
        }

        if (videos != null && videos.size() != 0) {
            adapter.notifyDataSetChanged();
            if (extra != null) {
                String key = extra.getString("VIDEO_KEY");
                Video video = ItemManager.getInstance().findByKey(key);
                int index = 0;
                if (video == null) {
                    index = 0;
                    scrollToPosition(0);
                } else {
                    index = videos.indexOf(video);
                    scrollToPosition(index);
                }
            }
        }
    }

    /**
     * Reads the first and last visible positions of the first column only; a NullPointerException
     * leaves both at -1, which sends every target to the plain scroll. A target inside the visible
     * range is moved to the top by scrolling its offset. For example, with first 4, last 10 and
     * position 7, child 3's top is the scroll distance. Targets outside the range use
     * RecyclerView.scrollToPosition.
     */
    public void scrollToPosition(int position) {
        final RecyclerViewNoBugLinearLayoutManager layoutManager = (RecyclerViewNoBugLinearLayoutManager)recyclerView.getLayoutManager();

        int spanCount = layoutManager.getSpanCount();
        int[] firstVisibleItems = new int[spanCount];

        int[] lastVisibleItems = new int[spanCount];

        int firstVisibleItem = -1;
        try {
            firstVisibleItem = layoutManager.findFirstVisibleItemPositions(firstVisibleItems)[0];
        } catch (NullPointerException e) {
            firstVisibleItem = -1;
        }

        int lastVisibleItem = -1;
        try {
            lastVisibleItem = layoutManager.findLastVisibleItemPositions(lastVisibleItems)[0];
        } catch (NullPointerException e) {
            lastVisibleItem = -1;
        }

        if (position <= firstVisibleItem) {
            recyclerView.scrollToPosition(position);
        } else if (position <= lastVisibleItem) {
            int index = position - firstVisibleItem;
            int top = recyclerView.getChildAt(index).getTop();
            recyclerView.scrollBy(0, top);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * The type passed is the fragment's listType as last set by loadList, or 1 if loadList was
     * never called.
     */
    public interface ItemClickListener {
        void onItemClick(Video item, int type);
    }

    /**
     * Registers with ImageCache on creation; the fragment removes the one it replaces and its last
     * one on detach. The view type is the item's rank, which is passed to ViewHolderFactory.
     */
    public class VideoAdapter extends RecyclerView.Adapter<WaterfallViewHolder> implements ImageCache.ImageCacheListener {
        /**
         * Used only to read the visible range in onImageLoaded.
         */
        private RecyclerView recyclerView = null;
        private View.OnClickListener clickListener = null;
        VideoAdapter(RecyclerView owner, View.OnClickListener listener) {
            recyclerView = owner;
            clickListener = listener;
            ImageCache.getInstance().addListener(this);
        }

        @Override
        public WaterfallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the inflater saved in onCreateView, so the view must have been created; the
            // view type is the item's rank.
            WaterfallViewHolder holder = ViewHolderFactory.createViewHolder(inflater, parent, viewType, clickListener);
            holder.listener = this;
            return holder;
        }

        @Override
        public void onBindViewHolder(WaterfallViewHolder holder, int position) {
            // Reads the fragment's list on every bind, so changes made to it by the owner appear
            // after any notify.
            Video item = videoItems.get(position);
            holder.bind(item);
        }

        @Override
        public int getItemCount() { return videoItems == null ? 0 : videoItems.size(); }

        @Override
        public int getItemViewType(int position) {
            return videoItems == null
                    ? 0
                    : videoItems.get(position).rank;
        }

        public void addItem(Video item) {
            videoItems.add(item);
            notifyDataSetChanged();
        }

        /**
         * Redraws everything, but only when the list contains the item by equals.
         */
        public void refreshItem(Video item) {
            if (videoItems.indexOf(item) != -1) {
                notifyDataSetChanged();
            }
        }

        @Override
        public void onImageLoaded(String url, String file) {
            if (recyclerView == null) return;
            if (videoItems == null) return;
            try {
                RecyclerViewNoBugLinearLayoutManager layoutManager = (RecyclerViewNoBugLinearLayoutManager)recyclerView.getLayoutManager();
                int spanCount = layoutManager.getSpanCount();
                int[] firstVisibleItems = new int[spanCount];

                int[] lastVisibleItems = new int[spanCount];

                layoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                layoutManager.findLastVisibleItemPositions(lastVisibleItems);

                int first = AppUtils.min(firstVisibleItems);
                int last = AppUtils.max(lastVisibleItems);

                if (first < 0) first = 0;
                if (last < 0) last = 0;

                for (int i=first; i<=last; ++i) {
                    if (i < videoItems.size()) {
                        Video item = videoItems.get(i);

                        if (item.thumbUrl != null && item.thumbUrl.equals(url)) {
                            notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
