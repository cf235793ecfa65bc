// Stand-in for Firebase's FirebaseInstanceIdService: onTokenRefresh() is where a subclass hears that
// the push token changed. With no push service (FirebaseInstanceId gives no token) it is never
// called.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
