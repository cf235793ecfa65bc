package io.cymeria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.Video;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of starting the program (README: "Start the app"): the server from stubs/, then
 * the app from its launcher as a user starts it, on to the home screen. It prints what each screen
 * shows and saves a screenshot of it under target/screens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost extends TestHost {
    @Test
    public void start() throws Exception {
        ActivityController<SplashActivity> splash = TestHost.splash();
        show("splash", splash.get());
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash.get()).getNextStartedActivity()).setup();
        RecyclerView list = (RecyclerView) home.get().getSupportFragmentManager()
                .findFragmentById(R.id.home_list_hottest).getView().findViewById(R.id.item_list);
        TestHost.await("hottest list", () -> list.getChildCount() > 0);
        long settled = System.currentTimeMillis() + 2000; // the thumbnails come in from the server
        TestHost.await("thumbnails", () -> System.currentTimeMillis() > settled);
        show("home", home.get());
        for (Video video : ItemManager.getInstance().getHottest()) {
            System.out.println("   hottest: " + video.title + " (" + video.getDurationText() + ", "
                    + (video.score == 0 ? "free" : video.score + " points") + ")");
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): "
                + texts(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getAbsolutePath());
    }

    /** The texts of the shown views, in layout order, separated by " | ". */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
