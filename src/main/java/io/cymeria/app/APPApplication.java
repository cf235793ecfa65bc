package io.cymeria.app;

import android.app.Application;
import android.content.Context;

import com.briviria.admgr.AdConfig;
import com.briviria.admgr.AdEventHub;
import com.briviria.admgr.AdManager;
import com.briviria.admgr.AnalyticsListener;
import com.danikula.videocache.HttpProxyCacheServer;

import io.cymeria.hd.Notification.NotificationService;
import io.cymeria.hd.Notification.TokenHolder;
import io.cymeria.hd.model.LocalVideoProvider;
import io.cymeria.hd.model.VideoHistory;
import io.cymeria.hd.net.ApiClient;
import io.cymeria.hd.stats.Analytics;

import java.util.Map;

/**
 * The program's start: sets up the shared parts once per process.
 */
public class APPApplication extends Application {
    private static APPApplication instance = null;
    private HttpProxyCacheServer proxy = null;

    public static APPApplication getInstance() {
        return instance;
    }

    /**
     * The proxy is created on first use and shared from then on.
     */
    public static HttpProxyCacheServer getProxy(Context context) {
        APPApplication app = (APPApplication)context.getApplicationContext();
        if (app.proxy == null) {
            app.proxy = new HttpProxyCacheServer(app);
        }
        return app.proxy;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Prefs and UserPrefs read getInstance() when their classes load.
        instance = this;

        AppUtils.appContext = getApplicationContext();
        AppUtils.setLanguage(getString(R.string.languageCode));
        AppUtils.initStorageRoot(this);
        SystemInfo.refreshStats(this);
        // ApiClient.init reads the SystemInfo stats, and must run on the main thread.
        ApiClient.init(this);
        // Every request header carries the push token from here on.
        TokenHolder.refreshToken();

        ImageCache.getInstance().setContext(this);
        // VideoHistory.init looks its videos up in VideoCache.
        VideoCache.getInstance().setContext(this);
        LocalVideoProvider.getInstance().setContext(this);
        VideoHistory.getInstance().init(this);

        Analytics.init(this);

        AdConfig config = new AdConfig();
        config.resClass = R.id.class;
        // SplashActivity stores the id that the server sends, for the next start.
        config.appId = getSharedPreferences("lwp_app_sharedprefs", Context.MODE_PRIVATE).getString("admob_app_id", "");
        AdManager.getInstance().init(this, config);
        // native express ads need the size of the panel each place shows them in (dp)
        AdManager.getInstance().registerAdSize("category", 160, 160);
        AdManager.getInstance().registerAdSize("exit", 320, 250);
        AdManager.getInstance().registerAdSize("setdone", 320, 250);
        AdEventHub.getInstance().setListener(new AnalyticsListener() {
            @Override
            public void logEventWithParams(String eventId, String paramKey, Map<String, Object> paramValues) {
                Analytics.logEventWithParams(eventId, paramKey, paramValues);
            }

            @Override
            public void logEvent(String eventId, String paramValue) {
                Analytics.logEventWithLabel(eventId, paramValue);
            }

            @Override
            public void logValue(double value, String place) {
                // The ad adapters pass their placement here, which logRevenue sends as "place".
                Analytics.logRevenue(value, place);
            }
        });

        NotificationService.start(this);
    }
}
