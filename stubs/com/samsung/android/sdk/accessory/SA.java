// Stand-in for the Samsung accessory SDK's entry point. There is no accessory framework on this
// machine: the watch link is the in-process one of SAAgent, SASocket and SAPeerAgent beside this file.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
	/**
	 * Always succeeds; the real SDK throws on unsupported devices.
	 */
	public void initialize(Context context) throws SsdkUnsupportedException {
	}
}
