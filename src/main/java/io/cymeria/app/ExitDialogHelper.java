/*
 * Handles leaving an activity on a back press. It first shows an exit confirmation dialog with an
 * optional native ad. If building or showing the dialog throws, it falls back to requiring two
 * presses within two seconds. Each user choice is logged as an analytics event, and either the
 * dialog's yes button or a second quick press finishes the activity.
 */
package io.cymeria.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.briviria.admgr.AdManager;
import io.cymeria.hd.stats.Analytics;

public class ExitDialogHelper {

    /**
     * Time of the pending first press in milliseconds, or 0 when none is pending; it is static, so
     * every activity that uses the fallback shares it.
     */
    private static long lastBackPressTime = 0;

    public static void showExitDialog(final Activity activity) {
        Analytics.logEvent("exit_show");

        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.exit_confirm, null);
            View nativeAdPanel = layout.findViewById(R.id.native_ad_panel);
            // The ad panel is hidden when the stored payed flag equals 1; Prefs.getInt yields 0
            // for an unset key, so ads show by default.
            if (Prefs.getInt("payed") != 1) {
                AdManager.getInstance().showNativeAd("exit", (ViewGroup) nativeAdPanel);
            } else {
                nativeAdPanel.setVisibility(View.GONE);
            }
            ExitDialogHelper.buildExitDialog(activity, layout).show();
        } catch (Exception e) {
            ExitDialogHelper.handleBackPressed(activity);
        }
    }

    private static AlertDialog.Builder buildExitDialog(final Activity activity, View layout) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Analytics.logEvent("exit_cancel");
            }
        });
        // The builder's dismiss listener exists only from API 17, so older devices never log
        // exit_dismiss. Where it exists it fires after either button or a cancel, so those events
        // are followed by exit_dismiss.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Analytics.logEvent("exit_dismiss");
                }
            });
        }
        builder.setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Analytics.logEvent("exit_yes");
                activity.finish();
            }
        });
        builder.setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Analytics.logEvent("exit_cancel");
            }
        });

        return builder;
    }

    /**
     * Example: a first press at time T shows a toast and records T. A press at T+1500 ms falls
     * within 2000 ms, so it finishes the activity and resets the state to 0. A press at T+2500 ms
     * would instead record a new window and toast again.
     */
    public static void handleBackPressed(Activity activity) {
        if (lastBackPressTime == 0) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(activity, R.string.back_pressed_tip, Toast.LENGTH_SHORT).show();
        } else {
            long curTime = System.currentTimeMillis();
            if (curTime - lastBackPressTime > 2000) {
                lastBackPressTime = curTime;
                Toast.makeText(activity, R.string.back_pressed_tip, Toast.LENGTH_SHORT).show();
            } else {
                Analytics.logEvent("exit_toast_tip");
                lastBackPressTime = 0;
                activity.finish();
            }
        }
    }
}
