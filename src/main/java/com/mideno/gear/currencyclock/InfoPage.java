/*
 * Shows, for three currency codes saved in the "MyPrefsFile" preferences, a live price in one
 * quote currency next to two earlier saved prices and their saved stamps, with a banner ad under
 * them. Both onCreate and onResume do the same work. They request an ad, personalized only when
 * consent says so. They read the saved values, start a worker thread that calls getjsonapi once
 * per code, and post the nine lines of text back to the main thread. getjsonapi calls getapi,
 * which checks connectivity before the HTTP call, and each failure becomes the text "0". The
 * button opens FrmActivity.
 */
package com.mideno.gear.currencyclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text views are held in fields, and each rebind replaces them, so the last onCreate or onResume
 * always owns them.
 */
public class InfoPage extends Activity {
//========================================================================================================
//========================================================================================================
	Button mButton;
	//  ---------------------------------------------------------------------------------------------------
	private AdView mAdView;
	//  ---------------------------------------------------------------------------------------------------
	TextView TextView1a;
	TextView TextView2a;
	TextView TextView3a;
	TextView TextView1;
	TextView TextView2;
	TextView TextView3;	
	/**
	 * Each row n uses three views: the "a" view shows the live price, the plain view shows c{n}pco
	 * with d2n, and the "x" view shows c{n}pcoo with d1n.
	 */
	TextView TextView1x;
	TextView TextView2x;
	TextView TextView3x;
//========================================================================================================
@Override 
public void onResume() { 
	// On first launch onResume runs right after onCreate, so the ad load and the price fetch below
	// run again at that point.
	super.onResume();
	//  ---------------------------------------------------------------------------------------------------
	mAdView = (AdView) findViewById(R.id.adView);
	// Personalized ads are requested only for PERSONALIZED consent; every other status, including
	// unknown, takes the non-personalized branch.
	AdRequest adRequest;
	ConsentStatus consentStatus = 
			ConsentInformation.getInstance(getBaseContext()).getConsentStatus();
	if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
		// Consent has been given for
		// serving personalized ads.
		adRequest = new AdRequest.Builder().build();		
	} else {
		// Otherwise request
		// non-personalized ads.
		Bundle extras = new Bundle();
		// The "npa" extra set to "1" is the AdMob adapter flag that asks for non-personalized ads.
		extras.putString("npa", "1");
		adRequest = new AdRequest.Builder()
							 .addNetworkExtrasBundle(AdMobAdapter.class, extras)
							 .build();		
	}
    // Every callback is empty, so ad events, a failed load included, have no effect on the page.
    mAdView.setAdListener(new AdListener() {
        public void onAdFailedToLoad(int errorCode) {
        }
        public void onAdLoaded() {
        }
        public void onAdOpened() {// Code to be executed when the ad is displayed.
        }
        public void onAdClosed() {// Code to be executed when the user is about to return
        }
        public void onAdLeftApplication() {// Code to be executed when the user has left the app.
        }
    });
	//  ---------------------------------------------------------------------------------------------------
    mAdView.loadAd(adRequest);
	//  ---------------------------------------------------------------------------------------------------
	SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefsFile",Activity.MODE_PRIVATE);
	// All three code keys fall back to BTC and the quote falls back to USD, so a fresh install
	// shows BTC in every row.
	String c1 = prefs.getString("c1", "BTC");
	String c2 = prefs.getString("c2", "BTC");
	String c3 = prefs.getString("c3", "BTC");
	String pc = prefs.getString("pc", "USD");
	// The saved prices and stamps are shown as stored text, and a missing key shows as "0".
	String c1pco = prefs.getString("c1pco", "0");
	String c2pco = prefs.getString("c2pco", "0");
	String c3pco = prefs.getString("c3pco", "0");
	String c1pcoo = prefs.getString("c1pcoo", "0");
	String c2pcoo = prefs.getString("c2pcoo", "0");
	String c3pcoo = prefs.getString("c3pcoo", "0");
	String d11 = prefs.getString("d11", "0");
	String d12 = prefs.getString("d12", "0");
	String d13 = prefs.getString("d13", "0");
	String d21 = prefs.getString("d21", "0");
	String d22 = prefs.getString("d22", "0");
	String d23 = prefs.getString("d23", "0"); 	
	//  ---------------------------------------------------------------------------------------------------
	TextView1a = (TextView)findViewById(R.id.TextView1a);
	TextView2a = (TextView)findViewById(R.id.TextView2a);
	TextView3a = (TextView)findViewById(R.id.TextView3a);
	TextView1 = (TextView)findViewById(R.id.TextView1);
	TextView2 = (TextView)findViewById(R.id.TextView2);
	TextView3 = (TextView)findViewById(R.id.TextView3);	
	TextView1x = (TextView)findViewById(R.id.TextView1x);
	TextView2x = (TextView)findViewById(R.id.TextView2x);
	TextView3x = (TextView)findViewById(R.id.TextView3x);
	//  ---------------------------------------------------------------------------------------------------
	// The platform refuses network requests on the main thread, so the prices are fetched on a
	// thread of their own and shown on the main thread.
	new Thread(new Runnable() { public void run() {
	// The "" start value is always replaced, either by the fetched price or by "0".
	String tt1 = "";
	try 
	{
		// getjsonapi returns "0" when there is no network or the request fails, so only a JSON
		// error reaches the catch.
		tt1 = getjsonapi(c1,pc);
	} catch (JSONException e) {
		e.printStackTrace();
		// A response without a number for pc, or one that is not JSON, shows as "0".
		tt1 = "0";
	}
	String tt2 = "";
	try 
	{
		tt2 = getjsonapi(c2,pc);
	} catch (JSONException e) {
		e.printStackTrace();
		tt2 = "0";
	}
	String tt3 = "";
	try 
	{
		tt3 = getjsonapi(c3,pc);
	} catch (JSONException e) {
		e.printStackTrace();
		tt3 = "0";
	}
	// The anonymous class can capture only final or effectively final locals, and tt1 to tt3 are
	// reassigned, so final copies are made.
	final String t1 = tt1, t2 = tt2, t3 = tt3;
	// Views may only be changed on the main thread, so the texts are posted there.
	runOnUiThread(new Runnable() { public void run() {
	//  ---------------------------------------------------------------------------------------------------
	TextView1a.setText(c1 + " is " + t1 + " " + pc + " now");
	TextView1.setText(c1 + " was " + c1pco + " " + pc + " at " + d21);
	TextView1x.setText(c1 + " was " + c1pcoo + " " + pc + " at " + d11);

	TextView2a.setText(c2 + " is " + t2 + " " + pc + " now");
	TextView2.setText(c2 + " was " + c2pco + " " + pc + " at " + d22);
	TextView2x.setText(c2 + " was " + c2pcoo + " " + pc + " at " + d12);

	TextView3a.setText(c3 + " is " + t3 + " " + pc + " now");
	TextView3.setText(c3 + " was " + c3pco + " " + pc + " at " + d23);
	TextView3x.setText(c3 + " was " + c3pcoo + " " + pc + " at " + d13); 
	}});
	}}).start();
	//  ---------------------------------------------------------------------------------------------------
}
//========================================================================================================
@Override
public void onCreate(Bundle savedInstanceState) {
	// Portrait is requested before the content view is set, so the layout is inflated for that
	// orientation.
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	super.onCreate(savedInstanceState);
	// The font scale is capped before setContentView, so text sizes in the inflated layout already
	// use the capped value.
	Configuration config = getResources().getConfiguration();
	adjustFontScale(config);

	setContentView(R.layout.activity_frm_info);
	mButton = (Button) findViewById(R.id.button1);
	//  ---------------------------------------------------------------------------------------------------
	mAdView = (AdView) findViewById(R.id.adView);
	AdRequest adRequest;
	ConsentStatus consentStatus = 
			ConsentInformation.getInstance(getBaseContext()).getConsentStatus();
	// Same consent rule as in onResume: only PERSONALIZED gets a plain request.
	if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
		// Consent has been given for
		// serving personalized ads.
		adRequest = new AdRequest.Builder().build();		
	} else {
		// Otherwise request
		// non-personalized ads.
		Bundle extras = new Bundle();
		extras.putString("npa", "1");
		adRequest = new AdRequest.Builder()
							 .addNetworkExtrasBundle(AdMobAdapter.class, extras)
							 .build();
	}
    mAdView.setAdListener(new AdListener() {
        public void onAdFailedToLoad(int errorCode) {
        }
        public void onAdLoaded() {
        }
        public void onAdOpened() {// Code to be executed when the ad is displayed.
        }
        public void onAdClosed() {// Code to be executed when the user is about to return
        }
        public void onAdLeftApplication() {// Code to be executed when the user has left the app.
        }
    });
	//  ---------------------------------------------------------------------------------------------------
    mAdView.loadAd(adRequest);
    //  ---------------------------------------------------------------------------------------------------
    SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefsFile",Activity.MODE_PRIVATE);
	// Same keys and defaults as in onResume, so both paths show identical rows for the same saved
	// state.
	String c1 = prefs.getString("c1", "BTC");
	String c2 = prefs.getString("c2", "BTC");
	String c3 = prefs.getString("c3", "BTC");
	String pc = prefs.getString("pc", "USD");
	String c1pco = prefs.getString("c1pco", "0");
	String c2pco = prefs.getString("c2pco", "0");
	String c3pco = prefs.getString("c3pco", "0");
	String c1pcoo = prefs.getString("c1pcoo", "0");
	String c2pcoo = prefs.getString("c2pcoo", "0");
	String c3pcoo = prefs.getString("c3pcoo", "0");
	String d11 = prefs.getString("d11", "0");
	String d12 = prefs.getString("d12", "0");
	String d13 = prefs.getString("d13", "0");
	String d21 = prefs.getString("d21", "0");
	String d22 = prefs.getString("d22", "0");
	String d23 = prefs.getString("d23", "0"); 	
	//  ---------------------------------------------------------------------------------------------------
	TextView1a = (TextView)findViewById(R.id.TextView1a);
	TextView2a = (TextView)findViewById(R.id.TextView2a);
	TextView3a = (TextView)findViewById(R.id.TextView3a);
	TextView1 = (TextView)findViewById(R.id.TextView1);
	TextView2 = (TextView)findViewById(R.id.TextView2);
	TextView3 = (TextView)findViewById(R.id.TextView3);	
	TextView1x = (TextView)findViewById(R.id.TextView1x);
	TextView2x = (TextView)findViewById(R.id.TextView2x);
	TextView3x = (TextView)findViewById(R.id.TextView3x);
	//  ---------------------------------------------------------------------------------------------------
	new Thread(new Runnable() { public void run() {
	// Starts empty and is always set before use.
	String tt1 = "";
	try 
	{
		// The three requests run one after another, away from the main thread, and the text
		// views are filled on the main thread only after all of them have returned.
		tt1 = getjsonapi(c1,pc);
	} catch (JSONException e) {
		e.printStackTrace();
		tt1 = "0";
	}
	String tt2 = "";
	try 
	{
		tt2 = getjsonapi(c2,pc);
	} catch (JSONException e) {
		e.printStackTrace();
		tt2 = "0";
	}
	String tt3 = "";
	try 
	{
		tt3 = getjsonapi(c3,pc);
	} catch (JSONException e) {
		e.printStackTrace();
		tt3 = "0";
	}
	// Final copies let the main-thread Runnable capture the fetched values.
	final String t1 = tt1, t2 = tt2, t3 = tt3;
	runOnUiThread(new Runnable() { public void run() {
	//  ---------------------------------------------------------------------------------------------------
	TextView1a.setText(c1 + " is " + t1 + " " + pc + " now");
	TextView1.setText(c1 + " was " + c1pco + " " + pc + " at " + d21);
	TextView1x.setText(c1 + " was " + c1pcoo + " " + pc + " at " + d11);

	TextView2a.setText(c2 + " is " + t2 + " " + pc + " now");
	TextView2.setText(c2 + " was " + c2pco + " " + pc + " at " + d22);
	TextView2x.setText(c2 + " was " + c2pcoo + " " + pc + " at " + d12);

	TextView3a.setText(c3 + " is " + t3 + " " + pc + " now");
	TextView3.setText(c3 + " was " + c3pco + " " + pc + " at " + d23);
	TextView3x.setText(c3 + " was " + c3pcoo + " " + pc + " at " + d13);
	}});
	}}).start();
	//  ---------------------------------------------------------------------------------------------------
	mButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
		// SINGLE_TOP makes the system reuse FrmActivity if it is already on top of the stack
		// instead of creating a second copy.
		Intent intent = new Intent(getApplicationContext(), FrmActivity.class);
      	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      	startActivity(intent);
		}
	});
	//  ---------------------------------------------------------------------------------------------------
}
//========================================================================================================
// Caps the system font scale at 1.2 for this activity.
//----------------------------------------------------------------------------------------------------
public void adjustFontScale(Configuration configuration) {
    // Only scales above 1.2 change. For example, fontScale 1.5 with density 3.0 becomes 1.2 with
    // scaledDensity 3.6, while 1.0 is left as it is.
    if (configuration.fontScale > 1.2) {
      configuration.fontScale = 1.2f;
      DisplayMetrics metrics = getResources().getDisplayMetrics();

      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      // Metrics are refilled from the default display so scaledDensity is derived from the current
      // density.
      wm.getDefaultDisplay().getMetrics(metrics);
      metrics.scaledDensity = configuration.fontScale * metrics.density;

      // Pushing the changed configuration into the base context resources makes later inflation
      // and text sizing use the capped scale.
      getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }
}
//========================================================================================================
// Returns the raw price response for fsym in tsym, or null when offline or on error.
public String getapi(String fsym,String tsym){
	// Without an active network the request is skipped and null is returned, which getjsonapi
	// turns into "0".
	if (isMobileOrWifiConnectivityAvailable(getBaseContext())) {
	// Now connected to mobile Or Wifi Connectivity
		HttpURLConnection urlConnection = null;
		InputStream is = null;
		BufferedReader rd = null;
		try{
			// The base address comes from the "api" preference, with a built-in default. For
			// example, BTC and USD give base + "/data/price?fsym=BTC&tsyms=USD".
			URL url = new URL(getSharedPreferences("MyPrefsFile",Activity.MODE_PRIVATE).getString("api","https://min-api.cryptocompare.com")+"/data/price?fsym="+fsym+"&tsyms="+tsym);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("User-Agent","Mozilla/5.0 ( compatible ) ");
			urlConnection.setRequestProperty("Accept","*/*");
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();
			// Each line read is followed by "\r\n", so the returned text keeps its line breaks for
			// the JSON parser.
			StringBuffer result = new StringBuffer();
			is = urlConnection.getInputStream();
			rd = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = rd.readLine()) != null) {
				result.append(line + "\r\n");
			}
		is.close();
		urlConnection.disconnect();
		// This return happens before finally runs, but finally still repeats the close and
		// disconnect.
		return result.toString();
		} 
		catch (Throwable t){
			t.printStackTrace();
		} 
		finally{
			// Errors from these calls are ignored, including when the stream was never opened.
			try {is.close();} 
			catch (Throwable t) {}
			try {urlConnection.disconnect();} 
			catch (Throwable t) {}
		}
	}
	return null;
}
//========================================================================================================
public String getjsonapi(String fsym,String tsym) throws JSONException {
	// A null result means offline or a failed request and is reported as "0" without parsing.
	String a = getapi(fsym, tsym);
	if (a == null) {
		return "0";
	}
	// A response such as {"USD":12345.6} yields "12345.6". getDouble throws JSONException when the
	// key is missing or not a number.
	JSONObject profile = new JSONObject(a);
	// String.valueOf on a double uses exponent form outside roughly 0.001 to 10^7, so 0.00012
	// becomes "1.2E-4".
	a = String.valueOf(profile.getDouble(tsym));
	if (a == null || a == "") {
		return "0";
	}
	return a;
}
//----------------------------------------------------------------------------------------------------
public static boolean isMobileOrWifiConnectivityAvailable(Context context) {
	// Only checks that an active network entry exists; whether it is connected is not checked.
	boolean isAvailable = false;
	try {
		// Any exception while querying the service, such as a null manager, is caught and reported
		// as no connectivity.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);	
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if(netInfo!=null )
		isAvailable = true;
	} catch (Exception e) {
	isAvailable = false;
	}
	return isAvailable;
}
//========================================================================================================
}
//========================================================================================================
