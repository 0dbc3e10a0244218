/*
 * Runs the whole app once and prints what it shows, without asserting anything. The prices
 * property fills a local PriceServer, and its address is stored as the api setting. The service,
 * the settings form and the info page are then built, and each page's views are printed as text.
 * One request goes over the watch link and its reply is printed, followed by the posted
 * notifications. The finally block stops the server however the run ends.
 */
package com.mideno.gear.currencyclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import priceapi.PriceServer;

/**
 * Starts the app in its host, Robolectric, against the stand-in price API, with the prices given as
 * -Dprices=CODE=value,... (values in one common unit). Left out of the default test run; README
 * gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrencyClockStart {
	@Test
	public void start() throws Exception {
		String prices = System.getProperty("prices");
		if (prices == null) {
			throw new IllegalArgumentException("give the prices: -Dprices=BTC=50000,USD=1");
		}
		PriceServer server = new PriceServer();
		// Each entry is split at "=", so "BTC=50000" gives code BTC and price 50000.0. An entry
		// without "=" throws ArrayIndexOutOfBoundsException and a value that is not a number
		// throws NumberFormatException, ending the run before anything starts.
		for (String price : prices.split(",")) {
			String[] codeAndValue = price.split("=");
			server.setPrice(codeAndValue[0].trim(), Double.parseDouble(codeAndValue[1]));
		}
		Context app = RuntimeEnvironment.getApplication();
		// commit writes at once, before the service and activities below are created, so each of
		// them starts with the server's address already stored.
		app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putString("api", server.address()).commit();
		try {
			// Kept so that the watch connection further down is made to this same instance.
			UltimateInfoServiceForGear service = Robolectric.buildService(UltimateInfoServiceForGear.class).create().get();
			show("Settings form (FrmActivity)", Robolectric.buildActivity(FrmActivity.class).setup().get());
			InfoPage page = Robolectric.buildActivity(InfoPage.class).setup().get();
			// the prices arrive from a thread of their own
			while (((TextView) page.findViewById(R.id.TextView3a)).length() == 0) {
				// The loop has no limit, so a third row that stays empty keeps the run waiting.
				// Each pass sleeps 10 ms, then runs the tasks queued on the main looper so updates
				// posted there take effect.
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			show("Info page (InfoPage)", page);

			// The peer without a token plays the watch, and send throws IllegalStateException if
			// the service did not accept the connection.
			SAPeerAgent watch = new SAPeerAgent(null);
			watch.requestServiceConnection(service);
			watch.send(UltimateInfoServiceForGear.HELLOACCESSORY_CHANNEL_ID, "battery".getBytes());
			System.out.println("== Watch reply on channel " + UltimateInfoServiceForGear.HELLOACCESSORY_CHANNEL_ID);
			// receive waits up to 10 s and returns null if nothing arrives, and new String(null)
			// then throws NullPointerException.
			System.out.println(new String(watch.receive(UltimateInfoServiceForGear.HELLOACCESSORY_CHANNEL_ID, 10000)));

			System.out.println("== Notifications");
			for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
				System.out.println(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		} finally {
			server.stop();
		}
	}

	private static void show(String title, Activity activity) {
		System.out.println("== " + title);
		show(activity.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	/**
	 * Walks depth-first in child order and prints one line per leaf. CheckBox is tested before
	 * Button because it is a Button, and both come before EditText and TextView because all of
	 * them are TextViews. Views of any other type print nothing.
	 */
	private static void show(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof CheckBox) {
			System.out.println((((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText());
		} else if (view instanceof Button) {
			System.out.println("[" + ((Button) view).getText() + "]");
		} else if (view instanceof EditText) {
			System.out.println(((EditText) view).getHint() + ": " + ((EditText) view).getText());
		} else if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof AdView) {
			System.out.println("(ad banner)");
		}
	}
}
