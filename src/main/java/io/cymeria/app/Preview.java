/*
 * Starts a background service with the wallpaper key, URI and title last saved in the
 * "lwp_app_wallpaper" preferences, then opens the system live wallpaper picker. On API 16 and
 * later the picker is pointed at VideoWallpaperService; on older releases the generic chooser
 * opens. When the picker returns, a change of AppUtils.isWallpaperSetByApp from false to true
 * shows WallpaperSetTipActivity and logs use events for the saved video. The activity then
 * finishes.
 */
package io.cymeria.app;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.model.VideoHistory;
import io.cymeria.hd.stats.Analytics;
import io.cymeria.lwp.wallpaper_service.VideoWallpaperService;

public class Preview extends Activity {
    /**
     * Captured in onCreate before the picker opens, so onActivityResult can tell a fresh change
     * from a wallpaper that was already this app's.
     */
    private boolean wasWallpaperActive = false;
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        wasWallpaperActive= AppUtils.isWallpaperSetByApp(this);

        // Default component package, replaced below by the package of the started service when
        // startService reports one.
        String packageName = getPackageName();
        Intent serviceIntent = new Intent("io.cymeria.lwp.component.service");
        // Restricting the action to one package makes the service intent explicit.
        serviceIntent.setPackage("io.cymeria.com");

        // The key, uri and title read here are the ones PreviewExtraActivity writes when its set
        // button is pressed.
        SharedPreferences prefs = getSharedPreferences("lwp_app_wallpaper", MODE_PRIVATE);

        serviceIntent.putExtra("lwp_key", prefs.getString("key", null));
        serviceIntent.putExtra("lwp_uri", prefs.getString("uri", null));
        serviceIntent.putExtra("lwp_title", prefs.getString("title", null));

		/*
		 * Start background service
		 */
        ComponentName name = startService(serviceIntent);

        // startService returns null when no service matches, and the activity's own package is
        // then kept.
        if (name != null) {
            packageName = name.getPackageName();
        }

        Intent intent = new Intent();
        String action = null;

        // ACTION_CHANGE_LIVE_WALLPAPER and its component extra exist only from JELLY_BEAN (API
        // 16), so older releases fall back to the chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            action = WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER;
            String className = VideoWallpaperService.class.getCanonicalName();
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(packageName, className));

        } else {
            action = WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER;
        }

        intent.setAction(action);
        try {
            // Request code 0; onActivityResult does not check it.
            startActivityForResult(intent, 0);

        } catch (ActivityNotFoundException anfe) {
            // With no picker on the device, the activity logs, tells the user and closes without
            // setting a result.
            Analytics.logEvent("wallpaper_not_support");
            Toast.makeText(getApplicationContext(), R.string.tip_wallpaper_no_available, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!wasWallpaperActive && AppUtils.isWallpaperSetByApp(this)) {// the live wallpaper became ours while the chooser was open
            SharedPreferences prefs = getSharedPreferences("lwp_app_wallpaper", MODE_PRIVATE);
            String videoId = prefs.getString("key", null);
            Video video = ItemManager.getInstance().findByKey(videoId); // try to find video info
            if (video == null) {                        // fall back to the history
                video = VideoHistory.getInstance().find(videoId);
            }
            // The tip is shown even when no video info is found for the saved key.
            WallpaperSetTipActivity.start(this);
            if (video != null) {
                Analytics.logEventWithParams("video_use", "", Analytics.buildVideoParams(video));
                if (video.local) {
                    Analytics.logEventWithParams("video_use_local", "", Analytics.buildVideoParams(video));
                }
            }
        }
        // Result code 1 is returned whether or not a wallpaper was chosen.
        setResult(1);
        finish();
    }
}
