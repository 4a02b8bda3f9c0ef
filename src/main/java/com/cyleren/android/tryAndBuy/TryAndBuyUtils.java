/*
 * Static helpers for an app's trial period and for device and network details. The trial methods
 * share one private SharedPreferences file. initializePreference grants either a session count or
 * a day window, and updateFreePlayPeriod spends a session or stamps lastUsedDate.
 * isFreeGamePlayAvailable and isPreferenceTampered compare the stored values with the configured
 * limits, and the save/load pair copies the same five keys to and from a Base64-encoded JSON file
 * on external storage. The other methods are independent lookups: connectivity, HTTP fetches and
 * redirects, MD5 hex, package and telephony data, screen size and locale.
 */
package com.cyleren.android.tryAndBuy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.cyleren.android.billing.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public class TryAndBuyUtils {
	
	// tncb shared preference file name
	private static  String sharedPreferenceName="tryNBuyPreference";
	
	// the most redirects getRedirectUrl follows, as HttpURLConnection's own limit
	private static final int maxRedirects = 20;
	
	/**
	 * Returns true only when an active network exists and reports isConnected; with no active
	 * network the result is false.
	 */
	public static boolean isNetworkPresent(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetInfo != null && activeNetInfo.isConnected());
	}

	/**
	 * True only when WRITE_EXTERNAL_STORAGE is granted and external storage is mounted read-write;
	 * the save and load methods below both depend on this check.
	 */
	public static boolean canWriteToExternalStorage(Context context) {
		boolean mCanWriteToExternalStorage = false;
		int write = context.getPackageManager().checkPermission(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				context.getPackageName());
		if (write == PackageManager.PERMISSION_GRANTED) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mCanWriteToExternalStorage = true;
			}
		}
		return mCanWriteToExternalStorage;
	}
	
	
	/**
	 * Connects and returns the whole body with each line ended by the platform line separator, so
	 * a one-line body "ok" comes back as "ok\n" on Android. Any failure returns null, including a
	 * bad URL or an error status that makes getInputStream throw. The connection is disconnected
	 * in finally.
	 */
	public static String getHttpSyncResponse(String networkUrl) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(networkUrl);

			conn = (HttpURLConnection) url.openConnection();

			conn.connect();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");

			while ((line = rd.readLine()) != null) {
				sb.append(line + NL);
			}

			rd.close();

			return sb.toString();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
	
	/**
	 * The label from PackageManager is cast to String; an unknown package name yields null.
	 */
	public static String getApplicationName(Context context) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		String applicationName;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			applicationName = (String) pm.getApplicationLabel(ai);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			applicationName = null;
		}
		return applicationName;
	}

	public static String getApplicationIdentifier(Context context) {
		return context.getPackageName();
	}
	
	/**
	 * Reads an asset as text line by line, adding the line separator after every line, and also
	 * echoes the text to standard output; errors from opening or reading go to the caller.
	 */
	public static String getAssetFileContents(Context context, String fileName)throws IOException {
		
		InputStream in = context.getAssets().open(fileName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line
					+ System.getProperty("line.separator"));
		}
		System.out.println(sb.toString());
		reader.close();
		return sb.toString();

	}

	/**
	 * Returns the lowercase 32-character hex MD5 of the string's bytes in the platform default
	 * charset, or null if digesting fails.
	 */
	public static String getMD5(String sourceString) {
		char md5String[] = null;
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8','9', 'a', 'b', 'c', 'd', 'e', 'f' };

		try {
			byte[] strTemp = sourceString.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);

			byte md[] = mdTemp.digest();
			int j = md.length;
			md5String = new char[j * 2];
			int k = 0;

			for (int i = 0; i < j; i++) {
				byte digestByte = md[i];
				// >> binds tighter than &, so this takes the high nibble and the mask drops sign
				// extension. For byte 0xAB (-85), -85 >> 4 is -6 and -6 & 0xf is 10, giving 'a';
				// the next line takes 0xB, giving 'b'.
				md5String[k++] = hexDigits[digestByte >> 4 & 0xf];
				md5String[k++] = hexDigits[digestByte & 0xf];
			}
			return (new String(md5String));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Finds a URL's final destination by issuing GETs with automatic redirects off and following
	 * the Location header itself for 300, 301, 302, 303 and 307. The first non-redirect response
	 * ends the loop, and the URL that gave it is returned. Too many hops, a bad URL or an I/O
	 * error gives null. A redirect with no Location header makes the next URL constructor throw,
	 * which also gives null.
	 */
	public static String getRedirectUrl(String passUrl) {
		String url = passUrl;
		URL urlObj = null;
		HttpURLConnection conn = null;
		int redirects = 0;

		try {
			while (true) {
				urlObj = new URL(url);
				conn = (HttpURLConnection) urlObj.openConnection();
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod("GET");
				conn.connect();

				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
						|| responseCode == HttpURLConnection.HTTP_MULT_CHOICE
						|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
						|| responseCode == HttpURLConnection.HTTP_SEE_OTHER
						|| responseCode == 307) {
					url = conn.getHeaderField("location");
					conn.disconnect();
					// Counting before the next hop means that, with maxRedirects at 20, the 21st
					// redirect response pushes redirects to 21 and ends the loop with null.
					if (++redirects > maxRedirects) {
						url = null;
						break;
					}
				} else {
					break;
				}
			}
		} catch (MalformedURLException me) {
			url = null;
		} catch (IOException ioe) {
			url = null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return url;
	}	
	
	  /**
	   * Both operator lookups return what TelephonyManager reports, or null if getting the service
	   * or calling it throws.
	   */
	  public static String getNetworkOperator(Context context) {
		  String networkOperator = null;
		  try {
		  TelephonyManager telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		  networkOperator = telephoneManager.getNetworkOperator();
		  } catch(Exception e) {}
		  return networkOperator;
		  }

		  public static String getSimOperator(Context context) {
		  String simOperator = null;
		  try {
		  TelephonyManager telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		  simOperator = telephoneManager.getSimOperator();
		  } catch(Exception e) {}
		  return simOperator;
		  }
	
// try and buy related methods	  
	  
	  public static boolean isFreeGamePlayAvailable(Context context) {
		  	boolean res=false;
		  	SharedPreferences pref = context.getSharedPreferences(TryAndBuyUtils.sharedPreferenceName,Context.MODE_PRIVATE);
		  	
		  	// A positive session count allows play outright. Otherwise play is allowed while no
		  	// more than freeDays days have passed since firstUsedDate; freeDays 3 gives
		  	// 259,200,000 ms. 24L forces long arithmetic, since freeDays 30 gives 2,592,000,000
		  	// ms, which is past the int maximum.
		  	if(pref.getInt("freeSessions",0) > 0) {
		  		res=true;
		  	}
		  	else if(pref.contains("firstUsedDate") && pref.contains("freeDays") && 
		  				(System.currentTimeMillis() - pref.getLong("firstUsedDate", 0)) <= pref.getInt("freeDays",0)*24L*3600*1000) {
		  			res=true;
		  	} 
		  	return res;
		 }
		 		 
		 public static void updateFreePlayPeriod(Context context) {
		 	
		 	SharedPreferences pref = context.getSharedPreferences(TryAndBuyUtils.sharedPreferenceName,Context.MODE_PRIVATE);
		 	
		 	// The mode is picked by whether the key exists, not by its value. In day mode only
		 	// lastUsedDate moves, and isPreferenceTampered later compares it with the clock.
		 	if(pref.contains("freeSessions")) {
		 		pref.edit().putInt("freeSessions",pref.getInt("freeSessions",0)-1).commit();
		 	}
		 	else {
		 		pref.edit().putLong("lastUsedDate",System.currentTimeMillis()).commit();
		 	}
		 }
		 
		 /**
		  * Puts the five trial keys into JSON, Base64-encodes it, overwrites the file and returns
		  * true. Keys missing from the preferences are left out of the JSON. If external storage
		  * is not writable it returns false and leaves the file alone; I/O errors are rethrown.
		  */
		 public static boolean saveSharedPreferencesToFile(Context context,File file,String prefName) throws Exception
		 {
		 	boolean res = false;
		 	boolean canWriteToExternalStorage = TryAndBuyUtils.canWriteToExternalStorage(context);
		 	
		 	if(canWriteToExternalStorage)
		 	{
		 		try {
		 			SharedPreferences pref = context.getSharedPreferences(TryAndBuyUtils.sharedPreferenceName,Context.MODE_PRIVATE);
		 				 		
		 			JSONObject jsonObject = new JSONObject();
		 			
		 			//set the shared preferences in JSON object.
		 			if(pref.contains("freeSessions")) {
		 				jsonObject.put("freeSessions",pref.getInt("freeSessions",-1));
		 			}
		 			if(pref.contains("freeDays")) {
		 				jsonObject.put("freeDays",pref.getInt("freeDays",-1));
		 			}
		 			if(pref.contains("firstUsedDate")) {
		 				jsonObject.put("firstUsedDate",pref.getLong("firstUsedDate",-1));
		 			}
		 			if(pref.contains("lastUsedDate")) {
		 				jsonObject.put("lastUsedDate",pref.getLong("lastUsedDate",-1));
		 			}
		 			if(pref.contains("showBuyButtonOnly")) {
		 				jsonObject.put("showBuyButtonOnly",pref.getBoolean("showBuyButtonOnly",true));
		 			}
		 				 			
		 			String dataToEncode = jsonObject.toString();
		 			String encodedData = Base64.encode(dataToEncode.getBytes());
		 			if(!file.exists()) {
		 				file.createNewFile();	
		 			}
		 			
		 			FileWriter writer = new FileWriter(file);
		 			writer.write(encodedData);
		 			writer.close();
		 			res=true;
		 		}
		 		catch(FileNotFoundException exp) {
		 			throw exp;
		 		}
		 		catch(IOException exp) {
		 			throw exp;
		 		}
		 		
		 	}
		 		
		 	return res;
		 }
		 
		 /**
		  * Reverses the save: reads the file, joining lines without separators, Base64-decodes it
		  * to JSON and rewrites the named preferences with only the keys found. It is gated by the
		  * same external-storage check and returns false when that fails. Text that does not parse
		  * as JSON throws a JSONException to the caller.
		  */
		 public static boolean loadSharedPreferencesFromFile(Context context,File file,String prefName) throws Exception
		 {
		 	boolean res = false;
		 	boolean canWriteToExternalStorage = TryAndBuyUtils.canWriteToExternalStorage(context);
		 	
		 	try {
		 		if(canWriteToExternalStorage)
		 		{
		 			//fecth the data from file.
		 			FileReader fileReader = new FileReader(file);
		 			BufferedReader bufferedReader = new BufferedReader(fileReader);
		 			StringBuffer stringBuffer = new StringBuffer();
		 			
		 			String data = bufferedReader.readLine();
		 			
		 			while(data!=null)
		 			{
		 				stringBuffer.append(data);
		 				data = bufferedReader.readLine();
		 			}
		 			
		 			bufferedReader.close();
		 			
		 			//fetch the editor of the shared preference.
		 			SharedPreferences.Editor prefEdit = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
		 			// An editor applies clear() before its puts at commit time, whatever the call
		 			// order, so keys missing from the file are removed rather than kept.
		 			prefEdit.clear();
		 			
		 			//store the data in the JSON object.
		 			JSONObject jsonObject = new JSONObject(new String(Base64.decode(stringBuffer.toString())));
		 					 			
		 			if(jsonObject.has("freeSessions")) {
		 				prefEdit.putInt("freeSessions", jsonObject.getInt("freeSessions"));
		 			}
		 			
		 			if(jsonObject.has("freeDays")) {
		 				prefEdit.putInt("freeDays",jsonObject.getInt("freeDays"));
		 			}
		 			
		 			if(jsonObject.has("firstUsedDate")) {
		 				prefEdit.putLong("firstUsedDate",jsonObject.getLong("firstUsedDate"));
		 			}
		 			
		 			if(jsonObject.has("lastUsedDate")) {
		 				prefEdit.putLong("lastUsedDate",jsonObject.getLong("lastUsedDate"));
		 			}
		 			if(jsonObject.has("showBuyButtonOnly")) {
		 				prefEdit.putBoolean("showBuyButtonOnly",jsonObject.getBoolean("showBuyButtonOnly"));
		 			}
		 			
		 			prefEdit.commit();
		 			res=true;
		 		}
		 	}
		 	catch(FileNotFoundException exp) {
		 		throw exp;
		 	}
		 	catch(IOException exp) {
		 		throw exp;
		 	}
		 	
		 	return res;
		 }
		 
		 /**
		  * A positive freeSessions stores only the count. freeDays is used only when freeSessions
		  * is zero or less, and it stamps both dates with the current time. With neither positive
		  * nothing new is written. Existing keys are not cleared, so values from a previous mode
		  * stay.
		  */
		 public static void initializePreference(Context context, int freeSessions, int freeDays)
		 {
		 	SharedPreferences.Editor prefEdit = context.getSharedPreferences(TryAndBuyUtils.sharedPreferenceName, Context.MODE_PRIVATE).edit();
		 	
		 	if(freeSessions > 0) {
		 		prefEdit.putInt("freeSessions", freeSessions);
		 	}
		 	else if(freeDays > 0)
		 	{
		 		prefEdit.putInt("freeDays", freeDays);
		 		prefEdit.putLong("firstUsedDate", System.currentTimeMillis());
		 		prefEdit.putLong("lastUsedDate", System.currentTimeMillis());
		 	}
		 	
		 	prefEdit.commit();
		 }
		 
		 public static void showMessageAlert(Context context,String message) {
		  Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
		 }
		 
		 /**
		  * Reports tampering only when neither allowance checks out. The session side fails when
		  * sessions are not configured, the key is missing, or the stored count exceeds the
		  * configured one. The day side fails when days are not configured, freeDays,
		  * firstUsedDate or lastUsedDate is missing, the stored days exceed the configured ones,
		  * or either date is in the future. For example, with freeSessions 5 and a stored 3 the
		  * result is false, whatever the day keys hold.
		  */
		 public static boolean isPreferenceTampered(Context context,int freeSessions, int freeDays)
		 {
		 	boolean res = false;
		 	SharedPreferences pref = context.getSharedPreferences(TryAndBuyUtils.sharedPreferenceName, Context.MODE_PRIVATE);
		 	
		 		if((freeSessions <= 0 || !pref.contains("freeSessions") || pref.getInt("freeSessions", 0) > freeSessions) &&
		 				(freeDays <= 0 || !pref.contains("freeDays") || pref.getInt("freeDays", 0) > freeDays ||
		 					!pref.contains("firstUsedDate") || pref.getLong("firstUsedDate", 0) > System.currentTimeMillis() ||
		 						!pref.contains("lastUsedDate") || pref.getLong("lastUsedDate", 0) > System.currentTimeMillis()))
		 	{
		 		res=true;
		 	}
		 	
		 	return res;
		 }

	/**
	 * Creates a WebView just to read its default user-agent string.
	 */
	public static String getUserAgent(Context context) {
		WebView webview = new WebView(context);
		WebSettings settings = webview.getSettings();
		return settings.getUserAgentString();
	}
	
	/**
	 * Uses the telephony device ID when READ_PHONE_STATE is granted and the ID is non-empty;
	 * otherwise falls back to Settings.Secure.ANDROID_ID.
	 */
	public static String getDeviceIdentifier(Context context) {
			String uniqueIdentifier = null;
				PackageManager pm = context.getPackageManager();
				int hasPerm = pm.checkPermission(android.Manifest.permission.READ_PHONE_STATE, context.getPackageName());
				if (hasPerm == PackageManager.PERMISSION_GRANTED) {
					TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					uniqueIdentifier = tManager.getDeviceId();
				}
				if (TextUtils.isEmpty(uniqueIdentifier)) {
					uniqueIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
				return uniqueIdentifier;
			}
	
	public static String getDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Returns the manifest versionCode, or 0 if the package cannot be found.
	 */
	public static int getAppVersion(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * Gives the default display as width "x" height, for example "1080x1920". The size comes from
	 * Display.getSize on HONEYCOMB and later, and from getWidth/getHeight before that; a zero or
	 * negative dimension gives null.
	 */
	@SuppressLint("NewApi")
	public static String getScreenSize(WindowManager wm) {
		String screenSize = null;
		int width = 0, height = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			width = size.x;
			height = size.y;
		} else {
			Display d = wm.getDefaultDisplay();
			width = d.getWidth();
			height = d.getHeight();
		}
		if (width > 0 && height > 0) {
			screenSize = width + "x" + height;
		}
		return screenSize;
	}
}
