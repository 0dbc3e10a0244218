// Stand-in for the Samsung SDK's error for a device that does not support the accessory SDK.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
	public SsdkUnsupportedException(String message) {
		super(message);
	}
}
