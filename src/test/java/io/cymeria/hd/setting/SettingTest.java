/*
 * Robolectric tests of the settings screen and the screens it opens. A helper reaches settings the
 * way a user does, from the home screen's settings button, and each row is clicked to check the
 * intent it starts, the preference it writes or the dialog and toast it shows. Other tests cover
 * the feedback form and the download of the companion component. In those, a package of a given
 * version is put in the shadow package manager to decide whether the component counts as already
 * installed and whether the update checker downloads it again.
 */
package io.cymeria.hd.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import io.cymeria.app.*;
import io.cymeria.hd.component.ComponentInstaller;
import io.cymeria.hd.component.UpdateChecker;
import io.cymeria.lwp.wallpaper_service.VideoWallpaperService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends TestHost {
    @Before
    public void freshInstall() throws Exception {
        // ComponentInstaller keeps the first test's storage folder: start as a new install would.
        ComponentInstaller.APK_DIR = AppUtils.getStoragePath(null);
    }

    /** The user's way to the settings screen: home, then its settings button. */
    private static SettingActivity settings() throws Exception {
        Activity home = TestHost.home().get();
        // Builds the settings screen from the very intent the home button started, so any extras
        // it carries reach the screen.
        return Robolectric.buildActivity(SettingActivity.class, click(home, R.id.home_btn_setting)).setup().get();
    }

    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingsRowsDoTheirJobs() throws Exception {
        SettingActivity s = settings();
        assertEquals("Sound is on", text(s, R.id.tv_mute_isopen));
        s.findViewById(R.id.switch_open).performClick();
        // The mute flag is stored in the "lwp_app_wallpaper" preferences, opened in private mode
        // (0).
        assertTrue(s.getSharedPreferences("lwp_app_wallpaper", 0).getBoolean("mute", false));
        assertEquals("Sound is off", text(s, R.id.tv_mute_isopen));

        // Each row is checked only by the class, link or url extra of the intent it starts. None
        // of those screens is built.
        assertEquals(VideoListActivity.class.getName(), click(s, R.id.ll_recent_history).getComponent().getClassName());
        assertEquals(GetScoreActivity.class.getName(), click(s, R.id.ll_getscore).getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), click(s, R.id.ll_feedback).getComponent().getClassName());
        assertEquals(Uri.parse("http://www.example.com/community"), click(s, R.id.ll_community).getData());
        Intent policy = click(s, R.id.ll_policy);
        assertEquals(WebViewActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals("http://www.example.com/privacy-policy?lang=en", policy.getStringExtra("url"));
        assertEquals("http://www.example.com/terms-of-service?lang=en", click(s, R.id.ll_service).getStringExtra("url"));

        File cache = new File(AppUtils.getStoragePath("video_cache"));
        cache.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cache, "w01.mp4"))) {
            // The file holds 3 MiB plus 5 bytes. The message below reports 3 MB, so the extra
            // bytes do not change the whole-megabyte figure.
            out.write(new byte[3 * 1024 * 1024 + 5]);
        }
        s.findViewById(R.id.ll_clear_cache).performClick();
        // The cache is only deleted after the user confirms the dialog. The looper is idled so the
        // result dialog replaces the confirmation before it is read.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cache cleared, 3 MB freed.", shadowOf(dialog()).getMessage().toString());
        assertFalse(cache.exists());

        // this app's live wallpaper is cleared (the host's WallpaperManager keeps its info)
        shadowOf(s.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        // Robolectric's wallpaper manager refuses setWallpaperComponent without the permission
        // granted just above.
        WallpaperManager.getInstance(s).setWallpaperComponent(new ComponentName(s, VideoWallpaperService.class));
        s.findViewById(R.id.ll_close).performClick();
        assertEquals("The live wallpaper has been turned off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackSendsTextContactAndPickedImage() throws Exception {
        shadowOf(TestHost.splash().get()).getNextStartedActivity(); // the home screen
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Sending an empty form is refused with a toast, and nothing is sent.
        f.findViewById(R.id.feedback_send).performClick();
        assertEquals("Please write your feedback first", ShadowToast.getTextOfLatestToast());

        Intent pick = click(f, R.id.feedback_attach);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File png = new File(f.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real PNG is written so the picked image can be decoded once it is attached.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals("Image attached", text(f, R.id.feedback_attach));

        ((EditText) f.findViewById(R.id.feedback_content)).setText("Lovely wallpapers");
        ((EditText) f.findViewById(R.id.feedback_contact)).setText("me@example.com");
        f.findViewById(R.id.feedback_send).performClick();
        // The screen finishes itself after a successful send.
        TestHost.await("feedback sent", f::isFinishing);
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getComponentDownloadsAndPromptsInstall() throws Exception {
        SettingActivity s = settings();
        s.findViewById(R.id.ll_get_component).performClick();
        TestHost.await("install prompt", () -> dialog() != null);
        // The prompt appears only after the APK file exists and is not empty in the install folder
        // reset before the test.
        assertTrue(new File(ComponentInstaller.APK_DIR, ComponentInstaller.APK_NAME).length() > 0);
        assertEquals("The component has been downloaded. Install it now?", shadowOf(dialog()).getMessage().toString());
        // Exactly one alert dialog may be shown, so a click must not raise the install prompt
        // twice.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed to the installer as a content URI from the app's file provider,
        // not as a file URI.
        assertEquals("io.cymeria.hd.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void installedComponentIsKeptAndUpdateCheckerFetchesOnlyAnotherVersion() throws Exception {
        SettingActivity s = settings();
        File apk = new File(ComponentInstaller.APK_DIR, ComponentInstaller.APK_NAME);
        PackageInfo owner = new PackageInfo();
        owner.packageName = AppUtils.ownerPackage;
        // Version 2, named "1.1", matches the server's component, so the row treats it as already
        // installed.
        owner.versionCode = 2;
        owner.versionName = "1.1"; // the server's component version
        shadowOf(s.getPackageManager()).installPackage(owner);
        s.findViewById(R.id.ll_get_component).performClick();
        assertEquals("The component is already installed", ShadowToast.getTextOfLatestToast());

        UpdateChecker.checkUpdate(s, false);
        // A download that must not happen has no condition to wait for, so the looper is idled for
        // two seconds of wall time before checking that no file appeared.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(apk.exists());

        // Version 1 named "1.0" is older than the server's, so the same check now downloads the
        // component.
        owner.versionCode = 1;
        owner.versionName = "1.0";
        shadowOf(s.getPackageManager()).installPackage(owner);
        UpdateChecker.checkUpdate(s, false);
        TestHost.await("component download", () -> apk.length() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // After this download the test expects the no_installation flag to be set and no install
        // dialog to be shown.
        assertTrue(Prefs.getBoolean("no_installation"));
        assertNull(dialog());
    }
}
