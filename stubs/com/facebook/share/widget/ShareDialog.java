// Stand-in for the Facebook SDK's ShareDialog: sends the link as MessageDialog does, with a plain
// ACTION_SEND (text/plain, Intent.EXTRA_TEXT) started for result on the activity. The host's
// result, handed on through the registered CallbackManager, reports onSuccess on RESULT_OK and
// onCancel otherwise.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;

public class ShareDialog extends MessageDialog {
    public ShareDialog(Activity activity) {
        super(activity, 0xFB01);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(requestCode, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result());
                } else {
                    callback.onCancel();
                }
            }
        });
    }
}
