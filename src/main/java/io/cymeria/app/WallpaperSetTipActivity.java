/*
 * Shows the wallpaper_set_tip layout with a back button and, unless the "payed" preference is 1, a
 * native ad placed by AdManager under the "setdone" key.
 */
package io.cymeria.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.briviria.admgr.AdManager;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

public class WallpaperSetTipActivity extends BaseActivity {
    public static void start(Activity context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), WallpaperSetTipActivity.class.getCanonicalName());
        // Started for result with request code 1, which the caller's onActivityResult receives.
        context.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_set_tip);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (Prefs.getInt("payed") != 1) {
            ViewGroup adPanel = (ViewGroup)findViewById(R.id.native_ad_panel);
            AdManager.getInstance().showNativeAd("setdone", adPanel);
        }
    }

    @Override
    protected void onDestroy() {
        // The media view is cleared before the activity is destroyed; findViewById returns null
        // when the layout holds no such view, so the check guards that case.
        NativeAppInstallAdView adPanel = (NativeAppInstallAdView)findViewById(R.id.native_ad_panel_admob);
        if (adPanel != null) {
            adPanel.setMediaView(null);
        }
        super.onDestroy();
    }
}
