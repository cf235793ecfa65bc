/*
 * Shows the ways a user can earn score: binding a Google or Facebook account, watching an
 * interstitial ad, sharing a link on Facebook, and paying through in-app billing. Each path ends
 * in an ApiClient request; on success the returned "userInfo" JSON goes to UserPrefs.saveUser and
 * the labels are redrawn from Prefs values such as "score", "payed" and "socialName". The
 * loadingDialog is shown before most requests and dismissed in their callbacks. Results from the
 * billing, Google, Facebook login and Facebook share flows all come back through onActivityResult,
 * which must forward them to each helper.
 */
package io.cymeria.hd.setting;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briviria.admgr.AdCloseListener;
import com.briviria.admgr.AdManager;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import io.cymeria.app.AppUtils;
import io.cymeria.app.BaseActivity;
import io.cymeria.app.Prefs;
import io.cymeria.app.R;
import io.cymeria.hd.stats.Analytics;
import io.cymeria.hd.billing.BillingManager;
import io.cymeria.hd.login.FacebookLogin;
import io.cymeria.hd.login.GoogleLogin;
import io.cymeria.hd.model.ConfigData;
import io.cymeria.hd.model.UserPrefs;
import io.cymeria.hd.net.ApiClient;
import io.cymeria.hd.ui.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetScoreActivity extends BaseActivity implements View.OnClickListener, AdCloseListener, FacebookLogin.FacebookLoginListener, GoogleLogin.GoogleLoginListener, BillingManager.BillingListener {

    private ImageButton backButton;
    private TextView accountScoreText,adScoreText,playScoreText;
    private LinearLayout watchVideoLayout,sendFbLayout,shareFbLayout,removeAdsLayout,bindAccountLayout;
    private TextView adVideoText,bindNameText,playText,playMoneyText;
    private ImageView sendFbIcon,questionIcon;
    private TextView titleText,historyText,scoreText,shareScoreText,sendScoreText;
    /**
     * Single loading dialog shared by every network flow; the callbacks dismiss it.
     */
    private LoadingDialog loadingDialog;

    private GoogleLogin googleLogin;
    private FacebookLogin facebookLogin;
    /**
     * Receives Facebook share results. It only sees them because onActivityResult forwards each
     * result to it.
     */
    private CallbackManager callbackManager;

    /**
     * Store prices filled in by onInventory; both stay null until that callback parses them.
     */
    private String removeAdsPrice, scorePrice;

    private BillingManager billingManager;
    String billingPublicKey="YOUR_LICENSE_PUBLIC_KEY";
    /**
     * Kept in a field so the login dialog's icon handlers can dismiss the dialog before starting a
     * sign-in.
     */
    private AlertDialog dialog=null;

    /**
     * Shared by both Facebook click branches; each click rebuilds the URL and content from Prefs.
     */
    String shareUrl=null;
    ShareLinkContent shareContent=null;

    /**
     * Read from Prefs once, when the activity object is constructed, before onCreate runs.
     */
    String shareCode=Prefs.getString("shareCode");

    /**
     * Creates the login, share and billing helpers before the views are wired, so any listener
     * fired later finds them ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_score);
        googleLogin = new GoogleLogin(this,this);
        facebookLogin=FacebookLogin.getInstance();
        callbackManager= CallbackManager.Factory.create();
        // The activity registers itself as the BillingListener, so purchase and inventory results
        // arrive in onSuccess, onCancel, onFailure and onInventory below.
        billingManager = new BillingManager(this, billingPublicKey, this);

        initViews();
        initContent();
    }

    private void initViews() {

        titleText=(TextView)this.findViewById(R.id.tv_topbar_title);

        bindNameText=(TextView)this.findViewById(R.id.tv_bind_name);
        playMoneyText=(TextView)this.findViewById(R.id.tv_play_money);
        backButton=(ImageButton) this.findViewById(R.id.btn_topbar_back);

        scoreText=(TextView)this.findViewById(R.id.tv_score);
        bindAccountLayout=(LinearLayout)this.findViewById(R.id.bind_account);
        watchVideoLayout=(LinearLayout)this.findViewById(R.id.ll_watch_video);
        removeAdsLayout=(LinearLayout)this.findViewById(R.id.removeads);
        sendFbLayout=(LinearLayout)this.findViewById(R.id.ll_send_fb);
        shareFbLayout=(LinearLayout)this.findViewById(R.id.ll_share_fb);

        playText=(TextView)this.findViewById(R.id.tv_play);
        adVideoText=(TextView)this.findViewById(R.id.tv_advideo);
        accountScoreText=(TextView)this.findViewById(R.id.tv_account_score);
        adScoreText=(TextView)this.findViewById(R.id.tv_ad_score);
        playScoreText=(TextView)this.findViewById(R.id.tv_play_score);
        questionIcon=(ImageView)this.findViewById(R.id.iv_score_question);
        sendFbIcon=(ImageView)this.findViewById(R.id.iv_send_fb_msg);

        historyText=(TextView)this.findViewById(R.id.tv_history);
        sendScoreText=(TextView)this.findViewById(R.id.tv_send_score);
        shareScoreText=(TextView)this.findViewById(R.id.tv_share_score);


        // Underlines the history link by replacing the paint flags.
        historyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // Every clickable view routes to the single onClick switch. The bind and watch-video rows
        // are wired later by their refresh methods, and only when they are usable.
        backButton.setOnClickListener(this);
        removeAdsLayout.setOnClickListener(this);
        questionIcon.setOnClickListener(this);
        historyText.setOnClickListener(this);
        sendFbLayout.setOnClickListener(this);
        shareFbLayout.setOnClickListener(this);
        sendFbIcon.setOnClickListener(this);

        loadingDialog=new LoadingDialog(this);

    }

    /**
     * Fills the static reward labels first, then the state-dependent rows, so the score, bind and
     * ad rows reflect the current Prefs and ad state.
     */
    private void initContent() {
        titleText.setText(getText(R.string.score_gain_score));
        // Each label reads "+ N score", with N taken from the configured rule for that action.
        accountScoreText.setText(" + "+ ConfigData.ScoreRule.getScore("bind")+" "+getString(R.string.score));
        adScoreText.setText(" + "+ ConfigData.ScoreRule.getScore("ads")+" "+getString(R.string.score));
        shareScoreText.setText(" + "+ ConfigData.ScoreRule.getScore("share")+" "+getString(R.string.score));

        // The play row shows the product's function count, not a score rule.
        playScoreText.setText(" + "+ ConfigData.Product.getFuncNum()+" "+getString(R.string.score));

        refreshScoreText();

        refreshBindState();
        refreshWatchVideoState();

        // Fixed price labels shown until onInventory supplies the store prices. A "payed" value
        // other than 0 or 1 leaves the layout's default text.
        switch (Prefs.getInt("payed")){
            case 0:
                showPurchaseLabel(R.string.remove_ads,"US$1.99");
                break;
            case 1:
                showPurchaseLabel(R.string.pay_score,"US$0.99");
                break;
        }

    }

    /**
     * Makes the bind row clickable only when no social account name is stored. Once bound, the row
     * shows the name in grey and hides the reward label.
     */
    private void refreshBindState() {
        bindAccountLayout.setClickable(false);
        String socialName=Prefs.getString("socialName");
        if(!TextUtils.isEmpty(socialName)){
            bindNameText.setText(socialName);
            accountScoreText.setVisibility(View.GONE);
            bindNameText.setTextColor(Color.parseColor("#776d6d"));
        }else{
            bindAccountLayout.setClickable(true);
            bindAccountLayout.setOnClickListener(this);
        }
    }

    /**
     * Enables the watch-video row only when the "getscore" interstitial is ready. Otherwise it
     * greys the text and logs an analytics event on each refresh.
     */
    private void refreshWatchVideoState() {
        watchVideoLayout.setClickable(false);
        if(AdManager.getInstance().isInterstitialReady("getscore")){
            watchVideoLayout.setClickable(true);
            watchVideoLayout.setOnClickListener(this);
        }else{
            adVideoText.setTextColor(Color.parseColor("#776d6d"));
            Analytics.logEventWithLabel("ad_video","advideo_loadfailed");
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. The bind and watch-video cases only fire after the refresh
        // methods have attached this listener.
        switch (v.getId()){
            case R.id.btn_topbar_back:
                this.finish();
                break;
            case R.id.bind_account://进入登陆
                showLoginDialog();
                break;
            case R.id.removeads:
                // The loading dialog stays up while the order is generated; requestOrder's
                // callbacks dismiss it.
                loadingDialog.show();
                // "payed" 0 requests order type 1 (remove ads), 1 requests type 2 (buy score); any
                // other value requests no order.
                switch (Prefs.getInt("payed")){
                    case 0:
                        requestOrder(1);
                        break;
                    case 1:
                        requestOrder(2);
                        break;
                }
                break;
            case R.id.ll_watch_video:
                // Passes this activity as the close listener, so onAdClosed grants the reward
                // after the ad is dismissed.
                AdManager.getInstance().showInterstitial("getscore",this,this);
                break;
            case R.id.iv_score_question:
                new AlertDialog.Builder(this, R.style.DialogTheme)
                        .setTitle(getString(R.string.warn))
                        .setMessage(R.string.get_score_msg)
                        .setPositiveButton(getString(R.string.confirm), null)
                        .show();
                break;
            case R.id.tv_history:
                startActivity(new Intent(this,ScoreRecordActivity.class));
                break;
            case R.id.ll_send_fb:
                // The share URL is built from a string resource format filled with the user key,
                // the device id and the stored share code.
                shareUrl=String.format(
                        getString(R.string.facebook_share_url_app),
                        String.valueOf(Prefs.getInt("userKey")),
                        AppUtils.deviceId,
                        Prefs.getString("shareCode"));
                shareContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(shareUrl))
                        .build();
                MessageDialog messageDialog = new MessageDialog(this);
                // Messenger can only send the link when the app is available; otherwise the click
                // only logs an error.
                if (messageDialog.canShow(shareContent)) {
                    messageDialog.show(shareContent);
                } else {
                    Log.e("GetScoreActivity", "can not send video to messenger!");
                }
                break;
            case R.id.ll_share_fb:
                shareUrl=String.format(
                        getString(R.string.facebook_share_url_app),
                        String.valueOf(Prefs.getInt("userKey")),
                        AppUtils.deviceId,
                        Prefs.getString("shareCode"));
                // The callback is registered before show so the share result, delivered through
                // onActivityResult to callbackManager, reaches it.
                ShareDialog shareDialog = new ShareDialog(this);
                // 可以使用 CallBack 检查分享结果
                shareDialog.registerCallback(callbackManager,new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {

                        // A completed share triggers a server call that grants the share reward.
                        loadingDialog.show();

                        ApiClient.shareCallback(Prefs.getInt("userKey"), new ApiClient.ResponseCallback() {
                            @Override
                            public void onRawData(byte[] data) {

                            }

                            @SuppressLint("StringFormatInvalid")
                            @Override
                            public void onSuccess(Object data) {
                                if(loadingDialog.isShowing()){
                                    loadingDialog.dismiss();
                                }
                                if(data!=null){
                                    JSONObject jsonObject= (JSONObject)data;
                                    try {
                                        JSONObject userInfoJsonObject= jsonObject.getJSONObject("userInfo");

                                        int newScore=userInfoJsonObject.getInt("score");
                                        // The reward is the new server score minus the score held
                                        // in Prefs, taken before saveUser runs; a stored 120 and a
                                        // returned 150 give 30.
                                        int reward= newScore-Prefs.getInt("score");

                                        UserPrefs.saveUser(userInfoJsonObject);

                                        Analytics.logEventWithLabel("get_points","sharefacebook");
                                        Toast.makeText(GetScoreActivity.this,String.format(getString(R.string.get_score),String.valueOf(reward),String.valueOf(newScore)),Toast.LENGTH_SHORT).show();
                                        // Redraws the score label and re-checks ad availability
                                        // after the user data is saved.
                                        refreshScoreText();
                                        refreshWatchVideoState();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int code) {
                              loadingDialog.dismiss();
                            }
                        });


                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the share only shows a toast; no server call is made.
                        Toast.makeText(GetScoreActivity.this,"cancel",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException error) {

                    }
                });

                Log.d("GetScoreActivity",shareUrl);

                // The content is built after the callback is registered, from the URL formatted
                // above.
                shareContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(shareUrl))
                        .build();

                if (shareDialog.canShow(shareContent)) {
                    shareDialog.show(shareContent);
                } else {
                    Log.e("GetScoreActivity", "can not share video to facebook!");
                }
                break;

            case R.id.iv_send_fb_msg:
                Toast.makeText(this,"说明",Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Inflates the login layout into a dialog. Each provider icon closes the dialog and then
     * starts that provider's sign-in, whose result returns through the login listener methods.
     */
    private void showLoginDialog() {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
        ImageView googleIcon = (ImageView) layout.findViewById(R.id.bind_google);
        ImageView facebookIcon = (ImageView) layout.findViewById(R.id.bind_facebook);
        dialog = new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(getString(R.string.login))
                .setView(layout)
                .setNegativeButton(getString(R.string.exit_no), null).show();

        googleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                googleLogin.signIn();
            }
        });
        facebookIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                facebookLogin.login(GetScoreActivity.this, "email", GetScoreActivity.this);
            }
        });
    }

    /**
     * Asks the server to create an order for the given type. On success, the returned "item"
     * product id and "orderId" start the store purchase.
     */
    private void requestOrder(int type) {
        ApiClient.generateOrder(Prefs.getInt("userKey"), type, new ApiClient.ResponseCallback() {
            @Override
            public void onRawData(byte[] rawData) {

            }

            @Override
            public void onSuccess(Object data) {
                loadingDialog.dismiss();
                if (data != null) {
                    try {
                        JSONObject object = (JSONObject) data;
                        String product = object.getString("item");
                        String orderId = object.getString("orderId");
                        // The purchase outcome comes back through onActivityResult and the
                        // BillingListener methods of this activity.
                        billingManager.startPurchase(product, orderId);
                    } catch (JSONException e) {
                        // A response lacking "item" or "orderId" ends here, without starting a
                        // purchase.
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(int code) {
                Toast.makeText(GetScoreActivity.this, getString(R.string.get_order_failure), Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }
        });
    }


    /**
     * The ad callback is posted to the UI thread because granting the reward shows a dialog and
     * updates views.
     */
    @Override
    public void onAdClosed() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                grantAdScore("ads");
            }
        });
    }

    /**
     * Requests the score for the given reward type. On success it toasts the gained and total
     * score; on failure it toasts the hours until the limit refreshes.
     */
    private void grantAdScore(final String type) {

        loadingDialog.show();

        ApiClient.addScore(Prefs.getInt("userKey"), type, new ApiClient.ResponseCallback() {
            @Override
            public void onRawData(byte[] data) {

            }

            @SuppressLint({"StringFormatMatches", "StringFormatInvalid"})
            @Override
            public void onSuccess(Object result) {
                try {
                    if(loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                    }
                    if(result!=null){
                        JSONObject jsonObject= (JSONObject)result;
                        JSONObject userInfoJsonObject= jsonObject.getJSONObject("userInfo");

                        int newScore=userInfoJsonObject.getInt("score");
                        // Computed against Prefs before saveUser, so it is the difference the
                        // server applied.
                        int reward= newScore-Prefs.getInt("score");

                        UserPrefs.saveUser(userInfoJsonObject);

                        Analytics.logEventWithLabel("get_points","advideo");
                        // The format is passed the ints directly, unlike the share path, which
                        // passes strings.
                        Toast.makeText(GetScoreActivity.this,String.format(getString(R.string.get_score),reward,newScore),Toast.LENGTH_SHORT).show();
                        refreshScoreText();
                        refreshWatchVideoState();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @SuppressLint("StringFormatInvalid")
            @Override
            public void onFailure(int code) {
                loadingDialog.dismiss();
                // Re-checks ad readiness so the row is disabled again if no new ad has loaded.
                refreshWatchVideoState();
                Toast.makeText(GetScoreActivity.this, String.format(getString(R.string.get_score_error), remainingHours()), Toast.LENGTH_SHORT).show();
            }

        });
    }
    /**
     * Whole hours until the stored "refreshAt" time, in epoch seconds. For example, 7199 seconds
     * left gives 7199 / 3600 = 1, since integer division truncates; a past time gives zero or a
     * negative number.
     */
    public String  remainingHours() {
        // Only the current time is divided by 1000, converting milliseconds to seconds to match
        // "refreshAt".
        long refreshTimeLeft = Prefs.getLong("refreshAt")-System.currentTimeMillis() / 1000;
        long hours = refreshTimeLeft / 3600;
        return hours+"";
    }

    /**
     * Billing success: the purchase parameters are encoded as a query string and sent to the
     * server for verification. Only a raw "success" reply marks the user as paid.
     */
    @Override
    public void onSuccess(String productId, Map<String, Object> params) {

        loadingDialog.show();
        // Builds "key=value&" pairs with URL-encoded values. For example, {a=1, b="x y"} becomes
        // "a=1&b=x+y&", with pair order following the map's iteration order.
        StringBuilder builder=new StringBuilder();
        for(Map.Entry<String,Object> entry:params.entrySet()){
            try {
                builder.append(entry.getKey()+"="+ URLEncoder.encode(entry.getValue().toString(),"utf-8")+"&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Removes the trailing '&' left by the last pair.
        builder.deleteCharAt(builder.length()-1);
        // The verification reply is read in onRawData; onSuccess(Object) is left empty for this
        // request.
        ApiClient.notifyGooglePlay(builder.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onRawData(byte[] rawData) {
                loadingDialog.dismiss();
                // The reply bytes are compared literally to "success" after decoding with the
                // platform's default charset.
                if(new String(rawData).equals("success")){
                    //埋点
                    switch (Prefs.getInt("payed")){
                        case 0:
                            Analytics.logEventWithLabel("get_points","pay1");
                            break;
                        case 1:
                            Analytics.logEventWithLabel("get_points","pay2");
                            break;
                    }

                    // The analytics label above uses "payed" before it is changed. The user is
                    // then reloaded from the server, and markPaid runs only when that reload
                    // succeeds.
                    UserPrefs.refreshUser(GetScoreActivity.this, true, new UserPrefs.RefreshCallback() {
                        @Override
                        public void onSuccess(JSONObject userInfo) {
                            markPaid();
                            refreshScoreText();
                            Toast.makeText(GetScoreActivity.this, getString(R.string.play_success), Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onError() {

                        }
                    });

                }else{
                    Toast.makeText(GetScoreActivity.this,getString(R.string.play_error),Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onSuccess(Object data) {

            }
            @Override
            public void onFailure(int code) {
                loadingDialog.dismiss();
            }
        });
    }



    /**
     * Stores "payed" as 1, then relabels the purchase row from the switch. With the value just set
     * to 1, the score-pack label and scorePrice are shown.
     */
    private void markPaid() {
        Prefs.setInt("payed", 1);
        switch (Prefs.getInt("payed")){
            case 0:
                showPurchaseLabel(R.string.remove_ads,removeAdsPrice);
                break;
            case 1:
                showPurchaseLabel(R.string.pay_score,scorePrice);
                break;
        }
    }
    /**
     * Puts the item name and "(price)" on the purchase row; a null price shows as "(null)".
     */
    private void showPurchaseLabel(int resId, String price) {
        playText.setText(getResources().getText(resId));
        playMoneyText.setText("("+price+")");
    }

    /**
     * Reads the score from Prefs, so it reflects whatever saveUser last stored.
     */
    private void refreshScoreText() {
        scoreText.setText(getString(R.string.my_score) + " : " + Prefs.getInt("score"));
    }

    /**
     * A cancelled purchase toasts the product id.
     */
    @Override
    public void onCancel(String productId) {
        Toast.makeText(this,productId,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(String productId) {
        Toast.makeText(this,android.R.string.cancel,Toast.LENGTH_SHORT).show();
    }

    /**
     * The inventory is a JSON object keyed by product id with price strings as values. If a key is
     * missing, the JSONException is caught and the purchase label is left unchanged.
     */
    @Override
    public void onInventory(String inventoryStr) {
        try {
            JSONObject jsonObject=new JSONObject(inventoryStr);
            removeAdsPrice =jsonObject.getString("io.cymeria.lwp.p1");
            scorePrice=jsonObject.getString("io.cymeria.lwp.p2");
            switch (Prefs.getInt("payed")){
                case 0:
                    showPurchaseLabel(R.string.remove_ads,removeAdsPrice);
                    break;
                case 1:
                    showPurchaseLabel(R.string.pay_score,scorePrice);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The billing helper gets the first look. The superclass sees the result only when billing did
     * not consume it, while the login helpers and the share callbackManager each receive every
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        facebookLogin.onActivityResult(requestCode,resultCode,data);
        googleLogin.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Google sign-in success binds the Google account id and display name to the current user key.
     */
    @Override
    public void onSuccess(GoogleSignInAccount account) {
        String id = account.getId();
        String name = account.getDisplayName();
        bindAccount(Prefs.getInt("userKey"), id, 0, "Google", name);
    }

    @Override
    public void onFailure() {
        Toast.makeText(GetScoreActivity.this, getString(R.string.bind_error), Toast.LENGTH_SHORT).show();
    }
    /**
     * Facebook login success fetches the user's profile and then binds the account.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {
        FacebookLogin.requestUserInfo(loginResult.getAccessToken(), new FacebookLogin.GraphRequestCallback() {

            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object!=null) {
                    try {
                        String id = object.getString("id");
                        String email = object.getString("email");
                        String name = object.getString("name");
                        // With an email present, the email, not the name, is bound as the display
                        // name; an empty email binds the name instead.
                        if (!TextUtils.isEmpty(email)){
                            bindFacebookAccount(object, "email");
                        }else {
                            bindAccount(Prefs.getInt("userKey"), id, 0, "Facebook", name);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing "email" (or "id" or "name") field lands here and retries using
                        // the "name" key; if that also fails, nothing is bound.
                        try {
                            bindFacebookAccount(object, "name");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Binds the Facebook id, using the value under the given key as the display name. It throws if
     * either field is absent.
     */
    private void bindFacebookAccount(JSONObject object, String nameKey) throws JSONException {
        String id = object.getString("id");
        String name = object.getString(nameKey);
        bindAccount(Prefs.getInt("userKey"), id, 0, "Facebook", name);
    }


    @Override
    public void onError(String error) {
        Toast.makeText(GetScoreActivity.this, getString(R.string.bind_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the bind request. The server returns the user that now owns the account, and bindType
     * selects how the reply is handled; only type 0 is handled, and every caller passes 0.
     */
    private void bindAccount(final int userKey, final String account, final int bindType, final String provider, final String name) {

        loadingDialog.show();
        ApiClient.bindAccount(userKey, account, bindType, provider, null, name, new ApiClient.ResponseCallback() {

            @Override
            public void onRawData(byte[] data) {

            }

            @Override
            public void onSuccess(Object result) {

                switch (bindType) {
                    case 0:
                        try {
                            loadingDialog.dismiss();
                            // without a result the bind state and score are left untouched
                            if(result==null){
                                break;
                            }

                            // A non-JSONObject result would fail this cast with a
                            // ClassCastException, which the JSONException catch does not handle.
                            final JSONObject jsonObject=(JSONObject)result;
                            final JSONObject userInfoJsonObject= jsonObject.getJSONObject("userInfo");
                            int userKeyNew=userInfoJsonObject.getInt("userKey");
                            // When the server returns the same user key, the account bound to this
                            // user and the data is saved at once. Another key means the account
                            // already belongs to a different user, so the switch needs
                            // confirmation.
                            if(userKeyNew==userKey){
                                UserPrefs.saveUser(userInfoJsonObject);

                                Toast.makeText(GetScoreActivity.this,getString(R.string.bind_succeed),Toast.LENGTH_SHORT).show();
                                switch (provider){
                                    case "Google":
                                        Analytics.logEventWithLabel("get_points","google");
                                        break;
                                    case "Facebook":
                                        Analytics.logEventWithLabel("get_points","facebook");
                                        break;
                                }

                            }else{
                                new AlertDialog.Builder(GetScoreActivity.this, R.style.DialogTheme)
                                        .setTitle(getString(R.string.warn))
                                        .setMessage(getString(R.string.bind_warn))
                                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming replaces the local user with the
                                                // account's owner, then redraws the bind row and
                                                // score for the new data.
                                                UserPrefs.saveUser(userInfoJsonObject);

                                                Analytics.logEventWithLabel("account_covering","covering");

                                                refreshBindState();
                                                refreshScoreText();
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.exit_no), null)
                                        .show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // These run as soon as the reply is handled, even while the confirmation
                        // dialog is still open, so they show the data held before the user
                        // decides.
                        refreshBindState();
                        refreshScoreText();
                        break;

                }

            }

            @SuppressLint("StringFormatInvalid")
            @Override
            public void onFailure(int code) {
                loadingDialog.dismiss();
                Toast.makeText(GetScoreActivity.this, String.format(getString(R.string.bind_re), provider), Toast.LENGTH_SHORT).show();
            }
        });
    }


}
