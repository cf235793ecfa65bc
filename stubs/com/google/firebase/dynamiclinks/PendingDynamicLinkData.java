// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData: the deep link a dynamic link leads
// to. The stand-in lookup (FirebaseDynamicLinks) never finds one.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public final class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
