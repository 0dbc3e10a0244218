/*
 * Tests the info page against a local price server. It covers current prices beside the stored
 * older ones, a refresh on resume, zero when offline or when the server is gone, the ad request's
 * personalisation extra, the font scale cap and the settings button. Before each test the server
 * gets three prices and the shared settings get codes and some stored history, and after each test
 * the server is stopped.
 */
package com.mideno.gear.currencyclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import priceapi.PriceServer;

@RunWith(RobolectricTestRunner.class)
public class InfoPageTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private PriceServer server;

	@Before
	public void setUp() throws Exception {
		server = new PriceServer();
		server.setPrice("USD", 1);
		server.setPrice("BTC", 50000);
		server.setPrice("ETH", 2500);
		// Only the first code gets both stored prices and times, the second gets none, and the
		// third is a code the server does not know. This lets the test see all three cases side by
		// side.
		app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("api", server.address())
				.putString("c1", "BTC").putString("c2", "ETH").putString("c3", "XYZ")
				.putString("c1pco", "49000.0").putString("d21", "01/12/2026 10:00")
				.putString("c1pcoo", "48000.0").putString("d11", "30/11/2026 09:00")
				.commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String text(InfoPage page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	// the prices arrive from another thread: waits until the row shows the text
	private static void assertShows(String expected, InfoPage page, int id) throws InterruptedException {
		// Makes up to 500 passes of 10 ms each, about five seconds, and then the final assert
		// reports whatever text is shown.
		for (int i = 0; i < 500 && !expected.equals(text(page, id)); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expected, text(page, id));
	}

	// as on a device, a network request on the main thread fails
	public static class OnDevice extends InfoPage {
		@Override
		public String getapi(String fsym, String tsym) {
			// Returning null whenever the call runs on the main looper makes any fetch done there
			// look like a failed request. The expected prices can then appear only if the page
			// fetches from another thread.
			return Looper.myLooper() == Looper.getMainLooper() ? null : super.getapi(fsym, tsym);
		}
	}

	@Test
	public void showsCurrentAndStoredPricesAndRefreshesOnResume() throws Exception {
		ActivityController<OnDevice> controller = Robolectric.buildActivity(OnDevice.class).setup();
		InfoPage page = controller.get();
		// Only the first row is waited on, and the other rows are read straight after, so the test
		// expects them to be filled by the time the first one is.
		assertShows("BTC is 50000.0 USD now", page, R.id.TextView1a);
		assertEquals("BTC was 49000.0 USD at 01/12/2026 10:00", text(page, R.id.TextView1));
		assertEquals("BTC was 48000.0 USD at 30/11/2026 09:00", text(page, R.id.TextView1x));
		assertEquals("ETH is 2500.0 USD now", text(page, R.id.TextView2a));
		// With nothing stored for this code, the test expects "0" in place of both the old price
		// and its time.
		assertEquals("ETH was 0 USD at 0", text(page, R.id.TextView2));
		// the price API answers an unknown code with an error object
		assertEquals("XYZ is 0 USD now", text(page, R.id.TextView3a));

		server.setPrice("BTC", 51000);
		// The same page is paused and resumed, so it must fetch again and replace 50000.0 with the
		// new 51000.0.
		controller.pause().resume();
		assertShows("BTC is 51000.0 USD now", page, R.id.TextView1a);
	}

	@Test
	public void showsZeroOfflineAndWhenTheRequestFails() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network info in use is kept so it can be put back for the second half of the test.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		InfoPage page = Robolectric.buildActivity(InfoPage.class).setup().get();
		assertShows("BTC is 0 USD now", page, R.id.TextView1a);

		shadowOf(cm).setActiveNetworkInfo(online);
		// The network is back but the server is gone, so here it is the request itself that fails.
		server.stop();
		page = Robolectric.buildActivity(InfoPage.class).setup().get();
		assertShows("ETH is 0 USD now", page, R.id.TextView2a);
	}

	@Test
	public void adsAreNonPersonalisedUnlessConsentIsPersonalized() {
		// Consent is unknown by default, so the page's ad request must carry npa set to "1" in the
		// adapter's extras.
		AdRequest request = ((AdView) Robolectric.buildActivity(InfoPage.class).setup().get().findViewById(R.id.adView)).getRequest();
		assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

		ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
		// With consent set to personalised before this page is built, its request must carry no
		// extras for the adapter at all.
		request = ((AdView) Robolectric.buildActivity(InfoPage.class).setup().get().findViewById(R.id.adView)).getRequest();
		assertNull(request.getNetworkExtrasBundle(AdMobAdapter.class));
	}

	@Test
	public void capsTheFontScaleAt1point2() {
		// A system scale of 1.5 is above the cap, so it must come out as 1.2. scaledDensity must
		// follow it as 1.2 times density, or sp text sizes would still use 1.5.
		RuntimeEnvironment.setFontScale(1.5f);
		InfoPage page = Robolectric.buildActivity(InfoPage.class).setup().get();
		assertEquals(1.2f, page.getResources().getConfiguration().fontScale, 0.001f);
		assertEquals(1.2f * page.getResources().getDisplayMetrics().density, page.getResources().getDisplayMetrics().scaledDensity, 0.001f);

		// A scale of 1.1 is under the cap and must be left as it is.
		RuntimeEnvironment.setFontScale(1.1f);
		page = Robolectric.buildActivity(InfoPage.class).setup().get();
		assertEquals(1.1f, page.getResources().getConfiguration().fontScale, 0.001f);
	}

	@Test
	public void settingsButtonOpensTheForm() {
		InfoPage page = Robolectric.buildActivity(InfoPage.class).setup().get();
		page.findViewById(R.id.button1).performClick();
		// The next started intent is the one the click sent. The single-top flag is checked with a
		// bit mask because other flags may be set too.
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(FrmActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
	}
}
