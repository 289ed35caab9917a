/*
 * Keeps one shared ad controller that gathers device and app details into a request map, sends it
 * to an ad server through Server, and stores the server's verified replies in AdData. GetAdSystem
 * must be called first: it builds the instance, checks that the config map holds every
 * AdConfigKey, seeds storage defaults and restores any running offer. Replies arrive in
 * ServerResponce, which checks a SHA-1 hash and a stamp before updating feature, region, offer,
 * refresh and content-package settings, and it may send follow-up requests. ShowCustomInterstitial
 * downloads the feature image and lays a full-screen panel over rootView, while getPackage
 * downloads content packages and passes their progress to the listener.
 */
package com.obvovel.AdSystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own ServerListener, so the requests sent through server report back to
 * ServerResponce, ServerFail and the Download callbacks at the end of the class.
 */
public class AdSystem extends Handler implements ServerListener {
	static
	@SuppressWarnings("unused")
	int TotalPoints = 0;
	static
	@SuppressWarnings("unused")
	int UnlockedGames = 0;
	static
	@SuppressWarnings("unused")
	String region = "-";
	// reference to Activity
	private static Activity activity = null;
	static int reward = 0;
	public static boolean mTextLoaded = false;
	// static singleton object
	private static AdSystem gAdSystem = null;
	/**
	 * Static, so it is shared with the singleton; several paths call it without a null check, so
	 * setListener must run before interstitials, package downloads or invite replies.
	 */
	private static AdSystemListener listener = null;
	// Unique device id
	private static String mDeviceID = null;
	Timer timer;
	public int InvitePoints = 0;
	
	private boolean redeemVisible = false;
	public boolean ad_is_visible = false;
	/**
	 * Holds the interval stored under REFRESH; it becomes 30 when the stored value is not a
	 * number, and only a positive server value replaces it.
	 */
	private long Refresh = 30;
	private String FeatureImage = "";
	private String FeatureText = "";
	private String FeatureLink = "";
	private boolean FeatureOpen = false;
	private String language="en";
	/**
	 * Current offer, mirrored in AdData under OFFER_ID, OFFER_UID and OFFER_TIME_LEFT; the time
	 * left is counted in minutes.
	 */
	public int OfferID = -1;
	public int OfferUID= -1;
	public long OfferTimeLeft = 0;
	public int NextOfferID = 0;
	public long NextOfferTimeLeft = 0;
	/**
	 * The caller's config; the constructor rejects it unless every AdConfigKey is present.
	 */
	private HashMap<AdConfigKey, String> mConfig = null;
	/**
	 * One parameter map is reused for every request; its 'cm' entry selects the command, so each
	 * sender sets 'cm' before SendRequest and overwrites the previous one.
	 */
	private HashMap<String, String> mSendData = null;
	Context context;
	ViewGroup rootView;
	Server server;
	AdData valueStorage;
	public Location location;
	public boolean visible;
	LinearLayout redeemLayout;

	/**
	 * Reached only through GetAdSystem; it throws RuntimeException on the first AdConfigKey
	 * missing from config, before any request data or storage is set up.
	 */
	private AdSystem(Activity act, Context context, HashMap<AdConfigKey, String> config, ViewGroup rootView) {
		activity = act;
		this.context = context;
		Device.Init(activity, context);
		Log.d("ADSystem", "Init");
		
		this.rootView = rootView;
		FeatureOpen = false;
		
		mConfig = config;
		for(AdConfigKey key : AdConfigKey.values()){
			if (!mConfig.containsKey(key)) {
				Log.e("ADSystem", "Incomplete config!!! Key: "+key.toString() + " undefined");
				throw new RuntimeException("Incomplete config!!! Key: "+key.toString() + " undefined");
			}
		}
		
		// Base request parameters: command 'ss', store, country, device ids, language, app and
		// build details, coordinates and a root flag; setLanguage and setExtras change entries
		// later.
		mSendData = new HashMap<String, String>();
		if (IsAmazonStore())
			mSendData.put("store", "amazon");
		mSendData.put("store", "amazon");
		mSendData.put("cm", "ss");
		mSendData.put("cc", Device.NETWORK_COUNTRY_ISO);
		mSendData.put("did", this.GetDeviceID(act));
		mSendData.put("aid", Device.ANDROID_ID);
		mSendData.put("lang", language);
		mSendData.put("app", getConfigKey(AdConfigKey.OBVOVEL_APPID));
		mSendData.put("version", Device.APP_VERSION);
		mSendData.put("vcode", String.valueOf(Device.APP_CODE));
		mSendData.put("operatorName", Device.OPERATOR_NAME);
		mSendData.put("mac", Device.WIFI_ADDRESS);
		mSendData.put("lc", Device.LOCALE_COUNTRY);
		mSendData.put("ll", Device.LOCALE_LANG);
		mSendData.put("br", Build.BRAND);
		mSendData.put("av", Build.VERSION.RELEASE);
		mSendData.put("pm", Build.MODEL);
		mSendData.put("xx", String.valueOf(Device.LATITUDE));
		mSendData.put("yy", String.valueOf(Device.LONGITUDE));
		mSendData.put("rt", isRooted() ? "1" : "0");
		// This instance is the listener, so session replies come back to ServerResponce.
		server = new Server("http://ads-server.example/UDS/update_hd.php", this);
		valueStorage = new AdData(act);
		
		// getStringPutIfEmpty writes a default only when the key has no value, so values saved
		// from earlier server replies are kept.
		valueStorage.getStringPutIfEmpty(AdDataKeys.BANNER, "Millennial");
		valueStorage.getStringPutIfEmpty(AdDataKeys.OFFERWALL, "Tapjoy");
		valueStorage.getStringPutIfEmpty(AdDataKeys.FEATURE, "Tapjoy");
		valueStorage.getStringPutIfEmpty(AdDataKeys.REGION, "-");
		valueStorage.getStringPutIfEmpty(AdDataKeys.STAMP, "0");
		valueStorage.getStringPutIfEmpty(AdDataKeys.TEST_MODE, "false");
		valueStorage.getStringPutIfEmpty(AdDataKeys.OFFER_ID,  "-1");
		valueStorage.getStringPutIfEmpty(AdDataKeys.OFFER_UID,  "-1");
		valueStorage.getStringPutIfEmpty(AdDataKeys.OFFER_TIME_LEFT,  "0");
		valueStorage.getStringPutIfEmpty(AdDataKeys.SESSION_ID,  "0");
		valueStorage.getStringPutIfEmpty(AdDataKeys.DLC_PRIMARY, "http://ads-server.example/UDS/dlc/");
		valueStorage.getStringPutIfEmpty(AdDataKeys.DLC_SECONDARY,  "http://ads-server.example/UDS/dlc/");
		valueStorage.getStringPutIfEmpty(AdDataKeys.DLC_BASE, "http://ads-server.example/DLC/");
		valueStorage.getStringPutIfEmpty(AdDataKeys.DLC_VERSION, "0");
		
		try {
			Refresh = Long.parseLong(valueStorage.getStringPutIfEmpty(AdDataKeys.REFRESH,
					Long.toString(Refresh)));
		} catch (NumberFormatException e) {
			Refresh = 30;
		}
		
		try {
			OfferID = Integer.parseInt(valueStorage.getStringPutIfEmpty(AdDataKeys.OFFER_ID,
					Long.toString(OfferID)));
		} catch (NumberFormatException e) {
			OfferID = -1;
		}
		try {
			OfferTimeLeft = Long.parseLong(valueStorage.getStringPutIfEmpty(AdDataKeys.OFFER_TIME_LEFT,
					Long.toString(OfferTimeLeft)));
		} catch (NumberFormatException e) {
			 OfferTimeLeft=0;
		}
		// OFFER_TIME_SAVE is the store time in ms, and whole elapsed minutes are subtracted. For
		// example, 90 minutes left and a save 125 minutes ago gives -35, so the offer is cleared
		// in storage and memory. A missing save time counts as 0, so the whole epoch elapses and
		// the offer is cleared.
		if (OfferTimeLeft>0) {
			Long OfferTimeSave = 0L;
			try {
				OfferTimeSave = Long.parseLong(valueStorage.getStringPutIfEmpty(AdDataKeys.OFFER_TIME_SAVE,
						Long.toString(OfferTimeSave)));
			}catch (NumberFormatException e) {
			}
			Long curTime = System.currentTimeMillis();
			// offer time is kept in minutes
			OfferTimeLeft-=(curTime-OfferTimeSave)/ (1000*60);
			if (OfferTimeLeft<0){
				  valueStorage.putString(AdDataKeys.OFFER_ID,  "0");
				  valueStorage.putString(AdDataKeys.OFFER_TIME_LEFT,  "0");
				  OfferTimeLeft=0;OfferID=0;
			}
		}
		location = null;
		visible = false;
		redeemLayout = null;
	}

	/**
	 * Returns the one shared instance; the arguments are used only on the first call, and later
	 * calls ignore them even if they differ.
	 */
	public static AdSystem GetAdSystem(Activity act, Context context,
			HashMap<AdConfigKey, String> config, ViewGroup rootView){
		if (gAdSystem != null) {
			return gAdSystem;
		}
		else{
			gAdSystem = new AdSystem(act, context, config, rootView);
			return gAdSystem;
		}
	}

	/**
	 * Updates both the field and the 'lang' parameter, so the next request carries the new
	 * language.
	 */
	public void setLanguage(String lang) {
		language = lang;
		mSendData.put("lang", language);
	}

	public void setListener(AdSystemListener listener) {
		AdSystem.listener = listener;
	}

	public AdSystemListener getListener() {
		return listener;
	}

	public Activity getActivity(){
		return activity;
	}

	/**
	 * Returns an empty string rather than failing when a key is missing; the constructor already
	 * ensures that every AdConfigKey is present.
	 */
	public String getConfigKey(AdConfigKey key) {
		if (!mConfig.containsKey(key)) {
			Log.e("ADSystem", "Configuration incomplete!!! missing key: "+key);
			return "";
		}
		return mConfig.get(key);
	}

	/**
	 * Returns null for a missing key, and 0 after logging when the value is not an integer.
	 */
	public Integer getConfigKeyInt(AdConfigKey key) {
		if (!mConfig.containsKey(key)) {
			Log.e("ADSystem", "Configuration incomplete!!! missing key: "+key);
			return null;
		}
		int ret = 0;
		try {
			ret = Integer.parseInt(mConfig.get(key));
		}
		catch (Exception e){
			Log.e("ADSystem", "Configuration incomplete!!! Wrong value for key: "+key);
		}
		return ret;
	}

	/**
	 * Adds or replaces any request parameter; it stays in every later request.
	 */
	public void setExtras(String key, String value) {
		mSendData.put(key, value);
	}

	/**
	 * Sends the shared map as an 'ss' session request with 'spend' set to spendPoints; the 'spend'
	 * entry stays in the map for later requests. Offline, nothing is sent, queued or retried.
	 */
	private void RefreshSession(int spendPoints) {
		if (checkInternetConnection()) {
			mSendData.put("cm", "ss");
			mSendData.put("spend", Integer.toString(spendPoints));
			server.SendRequest(mSendData);
		} else
			Log.d("ADSystem", "No internet connection.");
	}

	/**
	 * True only for that manufacturer string combined with one of the listed model strings.
	 */
	public boolean IsKindleFire(){
	    return "Amazon".equals(Build.MANUFACTURER) && ("Kindle Fire".equals(Build.MODEL) || "KFOT".equals(Build.MODEL) || "KFTT".equals(Build.MODEL) || "KFJWI".equals(Build.MODEL) || "KFJWA".equals(Build.MODEL));
	}

	/**
	 * Detects the store by whether the asset amazon.inf can be opened; the stream is closed right
	 * away.
	 */
	public boolean IsAmazonStore(){
		try {
			InputStream in = activity.getAssets().open("amazon.inf");
			in.close();
			return true;
		} catch (IOException e) {
			return false;			
		}
	}

	/**
	 * Compares the stored REGION, ignoring case, with CN; the default '-' makes this false until a
	 * reply sets a region.
	 */
	public boolean IsChina(){
		return valueStorage.getString(AdDataKeys.REGION).toUpperCase().compareTo("CN")==0;
	}
	
	/**
	 * Reports rooted when the build tags contain test-keys or the superuser APK path exists; an
	 * error during the file check counts as not rooted.
	 */
	private static boolean isRooted() {

		// get from build info
		String buildTags = Build.TAGS;
		if (buildTags != null && buildTags.contains("test-keys")) {
			return true;
		}

		// check if /system/app/Superuser.apk is present
		try {
			File file = new File("/system/app/Superuser.apk");
			if (file.exists()) {
				return true;
			}
		} catch (Throwable e1) {
			// ignore
		}

		return false;
	}
	
	/**
	 * Needs an active network that is both available and connected.
	 */
	private boolean checkInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected();
	}

	public String GetDeviceID() {
		return mDeviceID;
	}

	/**
	 * Caches the first id found, which is the telephony device id or else the secure ANDROID_ID
	 * setting; the cache is static and shared.
	 */
	private static String GetDeviceID(Activity activity) {
		if (mDeviceID == null) {
			TelephonyManager tm = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
			mDeviceID = tm.getDeviceId();
			if (mDeviceID == null)
				mDeviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		return mDeviceID;
	}

	/**
	 * Removes the panel with id 123456 added by ShowCustomInterstitial and returns true, so the
	 * caller can treat the back press as handled; returns false when no panel is open.
	 */
	public boolean onBackButton() {
		
		if (FeatureOpen){
			FeatureOpen = false;
			View v = rootView.findViewById(123456);
			if (v != null)
				rootView.removeView(v);
			
			return true;
		}
		return false;
	}

	public void OnBackButton() {
		if (visible && redeemVisible) {
			if (redeemLayout != null) {
				redeemLayout = null;
				visible = false;
			}
		}
	}

	public void getFile(String fileName) {
	}

	/**
	 * Lower-case hex with two digits per byte; for example, bytes {0x0A, 0xFF} give '0aff', where
	 * the added '0' pads values below 0x10.
	 */
	static public String asHex(byte buf[]) {
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;

		for (i = 0; i < buf.length; i++) {
			if ((buf[i] & 0xff) < 0x10)
				strbuf.append("0");

			strbuf.append(Long.toString(buf[i] & 0xff, 16));
		}

		return strbuf.toString();
	}

	public void ShowOfferWall() {
	}

	public void ShowInterstitial() {
	}

	public void ShowCustomInterstitial() {
		ShowCustomInterstitial(1);
	}
	
	/**
	 * Scales src to w by h, draws a rounded rectangle with radius 12, then uses SRC_IN so the
	 * bitmap's pixels are kept only inside that shape, which leaves the corners transparent.
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap src, int w, int h) {

		Bitmap b = Bitmap.createScaledBitmap(src, w, h, true);
		Bitmap output = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());
		RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, 12, 12, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(b, rect, rect, paint);
		return output;
	}

	public void ShowCustomInterstitial(int Orientation) {
		ShowCustomInterstitial(Orientation, "Install", "Cancel");
	}

	/**
	 * Needs the image, text and link from the last session reply; if any of them is empty,
	 * CustomInterstitialFail is called and nothing is shown. Otherwise the views are built now but
	 * attached only after the image download completes.
	 */
	public void ShowCustomInterstitial(int Orientation, String ButtonInstall,
			String ButtonCancel) {
		if (FeatureImage.compareTo("")==0 || FeatureLink.compareTo("")==0 || FeatureText.compareTo("")==0){
			listener.CustomInterstitialFail();
			return; 
		}

		
		// Id 123456 lets onBackButton find and remove this panel.
		final LinearLayout layout = new LinearLayout(gAdSystem.context);
		layout.setId(123456);
		// swallow all touches and keys while the interstitial is shown
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		layout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return true;
			}
		});
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		layout.setBackgroundColor(Color.argb(0xFF, 0, 0, 0));
		final Button btnCancel = new Button(gAdSystem.context);
		btnCancel.setText(ButtonCancel);
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				gAdSystem.rootView.removeView(layout);
				FeatureOpen = false;
				ShowBanner();
			}
		});
		final Button btnInstall = new Button(gAdSystem.context);
		btnInstall.setText(ButtonInstall);
		btnInstall.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				gAdSystem.rootView.removeView(layout);
				listener.onDismissAdScreen();
				FeatureOpen = false;
				ShowBanner();
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW, Uri.parse(FeatureLink));
				activity.startActivity(browserIntent);
			}
		});

		final ImageView image = new ImageView(gAdSystem.context);
		final TextView text = new TextView(gAdSystem.context);
		text.setText(FeatureText);
		text.setGravity(Gravity.CENTER);
		final LinearLayout btnLayout = new LinearLayout(gAdSystem.context);
		// The layout was just made vertical, so the buttons always sit side by side.
		if (layout.getOrientation() == LinearLayout.VERTICAL)
			btnLayout.setOrientation(LinearLayout.HORIZONTAL);
		else
			btnLayout.setOrientation(LinearLayout.VERTICAL);
		// One thirteenth of the root height spaces the parts; for example, a 1300 px root gives
		// 100 px padding and a 400 px square image.
		final int paddingHeight = gAdSystem.rootView.getHeight() / 13;
		image.setPadding(0, paddingHeight, 0, 0);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		text.setPadding(0, paddingHeight, 0, 0);
		btnLayout.setPadding(0, paddingHeight, 0, 0);

		// The cache name is the URL's last path segment, so different URLs ending in the same name
		// share one file.
		String fileName = FeatureImage.substring(FeatureImage.lastIndexOf("/") + 1,FeatureImage.length());
		Log.w("ADSystem", "bitmap name: " + fileName);		
		File cachedFile = new File(context.getExternalFilesDir("ads"), fileName);
		// drop cached images that look truncated or are older than a day
		if ((cachedFile.exists()) && (cachedFile.length() < 10 * 1000)){
			cachedFile.delete();
		}
		if ((cachedFile.exists()) && (cachedFile.lastModified()<System.currentTimeMillis()-24*60*60*1000)){
			cachedFile.delete();
		}
		String[] URL = { FeatureImage };
		// Callbacks for this download go to the inline listener below, not to the package
		// callbacks of AdSystem.
		server.downloadFile(URL, cachedFile.getAbsolutePath(),
				context, "", false, new ServerListener() {
					public void ServerResponce(int RequestID, String responce) {
					}

					public void ServerFail(int RequestID, Exception error) {
						Log.e("ADSystem", "Interstitial:" + error);
					}

					@Override
					public void DownloadProgress(int fileID, int progress) {
						Log.d("ADSystem", "Interstitial - downloading");
					}

					@Override
					public void DownloadFailed(int fileID, String message) {
						Log.e("ADSystem", "Interstitial - cant download image");
					}

					@Override
					public void DownloadCompleted(int fileID,
							final String path) {
						// The listener can veto the show after the download; the image then stays
						// cached and nothing is attached.
						if (!listener.canShowInterstitial()) {
							Log.d("ADSystem", "canShowInterstitial - FALSE");
							return;
						}
						// post queues the view work on rootView's thread.
						gAdSystem.rootView.post(new Runnable() {
							@Override
							public void run() {
								Log.d("ADSystem",
										"Interstitial - image recived:" + path);
								Bitmap bitmap = BitmapFactory.decodeFile(path);
								if (bitmap == null) {
									Log.e("ADSystem", "Interstitial - cant decode image");
									return;
								}
								image.setImageBitmap(getRoundedCornerBitmap(
										bitmap, 4 * paddingHeight,
										4 * paddingHeight));
								layout.addView(image);
								layout.addView(text);
								btnLayout.addView(btnInstall);
								btnLayout.addView(btnCancel);
								layout.addView(btnLayout);
								btnLayout.setGravity(Gravity.CENTER);

								// FeatureOpen marks the panel as open for onBackButton, and the
								// banner is hidden while the panel shows.
								FeatureOpen = true;
								layout.setVisibility(View.VISIBLE);
								gAdSystem.rootView.addView(layout);
								listener.onShowAdScreen();
								gAdSystem.rootView.bringChildToFront(layout);
								HideBanner();
							}
						});
					}
				});
		
	}

	public void HideBanner() {
	}

	public void ShowBanner() {
	}

	/**
	 * Returns the stored server session id, or 0 when it is missing or not numeric.
	 */
	public int getInvite() {
		String session_id = gAdSystem.valueStorage.getString(AdDataKeys.SESSION_ID);
		int result =0;
		try {
			result = Integer.parseInt(session_id);
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}
	
	/**
	 * Sends command 'useInvite' with the code, then removes 'code' so later requests leave it out;
	 * 'cm' stays 'useInvite' until the next sender sets it.
	 */
	public void useInvite(String inviteCode) {
		mSendData.put("cm", "useInvite");
		mSendData.put("code", inviteCode);
		server.SendRequest(mSendData);
		mSendData.remove("code");
	}

	/**
	 * Requests content-package data; the reply comes back with dataResponce set and is stored as
	 * DLC_DATA.
	 */
	private void updateDLC(){
		mSendData.put("cm", "DLC");
		server.SendRequest(mSendData);
	}
	
	/**
	 * Accepts a reply only if its hash matches and its Stamp is newer than the stored STAMP, which
	 * is saved first so that repeated or older replies are ignored. The reply is then handled as
	 * an invite result, a package list or, by default, a full session update.
	 */
	public void ServerResponce(int RequestID, String responce) {
		Log.i("ADSystem","Responce:"+responce);
		try {			
			// response is "<json>&<sha1 of salt+json>"; the json may hold '&' too, so split at the last one
			String[] data = responce.split("&(?=[^&]*$)");
		    MessageDigest digester;
			digester = MessageDigest.getInstance("SHA1");
	    	// The expected hash is the lower-case hex SHA-1 of the salt followed by the JSON part,
	    	// built with asHex to match the sent form. For example, 'a&b&h' yields JSON 'a&b' and
	    	// hash 'h'.
	    	String encode = "RESPONSE_SALT_PLACEHOLDER"+data[0];
	    	digester.update(encode.getBytes());
	    	String hash = AdSystem.asHex(digester.digest());
			
			if (data.length>1 && data[1]!=null && hash.compareTo(data[1])==0) {
				// A non-numeric stored stamp or a missing Stamp throws and is caught at the end,
				// which drops the reply.
				long currentStamp = Long.parseLong(gAdSystem.valueStorage.getString(AdDataKeys.STAMP));
				JSONObject json = new JSONObject(new JSONTokener(data[0]));
				long newStamp = json.getLong("Stamp");
				if (currentStamp < newStamp) { // We have newer information. Save
											   // and process it.
					gAdSystem.valueStorage.putString(AdDataKeys.STAMP, Long
							.toString(newStamp));
					int inviteResponce = json.optInt("inviteResponce");
					int dataResponce = json.optInt("dataResponce");
					// Invite replies pass msg, error and Points to the listener, wait one second,
					// then send a session request spending those points; this needs a listener and
					// a present msg.
					if (inviteResponce==1) {
						int points = json.optInt("Points");
						int error = json.optInt("error");
						String msg;
						try {
						msg = json.getString("msg");
						if (listener!=null) {
							listener.inviteResponce(msg, error, points);
							Thread.sleep(1000);
							RefreshSession(points);
						}
						} catch (JSONException e) {
							Log.d("ADSystem", "Invite msg not set");
						}
					}
					else
						if (dataResponce==1) {
							Log.d("ADSystem", "dataResponce:"+json.toString(0));
							try {
								gAdSystem.valueStorage.putString(AdDataKeys.DLC_VERSION, json.getString("DLCV"));
								gAdSystem.valueStorage.putString(AdDataKeys.DLC_DATA, json.toString());
							} catch (JSONException e) {
								Log.d("ADSystem", "DLCV not set");
							}
						} else {
						// Each feature field is cleared before it is read, so a reply that lacks
						// one makes ShowCustomInterstitial fail.
						try {
							FeatureImage = "";
							FeatureImage = json.getString("FeatureImage");
						} catch (JSONException e) {
							Log.d("ADSystem", "FeatureImage not set");
						}
						try {
							FeatureText = "";
							FeatureText = json.getString("FeatureText");	
						} catch (JSONException e) {
							Log.d("ADSystem", "FeatureText not set");
						}
						try {
							FeatureLink = "";
							FeatureLink = json.getString("FeatureLink");	
						} catch (JSONException e) {
							Log.d("ADSystem", "FeatureLink not set");
						}
						try {
						    gAdSystem.valueStorage.putString(AdDataKeys.SESSION_ID, Integer.toString(json.getInt("SID")));
						} catch (JSONException e) {
							Log.d("ADSystem", "SID not set");
						}
						try {
							gAdSystem.valueStorage.putString(AdDataKeys.BANNER, json.getString("Banner"));
						} catch (JSONException e) {
							Log.d("ADSystem", "Banner value not set");
						}
						try {
							// DLC1 and DLC2 arrive Base64-encoded and are stored decoded.
							gAdSystem.valueStorage.putString(AdDataKeys.DLC_PRIMARY, new String(Base64.decode(json.getString("DLC1"))));
						} catch (JSONException e) {
						}
						// A DLCV different from the stored version triggers updateDLC after a
						// one-second pause on this thread.
						try {
							String serverDlcVersion = json.getString("DLCV");
							String localDlcVersion = gAdSystem.valueStorage.getString(AdDataKeys.DLC_VERSION);
							if (serverDlcVersion.compareTo(localDlcVersion)!=0){
								Log.d("ADSystem", "DLC update required");
								Thread.sleep(1000);
								updateDLC();
							}
						} catch (JSONException e) {
						}
						try {
							gAdSystem.valueStorage.putString(AdDataKeys.DLC_SECONDARY, new String(Base64.decode(json.getString("DLC2"))));
						} catch (JSONException e) {							
						}
						try {
							gAdSystem.valueStorage.putString(AdDataKeys.OFFERWALL, json.getString("Offerwall"));
						} catch (JSONException e) {
							Log.d("ADSystem", "Offerwall value not set");
						}
						try {
							gAdSystem.valueStorage.putString(AdDataKeys.FEATURE, json.getString("Feature"));
						} catch (JSONException e) {
							Log.d("ADSystem", "Feature value not set");
						}
						try {
							gAdSystem.valueStorage.putString(AdDataKeys.REGION, json.getString("Region"));
						} catch (JSONException e) {
							Log.d("ADSystem", "Region value not set");
						}
						
						// optInt and optLong give 0 when the key is absent, so a reply without
						// OfferID clears the offer; the save time lets the constructor age
						// OfferTimeLeft at the next start.
						OfferID = json.optInt("OfferID");
						gAdSystem.valueStorage.putString(AdDataKeys.OFFER_ID, Integer.toString(OfferID));
						OfferUID = json.optInt("OfferUID");
						gAdSystem.valueStorage.putString(AdDataKeys.OFFER_UID, Integer.toString(OfferUID));
						OfferTimeLeft = json.optLong("OfferTime");
						gAdSystem.valueStorage.putString(AdDataKeys.OFFER_TIME_LEFT, Long.toString(OfferTimeLeft));
						gAdSystem.valueStorage.putString(AdDataKeys.OFFER_TIME_SAVE, Long.toString(System.currentTimeMillis()));
						// A zero or negative Refresh keeps the current interval.
						int refresh = json.optInt("Refresh");
						if (refresh > 0) {
							gAdSystem.valueStorage.putString(AdDataKeys.REFRESH, Integer.toString(refresh));
							gAdSystem.Refresh = refresh;
						}
						// Non-zero Points are reported to the listener and followed by a session
						// request spending them.
						int points = json.optInt("Points");
						if (points != 0 && listener!=null) {
							listener.AdSystemPoints(ADSERVICES.OBVOVEL,
									points);
							Thread.sleep(1000);
							RefreshSession(points);
						}
					}
				// Runs once for all three reply kinds, after the new stamp has been put.
				gAdSystem.valueStorage.Save();
				} else {
					Log.d("ADSystem", "message already accepted. Ignoring.");
				}

			} else {
				// A reply with no '&' leaves data[1] out of range; the exception is caught below.
				Log.d("ADSystem", hash + " " +data[1]);	
				
			}
		} catch (Exception ex) {
			String error = ex.getMessage();
			if (error != null)
				Log.e("ADSystem", error);
			else
				Log.e("ADSystem", "ServerResponce error at 855");
		}
	}

	public void ServerFail(int RequestID, Exception error) {
		Log.e("ADSystem", "ResponceFail:" + error.getMessage());
	}

	public void Pause() {
	}

	/**
	 * Resume sends a session request with spend 0, and its reply refreshes the ad settings.
	 */
	public void Resume() {
		RefreshSession(0);
	}

	public void onStop() {
		FlurryAgent.onEndSession(activity);
	}

	/**
	 * Starts the Tapjoy and Flurry sessions with keys from config; onStop ends the Flurry session.
	 */
	public void onStart() {
		TapjoyConnect.requestTapjoyConnect(activity, getConfigKey(AdConfigKey.TAPJOY_APPID),
				getConfigKey(AdConfigKey.TAPJOY_SECRETKEY));
		FlurryAgent.onStartSession(activity, getConfigKey(AdConfigKey.FLURRY_APPID));
	}

	/**
	 * Looks up packageName in DLC_DATA and passes server the primary, secondary and base URLs
	 * along with a target in the dlc files directory. For example, 'ab12#levels' gives CRC ab12
	 * and the path 'levels/' + packageName. If the lookup fails, CRC and the subfolder stay empty
	 * and the download still starts. Returns the value from server.downloadFile.
	 */
	public int getPackage(String packageName) {
		String CRC="";
		String subFolder = "";
		
		try {
		    // DLC_DATA maps package name to "<crc>#<subfolder>"
		    JSONObject json = new JSONObject(new JSONTokener(gAdSystem.valueStorage.getString(AdDataKeys.DLC_DATA)));
		    String[] values = json.getString(packageName).split("#");
		    CRC = values[0];
		    subFolder = values[1]+"/";
		} catch (Exception ex){
			Log.e("ADSystem", "getPackage"+ex.getMessage());
		}
		
		Log.d("ADSystem", "Download package: "+subFolder+packageName+" CRC:"+CRC);
		return server.downloadFile(new String[] { valueStorage.getString(AdDataKeys.DLC_PRIMARY)+subFolder+packageName,
				valueStorage.getString(AdDataKeys.DLC_SECONDARY)+subFolder+packageName,
				valueStorage.getString(AdDataKeys.DLC_BASE)+subFolder+packageName }, context
				.getExternalFilesDir("dlc").getAbsolutePath()+"/"+packageName,	context,	CRC);
	}
	
	/**
	 * These callbacks serve the getPackage downloads and forward each event to the listener
	 * unchanged.
	 */
	public void DownloadProgress(int fileID, int progress){
		listener.PackageProgress(fileID, progress);
	}
	
	public void DownloadFailed(int fileID, String message){
		listener.PackageFail(fileID, message);
	}
	
	public void DownloadCompleted(int fileID, String path){
		listener.PackageDone(fileID, path);
	}
}
