// Stand-in for the Getui push SDK: initialisation only; no push service is rebuilt.
package com.igexin.sdk;

import android.content.Context;

/**
 * initialize does nothing in this stub, whereas the Getui SDK starts its push service there.
 */
public class PushManager {
	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
	}
}
