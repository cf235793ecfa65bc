/*
 * Shows the splash animation, asks for the runtime permissions in AppUtils.permissions and, once
 * they are granted, waits two seconds before asking the server for the account data. In parallel,
 * fetchDynamicLink resolves a Firebase dynamic link or the intent's own URI. handleDeepLink then
 * keeps a share id from it in pendingShareId, which the server request sends along. A usable
 * response is spread by applyServerConfig over the ad manager, preferences, ItemManager, TagList,
 * the user and history stores and the config parsers. launchMainActivity then replaces this task
 * with MainActivity and may show the "enter" interstitial. Denied permissions, a network failure
 * or a null response close the activity.
 */
package io.cymeria.app;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.ImageView;

import com.briviria.admgr.AdManager;
import com.briviria.admgr.AdProvider;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import io.cymeria.hd.model.ConfigData;
import io.cymeria.hd.model.DownloadHistory;
import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.LocalVideoProvider;
import io.cymeria.hd.model.TagList;
import io.cymeria.hd.model.UserPrefs;
import io.cymeria.hd.net.ApiClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// sent once the permissions are granted
				case 99999:
					// load items
					ItemManager.getInstance().clear();
					LocalVideoProvider.getInstance().clear();
					TagList.getInstance().clear();
					// Only a non-null response moves on to MainActivity. A failure or a null response
					// closes the splash, as denied permissions do, since back is ignored here.
					ApiClient.connectAccount(pendingShareId, Prefs.getInt("userKey"), new ApiClient.ResponseCallback() {
						@Override
						public void onSuccess(Object data) {
							if (data != null) {
								Log.i("lwp-splash", "json data: " + data.toString());
								// The success payload is expected to be a JSONObject; any other
								// type throws ClassCastException here.
								JSONObject root = (JSONObject)data;
								// The stores are filled before MainActivity is started, so they
								// hold the new data when it starts.
								applyServerConfig(root);
								proceedToMain();
							} else {
								finish();
							}
						}

						@Override
						public void onRawData(byte[] data) {
							Log.i("lwp-splash", "data len: " + data.length);
						}

						@Override
						public void onFailure(int error) {
							Log.e("lwp-splash", "Network Error!~");
							finish();
						}
					});
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Empty until handleDeepLink finds a matching link; then holds that link's third path segment.
	 */
	private String pendingShareId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		ImageView bg = (ImageView)findViewById(R.id.bg);
		AnimatorSet ani = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.splash_bg);
		ani.setTarget(bg);
		ani.start();

		// Runs before the permission request, so the link lookup proceeds while the permission
		// prompt is open.
		fetchDynamicLink();

		AndPermission.with(this).runtime()
                .permission(AppUtils.permissions)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        // The delay is what keeps the splash on screen; the load itself starts
                        // only when the message arrives.
                        handler.sendEmptyMessageDelayed(99999, 2000);
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        // Without the permissions the app goes no further and the splash closes.
                        finish();
                    }
                })
                .start();
	}

	/**
	 * One try block covers every step. optJSONArray, optString and optInt tolerate missing keys,
	 * but getJSONArray and getJSONObject throw JSONException, which skips all later steps while
	 * earlier ones stay applied. For example, a response without "tags" still loads categories,
	 * lists, user and history, but leaves TagList as the handler cleared it and skips scoreConfig
	 * and goodsType.
	 */
	private void applyServerConfig(JSONObject root) {
		if (root != null) {
			JSONArray array = null;
			JSONArray categories = null;
			JSONArray hotest = null;
			JSONArray newest = null;
			JSONArray history = null;
			JSONArray tags = null;
			String adMobAppId = "";

			try {
				// ad config
				array = root.optJSONArray("adConfig");
                // The ad config is loaded first because getFirstAdParam here and
                // showInterstitialAd later both read from AdManager.
                AdManager.getInstance().loadConfig(array);
                String adUnit = AdManager.getInstance().getFirstAdParam("enter", "admob_fullscr");
                // Saved in the same preferences file that showInterstitialAd uses for its daily
                // counters; commit writes synchronously.
                getApplicationContext().getSharedPreferences("app_admob_interstitial_ad", Context.MODE_PRIVATE).edit()
						.putString("admob_interstitial_ad_id_default", adUnit)
						.commit();

				// admob app id
				adMobAppId = root.optString("admobAppId");
				// optString yields an empty string for a missing key, so an absent id keeps
				// whatever admob_app_id was stored before.
				if (adMobAppId != null && adMobAppId.length() > 0) {
					getSharedPreferences("lwp_app_sharedprefs", Context.MODE_PRIVATE).edit()
							.putString("admob_app_id", adMobAppId)
							.commit();
				}

				// app rater
				AppUtils.appRaterDays = root.optInt("apprater_days", AppUtils.appRaterDays);
                AppUtils.appRaterLaunchTimes = root.optInt("apprater_launchtimes", AppUtils.appRaterLaunchTimes);
				Log.i("lwp-splash", "apprater, day: " + AppUtils.appRaterDays);
				Log.i("lwp-splash", "apprater, times: " + AppUtils.appRaterLaunchTimes);

				// category items
				categories = root.getJSONArray("categories");
				ItemManager.getInstance().loadCategories(categories);

				// hotest items
				hotest = root.getJSONArray("hotest");
				// "hotest" fills getHottest() and "newest" fills getNewest(). Keep this pairing
				// when changing either one.
				ItemManager.getInstance().load(hotest, ItemManager.getInstance().getHottest());

				// newest items
				newest = root.getJSONArray("newest");
				ItemManager.getInstance().load(newest, ItemManager.getInstance().getNewest());

				// user info
				JSONObject user = root.getJSONObject("userInfo");
				UserPrefs.saveUser(user);

				// history
				history = root.getJSONArray("history");
				DownloadHistory.save(history);

				// tags
				tags = root.getJSONArray("tags");
				TagList.getInstance().load(tags);

				// score config
				JSONArray score = root.getJSONArray("scoreConfig");
				ConfigData.ScoreRule.parseAll(score);

				// goods types
				JSONArray price = root.getJSONArray("goodsType");
				ConfigData.Product.parseAll(price);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void proceedToMain() {
		launchMainActivity();
	}

	private void launchMainActivity() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(getPackageName(), MainActivity.class.getCanonicalName());
		// NEW_TASK together with CLEAR_TASK clears the task, so MainActivity becomes its root and
		// back cannot return to the splash. NO_ANIMATION and overridePendingTransition(0, 0)
		// remove the transition.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
		// Called last, after MainActivity has been started and this activity marked as finishing.
		showInterstitialAd();
	}

	/**
	 * Limits the "enter" ad to getShowCount() showings per UTC day, counted in
	 * "app_admob_interstitial_ad".
	 */
	private void showInterstitialAd() {
		// With no provider under "enter", nothing is shown and the counters are not touched.
		AdProvider adProvider = AdManager.getInstance().findAdProvider("enter");
		if (adProvider != null) {
			int limit = adProvider.getShowCount();
			long now = System.currentTimeMillis();
			// Epoch milliseconds minus their remainder by one day give that UTC day's midnight;
			// for example now = 129,600,000 (1.5 days) gives today = 86,400,000.
			long today = now - (now % DateUtils.DAY_IN_MILLIS);
			SharedPreferences sp = getSharedPreferences("app_admob_interstitial_ad", Context.MODE_PRIVATE);
			long lastShowAt = sp.getLong("last_show_at", 0);
			long lastShowDay = lastShowAt - (lastShowAt % DateUtils.DAY_IN_MILLIS);
			long lastShowTimes = sp.getLong("last_show_amount", 0);

			// Example with a limit of 3: the first call on a new day stores today with count 1 and
			// shows the ad. Later calls that day raise the count to 2 and 3 and show it. The
			// fourth finds 3 < 3 false and shows nothing. The new-day branch shows without reading
			// the limit.
			boolean showDialy = false;
			if (today > lastShowDay) {
				showDialy = true;
				// Stores the day's midnight rather than the exact time; rounding lastShowAt gives
				// the same day value either way.
				sp.edit()
						.putLong("last_show_at", today)
						.putLong("last_show_amount", 1L)
						.commit();
			} else {
				if (lastShowTimes < limit) {
					sp.edit()
					.putLong("last_show_amount", lastShowTimes + 1)
							.commit();
					showDialy = true;
				}
			}

			if (showDialy) {
				adProvider.show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// do nothing
	}

    private void fetchDynamicLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnFailureListener(SplashActivity.this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
						// When the dynamic link lookup fails, the plain data URI of the launching
						// intent is tried instead.
						handleDeepLink(getIntent().getData());
                    }
                })
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
						Uri link = null;
                        if (pendingDynamicLinkData != null) {
                            link = pendingDynamicLinkData.getLink();
                        } else {
							// A successful lookup without a dynamic link still falls back to the
							// intent's data URI.
							link = getIntent().getData();
						}

						if (link != null) {
							handleDeepLink(link);
						}
                    }
                });
    }

    /**
     * Accepts only http links to one fixed host whose path starts with "send" and has at least
     * three segments. For example, the path /send/abc/xyz gives [send, abc, xyz] and sets
     * pendingShareId to xyz; extra segments are ignored. A link without a scheme or host makes
     * equals throw NullPointerException, which the catch turns into a log line.
     */
    private void handleDeepLink(Uri link) {
        if (link != null) {
            try {
				Log.d("lwp-splash", link.toString());
				Log.i("lwp-splash", "scheme:" + link.getScheme());
				Log.i("lwp-splash", "host:" + link.getHost());
				if (link.getScheme().equals("http") && link.getHost().equals("links.example")) {
					List<String> segments = link.getPathSegments();
					int len = segments.size();
					if (len >= 3 && "send".equals(segments.get(0))) {
						String sharerId = segments.get(1);
						pendingShareId = segments.get(2);
						// the sender id is currently unused
						if (sharerId != null && sharerId.isEmpty()) {
						}
					}
				}
			} catch (Exception e) {
				Log.e("lwp-splash", "parse data failed: " + link.toString());
			}
        }
    }
}
