/*
 * Robolectric tests of the points screen, driven through its views and the app's ApiClient. Each
 * test enters like a new user through the splash screen, then clicks views and feeds results back
 * to started activities to stand in for the ad, share, sign-in and store screens. The assertions
 * check the points the screen shows against the day's limits, what happens when an account is
 * bound again on a second install, the cancelled and reported store purchase, and the history
 * list. The store billing fake is reset before and after each test, so no purchase state carries
 * between tests.
 */
package io.cymeria.hd.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.*;

import io.cymeria.app.Prefs;
import io.cymeria.app.R;
import io.cymeria.app.TestHost;
import io.cymeria.hd.model.UserPrefs;
import io.cymeria.hd.net.ApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GetScoreTest extends TestHost {
    /**
     * Runs both before and after every test, so a purchase left by one test cannot change the
     * "Remove ads" row seen by the next.
     */
    @Before
    @After
    public void unpaidStore() throws Exception {
        StoreBillingService.reset();
    }

    /** A new user comes in through the splash and opens the points screen. */
    private static GetScoreActivity open() throws Exception {
        shadowOf(TestHost.splash().get()).getNextStartedActivity(); // the home screen
        // The screen is built directly rather than from an intent, and the main looper is drained
        // so the points and price texts set on it are in place before anything is read.
        GetScoreActivity a = Robolectric.buildActivity(GetScoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void awaitScore(Activity a, int score) throws Exception {
        // The label uses the same "My points : N" format that the screen shows.
        TestHost.await("score " + score, () -> text(a, R.id.tv_score).equals("My points : " + score));
    }

    /**
     * Returns the intent the click started, or null if the click started nothing.
     */
    private static Intent clicked(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /** Picks google or facebook in the login dialog and answers its sign-in screen with this account. */
    private static void bind(GetScoreActivity a, int button, String id, String name) {
        // Order matters: the dialog must be open before its button can be found, and the button
        // must be pressed before the sign-in intent exists to answer.
        a.findViewById(R.id.bind_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Intent signIn = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("id", id).putExtra("name", name).putExtra("email", name + "@example.com"));
    }

    @Test
    public void pointsFromAdVideosAndSharesUntilTheDaysTimesRunOut() throws Exception {
        GetScoreActivity a = open();
        // A new user starts with 50 points, which the history test also shows as the new user
        // bonus.
        assertEquals("My points : 50", text(a, R.id.tv_score));
        assertEquals(" + 10 points", text(a, R.id.tv_ad_score));
        assertEquals(" + 20 points", text(a, R.id.tv_share_score));
        assertEquals("Remove ads", text(a, R.id.tv_play));
        assertEquals("($0.99)", text(a, R.id.tv_play_money));

        // Each watched ad adds 10 points: 60, 70, 80, 90, then 100 after the fifth.
        for (int i = 1; i <= 5; i++) {
            a.findViewById(R.id.ll_watch_video).performClick();
            awaitScore(a, 50 + 10 * i);
        }
        assertEquals("You got 10 points, now 100 in total", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.ll_watch_video).performClick(); // the sixth ad of the day earns nothing
        TestHost.await("no more ads", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No more"));
        // The pattern accepts 23 or 24 hours, because the wait shown can drop by an hour while the
        // test runs.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("No more chances for now, try again in 2[34] hours"));

        // The shared text is a link built from this user's key and share code with an empty device
        // parameter, and every share must carry exactly this text.
        String link = "http://links.example/send/" + Prefs.getInt("userKey") + "/" + Prefs.getString("shareCode") + "?device=";
        // Each accepted share adds 20 points: 120, 140, 160. The fourth share is answered like the
        // others, but only the score check is skipped.
        for (int i = 1; i <= 4; i++) {
            Intent send = clicked(a, R.id.ll_share_fb);
            assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
            shadowOf(a).receiveResult(send, Activity.RESULT_OK, null);
            if (i < 4) awaitScore(a, 100 + 20 * i);
        }
        Dialog loading = ShadowDialog.getLatestDialog(); // the fourth share of the day earns nothing
        // A refused share gives no new score to wait for, so the test waits for the loading dialog
        // to close instead.
        TestHost.await("share refused", () -> !loading.isShowing());
        assertEquals("My points : 160", text(a, R.id.tv_score));

        // The send row reuses the same invite link.
        assertEquals(link, clicked(a, R.id.ll_send_fb).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(ScoreRecordActivity.class.getName(), clicked(a, R.id.tv_history).getComponent().getClassName());
    }

    @Test
    public void bindGoogleThenAnAccountTiedToAnotherUserTakesThatUser() throws Exception {
        GetScoreActivity first = open();
        // The nanoTime suffix makes the account id fresh, so no earlier binding of it can change
        // the first bind's result.
        String account = "acct-" + System.nanoTime();
        bind(first, R.id.bind_google, account, "Ann");
        // Binding adds 30 points to the starting 50.
        awaitScore(first, 80);
        assertEquals("Account bound", ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", text(first, R.id.tv_bind_name));
        // Once an account is bound, the bind row stops taking clicks.
        assertFalse(first.findViewById(R.id.bind_account).isClickable());
        int firstUser = Prefs.getInt("userKey");

        TestHost.newInstall(); // another device: a new user signs in to Facebook with the same account id
        GetScoreActivity second = open();
        // The new install must have made a different user, or the warning below would not be about
        // another user's account.
        assertNotEquals(firstUser, Prefs.getInt("userKey"));
        bind(second, R.id.bind_facebook, account, "Ann");
        TestHost.await("bind warning", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog warn = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This account already has points on another device. Use that account here?",
                ((TextView) warn.findViewById(android.R.id.message)).getText().toString());
        warn.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the warning switches this device to the first user, so its key and its 80
        // points replace the new user's.
        assertEquals(firstUser, Prefs.getInt("userKey"));
        assertEquals("My points : 80", text(second, R.id.tv_score));
        assertEquals("Ann", text(second, R.id.tv_bind_name));
    }

    @Test
    public void buyIsCancelledUnpaidAndAPaymentReportReachesThePayServer() throws Exception {
        GetScoreActivity a = open();
        a.findViewById(R.id.removeads).performClick();
        TestHost.await("store screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent buy = shadowOf(a).getNextStartedActivity();
        // Removing ads asks the store for this one product. The developer payload is kept as the
        // order to quote in the report below.
        assertEquals("io.cymeria.lwp.p1", buy.getStringExtra(InAppBillingService.ITEM_ID));
        String order = buy.getStringExtra(InAppBillingService.DEVELOPER_PAYLOAD);
        Activity store = Robolectric.buildActivity(StorePurchaseActivity.class, buy).setup().get();
        // The store activity's own result code and data are handed back as the answer to the buy
        // intent, which the screen must treat as a cancel.
        shadowOf(a).receiveResult(buy, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("Remove ads", text(a, R.id.tv_play));

        // a store purchase as BillingManager reports it: the pay server answers (it cannot verify)
        Map<String, Object> report = new HashMap<>();
        report.put("gameType", 6);
        report.put("orderId", "GPA.1");
        report.put("signelData", new JSONObject().put("developerPayload", order).put("productId", "io.cymeria.lwp.p1").toString());
        report.put("signature", "c2ln");
        // Calls the screen's success handler directly with the report. The test expects the pay
        // server to reject it, shown by the "Purchase failed" toast.
        a.onSuccess("io.cymeria.lwp.p1", report);
        TestHost.await("pay server's answer", () -> "Purchase failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** One request of the app's ApiClient; the user it answers is saved as the app does. */
    private static void call(Consumer<ApiClient.ResponseCallback> request) throws Exception {
        // A one-element array lets the anonymous callback store the answer, since it can only
        // capture effectively final locals.
        JSONObject[] answer = {null};
        request.accept(new ApiClient.ResponseCallback() {
            public void onRawData(byte[] data) {}
            public void onSuccess(Object data) { answer[0] = (JSONObject) data; }
            public void onFailure(int code) { fail("error " + code); }
        });
        TestHost.await("server", () -> answer[0] != null);
        // Saving the returned user keeps the local prefs in step with the server, as the app does
        // after each request.
        UserPrefs.saveUser(answer[0].getJSONObject("userInfo"));
    }

    @Test
    public void scoreHistoryShowsReasonsAndSignsWithAnInvitedFriend() throws Exception {
        TestHost.splash();
        int user = Prefs.getInt("userKey");
        Uri invite = Uri.parse("http://links.example/send/" + user + "/" + Prefs.getString("shareCode"));
        // The server changes are made through ApiClient rather than the screens, giving one record
        // each for an ad, a wallpaper and a bind.
        call(cb -> ApiClient.addScore(user, "ads", cb));
        call(cb -> ApiClient.getWallpaper(user, 2, cb)); // w02 costs 20
        call(cb -> ApiClient.bindAccount(user, "acct-" + System.nanoTime(), 0, "Google", null, "Ann", cb));
        TestHost.newInstall(); // a friend installs the app from the invite link
        // Opening the splash with the invite link credits the inviter with the friend's install.
        TestHost.splash(invite);
        assertNotEquals(user, Prefs.getInt("userKey"));
        // Fetching the inviter's info again restores that user in the local prefs, which the
        // records screen then reads.
        call(cb -> ApiClient.getUserInfo(user, cb)); // back on the inviter's device

        // The score runs 50, 60, 40, 70 and then 110. The list shows these five records newest
        // first.
        ScoreRecordActivity r = Robolectric.buildActivity(ScoreRecordActivity.class).setup().get();
        RecyclerView list = r.findViewById(R.id.rv_show_score);
        TestHost.await("records", () -> list.getAdapter().getItemCount() == 5);
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        String[][] rows = {{"Invited a friend", "+40"}, {"Bound a Google account", "+30"}, {"Downloaded a video", "-20"},
                {"Watched a video", "+10"}, {"New user bonus", "+50"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            String label = ((TextView) row.findViewById(R.id.tv_item_des_score)).getText().toString();
            // Each label is a timestamp, then two spaces, then the reason. Only the shape of the
            // timestamp is checked, because its value depends on when the test runs.
            assertTrue(label, label.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  " + rows[i][0]));
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.tv_item_show_score)).getText().toString());
        }
    }
}
