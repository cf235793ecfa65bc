/*
 * Runs the settings screen: a mute switch stored in the "lwp_app_wallpaper" SharedPreferences,
 * plus rows for feedback, history, policy and service pages, the points screen, a component
 * installer, a community page, cache clearing and live-wallpaper shutdown. onCreate opens the
 * preferences before initViews and loadSettings, because both the initial switch state and later
 * toggles go through them. Every clickable view shares one onClick dispatcher, which starts the
 * matching screen or helper and logs many choices to Analytics. finish reports result code 7 when
 * Prefs marks the user as paid, then plays a slide animation.
 */
package io.cymeria.hd.setting;

import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.cymeria.app.AppUtils;
import io.cymeria.app.FeedbackActivity;
import io.cymeria.app.BaseActivity;
import io.cymeria.app.Prefs;
import io.cymeria.app.R;
import io.cymeria.app.VideoCache;
import io.cymeria.app.VideoListActivity;
import io.cymeria.app.WebViewActivity;
import io.cymeria.hd.component.ComponentInstaller;
import io.cymeria.hd.model.VideoHistory;
import io.cymeria.hd.stats.Analytics;
import io.cymeria.hd.ui.SwitchView;

import java.io.File;
import java.io.FileInputStream;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView muteStatusText;
    private SwitchView muteSwitch;
    private LinearLayout clearCacheLayout, closeLayout,
            getScoreLayout,recentHistoryLayout, policyLayout, communityLayout,
            feedbackLayout,getComponentLayout,serviceLayout;
    private ImageView componentMsgIcon;
    private TextView titleView;
    private ImageButton backButton;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Must be opened before loadSettings, because setMuted already writes through it during
        // the first load.
        preferences = getSharedPreferences("lwp_app_wallpaper", Context.MODE_PRIVATE);

        initViews();
        loadSettings();
    }

    private void initViews() {
        titleView= (TextView) findViewById(R.id.tv_topbar_title);
        backButton= (ImageButton) findViewById(R.id.btn_topbar_back);
        muteSwitch = (SwitchView) findViewById(R.id.switch_open);
        muteStatusText = (TextView) findViewById(R.id.tv_mute_isopen);
        getScoreLayout= (LinearLayout) findViewById(R.id.ll_getscore);
        getComponentLayout= (LinearLayout) findViewById(R.id.ll_get_component);
        communityLayout=(LinearLayout) findViewById(R.id.ll_community);
        feedbackLayout= (LinearLayout) findViewById(R.id.ll_feedback);
        recentHistoryLayout = (LinearLayout) findViewById(R.id.ll_recent_history);
        clearCacheLayout = (LinearLayout) findViewById(R.id.ll_clear_cache);
        closeLayout = (LinearLayout) findViewById(R.id.ll_close);
        serviceLayout= (LinearLayout) findViewById(R.id.ll_service);
        policyLayout = (LinearLayout) findViewById(R.id.ll_policy);
        componentMsgIcon= (ImageView) findViewById(R.id.iv_component_msg);
        backButton.setOnClickListener(this);
        getScoreLayout.setOnClickListener(this);
        getComponentLayout.setOnClickListener(this);
        communityLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        recentHistoryLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
        serviceLayout.setOnClickListener(this);
        policyLayout.setOnClickListener(this);
        componentMsgIcon.setOnClickListener(this);
    }

    private void loadSettings(){

        titleView.setText(getText(R.string.title_setting));

        // Defaults to not muted when the key has never been stored. setMuted both stores the value
        // and sets the switch, so loading writes the same value back.
        boolean muted = preferences.getBoolean("mute", false);
        setMuted(muted);
        // The listener is attached after the initial setMuted, so the programmatic setChecked
        // during loading does not pass through it.
        muteSwitch.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchView switchView, boolean isChecked) {
                setMuted(isChecked);
            }
        });
    }

    /**
     * Keeps three things in step: the stored "mute" flag, the switch position and the status text.
     * apply writes in the background, so the flag may not yet be on disk when this returns.
     */
    private void setMuted(boolean muted) {
        if (muted) {
            preferences.edit().putBoolean("mute", true).apply();
            muteSwitch.setChecked(true);
            muteStatusText.setText(getString(R.string.mute_enabled));
        } else {
            preferences.edit().putBoolean("mute", false).apply();
            muteSwitch.setChecked(false);
            muteStatusText.setText(getString(R.string.mute_disabled));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_topbar_back:
                finish();
                break;
            case R.id.ll_feedback:
                FeedbackActivity.startFeedback(this);
                Analytics.logEvent("setting_open_feedback");
                break;
            case R.id.ll_community:
                openFacebookPage();
                Analytics.logEvent("setting_community");
                break;
            case R.id.ll_recent_history:
                VideoListActivity.startHistory(this);
                Analytics.logEventWithParams("show_history","",null);
                break;
            case R.id.ll_clear_cache:
                showClearCacheDialog();
                break;
            case R.id.ll_close:
                closeWallpaper();
                Analytics.logEvent("setting_close_wallpaper");
                break;
            case R.id.ll_policy:
                // The URL comes from a format resource filled with the languageCode string
                // resource, so each locale can point at its own page.
                WebViewActivity.startWebView(this,
                        getString(R.string.setting_policy),
                        String.format(getString(R.string.policy_url_f),
                                getString(R.string.languageCode)));
                Analytics.logEvent("setting_policy");
                break;
            case R.id.ll_service:
                WebViewActivity.startWebView(this,
                        getString(R.string.setting_service),
                        String.format(getString(R.string.service_url_f),
                                getString(R.string.languageCode)));
                Analytics.logEvent("setting_service");
                break;
            case R.id.ll_getscore:
                Intent intent=new Intent(this,GetScoreActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_get_component:
                // The event is logged with the fixed label "Load failed" before install runs, so
                // the label does not depend on how the install turns out.
                Analytics.logEventWithLabel("get_component","Load failed");
                ComponentInstaller.install(this);
                break;
            case R.id.iv_component_msg:
                // Uses the support-library AlertDialog with DialogTheme, unlike the framework
                // dialog in showClearCacheDialog. Its only button just dismisses it.
                new android.support.v7.app.AlertDialog.Builder(this, R.style.DialogTheme)
                        .setTitle(getString(R.string.warn))
                        .setMessage(R.string.component_msg)
                        .setPositiveButton(getString(R.string.confirm), null)
                        .show();
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation first. On yes, it empties VideoCache and VideoHistory, deletes each
     * file in the video_cache storage directory and then the directory itself, and reports the
     * megabytes removed.
     */
    private void showClearCacheDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.clear_cache_confirm)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VideoCache.getInstance().clearCache();
                        VideoHistory.getInstance().clear();
                        String path = AppUtils.getStoragePath("video_cache");
                        File file = new File(path);
                        long dirSize = 0;
                        if (file.exists() && file.isDirectory()) {
                            // Each file's size is read with FileInputStream.available() before the
                            // file is deleted. Any exception is swallowed and the loop moves on,
                            // so a file that cannot be opened is neither counted nor deleted.
                            for (File f : file.listFiles()) {
                                try {
                                    FileInputStream fis = new FileInputStream(f);
                                    dirSize += fis.available();
                                    fis.close();
                                    f.delete();
                                } catch (Exception e) {
                                }
                            }
                            try {
                                // Deleting a directory only succeeds when it is empty, so the
                                // directory stays if any file above could not be removed.
                                file.delete();
                            } catch (Exception e) {
                            }
                        }
                        // Integer division truncates to whole megabytes. For example, 3,500,000
                        // bytes gives 3417 after the first division and 3 after the second, so
                        // anything under 1 MB reports 0.
                        dirSize = dirSize / 1024 / 1024;
                        String format = getString(R.string.clear_cache_finish_tip_f);
                        String msg = String.format(format, dirSize);
                        new AlertDialog.Builder(SettingActivity.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        Analytics.logEvent("setting_clear_cache");
                    }
                })
                .setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    private void openFacebookPage() {
        String fbApp = "com.facebook.katana";
        try {
            PackageInfo fbAppInfo = getPackageManager().getPackageInfo(fbApp, 0);
            if (fbAppInfo.versionCode >= 3002850) {
                String pageUrl = getString(R.string.facebook_page_url);
                Uri page = Uri.parse("fb://facewebmodal/f?href=" + pageUrl);
                startActivity(new Intent(Intent.ACTION_VIEW, page));
            } else {
                String page = getString(R.string.facebook_page_id);
                Uri pageUri = Uri.parse("fb://page/" + page);
                startActivity(new Intent(Intent.ACTION_VIEW, pageUri));
            }
        } catch (Exception pe) {
            Log.e("lwp-appsetting", "can not found any activity to handle view facebook page!~");
            try {
                String pageUrl = getString(R.string.facebook_page_url);
                Uri pageUri = Uri.parse(pageUrl);
                startActivity(new Intent(Intent.ACTION_VIEW, pageUri));
            } catch (Exception e) {
            }
        }
    }

    private void closeWallpaper() {
        WallpaperManager manager = WallpaperManager.getInstance(this);
        // Returns null when no live wallpaper is active, for example when a static image is set.
        WallpaperInfo info = manager.getWallpaperInfo();
        if (info != null) {
            String pkg = info.getPackageName();
            // Clears only a live wallpaper owned by this app or by "io.cymeria.com". Another
            // app's wallpaper, or no live wallpaper (null info), is left alone.
            if (pkg.equals(this.getPackageName()) || pkg.equals("io.cymeria.com")) {
                try {
                    // Resets the wallpaper to the system default. The toast and analytics run only
                    // if clear did not throw; a failure, such as a missing permission, is just
                    // logged.
                    manager.clear();
                    Toast.makeText(this, R.string.tip_wallpaper_disabled,
                            Toast.LENGTH_SHORT).show();
                    Analytics.logEventWithParams("close_wallpaper","",null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("lwp-appsetting", "closeWallpaperService: " + e.getMessage());
                }
            }
        }
    }
    @Override
    public void finish() {
        // Result code 7 is set only when the stored "payed" int is exactly 1; otherwise the caller
        // gets the default result. setResult has to come before super.finish for the result to
        // reach the caller.
        if (Prefs.getInt("payed")==1){
            setResult(7);
        }
        super.finish();
        // Called right after finish so the slide animations replace the default exit transition.
        overridePendingTransition(R.anim.activity_slide_in_r2l,R.anim.activity_slide_out_r2l);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
