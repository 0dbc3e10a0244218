/*
 * Runs a background service that lets a paired watch app connect through the accessory SDK, checks
 * three configured coin prices against a quote currency over HTTP, and posts a notification when a
 * price has moved past its set threshold. Configuration, last-seen prices and change dates live in
 * the "MyPrefsFile" preferences, which both the timed check in doTask and each watch message in
 * the socket's onReceive read and rewrite. onCreate must run first: it sets mContext, starts the
 * battery receiver that feeds the static level, and schedules the first check after 30 seconds,
 * repeating every five minutes. Sockets are kept in mConnectionsMap from the connection response
 * until the connection is lost. Each watch message gets a reply on the same socket: the display
 * settings, battery level and the three prices, joined by "|:".
 */
package com.mideno.gear.currencyclock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UltimateInfoServiceForGear extends SAAgent {
	public static final String TAG = "UltmateInfoServiceForGear";
	public static final int HELLOACCESSORY_CHANNEL_ID = 18018;
	/**
	 * The c1 to c3, pc and price fields are shared by doTask and every socket's onReceive, so they
	 * hold whatever values the last of those runs wrote.
	 */
	public String c1;
	public String c2;
	public String c3;
	public String pc;
	public String c1pc;
	public String c2pc;
	public String c3pc;
	public String c1pco;
	public String c2pco;
	public String c3pco;
	/**
	 * Handed to components that bind to this service in the same process, so they can reach the
	 * instance through LocalBinder.getService.
	 */
	private final IBinder mBinder = new LocalBinder();
	public Handler serviceHandler;
	private Handler mHandler;
	private Runnable mRunnable;


	/**
	 * Static so the socket code can read it; it stays 0 until the first battery broadcast arrives.
	 */
	static int level;
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "level" extra gives 0; the value is sent raw to the watch, with no
			// division by the battery scale.
			level = intent.getIntExtra("level", 0);


		}
	};
	public UltimateInfoServiceForGear() {
		// Passes the socket class to the accessory SDK, which creates
		// HelloAccessoryProviderConnection instances for new connections.
		super(TAG, HelloAccessoryProviderConnection.class);
	}

	@Override
	public void onCreate() {
		// Set before anything else, because getapi and the connectivity check read mContext from
		// the worker thread.
		mContext = getApplicationContext();
		mHandler = new Handler();
		// Reposts itself after each run, so the loop runs until onDestroy removes the pending
		// callback; each tick starts a new thread, so two checks can overlap if one takes longer
		// than the interval.
		mRunnable = new Runnable() {

			@Override
			public void run() {
				// the check asks the price API, which the platform refuses on the main thread
				new Thread(new Runnable() { public void run() { doTask(); } }).start();
				mHandler.postDelayed(mRunnable, 300000);
			}


		};

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level at
		// once rather than waiting for the next change.
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		super.onCreate();

		// Only API 26 and above need the channel and the foreground notification; older versions
		// keep running as a plain service.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager mNotificationManager =
					(NotificationManager)
							getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel mChannel = new NotificationChannel(
					"sample_channel_01", "CurrencyClock Service",
					NotificationManager.IMPORTANCE_LOW);
			mNotificationManager.createNotificationChannel(mChannel);
			Notification notification = new Notification.Builder(getBaseContext(),"sample_channel_01")
					.setContentTitle("UltmateInfoServiceForGear")
					.setContentText("" )
					.setChannelId("sample_channel_01")
					.build();
			// ids 1 to 3 are the price notifications
			startForeground(4, notification);
		}

		SA mAccessory = new SA();
		try {
			mAccessory.initialize(this);
		} catch (SsdkUnsupportedException e) {
			// unsupported device: keep running without the accessory SDK
		} catch (Exception e1) {
			e1.printStackTrace();
			// the accessory SDK cannot be used, so the service stops
			stopSelf();
		}
		// The first price check waits 30 seconds; later checks follow every 300000 ms, that is
		// five minutes, from inside the runnable.
		mHandler.postDelayed(mRunnable, 30000);
	}

	@Override
	public void onDestroy() {
		// Removing the callback first stops any new check from being scheduled, but a worker
		// thread that has already started still runs to its end.
		mHandler.removeCallbacks(mRunnable);
		unregisterReceiver(mBatInfoReceiver);
		super.onDestroy();
	}

	/**
	 * Reset to false on every request just before it is tested, so each request goes straight to
	 * acceptServiceConnectionRequest and authenticatePeerAgent is not reached from there.
	 */
	public Boolean isAuthentication = false;
	@Override
	protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
		isAuthentication = false;
		if (isAuthentication) {
			authenticatePeerAgent(peerAgent);
		}
		else {
			acceptServiceConnectionRequest(peerAgent);
		}

	}

	@Override
	protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
		// 1548: certificate authentication, accepted when the key matches this app's public key
		if (authToken.getAuthenticationType() == 1548) {
			mContext = getApplicationContext();
			byte[] publicKey = getApplicationCertificate(mContext);
			// A null key leaves the request neither accepted nor rejected here.
			if (authToken.getKey() != null) {
				boolean mEquals = false;
				// Compares every byte, so keys of different length, or a single differing byte,
				// leave mEquals false and the peer is not accepted.
				if (authToken.getKey().length != publicKey.length) {
					mEquals = false;
				}
				else {
					mEquals = true;
					for (int i = 0; i < authToken.getKey().length; i++) if (authToken.getKey()[i] != publicKey[i]) mEquals = false;
				}
				if (mEquals){
					acceptServiceConnectionRequest(peerAgent);
				}
			}
		}
	}

	/**
	 * Returns the encoded public key from the first signing certificate of this package, or null
	 * when the context, package info or certificate cannot be read.
	 */
	private static byte[] getApplicationCertificate(Context context) {
		byte[] publicKey = null;
		if (context == null) {
			return null;
		}
		String packageName = context.getPackageName();
		if (context != null){
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
				if (packageInfo == null) {
					return null;
				}
				Signature[] signatures = packageInfo.signatures;
				if (signatures != null) {
					CertificateFactory cf;
					try {
						cf = CertificateFactory.getInstance("X.509");
						// Only signatures[0] is used, so with more than one signer only the first
						// is compared.
						java.security.cert.Certificate c = cf.generateCertificate(new ByteArrayInputStream(signatures[0].toByteArray()));
						publicKey = c.getPublicKey().getEncoded();
					} catch (CertificateException e) {
						e.printStackTrace();
					} 
			 }
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return publicKey;
		
	}
	
	@Override
	protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
	}

	@Override
	protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
		// Other results or a null socket are ignored, so the peer never enters the map and cannot
		// receive replies.
		if (result == SERVICE_CONNECTION_RESULT_OK && socket != null) {
			HelloAccessoryProviderConnection mConnectionHandler = (HelloAccessoryProviderConnection) socket;
			// The map is created on first use, so it stays null until the first connection
			// succeeds.
			if(mConnectionsMap == null) {
				mConnectionsMap = new HashMap<Integer, HelloAccessoryProviderConnection>();
			}
			// each connection gets the next id, so no two live connections share one
			mConnectionHandler.mConnectionId = ++mLastConnectionId;

			// The prefix increment gives the first connection id 1 and the second id 2; ids are
			// not reused after a loss.
			mConnectionsMap.put(mConnectionHandler.mConnectionId, mConnectionHandler);
		}
	}

	/**
	 * The success code that onServiceConnectionResponse compares the SDK result against.
	 */
	public static final int SERVICE_CONNECTION_RESULT_OK = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder {
		public UltimateInfoServiceForGear getService() {
			return UltimateInfoServiceForGear.this;
		}
	}

	/**
	 * Handles one watch connection: each incoming message causes a fresh price check, and the
	 * packed status string goes back on the same channel.
	 */
	public class HelloAccessoryProviderConnection extends SASocket {

		@Override
		public void onError(int channelId, String errorString, int error) {
		}

		@Override
		public void onReceive(int channelId, byte[] data) {
			// Every message reads the whole configuration again, so changes made elsewhere apply
			// from the next message on.
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			String DataControl = new String(data);
			String scrltxt = prefs.getString("scrltxt","");
			Integer frames = prefs.getInt("frames", 0);
			Integer hands = prefs.getInt("hands", 0);
			Integer dates = prefs.getInt("dates", 0);
			Integer digis = prefs.getInt("digis", 0);
			Integer format = prefs.getInt("format", 0);
			Integer secs = prefs.getInt("secs", 0);
			Integer secds = prefs.getInt("secds", 0);
			// Stored ints become lowercase hex with no padding, so 0xFFFF0000 gives "#ffff0000"
			// and the default 0 gives "#0".
			String colors = "#" + Integer.toHexString(prefs.getInt("colors", 0));
			String colors2 = "#" + Integer.toHexString(prefs.getInt("colors2", 0));
			c1 = prefs.getString("c1", "BTC");
			c2 = prefs.getString("c2", "BTC");
			c3 = prefs.getString("c3", "BTC");
			pc = prefs.getString("pc", "USD");
			// The c*pco values are the baseline prices from the last accepted change; "0" means no
			// baseline has been stored yet.
			c1pco = prefs.getString("c1pco", "0");
			c2pco = prefs.getString("c2pco", "0");
			c3pco = prefs.getString("c3pco", "0");
			// Thresholds are absolute amounts in the quote currency, not percentages; a default of
			// 0.1 needs a move of more than 0.1 to count.
			String c1r = prefs.getString("c1r", "0.1");
			String c2r = prefs.getString("c2r", "0.1");
			String c3r = prefs.getString("c3r", "0.1");
			Integer notify = prefs.getInt("ntf", 1);
			// "ntf" turns on the phone notifications and "ntfs" turns on the scrolling text sent
			// to the watch; they are checked separately.
			Integer anotify = prefs.getInt("ntfs", 0);
			String lastDate_c1 = prefs.getString("d21", "0");
			String lastDate_c2 = prefs.getString("d22", "0");
			String lastDate_c3 = prefs.getString("d23", "0");
			String c1a = "increased";
			String c2a = "increased";
			String c3a = "increased";
			// The "batteryx" message also opens FrmActivity; NEW_TASK is needed because the
			// activity is started from a service context.
			if (DataControl.equals("batteryx")) {
				Intent frmaintent = new Intent(getApplicationContext(),FrmActivity.class);
				frmaintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				frmaintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(frmaintent);
			}
			// Each fetch is tried on its own, so a failure for one coin still lets the other two
			// update.
			try {
				c1pc=getjsonapi(c1,pc);
			} catch (JSONException e1) {
				c1pc = "0";
				e1.printStackTrace();
			}
			try {
				c2pc=getjsonapi(c2,pc);
			} catch (JSONException e1) {
				c2pc = "0";
				e1.printStackTrace();
			}
			try {
				c3pc=getjsonapi(c3,pc);
			} catch (JSONException e1) {
				c3pc = "0";
				e1.printStackTrace();
			}
			// Only the fallback paths yield the literal "0": getjsonapi's no-body return and the
			// catch blocks. A parsed price is a new string, so a fetched value is never swapped
			// for the stored baseline here.
			if (c1pc == "0")
			{
				c1pc = c1pco;
			}
			if (c2pc == "0")
			{
				c2pc = c2pco;
			}
			if (c3pc == "0")
			{
				c3pc = c3pco;
			}
			
			mContext = getApplicationContext();
			Intent intent = new Intent(mContext, InfoPage.class);
			PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManager mNotifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
			SharedPreferences.Editor editor = prefs.edit();
			// Written on every message, even when no price moves far enough.
			editor.putString("qs", "battery");
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			Date now = new Date();
	    	String strDate = sdf.format(now);
	    	// Example: baseline 100 and new price 100.25 give a change of 0.25, which passes the
	    	// 0.1 threshold, so 100.25 becomes the new baseline, 100 moves to "c1pcoo" and the old
	    	// "d21" date moves to "d11".
	    	Double change = (Double.parseDouble(c1pc)-Double.parseDouble(c1pco));
			// Below the threshold nothing is saved, so small moves add up against the same
			// baseline until one check passes it.
			if(Math.abs(change) > Double.parseDouble(c1r))
			{
			editor.putString("c1pco", c1pc);
			editor.putString("c1pcoo", c1pco);
			editor.putString("d21", strDate);
			editor.putString("d11", lastDate_c1);
			// A change of exactly 0 can only pass a negative threshold; it would then be labelled
			// "decreased".
			if (change > 0)
    		{
    			c1a = "increased";
    		} 			
    		else
    		{
    			c1a = "decreased";
    		}
			// When no baseline exists yet (stored "0"), the first fetched price only sets the
			// baseline; no text or notification is produced.
			if ((Double.parseDouble(c1pc) > 0) && (Double.parseDouble(c1pco) > 0))
			{
			if (anotify == 1)
			{
			// The first coin's text replaces the stored scroll text, while the second and third
			// append, so if coin one does not pass this step the new text follows the previously
			// stored text.
			scrltxt = c1 + " " + pc + " price has " + c1a + ".\n Old value: " + c1pco + " New value: " + c1pc + ". ";
			}
			if (notify == 1)
			{
			Notification noti = new Notification.Builder(mContext)
	        .setContentTitle("Change to " + c1)
	        .setContentText(c1 + " " + pc + " price has " + c1a + ".\n Old value: " + c1pco + " New value: " + c1pc)
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setContentIntent(pIntent)
	        .setStyle(new Notification.BigTextStyle().bigText(c1 + " " + pc + " price has " + c1a + ".\n Old value: " + c1pco + " New value: " + c1pc))
	        .setAutoCancel(true)
	        .build();
			// Ids 1, 2 and 3 belong to the three coins, so a newer change for a coin replaces its
			// earlier notification.
			mNotifyMgr.notify(1, noti);
			}
			}
			}
			
			Double change2 = (Double.parseDouble(c2pc)-Double.parseDouble(c2pco));
			if(Math.abs(change2) > Double.parseDouble(c2r))
			{
			editor.putString("c2pco", c2pc);
			editor.putString("c2pcoo", c2pco);
			editor.putString("d22", strDate);
			editor.putString("d12", lastDate_c2);
			if (change2 > 0)
    		{
    			c2a = "increased";
    		} 			
    		else
    		{
    			c2a = "decreased";
    		}
			
			if ((Double.parseDouble(c2pc) > 0) && (Double.parseDouble(c2pco) > 0))
			{
			if (anotify == 1)
			{
			scrltxt = scrltxt + c2 + " " + pc + " price has " + c2a + ".\n Old value: " + c2pco + " New value: " + c2pc + ". ";
			}
			if (notify == 1)
			{
			Notification noti2 = new Notification.Builder(mContext)
	        .setContentTitle("Change to " + c2)
	        .setContentText(c2 + " " + pc + " price has " + c2a + ".\n Old value: " + c2pco + " New value: " + c2pc)
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setContentIntent(pIntent)
	      .setStyle(new Notification.BigTextStyle().bigText(c2 + " " + pc + " price has " + c2a + ".\n Old value: " + c2pco + " New value: " + c2pc))
	        .setAutoCancel(true)
	        .build();
	 
			// Because the ID remains unchanged, the existing notification is
			// updated.
			mNotifyMgr.notify(2, noti2);
			}
			}
			}
			
			Double change3 = (Double.parseDouble(c3pc)-Double.parseDouble(c3pco));
			if(Math.abs(change3) > Double.parseDouble(c3r))
			{
			editor.putString("c3pco", c3pc);
			editor.putString("c3pcoo", c3pco);
			editor.putString("d23", strDate);
			editor.putString("d13", lastDate_c3);
			if (change3 > 0)
    		{
    			c3a = "increased";
    		} 			
    		else
    		{
    			c3a = "decreased";
    		}
			
			if ((Double.parseDouble(c3pc) > 0) && (Double.parseDouble(c3pco) > 0))
			{
			if (anotify == 1)
			{
			scrltxt = scrltxt + c3 + " " + pc + " price has " + c3a + ".\n Old value: " + c3pco + " New value: " + c3pc + ". ";
			}
			if (notify == 1)
			{
			Notification noti3 = new Notification.Builder(mContext)
	        .setContentTitle("Change to " + c3)
	        .setContentText(c3 + " " + pc + " price has " + c3a + ".\n Old value: " + c3pco + " New value: " + c3pc)
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setContentIntent(pIntent)
	      .setStyle(new Notification.BigTextStyle().bigText(c3 + " " + pc + " price has " + c3a + ".\n Old value: " + c3pco + " New value: " + c3pc))
	        .setAutoCancel(true)
	        .build();
	 
			// Because the ID remains unchanged, the existing notification is
			// updated.
			mNotifyMgr.notify(3, noti3);
			}
			}
			}
			
			// Scroll text and any new baselines are saved together in one asynchronous apply,
			// after all three coins are checked.
			editor.putString("scrltxt", scrltxt);
			editor.apply();
			
			// Each coin field is packed as symbol, price and quote joined by "+", for example
			// "BTC+64000.0+USD", followed by its direction word, which stays "increased" when no
			// change passed the threshold.
			String cx1 = String.valueOf(level);
			String cx2 = c1 + "+" + c1pc + "+" + pc;
			String cx3 = c1a;
			String cx4 = c2 + "+" + c2pc + "+" + pc;
			String cx5 = c2a;
			String cx6 = c3 + "+" + c3pc + "+" + pc;
			String cx7 = c3a;
			
			// Field order is fixed: scroll text, seven display ints, two colors, battery level,
			// then three coin and direction pairs, giving seventeen fields split by "|:".
			String result = ""+scrltxt + 
			"|:"+ frames + 
			"|:"+ hands +
			"|:"+ dates +
			"|:"+ digis +
			"|:"+ format +
			"|:"+ secs +
			"|:"+ secds +
			"|:"+ colors +
			"|:"+ colors2 +
			"|:"+ cx1 +
			"|:"+ cx2 +
			"|:"+ cx3 +
			"|:"+ cx4 +
			"|:"+ cx5 +
			"|:"+ cx6 +
			"|:"+ cx7;
			
			Log.d(TAG, DataControl+ " " + result);
			// send the reply to the watch over this connection's channel

			HelloAccessoryProviderConnection uHandler = mConnectionsMap.get(mConnectionId);
	        // The lookup uses this socket's own id, so it finds nothing once
	        // onServiceConnectionLost has removed it, and the reply is then dropped.
	        if(uHandler == null){
	            return;
	        }
	        // The send runs on a new thread; a failed send is only logged and is not retried.
	        Thread mThread = new Thread(new Runnable() {
	        
	            @Override
	            public void run() {
	                try{
	                	// result.getBytes() uses the platform default charset, which on Android is
	                	// UTF-8.
	                	uHandler.send(HELLOACCESSORY_CHANNEL_ID, result.getBytes());
	                }catch(IOException e){
	                	e.printStackTrace();
	                }
	            }
	        });
	        mThread.start();

		}

		@Override
		protected void onServiceConnectionLost(int reason) {
			if (mConnectionsMap != null) {
				    // Removes only this socket's entry; other watch connections stay registered.
				    mConnectionsMap.remove(mConnectionId);
				}
		}

		public HelloAccessoryProviderConnection() {
			super(HelloAccessoryProviderConnection.class.getName());
		}

		/**
		 * Set by onServiceConnectionResponse; it is the key for this socket in mConnectionsMap.
		 */
		private int mConnectionId;

	}

	/**
	 * Maps connection ids to live sockets; it is filled on the SDK's connection callback and
	 * emptied on connection loss.
	 */
	HashMap<Integer, HelloAccessoryProviderConnection> mConnectionsMap = null;
	private int mLastConnectionId = 0;
	public Context mContext = null;

	/**
	 * Returns the raw response body, or null when there is no active network or any error happens
	 * while connecting or reading.
	 */
	public String getapi(String from, String to) {
		if (isMobileOrWifiConnectivityAvailable(mContext)) {
		HttpURLConnection httpConn = null;
		StringBuffer sb = new StringBuffer();
		InputStream is = null;
		BufferedReader br = null;
		String line = null;
		
		// The base address can be overridden by the "api" preference; with from "BTC" and to "USD"
		// the path ends in "/data/price?fsym=BTC&tsyms=USD".
		String priceUrl = mContext.getSharedPreferences("MyPrefsFile", MODE_PRIVATE).getString("api", "https://min-api.cryptocompare.com") + "/data/price?fsym=" + from + "&tsyms=" + to;
		
		try {
			URL url = new URL(priceUrl);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			httpConn.setRequestProperty("Accept", "*/*");
			httpConn.setRequestMethod("GET");
			httpConn.setDoInput(true);
			httpConn.connect();

			sb = new StringBuffer();
			is = httpConn.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));

			while ((line = br.readLine()) != null) {
				// Each line gets "\r\n" appended, which JSON parsing later treats as whitespace.
				sb.append(line + "\r\n");
			}

		} catch (Throwable t) {
			t.printStackTrace();
			// The finally block still runs after this return, closing the stream and
			// disconnecting.
			return null;
		} finally {
			try {
				// Close errors are swallowed so that a failed connection, where is may still be
				// null, does not hide the return value.
				is.close();
			} catch (Throwable t) {
			}

			try {
				httpConn.disconnect();
			} catch (Throwable t) {
			}
		}

		return sb.toString();
		}
		return null;
	}
	/**
	 * Turns the body, for example {"USD":64000.5}, into "64000.5" by reading the number under the
	 * quote-currency key.
	 */
	public String getjsonapi(String from, String to) throws JSONException {
		String stringjson = getapi(from, to);
		if (stringjson == null)
		{
			// A missing body maps to "0", the same marker callers treat as "no fresh price".
			return "0";
		} 
		else 
		{
		JSONObject jsonResponse = new JSONObject(stringjson);
		// getDouble throws JSONException when the key is missing or not a number, which the
		// callers turn into "0".
		String out = String.valueOf(jsonResponse.getDouble(to));
		if (out == null || out == "")
		{
			out = "0";
		}
		return out;
		}
    }
	/**
	 * Reports true when any network is active, whatever its type; any exception during the check
	 * gives false.
	 */
	public static boolean isMobileOrWifiConnectivityAvailable(Context context) {
		boolean connected;
	    try{
	       connected = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()!= null;
	        return connected;
	    } catch(Exception e){
	    }
	    return false;
	}
	/**
	 * Performs the timed check on a worker thread: the same fetch, fallback and threshold steps as
	 * a watch message, without scroll text and without a reply.
	 */
	public void doTask() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		
		c1 = prefs.getString("c1", "BTC");
		c2 = prefs.getString("c2", "BTC");
		c3 = prefs.getString("c3", "BTC");
		pc = prefs.getString("pc", "USD");
		c1pco = prefs.getString("c1pco", "0");
		c2pco = prefs.getString("c2pco", "0");
		c3pco = prefs.getString("c3pco", "0");
		String c1r = prefs.getString("c1r", "0.1");
		String c2r = prefs.getString("c2r", "0.1");
		String c3r = prefs.getString("c3r", "0.1");
		// Unlike onReceive, this path does not read the scroll-text setting or the display
		// settings.
		Integer notify = prefs.getInt("ntf", 1);
		String lastDate_c1 = prefs.getString("d21", "0");
		String lastDate_c2 = prefs.getString("d22", "0");
		String lastDate_c3 = prefs.getString("d23", "0");
		try {
			c1pc=getjsonapi(c1,pc);
		} catch (JSONException e1) {
			c1pc = "0";
			e1.printStackTrace();
		}
		try {
			c2pc=getjsonapi(c2,pc);
		} catch (JSONException e1) {
			c2pc = "0";
			e1.printStackTrace();
		}
		try {
			c3pc=getjsonapi(c3,pc);
		} catch (JSONException e1) {
			c3pc = "0";
			e1.printStackTrace();
		}
		// As in onReceive, only the literal "0" from the fallback paths puts the stored baseline
		// back in place of a fetched price.
		if (c1pc == "0")
		{
			c1pc = c1pco;
		}
		if (c2pc == "0")
		{
			c2pc = c2pco;
		}
		if (c3pc == "0")
		{
			c3pc = c3pco;
		}
		
		mContext = getApplicationContext();
		Intent intent = new Intent(mContext, InfoPage.class);
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager mNotifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
		
		SharedPreferences.Editor editor = prefs.edit();
		String c1a = "increased";
		String c2a = "increased";
		String c3a = "increased";
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		Date now = new Date();
    	String strDate = sdf.format(now);
    	Double change = (Double.parseDouble(c1pc)-Double.parseDouble(c1pco));
		// The same threshold rule as onReceive: with threshold 0.1, a move from 100 to 100.05
		// saves nothing, while a move to 99.8 saves 99.8 and labels it "decreased".
		if(Math.abs(change) > Double.parseDouble(c1r))
		{
		editor.putString("c1pco", c1pc);
		editor.putString("c1pcoo", c1pco);
		editor.putString("d21", strDate);
		editor.putString("d11", lastDate_c1);
		if (change > 0)
		{
			c1a = "increased";
		} 			
		else
		{
			c1a = "decreased";
		}

		// The notification setting joins the positive-price test here, so a baseline is still
		// updated when notifications are off.
		if ((Double.parseDouble(c1pc) > 0) && (Double.parseDouble(c1pco) > 0) && (notify == 1))
		{
		Notification noti = new Notification.Builder(mContext)
        .setContentTitle("Change to " + c1)
        .setContentText(c1 + " " + pc + " price has " + c1a + ".\n Old value: " + c1pco + " New value: " + c1pc)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentIntent(pIntent)
        .setStyle(new Notification.BigTextStyle().bigText(c1 + " " + pc + " price has " + c1a + ".\n Old value: " + c1pco + " New value: " + c1pc))
        .setAutoCancel(true)
        .build();
		mNotifyMgr.notify(1, noti);
		}
		}
		
		Double change2 = (Double.parseDouble(c2pc)-Double.parseDouble(c2pco));
		if(Math.abs(change2) > Double.parseDouble(c2r))
		{
		editor.putString("c2pco", c2pc);
		editor.putString("c2pcoo", c2pco);
		editor.putString("d22", strDate);
		editor.putString("d12", lastDate_c2);
		if (change2 > 0)
		{
			c2a = "increased";
		} 			
		else
		{
			c2a = "decreased";
		}
		
		if ((Double.parseDouble(c2pc) > 0) && (Double.parseDouble(c2pco) > 0) && (notify == 1))
		{
		Notification noti2 = new Notification.Builder(mContext)
        .setContentTitle("Change to " + c2)
        .setContentText(c2 + " " + pc + " price has " + c2a + ".\n Old value: " + c2pco + " New value: " + c2pc)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentIntent(pIntent)
      .setStyle(new Notification.BigTextStyle().bigText(c2 + " " + pc + " price has " + c2a + ".\n Old value: " + c2pco + " New value: " + c2pc))
        .setAutoCancel(true)
        .build();
 
		// Because the ID remains unchanged, the existing notification is
		// updated.
		mNotifyMgr.notify(2, noti2);
		}
		}
		
		Double change3 = (Double.parseDouble(c3pc)-Double.parseDouble(c3pco));
		if(Math.abs(change3) > Double.parseDouble(c3r))
		{
		editor.putString("c3pco", c3pc);
		editor.putString("c3pcoo", c3pco);
		editor.putString("d23", strDate);
		editor.putString("d13", lastDate_c3);
		if (change3 > 0)
		{
			c3a = "increased";
		} 			
		else
		{
			c3a = "decreased";
		}
		
		if ((Double.parseDouble(c3pc) > 0) && (Double.parseDouble(c3pco) > 0) && (notify == 1))
		{
		Notification noti3 = new Notification.Builder(mContext)
        .setContentTitle("Change to " + c3)
        .setContentText(c3 + " " + pc + " price has " + c3a + ".\n Old value: " + c3pco + " New value: " + c3pc)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentIntent(pIntent)
      .setStyle(new Notification.BigTextStyle().bigText(c3 + " " + pc + " price has " + c3a + ".\n Old value: " + c3pco + " New value: " + c3pc))
        .setAutoCancel(true)
        .build();
  
		// Because the ID remains unchanged, the existing notification is
		// updated.
		mNotifyMgr.notify(3, noti3);
		}
		}
		// Only new baselines and dates are written, together, after all three coins; nothing is
		// written when none passed its threshold.
		editor.apply();
		
		
	}
}
