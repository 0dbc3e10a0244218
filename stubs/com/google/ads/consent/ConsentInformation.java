// Stand-in for the ad consent SDK: no consent form or server here. The status is UNKNOWN until a
// caller sets it, and it is kept in the app's own storage, so it goes with the app's data.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
	private final SharedPreferences store;

	private ConsentInformation(Context context) {
		store = context.getSharedPreferences("ConsentInformation", Context.MODE_PRIVATE);
	}

	public static ConsentInformation getInstance(Context context) {
		// A new instance per call; the SDK reuses one.
		return new ConsentInformation(context.getApplicationContext());
	}

	public ConsentStatus getConsentStatus() {
		return ConsentStatus.valueOf(store.getString("status", ConsentStatus.UNKNOWN.name()));
	}

	public void setConsentStatus(ConsentStatus status) {
		store.edit().putString("status", status.name()).apply();
	}
}
