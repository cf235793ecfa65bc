/*
 * Base activity whose lifecycle drives shared state. On create it writes the display size into the
 * shared AppUtils.screenSize, locks portrait and keeps the screen on. It reports start and stop to
 * LocalPushHelper, and resume and pause to the AdManager singleton.
 */
package io.cymeria.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import com.briviria.admgr.AdManager;
import io.cymeria.hd.Notification.LocalPushHelper;

public class BaseActivity extends FragmentActivity {

    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSize fills the shared AppUtils.screenSize Point in place, so each activity created
        // overwrites it with the current display size.
        getWindowManager().getDefaultDisplay().getSize(AppUtils.screenSize);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.analytics = FirebaseAnalytics.getInstance(this);
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // This persistent-state variant repeats only the size and orientation steps, without the
        // keep-screen-on flag or the analytics and link lookups.
        super.onCreate(savedInstanceState, persistentState);
        getWindowManager().getDefaultDisplay().getSize(AppUtils.screenSize);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the background mark in onStop.
        LocalPushHelper.markActivityForeground(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalPushHelper.markActivityBackground(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumed here and paused in onPause, so ads run only between this activity's onResume and
        // onPause.
        AdManager.getInstance().resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdManager.getInstance().pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
