/*
 * Declares one callback that receives a key together with a directory string.
 */
package com.android.dev;

public interface ICacheHandler {

	void addCache(String key, String directory);

}
