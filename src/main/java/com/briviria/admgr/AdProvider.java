/*
 * Capability that AdManager looks up with instanceof in findAdProvider and getFirstAdParam.
 */
package com.briviria.admgr;

public interface AdProvider {
	void show();
	int getShowCount();
}
