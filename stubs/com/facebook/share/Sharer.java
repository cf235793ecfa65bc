// Stand-in for the Facebook SDK's Sharer: its Result is what a share dialog reports on success.
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
