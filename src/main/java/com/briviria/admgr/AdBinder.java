/*
 * Native ads that implement this fill a supplied layout view with their content.
 */
package com.briviria.admgr;

import android.view.View;

public interface AdBinder {
	void bind(View layout);
}
