// Stand-in for the Facebook SDK's MessageDialog (Messenger): sends the content's link as text with
// a plain ACTION_SEND (text/plain, Intent.EXTRA_TEXT) started for result on the activity. No caller
// registers a callback for it, so its result is not reported.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class MessageDialog {
    private final Activity activity;
    final int requestCode;

    public MessageDialog(Activity activity) {
        this(activity, 0xFB02);
    }

    MessageDialog(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public boolean canShow(ShareLinkContent content) {
        return content != null && content.getContentUrl() != null;
    }

    public void show(ShareLinkContent content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, content.getContentUrl().toString());
        activity.startActivityForResult(send, requestCode);
    }
}
