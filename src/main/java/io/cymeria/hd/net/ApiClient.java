/*
 * Static HTTP client for the app's server, payment and CDN hosts. init must run first: it stores
 * the handler that every callback goes through and reads host urls, channel and app id from
 * manifest meta-data. Most API methods build a small JSON data object and call sendRequest, which
 * adds the header from buildHeader and posts it to the server host through postJson. httpGet,
 * postRaw and download use their own URLs. Each request runs on a new thread, and its results come
 * back as Runnables inside Messages that MainHandler runs on the looper of the thread that called
 * init.
 */
package io.cymeria.hd.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import io.cymeria.app.AppUtils;
import io.cymeria.app.SystemInfo;
import io.cymeria.app.UrlConfig;
import io.cymeria.hd.Notification.TokenHolder;
import io.cymeria.hd.stats.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient
{
    private static Context context = null;

    /**
     * Set by init and null until then. A successful response arriving while it is null is dropped
     * without any callback.
     */
    private static Handler handler = null;

    /**
     * This and the next three fields are filled by init and sent in every header through
     * buildHeader. They keep these initial values if init has not run or a lookup fails.
     */
    private static String channelId = "";

    private static String packageName = "";

    private static String fbAppId = "";

    private static int versionCode = 0;

    /**
     * Shared by fire-and-forget requests such as updateDownloads and logEvent; it only logs what
     * arrives.
     */
    private static ResponseCallback emptyCallback = new ResponseCallback()
    {
        @Override
        public void onRawData(byte[] data)
        {
            Log.i("lwp-httpclient", "receive data, len: " + data.length);
        }

        @Override
        public void onSuccess(Object resData)
        {
            if (resData != null)
                Log.i("lwp-httpclient", "receive json data: " + resData.toString());
        }

        @Override
        public void onFailure(int errorCode)
        {
            Log.i("lwp-httpclient", "request failed!~");
        }
    };

    private static HashMap<String, Object> deviceInfo = new HashMap<String, Object>();

    /**
     * Carried by the message that postEmptyResult queues. Running it does nothing, so that message
     * only passes through the handler queue.
     */
    private static Runnable emptyRunnable = new Runnable()
    {
        @Override
        public void run()
        {

        }
    };

    //初始化
    public static void init(Context ctx)
    {
        context = ctx;
        // The no-argument Handler binds to the calling thread's looper. Calling init from the main
        // thread therefore makes every later callback run on the UI thread.
        handler = new MainHandler();
        // If the "svr_host", "pay_host" or "cdn_host" meta-data is absent, the current url is kept.
        UrlConfig.localServerUrl = AppUtils.getMetaDataString(ctx, "svr_host", UrlConfig.localServerUrl);
        UrlConfig.payUrl = AppUtils.getMetaDataString(ctx, "pay_host", UrlConfig.payUrl);
        UrlConfig.cdnUrl = AppUtils.getMetaDataString(ctx, "cdn_host", UrlConfig.cdnUrl);
        // A missing channel_id meta-data value becomes the literal string default.
        ApiClient.channelId = AppUtils.getMetaDataString(ctx, "channel_id", "default");
        ApiClient.packageName = ctx.getPackageName();
        ApiClient.fbAppId = AppUtils.getMetaDataString(ctx, "com.facebook.sdk.ApplicationId", "");
        // If the package cannot be found, versionCode stays 0 and the header reports 0.
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i("lwp-httpclient", "channel: " + ApiClient.channelId);

        // The values come from static fields. Any exception is only logged, and the map keeps
        // whatever entries were put before it.
        try
        {
            deviceInfo.put("model", android.os.Build.MODEL);
            deviceInfo.put("manufacturer", android.os.Build.MANUFACTURER);
            deviceInfo.put("brand", android.os.Build.BRAND);
            deviceInfo.put("product", android.os.Build.PRODUCT);
            deviceInfo.put("available_mem", SystemInfo.availableMemory);
            deviceInfo.put("available_size", SystemInfo.availableStorage);
            deviceInfo.put("total_size", SystemInfo.totalStorage);
        }
        catch (Exception ex)
        {
            Log.e("lwp-httpclient", "read device info failed! " + ex.getMessage());
        }
    }

    //请求配置文件
    public static void fetchComponentConfig(ResponseCallback callback)
    {
        // Uses a plain GET on the CDN host. On success the callback receives only onRawData, never
        // onSuccess.
        httpGet(String.format("%s/%s", UrlConfig.cdnUrl, UrlConfig.componentConfigFile), callback);
    }

    public static void connectAccount(String openId, int userKey, ResponseCallback callback)
    {
        JSONObject reqData = new JSONObject();

        try
        {
            reqData.put("userId", AppUtils.deviceId);
            reqData.put("userType", "facebook");
            reqData.put("shareCode", openId);

            // A userKey of 0 is left out of the request entirely.
            if (userKey != 0)
                reqData.put("userKey", userKey);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        sendRequest("connect", reqData, callback);
    }
    //获取个人资料
    public static void getUserInfo(int userKey,ResponseCallback callback)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("userKey", userKey);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRequest("getuserinfo", reqData, callback);
    }

    //按分类获取壁纸列表
    public static void getWallpaperByCategory(String category,String lastKey,ResponseCallback callback)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("cate", category);
            // JSONObject.put with a null value removes the key, so a null lastKey is omitted from
            // the body instead of being sent as null.
            reqData.put("lastKey", lastKey);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRequest("getwallpaperbycate", reqData, callback);
    }

    public static void queryWallpaper(int tagId, String lastKey,ResponseCallback callback)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            // tagId goes out as a number; as with the category query, a null lastKey drops that
            // field.
            reqData.put("tagId", tagId);
            reqData.put("lastKey", lastKey);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRequest("querywallpaper", reqData, callback);
    }

    //最新壁纸列表
    public static void getNewestWallpapers(String lastKey,ResponseCallback callback)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            // With a null lastKey the data object stays empty, so the server receives data as {}.
            reqData.put("lastKey", lastKey);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRequest("getnewestwallpapers", reqData, callback);
    }

    //获取最热壁纸列表
    public static void getHotestWallpapers(String lastKey,ResponseCallback callback)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("lastKey", lastKey);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRequest("gethotestwallpapers", reqData, callback);
    }

    //按key获取壁纸信息
    public static void getWallpaperByKey(String key,ResponseCallback callback)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("key", key);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRequest("getwallpaperbykey", reqData, callback);
    }

    //下载次数更新
    public static void updateDownloads(String key)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("key", key);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // The caller gets no result; emptyCallback only logs the response or failure.
        sendRequest("updatedownloads", reqData, emptyCallback);
    }

    //增加积分
    public static void addScore(int userKey,String type, ResponseCallback callback)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("userKey", userKey);
            reqData.put("type", type);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRequest("addscore", reqData, callback);
    }

    /**
     * All six fields go into one data object. Any null string among socialId, socialType, password
     * and socialName is dropped by JSONObject.put rather than sent as null.
     */
    public static void bindAccount(int userKey, String socialId, int override, String socialType, String password, String socialName, ResponseCallback callback)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("userKey", userKey);
            reqData.put("socialId", socialId);
            reqData.put("override", override);
            reqData.put("socialType", socialType);
            reqData.put("password", password);
            reqData.put("socialName", socialName);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRequest("binding", reqData, callback);
    }

    public static void getWallpaper(int userKey, int paperId, ResponseCallback callback)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("userKey", userKey);
            reqData.put("paperId", paperId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRequest("getwallpaper", reqData, callback);
    }

    public static void shareCallback(int userKey, ResponseCallback callback)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("userKey", userKey);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRequest("sharecallback", reqData, callback);
    }

    public static void generateOrder(int userKey, int id, ResponseCallback callback)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("userKey", userKey);
            reqData.put("productID", id);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRequest("generateorder", reqData, callback);
    }

    public static void getScoreRecord(int userKey, int lastId, ResponseCallback callback)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("userKey", userKey);
            reqData.put("lastID", lastId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRequest("getscorerecod", reqData, callback);
    }

    /**
     * The purchase string is posted unchanged to the payment host, with no header wrapping. As
     * with httpGet, the callback gets only onRawData on success.
     */
    public static void notifyGooglePlay(String purchase, ResponseCallback callback)
    {
        postRaw(String.format("%s/%s", UrlConfig.payUrl, "notify/googlePlay"), purchase, callback);
    }

    public static void submitFeedback(String content, String type, String contact, String attach, ResponseCallback callback)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("content", content);
            reqData.put("type", type);
            reqData.put("contact", contact);
            reqData.put("attach", attach);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRequest("feedback", reqData, callback);
    }

    public static void logEvent(String event, Map<String, Object> eventData)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("event", event);
            // The map is turned into a nested JSON object, so eventData keys appear as fields
            // inside eventData in the body.
            reqData.put("eventData", new JSONObject(eventData));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Results go to emptyCallback, so callers never learn whether the event was stored.
        sendRequest("logevent", reqData, emptyCallback);
    }


    /**
     * Runs the GET on a new thread with a 5000 ms connect timeout. A 200 body is handed to
     * onRawData on the handler thread. Any other status or any exception is sent to analytics and
     * ends in onFailure(10000).
     */
    public static void httpGet(final String url, final ResponseCallback callback)
    {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                AndroidHttpClient client = null;

                try {
                    client = AndroidHttpClient.newInstance("lwp/1.0");
                    HttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(params, 5000);
                    HttpGet get = new HttpGet(url);
                    // Only the connect timeout is set here; reading the response relies on the
                    // client's own socket settings.
                    get.setParams(params);

                    HttpResponse httpResponse = client.execute(get);
                    int status = httpResponse.getStatusLine().getStatusCode();

                    if (status == HttpStatus.SC_OK) {
                        // The whole body is read into memory as one UTF-8 string before it is
                        // handed over.
                        final String responseBody = EntityUtils.toString(httpResponse.getEntity(), "utf-8");

                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = 10001;
                            msg.obj = new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("lwp-httpclient", responseBody);
                                    // getBytes uses the platform default charset, which is UTF-8
                                    // on Android, so the bytes match the decoded body.
                                    callback.onRawData(responseBody.getBytes());
                                }
                            };

                            handler.sendMessage(msg);
                        }
                    } else {
                        Analytics.logStub(url, "status_" + status);

                        // The no-op message is queued just before the failure message, so it
                        // always runs first.
                        postEmptyResult();
                        dispatchFailure(callback, 10000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Analytics.logStub(url, "api: " + ex.getMessage());

                    postEmptyResult();
                    dispatchFailure(callback, 10000);
                } finally {
                    // Runs on every path, success or failure, so each request's client is closed.
                    if (client != null)
                        client.close();
                }
            }
        })).start();
    }

    /**
     * Streams remoteUrl into localPath plus .download and renames it to localPath only after the
     * stream ends, so an unfinished download stays under the .download name. Progress, completion,
     * cancellation and failure are all posted to the handler.
     */
    public static void download(final String remoteUrl, final String localPath, final DownloadListener l)
    {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                FileOutputStream fos = null;
                try
                {
                    String path = localPath + ".download";
                    File file = new File(path);

                    // Creates any missing parent directories of the target before the file is
                    // opened.
                    if(!file.getParentFile().exists())
                        file.getParentFile().mkdirs();

                    URL url = new URL(remoteUrl);
                    URLConnection con = url.openConnection();
                    con.connect();
                    is = con.getInputStream();

                    long total = con.getContentLength();
                    long progress = 0;
                    // getContentLength returns -1 when the length is unknown. That case, and a
                    // length of 0, throws here and ends in onFailed through the generic catch. The
                    // check also keeps the progress division below from dividing by zero.
                    if (total <= 0) {
                        throw new RuntimeException("未知文件大小");
                    }
                    if (is != null) {
                        fos = new FileOutputStream(path);
                        byte[] buf = new byte[1024];
                        int length;
                        long finished = 0;
                        // isCancelled is polled before each 1024-byte read. Once it returns true
                        // the loop ends and onCancelled is posted, and the partial .download file
                        // stays in place.
                        while (!l.isCancelled()) {
                            length = is.read(buf);
                            if (length != -1) {
                                finished += length;
                                fos.write(buf, 0, length);
                                // Whole percent done, for example 300 of 1200 bytes gives 300 *
                                // 100 / 1200 = 25. A progress message is posted for every chunk,
                                // even when the percent has not changed.
                                progress = finished * 100 / total;

                                dispatchProgress(progress, l);
                            } else {
                                fos.close();
                                file.renameTo(new File(localPath));
                                dispatchComplete(remoteUrl, localPath, l);
                                try {
                                    is.close();
                                } catch (Exception e) {
                                    Log.e("tag", "error: " + e.getMessage(), e);
                                }
                                // Returning here skips dispatchCancelled. The finally block still
                                // closes both streams again, and closing an already closed stream
                                // has no effect.
                                return;
                            }
                        }
                        dispatchCancelled(l);
                    } else {
                        throw new RuntimeException("stream is null");
                    }
                }
                catch (MalformedURLException e)
                {
                    // Each failure kind is logged to analytics with its message and then reported
                    // to the listener as onFailed.
                    e.printStackTrace();
                    Analytics.logStub(remoteUrl, "download MalformedURLException：" + e.getMessage());
                    dispatchFailed(l);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Analytics.logStub(remoteUrl, "download IOException：" + e.getMessage());
                    dispatchFailed(l);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    Analytics.logStub(remoteUrl, "download Exception：" + ex.getMessage());
                    dispatchFailed(l);
                }
                finally
                {
                    try
                    {
                        if (fos != null) fos.close();
                        if (is != null) is.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        })).start();
    }

    /**
     * Called once per sendRequest. Language, push token and device id are read fresh on each call,
     * while package, app id, channel and version code come from init.
     */
    public static JSONObject buildHeader()
    {
        JSONObject jsonHeader = new JSONObject();

        try
        {
            jsonHeader.put("pkg", packageName);
            jsonHeader.put("fb_app_id", fbAppId);
            jsonHeader.put("channel", channelId);
            jsonHeader.put("lang", AppUtils.language);
            jsonHeader.put("fcm-token", TokenHolder.getToken());
            jsonHeader.put("deviceid", AppUtils.deviceId);
            jsonHeader.put("version_code", versionCode);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonHeader;
    }

    /**
     * Posts the JSON text on a new thread and parses the reply envelope on the handler thread. For
     * a 200 reply, onRawData is called first, then error.errorCode 0 gives onSuccess and any other
     * code gives onFailure with that code. An unparsable body or a missing error object gives
     * 100001. A non-200 status gives 100002, and an exception gives 100003.
     */
    private static void postJson(final String url, final JSONObject data, final ResponseCallback callback)
    {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                AndroidHttpClient client = null;

                try {
                    client = AndroidHttpClient.newInstance("lwp/1.0");
                    HttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(params, 5000);
                    HttpPost post = new HttpPost(url);

                    StringEntity entity = new StringEntity(data.toString(), "utf-8");
                    Log.d("lwp-httpclient", "req url: " + url);
                    post.setEntity(entity);
                    // The body is raw JSON text even though the header declares form-urlencoded.
                    post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                    post.setParams(params);

                    HttpResponse httpResponse = client.execute(post);
                    int status = httpResponse.getStatusLine().getStatusCode();

                    if (status == HttpStatus.SC_OK) {
                        final String responseBody = EntityUtils.toString(httpResponse.getEntity(), "utf-8");

                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = 10001;
                            msg.obj = new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("lwp-httpclient", responseBody);
                                    callback.onRawData(responseBody.getBytes());

                                    try {
                                        JSONObject response = new JSONObject(responseBody);
                                        JSONObject errObj = response.getJSONObject("error");

                                        // For example, {"error":{"errorCode":0},"data":{"id":5}}
                                        // gives onSuccess with the data object, and
                                        // {"error":{"errorCode":2001}} gives onFailure(2001).
                                        if (errObj.getInt("errorCode") == 0) {
                                            Object dataObj = null;
                                            // A missing data field is only logged. onSuccess then
                                            // receives null, so success callbacks must accept a
                                            // null result.
                                            try
                                            {
                                                dataObj = response.get("data");
                                            }
                                            catch (Exception ex)
                                            {
                                                Log.d("lwp-httpclient", "response data is not json object?");
                                            }

                                            callback.onSuccess(dataObj);
                                        } else {
                                            Analytics.logStub(url, "data parse failed");

                                            dispatchFailure(callback, errObj.getInt("errorCode"));
                                        }
                                    } catch (JSONException e) {
                                        Analytics.logStub(url, "api resp parse: " + e.getMessage());

                                        e.printStackTrace();
                                        dispatchFailure(callback, 100001);
                                    }
                                }
                            };

                            handler.sendMessage(msg);
                        }
                    } else {
                        Analytics.logStub(url, "status_" + status);

                        postEmptyResult();
                        dispatchFailure(callback, 100002);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Analytics.logStub(url, "api: " + ex.getMessage());

                    postEmptyResult();
                    dispatchFailure(callback, 100003);
                } finally {
                    if (client != null)
                        client.close();
                }
            }
        })).start();
    }

    /**
     * Posts the string body with the same timeout and content type as postJson but does no
     * envelope parsing. A 200 body reaches only onRawData, and failures use code 10000 as in
     * httpGet. The full request data is written to the debug log.
     */
    private static void postRaw(final String url, final String data, final ResponseCallback callback)
    {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                AndroidHttpClient client = null;

                try {
                    client = AndroidHttpClient.newInstance("lwp/1.0");
                    HttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(params, 5000);
                    HttpPost post = new HttpPost(url);

                    StringEntity entity = new StringEntity(data.toString(), "utf-8");
                    Log.d("lwp-httpclient", "req url: " + url);
                    Log.d("lwp-httpclient", "req data: " + data.toString());
                    post.setEntity(entity);
                    post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                    post.setParams(params);

                    HttpResponse httpResponse = client.execute(post);
                    int status = httpResponse.getStatusLine().getStatusCode();

                    if (status == HttpStatus.SC_OK) {
                        final String responseBody = EntityUtils.toString(httpResponse.getEntity(), "utf-8");

                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = 10001;
                            msg.obj = new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("lwp-httpclient", responseBody);
                                    callback.onRawData(responseBody.getBytes());
                                }
                            };

                            handler.sendMessage(msg);
                        }
                    } else {
                        Analytics.logStub(url, "status_" + status);

                        postEmptyResult();
                        dispatchFailure(callback, 10000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Analytics.logStub(url, "api: " + ex.getMessage());

                    postEmptyResult();
                    dispatchFailure(callback, 10000);
                } finally {
                    if (client != null)
                        client.close();
                }
            }
        })).start();
    }

    /**
     * Wraps the call's data as header plus data and posts it to localServerUrl followed by the
     * path. For example, getUserInfo(7, cb) posts {"header":{...},"data":{"userKey":7}} to the
     * server url plus /getuserinfo.
     */
    private static void sendRequest(String relativePath, JSONObject data, ResponseCallback callback)
    {
        JSONObject request = new JSONObject();

        try
        {
            request.put("header", buildHeader());
            request.put("data", data);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        postJson(String.format("%s/%s", UrlConfig.localServerUrl, relativePath), request, callback);
    }

    /**
     * Queues a message whose runnable does nothing. The request methods send it just before each
     * failure callback.
     */
    private static void postEmptyResult()
    {
        Message msg = new Message();
        msg.what = 10001;
        msg.obj = emptyRunnable;
        handler.sendMessage(msg);
    }

    /**
     * Wraps onFailure in a message so that it runs on the handler's thread, not on the worker
     * thread.
     */
    private static void dispatchFailure(final ResponseCallback callback, final int errCode)
    {
        Message msg = new Message();
        msg.what = 10001;
        msg.obj = new Runnable() {
            @Override
            public void run() {
                callback.onFailure(errCode);
            }
        };

        handler.sendMessage(msg);
    }

    /**
     * The download dispatchers use what code 10002 and the request ones use 10001; MainHandler
     * treats both the same.
     */
    private static void dispatchCancelled(final DownloadListener l)
    {
        Message msg = new Message();
        msg.what = 10002;
        msg.obj = new Runnable() {
            @Override
            public void run() {
                l.onCancelled();
            }
        };

        handler.sendMessage(msg);
    }

    private static void dispatchComplete(String remoteUrl, final String localPath, final DownloadListener l)
    {
        Message msg = new Message();
        msg.what = 10002;
        msg.obj = new Runnable() {
            @Override
            public void run() {
                l.onComplete(localPath);
            }
        };

        handler.sendMessage(msg);
    }

    /**
     * The percent is cast to int. While bytes read stay within the content length it lies between
     * 0 and 100.
     */
    private static void dispatchProgress(final long progress, final DownloadListener l)
    {
        Message msg = new Message();
        msg.what = 10002;
        msg.obj = new Runnable() {
            @Override
            public void run() {
                l.onProgress((int) progress);
            }
        };

        handler.sendMessage(msg);
    }

    private static void dispatchFailed(final DownloadListener l)
    {
        Message msg = new Message();
        msg.what = 10002;
        msg.obj = new Runnable() {
            @Override
            public void run() {
                l.onFailed();
            }
        };

        handler.sendMessage(msg);
    }

    /**
     * Runs the Runnable carried in msg.obj for what codes 10001 and 10002 and passes other
     * messages to the default Handler. Because callbacks travel through one message queue, the
     * callbacks posted for a request run in the order they were sent.
     */
    private static class MainHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 10001:
                case 10002:
                {
                    dispatch((Runnable) msg.obj);
                    break;
                }

                default:
                {
                    super.handleMessage(msg);
                    break;
                }
            }
        }

        private void dispatch(Runnable cb)
        {
            cb.run();
        }

    }

    /**
     * postJson calls onRawData and then either onSuccess or onFailure. httpGet and postRaw call
     * only onRawData on success and onFailure otherwise.
     */
    public static interface ResponseCallback
    {
        public void onRawData(byte[] data);
        public void onSuccess(Object resData);
        public void onFailure(int errorCode);
    }

    /**
     * isCancelled is called from the download thread, so it must be callable off the handler
     * thread. The other methods run on the handler thread, and onProgress receives a whole
     * percent.
     */
    public static interface DownloadListener
    {
        public boolean isCancelled();
        public void onCancelled();
        public void onComplete(String localPath);
        public void onProgress(int progress);
        public void onFailed();
    }
}
