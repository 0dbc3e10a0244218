/*
 * Tests the phone service that checks prices on a timer, stores changes, posts notifications and
 * answers the watch. Before each test the server gets four prices and the settings get three codes
 * with older prices: BTC rose from 40000 to 50000, ETH stayed at 2500 and LTC fell from 120 to
 * 100. The watch is driven through SAPeerAgent in this process. The last test gives the app a
 * signing certificate to check how the service compares keys.
 */
package com.mideno.gear.currencyclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;

import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import priceapi.PriceServer;

@RunWith(RobolectricTestRunner.class)
public class UltimateInfoServiceForGearTest {
	// a self-signed certificate that the tests give the app as its signature
	private static final String CERT = "MIIBSTCB8KADAgECAgkAs46MDtlzmsswCgYIKoZIzj0EAwIwGDEWMBQGA1UEAxMNQ3VycmVuY3lDbG9jazAgFw0yNjEyMTIxMDE4NTdaGA8yMTI2MTExODEwMTg1N1owGDEWMBQGA1UEAxMNQ3VycmVuY3lDbG9jazBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABNJ/8dNMyMe5tggkgL7cr+XrGLnmMQ4zxNX50DrxT3l3JveSNAlQzbD9UfkhGwjTDyfM7wKWbKeQi+rx3DNztXSjITAfMB0GA1UdDgQWBBQS8kNiV3UayIAFvoI2gTokz4JMITAKBggqhkjOPQQDAgNIADBFAiA5crRDCCe2v+Gr8HinBDbIwhk54MpGnvMICpo4RwIHhgIhAPKyuCvGx31HqYkYxImXh1y96B2yCOtXyH3+ZSinE3Hk";
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * The shadow reads posted notifications back by id.
	 */
	private final ShadowNotificationManager notifications = shadowOf(manager);
	private PriceServer server;

	@Before
	public void setUp() throws Exception {
		server = new PriceServer();
		server.setPrice("USD", 1);
		server.setPrice("BTC", 50000);
		server.setPrice("ETH", 2500);
		server.setPrice("LTC", 100);
		prefs.edit().putString("api", server.address())
				.putString("c1", "BTC").putString("c2", "ETH").putString("c3", "LTC")
				.putString("c1pco", "40000.0").putString("d21", "01/12/2026 10:00")
				.putString("c2pco", "2500.0").putString("c3pco", "120.0").commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Only create runs, and this plain class allows network calls on the main thread.
	 */
	private static UltimateInfoServiceForGear start() {
		return Robolectric.buildService(UltimateInfoServiceForGear.class).create().get();
	}

	// as on a device, a network request on the main thread fails
	public static class OnDevice extends UltimateInfoServiceForGear {
		@Override
		public String getapi(String from, String to) {
			// Returns null on the main looper, so a check that fetches there would see no answer
			// and store nothing.
			return Looper.myLooper() == Looper.getMainLooper() ? null : super.getapi(from, to);
		}
	}

	// the timed check runs on a thread of its own: waits until it has stored the price
	private void assertStored(String price) throws InterruptedException {
		// Unlike the page waits, this one does not idle the looper, because the check writes the
		// settings from its own thread and needs only time.
		for (int i = 0; i < 500 && !price.equals(prefs.getString("c1pco", null)); i++) {
			Thread.sleep(10);
		}
		assertEquals(price, prefs.getString("c1pco", null));
	}

	private String title(int id) {
		Notification n = notifications.getNotification(id);
		// Gives null when no notification with this id was posted, so a test can assert that none
		// was.
		return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void startRunsInTheForegroundAndChecksAfter30sThenEvery5min() throws Exception {
		UltimateInfoServiceForGear service = Robolectric.buildService(OnDevice.class).create().get();
		assertEquals("UltmateInfoServiceForGear", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
		// Idling runs the delayed tasks due within the time given. At 29 s the price is still
		// 40000.0, so no check has run. One more second reaches 30 s, and 5 min later a second
		// check picks up the new price 60000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals("40000.0", prefs.getString("c1pco", null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertStored("50000.0");
		server.setPrice("BTC", 60000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertStored("60000.0");
		// The binder from onBind must hand back this same service instance.
		assertSame(service, ((UltimateInfoServiceForGear.LocalBinder) service.onBind(new Intent())).getService());
	}

	@Test
	public void priceCheckStoresMovesAboveTheThresholdAndNotifies() {
		UltimateInfoServiceForGear service = start();
		// Clears what was posted during create, so the ids checked below come from doTask alone.
		manager.cancelAll();
		server.setPrice("LTC", 120.05);
		// Called directly on the test thread, so the check runs once here without any timer.
		service.doTask();
		assertEquals("50000.0", prefs.getString("c1pco", null));
		// The change shifts the old price to c1pcoo and its time from d21 to d11. d21 then gets
		// the current time in dd/MM/yyyy HH:mm form, as the pattern below checks.
		assertEquals("40000.0", prefs.getString("c1pcoo", null));
		assertEquals("01/12/2026 10:00", prefs.getString("d11", null));
		assertTrue(prefs.getString("d21", "").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
		Notification n = notifications.getNotification(1);
		assertEquals("Change to BTC", n.extras.getString(Notification.EXTRA_TITLE));
		// Notification 1 belongs to the first code, and tapping it must open the info page.
		assertEquals(InfoPage.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// LTC moved 0.05, below its threshold of 0.1
		assertEquals("120.0", prefs.getString("c3pco", null));
		assertNull(title(3));
	}

	@Test
	public void priceCheckKeepsThePriceWithoutAnAnswerAndStaysQuietWithNtf0() {
		UltimateInfoServiceForGear service = start();
		manager.cancelAll();
		// With ntf at 0 the price is still stored, but no notification may be posted.
		prefs.edit().putInt("ntf", 0).commit();
		service.doTask();
		assertEquals("50000.0", prefs.getString("c1pco", null));
		assertNull(title(1));

		// With the server stopped there is no answer, so neither the stored price nor the older
		// one may be moved.
		server.stop();
		service.doTask();
		assertEquals("50000.0", prefs.getString("c1pco", null));
		assertEquals("40000.0", prefs.getString("c1pcoo", null));
	}

	@Test
	public void watchGetsSettingsBatteryAndPricesAndCanOpenTheForm() throws Exception {
		prefs.edit().putInt("frames", 1).putInt("hands", 2).putInt("dates", 3).putInt("digis", 4).putInt("format", 5)
				.putInt("secs", 6).putInt("secds", 7).putInt("colors", 0xff0000).putInt("colors2", 0xff00).putInt("ntfs", 1).commit();
		UltimateInfoServiceForGear service = start();
		// Sends a battery broadcast with level 77 and idles the looper so it is delivered. The
		// reply must then carry 77 after the colours.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 77));
		shadowOf(Looper.getMainLooper()).idle();
		SAPeerAgent watch = new SAPeerAgent(null);
		assertTrue(watch.requestServiceConnection(service));

		watch.send(UltimateInfoServiceForGear.HELLOACCESSORY_CHANNEL_ID, "battery".getBytes());
		// The expected reply opens with change messages for BTC and LTC only. Then come fields
		// after "|:": the seven settings, the two colours, the battery level, and for each code
		// "code+price+USD" with its direction.
		assertEquals("BTC USD price has increased.\n Old value: 40000.0 New value: 50000.0. "
				+ "LTC USD price has decreased.\n Old value: 120.0 New value: 100.0. "
				+ "|:1|:2|:3|:4|:5|:6|:7|:#ff0000|:#ff00|:77|:BTC+50000.0+USD|:increased|:ETH+2500.0+USD|:increased|:LTC+100.0+USD|:decreased",
				new String(watch.receive(18018, 5000)));
		// After the request, the LTC fall must have been posted as notification 3.
		assertEquals("Change to LTC", title(3));

		// "batteryx" must start the settings form and still get a reply, and this time LTC must
		// read increased.
		watch.send(18018, "batteryx".getBytes());
		assertEquals(FrmActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(new String(watch.receive(18018, 5000)).endsWith("|:LTC+100.0+USD|:increased"));

		watch.disconnect(0);
		// Dropping the link tells the service's socket that the connection is lost, and the test
		// expects its entry to be removed.
		assertTrue(service.mConnectionsMap.isEmpty());
	}

	@Test
	public void certificatePathAcceptsOnlyTheAppsOwnKey() throws Exception {
		byte[] cert = Base64.getDecoder().decode(CERT);
		// The decoded certificate becomes the app's only signature, and the encoded public key is
		// what a peer has to present.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature(cert)};
		byte[] key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)).getPublicKey().getEncoded();
		UltimateInfoServiceForGear service = start();

		SAAuthenticationToken other = new SAAuthenticationToken(1548, new byte[key.length]);
		service.onAuthenticationResponse(new SAPeerAgent(other), other, 0);
		// A key of the same length that does not match must be refused, so no connection map is
		// even created.
		assertNull(service.mConnectionsMap);

		SAAuthenticationToken own = new SAAuthenticationToken(1548, key);
		service.onAuthenticationResponse(new SAPeerAgent(own), own, 0);
		// The app's own key must be accepted, giving exactly one connection.
		assertEquals(1, service.mConnectionsMap.size());
	}
}
