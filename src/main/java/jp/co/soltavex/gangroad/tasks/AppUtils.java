/*
 * Static helpers for a game client. They build API URLs whose scheme and host follow an
 * environment number that getServerEnv derives from SplashActivity's static flags. They also parse
 * JSON arrays into entry lists, download, read and hash files, map sound keys to local file names,
 * and start tracking and lookup tasks on new threads. getServerEnv feeds getApiHost, which both
 * URL builders call, and the sound helpers rely on toSafeFileName to turn slashes into
 * underscores. handler, runnable and macAddress are static fields shared by every caller in the
 * process.
 */
package jp.co.soltavex.gangroad.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.soltavex.gangroad.AppConfig;
import jp.co.soltavex.gangroad.DownloadEntry;
import jp.co.soltavex.gangroad.MainActivity;
import jp.co.soltavex.gangroad.R;
import jp.co.soltavex.gangroad.ImageEntry;
import jp.co.soltavex.gangroad.SplashActivity;
import jp.co.soltavex.gangroad.StringPair;
import jp.co.soltavex.gangroad.TerminalEntry;
import jp.co.soltavex.gangroad.dao.InfoDao;
import jp.co.b.a.tracking.CampCvTracking;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils {
	
	static final String TAG = AppUtils.class.getSimpleName();
	
	public static Handler handler = null;
	public static Runnable runnable = null;

	/**
	 * The pattern gives year, month, day, 24-hour hour, minute and second, each zero-padded and
	 * joined by dots, in the default time zone. A new SimpleDateFormat is built on each call, so
	 * no formatter instance is shared between threads.
	 */
	public static String formatTime(long time){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		Date dt = cal.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		return sdf.format(dt);
	}
	
	public static String buildTopUrl(String uuid, String version, String lang, String deviceKey, int serverEnv, String adId, Context context){
		
		StringBuilder sb = new StringBuilder();
		
		if( 3 == serverEnv ){  // env 3 uses plain http
			sb.append("http://");
		}else{
			sb.append("https://");
		}
		
		sb.append(getApiHost(serverEnv));
		// Segment order is uuid, deviceKey, version, language, adId. Values are appended
		// without escaping, so each must already be valid in a URL path. The language is the two-
		// or three-letter code of the default locale, such as "en".
		sb.append("/game/userid/top/").append(uuid).append("/").append(deviceKey).append("/").append(version).append("/").append(Locale.getDefault().getLanguage()).append("/").append(adId);
		AppLog.debug(TAG, "getUrl:" + sb);
		return sb.toString();
	}

	public static String buildPurchaseEndUrl(String uuid, String version, String lang, String deviceKey, int serverEnv, String apiHost){
		StringBuilder sb = new StringBuilder();
		if( 3 == serverEnv ){  // env 3 uses plain http
			sb.append("http://");
		}else{
			sb.append("https://");
		}
		sb.append(getApiHost(serverEnv));
		// Segment order is uuid, deviceKey, version, language. Values are appended without
		// escaping.
		sb.append("/game/kakin/complete/").append(uuid).append("/").append(deviceKey).append("/").append(version).append("/").append(Locale.getDefault().getLanguage());
		AppLog.debug(TAG, "getPurcaseEndUrl:" + sb);
		return sb.toString();
	}

	/**
	 * Cache for the address read by getMacAddress. It starts null, and each loop pass in that
	 * method overwrites it.
	 */
	private static String macAddress = null;

	
	/**
	 * Blocks the calling thread until the Wi-Fi service reports a non-empty address, polling every
	 * two seconds. If no address is known, Wi-Fi is switched on for the lookup and switched off
	 * again once an address arrives.
	 */
	public static String getMacAddress(Context context){
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();

		if(macAddress == null){
			macAddress = info.getMacAddress();
		}

		// Despite the name, true here means no address is known yet, so Wi-Fi has to be enabled
		// now and disabled after the read.
		boolean wifiSwitchedOn = true;
		if(macAddress != null && !"".equals(macAddress)){
			wifiSwitchedOn = false;
		}

		if(wifiSwitchedOn){
			wifi.setWifiEnabled(true);
		}

		while(true){
			// Both the service and its connection info are fetched again on each pass so a newly
			// reported address is seen.
			wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			macAddress = wifi.getConnectionInfo().getMacAddress();

			if(macAddress == null || "".equals(macAddress)){
				try {
					AppLog.debug(TAG, "sleep 1 second getMacAdressNoThread....");
					Thread.sleep(2 * 1000);
				} catch (Exception e) {
					AppLog.debug(TAG, e.getMessage(), e);
				}
			}else{
				// Wi-Fi is turned off only if this call turned it on, so Wi-Fi that was already on
				// is left on.
				if(wifiSwitchedOn){
					wifi.setWifiEnabled(false);
				}
				break;
			}
		}
		return macAddress;
	}

	/**
	 * Returns 2 whenever SplashActivity.forceUpdate is false. Otherwise splashMode values 0 to 8
	 * pass through unchanged and any other value falls back to 2. Example: forceUpdate true and
	 * splashMode 3 gives 3, which getApiHost maps to AppConfig.localHost over http. splashMode 9
	 * gives 2.
	 */
	public static int getServerEnv(){
		int mode = 4;

		if(SplashActivity.forceUpdate){
			if(SplashActivity.splashMode == 0){ // dev
				AppLog.debug(TAG, "Util.env:" + SplashActivity.splashMode);
				mode = 0;
			}else if(SplashActivity.splashMode == 4){ //dev 2
				AppLog.debug(TAG, "Util.env:" + SplashActivity.splashMode);
				mode = 4;
			}else if(SplashActivity.splashMode == 5){ // dev 3.
				AppLog.debug(TAG, "Util.env:" + SplashActivity.splashMode);
				mode = 5;
			}else if(SplashActivity.splashMode == 6){ // dev 4.
				AppLog.debug(TAG, "Util.env:" + SplashActivity.splashMode);
				mode = 6;
			}else if(SplashActivity.splashMode == 7){ // dev 5.
				AppLog.debug(TAG, "Util.env:" + SplashActivity.splashMode);
				mode = 7;
			}else if(SplashActivity.splashMode == 8){ // dev 6.
				AppLog.debug(TAG, "Util.env:" + SplashActivity.splashMode);
				mode = 8;
			}else if(SplashActivity.splashMode == 1){ //staging
				AppLog.debug(TAG, "Util.env:" + SplashActivity.splashMode);
				mode = 1;
			}else if(SplashActivity.splashMode == 2){ // production
				AppLog.debug(TAG, "Util.env:" + SplashActivity.splashMode);
				mode = 2;
			}else if(SplashActivity.splashMode == 3){
				AppLog.debug(TAG, "Util.env:" + SplashActivity.splashMode);
				mode = 3;
			}else{
				AppLog.debug(TAG, "Util.env:" + SplashActivity.splashMode);
				mode = 2;
			}
		}else{
			mode = 2;
		}
		return mode;
	}

	/**
	 * Returns the string under the "check" key, so {"check":"ok"} gives "ok". It returns null for
	 * null or empty input, malformed JSON, or a missing key, because getString throws and the
	 * empty catch keeps result null.
	 */
	public static String getCheckResult(String jsonString){
		String result = null;
		if( null != jsonString  && !"".equals(jsonString)){
			final JSONObject userJson;
			try {
				userJson = new JSONObject(jsonString);
				result = userJson.getString("check");
			}
			catch (Exception e) {
			}
			AppLog.debug(TAG, "getResultJson:" + result);
		}
		return result;
	}
	
	/**
	 * Returns null for null or empty input, otherwise a list of DownloadEntry. JSON filePath goes
	 * to host, dataName to path, md5 to md5 and urlScheme to scheme. The first element that is not
	 * an object or lacks a key stops the loop; entries already added stay in the list, and the
	 * error is only logged.
	 */
	public static ArrayList parseDownloadEntryList(String jsonString){
		AppLog.debug("contents.info.json", "" + jsonString);
		ArrayList list = null;
		if( null != jsonString  && !"".equals(jsonString)){
			list = new ArrayList();
			
			try {
				JSONArray array = new JSONArray(jsonString);
				for (int i = 0; i < array.length(); i++) {
					JSONObject j = (JSONObject) array.get(i);
						DownloadEntry e = new DownloadEntry();
						e.host = j.getString("filePath");
						e.path = j.getString("dataName");
						e.md5 = j.getString("md5");
						e.scheme = j.getString("urlScheme");
						
						list.add(e);
				}
			}
			catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return list;
	}
	
	/**
	 * Same null and partial-list rules as the other parsers. Each element must be an object with
	 * "device" and "model" strings, copied into TerminalEntry fields of the same names.
	 */
	public static ArrayList parseTerminalList(String jsonString){
		AppLog.debug("terminal.json", "" + jsonString);
		ArrayList list = null;
		if( null != jsonString  && !"".equals(jsonString)){
			list = new ArrayList();
			
			try {
				JSONArray array = new JSONArray(jsonString);
				for (int i = 0; i < array.length(); i++) {
					JSONObject j = (JSONObject) array.get(i);
						TerminalEntry e = new TerminalEntry();
						e.device = j.getString("device");
						e.model = j.getString("model");
						AppLog.debug("----------- model -----------", "terminal.model:" + e.model);
						AppLog.debug("----------- device -----------", "terminal.device:" + e.device);
						list.add(e);
				}
			}
			catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return list;
	}
	
	/**
	 * Same contract as parseDownloadEntryList, but builds ImageEntry objects.
	 */
	public static ArrayList parseImageEntryList(String jsonString){
		AppLog.debug("contents.info.json", "" + jsonString);
		ArrayList list = null;
		if( null != jsonString  && !"".equals(jsonString)){
			list = new ArrayList();
			
			try {
				JSONArray array = new JSONArray(jsonString);
				for (int i = 0; i < array.length(); i++) {
					JSONObject j = (JSONObject) array.get(i);
						ImageEntry e = new ImageEntry();
						e.host = j.getString("filePath");
						e.path = j.getString("dataName");
						e.md5 = j.getString("md5");
						e.scheme = j.getString("urlScheme");
						
						list.add(e);
				}
			}
			catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return list;
	}

	/**
	 * Rejects null or empty input before any hashing. The 16-byte digest comes back as 32
	 * lowercase hex characters, built by bytesToHex. The checked exception surfaces only if the
	 * runtime has no MD5 provider.
	 */
	public static String computeMd5(byte[] buffer) throws NoSuchAlgorithmException {
		if (null == buffer || 0 == buffer.length) {
			throw new IllegalArgumentException("bytes to encript cannot be null or zero length");
		}

		String hexString = "";
		MessageDigest algorithm = MessageDigest.getInstance("MD5");
		algorithm.reset();
		algorithm.update(buffer);
		byte[] messageDigest = algorithm.digest();

		hexString = bytesToHex(messageDigest);
		return hexString;
	}

	/**
	 * Each byte becomes exactly two lowercase hex digits. Masking with 0xFF maps negative bytes to
	 * 128..255, so byte -1 gives "ff" and byte 10 gives "0a".
	 */
	static String bytesToHex(byte[] md5Bytes) {
		StringBuilder hexValue = new StringBuilder();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Integer.toHexString gives a single digit for values below 16, so a zero is prefixed
			// to keep the width at two.
			if ((md5Bytes[i] & 0xFF) < 16) {
				hexValue.append("0" + Integer.toHexString((0xFF & md5Bytes[i])));
			} else {
				hexValue.append(Integer.toHexString(0xFF & md5Bytes[i]));
			}
		}

		return hexValue.toString();
	}

	/**
	 * The buffer is sized from available() and the stream is closed by try-with-resources. Returns
	 * null when the file cannot be opened or the buffer cannot be allocated; both errors are
	 * logged, not thrown.
	 */
	public static byte[] readFileBytes(String filePath){
		byte[] buff = null;
		try (FileInputStream fileInput = new FileInputStream( filePath )) {
			buff = new byte[fileInput.available()];
			fileInput.read( buff );
		} catch (Exception e) {
			AppLog.error(TAG, e.getMessage(), e);
		} catch (OutOfMemoryError ov) {
			AppLog.error(TAG, ov.getMessage(), ov);
		}
		return buff;
	}
	
	public static String getExternalStoragePath(){
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * path is appended directly to the storage root, so it needs a leading slash: "/game" lists
	 * <root>/game. Returns null, not an empty list, when the directory is missing, is not a
	 * directory, or has no entries. Names only, without parent paths.
	 */
	public static ArrayList listFileNames(String path){
		ArrayList list = null;
		File file = new File(getExternalStoragePath() + path);
		File[] files = file.listFiles();
		if( null != files && files.length > 0){
			list = new ArrayList();
			for(int i = 0; i < files.length; i++){
				list.add(files[i].getName());
			}
		}
		return list;
	}
	
	/**
	 * Performs a GET with a 15-second connection timeout and streams the body to filePath in 10 KB
	 * chunks, replacing any existing file. Returns true only after the copy finishes and both
	 * streams are closed. A non-200 status returns false before the file is opened. Any exception
	 * is logged and gives false, and bytes already written stay on disk.
	 */
	public static boolean downloadFile(String uri, String filePath){
		AppLog.debug(TAG, "download uri:" + uri);
		
		boolean flag = false;
		
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			URI requestUri = new URI(uri);
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.connection.timeout", 15000);
			HttpGet httpGet = new HttpGet();
			httpGet.setURI(requestUri);
			HttpResponse response = httpClient.execute(httpGet);

			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				return false;
			}

			File file = new File(filePath);
			InputStream in = response.getEntity().getContent();
			bis = new BufferedInputStream(in, 10240);
			FileOutputStream out = new FileOutputStream(file, false);
			bos = new BufferedOutputStream(out, 10240);

			byte[] buffer = new byte[10240];
			int read;

			while( (read = bis.read(buffer)) != -1)
				bos.write(buffer, 0, read);

			// Closing inside the try means a failed flush or close is reported as false. The
			// finally block closes again, and errors there are ignored.
			bos.flush();
			bos.close();
			bis.close();
			flag = true;
		} catch (URISyntaxException e) {
			AppLog.debug( TAG, e.getMessage(), e );
		} catch (ClientProtocolException e) {
			AppLog.debug( TAG, e.getMessage(), e );
		} catch (IOException e) {
			AppLog.debug( TAG, e.getMessage(), e );
		} catch (Exception e) {
			AppLog.debug( TAG, e.getMessage(), e );
		} finally {
			// Runs on every path, including the early non-200 return, where both streams are still
			// null and nothing happens.
			if(bos != null){
				try {
					bos.flush();
					bos.close();
				} catch (Exception e) {

				}
			}
			if(bis != null){
				try {
					bis.close();
				} catch (Exception e) {

				}
			}
		}
		return flag;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only media returns false.
	 */
	public static boolean isExternalStorageMounted(){
		boolean mounted = false;
		String externalStorageState = android.os.Environment.getExternalStorageState();  
		if(externalStorageState.equals(android.os.Environment.MEDIA_MOUNTED)){
			mounted = true;
		}
		return mounted;
	}

	/**
	 * Returns true when something already exists at the path, or when mkdirs creates it along with
	 * any missing parents. Returns false when creation fails.
	 */
	public static boolean ensureDirectory(String path){
		boolean flag = true;
		File f = new File(path);
		if(!f.exists()){
			flag = f.mkdirs();
		}
		return flag;
	}

	/**
	 * True only for an existing regular file, so a directory at the path gives false. Both
	 * branches log at error level, whatever the outcome.
	 */
	public static boolean checkFileExists(String filePath) {
		File f = new File(filePath);
		boolean flag = false;
		if (f.exists() && f.isFile()) {
			AppLog.error(TAG, "File has already existed. filePath is " + filePath);
			flag = true;
		} else {
			AppLog.error("--------- file check --------", "path:" + filePath);
		}
		return flag;
	}
	
	/**
	 * Fixed scene keys map to numbered music files: "quest" gives "music_001" and "theme" gives
	 * "music_006". Names containing "jingle" are kept unchanged. Any other name has its slashes
	 * turned into underscores, so "bgm/town" gives "bgm_town". A null name throws
	 * NullPointerException at the jingle check.
	 */
	public static String mapBgmFileName(String fileName){
		String mappedName = fileName;
		AppLog.debug(TAG, "requestFileName:" + mappedName);
		if("theme".equals(fileName)){
			mappedName = "music_006";
		}else if(fileName.indexOf("jingle") != -1){
			mappedName = fileName;
		}else if("opening".equals(fileName)){
			mappedName = "music_008";
		}else if("gacha".equals(fileName)){
			mappedName = "music_005";
		}else if("quest".equals(fileName)){
			mappedName = "music_001";
		}else if("powerup".equals(fileName)){
			mappedName = "music_002";
		}else if("bossbattle".equals(fileName)){
			mappedName = "music_003";
		}else if("userbattle".equals(fileName)){
			mappedName = "music_004";
		}else{
			mappedName = AppUtils.toSafeFileName(fileName);
		}
		AppLog.debug(TAG, "playBGM.fileName:" + mappedName);
		return mappedName;
	}
	
	/**
	 * Names containing "effect" have every "3000" replaced by "1300", or else every "5100" by
	 * "5000", before slashes become underscores. So "effect/3000" gives "effect_1300". Names
	 * without "effect" just have their slashes replaced.
	 */
	public static String mapSeFileName(String fileName){
		String mappedName = fileName;
		
		if("button/1".equals(fileName)){
			mappedName = "button_1";
		}else{
			// Animation names are checked first, so they skip the number substitution even when
			// they also contain "effect".
			if(fileName.indexOf("anime_gacha") != -1 || fileName.indexOf("anime_evolve") != -1){
				mappedName = AppUtils.toSafeFileName(fileName);
			}else{
				if(fileName.indexOf("effect") != -1){
					// "3000" is checked before "5100", so a name containing both only has "3000"
					// replaced.
					if(fileName.indexOf("3000") != -1){
						fileName = fileName.replace("3000", "1300");
					}else if(fileName.indexOf("5100") != -1){
						fileName = fileName.replace("5100", "5000");
					}
					mappedName = AppUtils.toSafeFileName(fileName);
				}else{
					mappedName = AppUtils.toSafeFileName(fileName);
				}
			}
		}
		
		AppLog.debug(TAG, "playSE.fileName:" + mappedName);
		return mappedName;
	}
	
	/**
	 * Linear, case-sensitive exact match against AppConfig.soundKeys. A null key gives false,
	 * because equals(null) is false for each key.
	 */
	public static boolean containsKnownName(String key){
		boolean exists = false;
		for(String soundKey : AppConfig.soundKeys){
			if(soundKey.equals(key)){
				exists = true;
				break;
			}
		}
		return exists;
	}
	
	/**
	 * Example: "se/hit/1" gives "se_hit_1". A null name gives the empty string, because the
	 * NullPointerException from replace is caught and logged.
	 */
	public static String toSafeFileName(String fileName){
		String res = "";
		try {
			res = fileName.replace("/", "_");
		}catch (Exception e) {
			AppLog.error(TAG, e.getMessage(), e);
		}
		return res;
	}
	
	/**
	 * Strips an action prefix, found anywhere in the key, and flattens the rest into a file name.
	 * Unknown keys give null. For the two InDocuments forms, a remainder after the first slash
	 * equal to "-1" or "0" is dropped: "action:playSEInDocuments/hit/0" gives "hit", while
	 * ".../hit/2" gives "hit_2". "action:playSE/a/b" gives "a_b".
	 */
	public static String parseActionFileName(String key){
		String fileName = null;
		if(key.indexOf("action:playSEInDocuments/") != -1){
			key = key.replace("action:playSEInDocuments/", "");
			if(key.indexOf("/") != -1){
				String temp = key.substring(key.indexOf("/") + 1);
				// temp holds everything after the first slash, so "hit/a/0" leaves temp as "a/0",
				// which is not dropped and yields "hit_a_0".
				if("-1".equals(temp) || "0".equals(temp)){
					fileName = key.substring(0, key.indexOf("/")).replace("/", "_");
				}else{
					fileName = key.replace("/", "_");
				}
			}else{
				fileName = key.replace("/", "_");
			}
		}else if(key.indexOf("action:playBGMInDocuments/") != -1){
			key = key.replace("action:playBGMInDocuments/", "");
			if(key.indexOf("/") != -1){
				String temp = key.substring(key.indexOf("/") + 1);
				if("-1".equals(temp) || "0".equals(temp)){
					fileName = key.substring(0, key.indexOf("/")).replace("/", "_");
				}else{
					fileName = key.replace("/", "_");
				}
			}else{
				fileName = key.replace("/", "_");
			}
		}else if(key.indexOf("action:playSE/") != -1){
			fileName = key.replace("action:playSE/", "").replace("/", "_");
		}else if(key.indexOf("action:playBGM/") != -1){
			fileName = key.replace("action:playBGM/", "").replace("/", "_");
		}else if(key.indexOf("action:stopAndPlaySEInDocuments/") != -1){
			fileName = key.replace("action:stopAndPlaySEInDocuments/", "").replace("/", "_");
		}
		return fileName;
	}

	
	/**
	 * Null or empty paths are ignored. Only existing regular files are deleted; directories are
	 * left alone. The result of delete is not checked, and exceptions are logged.
	 */
	public static void deleteFile(String filePath){
		try {
			if(filePath != null && !"".equals(filePath)){
				if(checkFileExists(filePath)){
					File file = new File(filePath);
					file.delete();
				}
			}
		}catch (Exception e) {
			AppLog.error(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Removes every occurrence, anywhere in the name, of each extension in all-lowercase or
	 * all-uppercase form. "a.png" gives "a" and "x.jpg.bak" gives "x.bak", while mixed case such
	 * as ".Png" is kept. ".jpg" runs before ".jpeg" without harm, because ".jpeg" does not contain
	 * ".jpg".
	 */
	public static String removeImageExtensions(String fileName){
		fileName = fileName.replace(".jpg", "");
		fileName = fileName.replace(".jpg".toUpperCase(), "");
		fileName = fileName.replace(".jpeg", "");
		fileName = fileName.replace(".jpeg".toUpperCase(), "");
		fileName = fileName.replace(".png", "");
		fileName = fileName.replace(".png".toUpperCase(), "");
		fileName = fileName.replace(".gif", "");
		fileName = fileName.replace(".gif".toUpperCase(), "");
		return fileName;
	}
	
	/**
	 * Looks the package up by MainActivity's Java package name, so that name has to equal the
	 * installed package name. Returns null, and prints the stack trace, when the lookup fails.
	 */
	public static String getAppVersionName(PackageManager pm){
		String version = null;
		try {
			PackageInfo info = pm.getPackageInfo(MainActivity.class.getPackage().getName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}


	/**
	 * Case-insensitive substring test, with png checked before gif. Anything else, including names
	 * without a known extension such as "a.bmp", falls back to the jpg prefix. Example: "a.PNG"
	 * gives "data:image/png;base64,".
	 */
	public static String getDataUriPrefix(String fileName){
		String prefix = "data:image/jpg;base64,";
		if(fileName.toLowerCase().indexOf(".png") != -1){
			prefix = "data:image/png;base64,";
		}else if(fileName.toLowerCase().indexOf(".gif") != -1){
			prefix = "data:image/gif;base64,";
		}else if(fileName.toLowerCase().indexOf(".jpg") != -1 || fileName.toLowerCase().indexOf(".jpeg") != -1){
			prefix = "data:image/jpg;base64,";
		}
		return prefix;
	}
	
	/**
	 * Buffers the whole stream in memory, closes it, and returns Base64 without line breaks, so 3
	 * input bytes become 4 characters. On an IOException it returns the empty string and prints
	 * the trace.
	 */
	public static String encodeStreamBase64(InputStream is){
		String data = "";
		
		byte[] buffer = new byte[1000];
		int bytesRead = 0;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
				
		try{
			while( -1 != (bytesRead = is.read(buffer,0,buffer.length))){
				output.write(buffer,0,bytesRead);
			}				
			
			is.close();
	
			buffer = output.toByteArray();
			
			data = Base64.encodeToString(buffer, Base64.NO_WRAP);
		}catch (IOException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Unknown environments get the same host as 2. Environment 3 takes its host from
	 * AppConfig.localHost.
	 */
	public static String getApiHost(int serverEnv){
		String host = "api.example";
		if(0 == serverEnv){ // dev
			host = "api-dev.example";
		}else if(4 == serverEnv){ // dev 2
			host = "api-dev2.example";
		}else if(5 == serverEnv){ // dev 3
			host = "api-dev3.example";
		}else if(6 == serverEnv){ // dev 4
			host = "api-dev4.example";
		}else if(7 == serverEnv){ // dev 5
			host = "api-dev5.example";
		}else if(8 == serverEnv){ // dev 6
			host = "api-dev6.example";
		}else if(1 == serverEnv){ // staging
			host = "api-staging.example";
		}else if(3 == serverEnv){
			host = AppConfig.localHost;
		}else if(2 == serverEnv){ // production
			host = "api.example";
		}else{
			host = "api.example";
		}
		return host;
	}

	/**
	 * Blocking GET of a fixed price list, so it cannot run on Android's main thread. Returns null
	 * when the request fails, the status is not 200, or the body is empty. Each element's
	 * productId and price go into a StringPair as key and value, and a bad element stops the loop,
	 * leaving a partial list. The body is decoded with the platform default charset.
	 */
	public static ArrayList fetchPurchasePrices(){
		ArrayList list = null;
		
		StringBuilder sb = new StringBuilder();
		sb.append("https://cdn.example/5xhaz/android/purchase/purchasePrice_0204new.json");
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet(sb.toString());
		
		try{
			HttpResponse response = httpClient.execute(get);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				response.getEntity().writeTo(baos);
				String result = baos.toString();
				AppLog.debug(TAG, "purchase price json" + result);
				if( null != result  && !"".equals(result)){
					list = new ArrayList();
					
					try {
						JSONArray array = new JSONArray(result);
						for (int i = 0; i < array.length(); i++) {
							JSONObject j = (JSONObject) array.get(i);
							StringPair p = new StringPair();
							p.key = j.getString("productId");
							p.value = j.getString("price");
							list.add(p);
						}
					}
					catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		}catch (UnknownHostException e) {
			AppLog.debug(TAG, e.getMessage(), e);
		} catch (Exception e) {
			AppLog.debug(TAG, e.getMessage(), e);
		}
	
		return list;
	}
	
	/**
	 * The URL is matched by substring against two string resources, with the registration URL
	 * checked first. The matched R.integer id, not its value, is handed to CvTrackingTask. If
	 * neither matches, the id stays 0 and the task thread starts anyway.
	 */
	public static void sendCaSpConnectIfTarget(Context context, String url){
		int conversionId = 0;
		AppLog.debug("sendCaSpConnectIfTargetUrl", "url:" + url);
		if (url.indexOf(context.getResources().getString(R.string.casp_con_cid_reg_id_url)) != -1 ) {
			conversionId = R.integer.casp_con_cid_reg_id;
			AppLog.debug("sendCaSpConnectIfTargetUrl", "reg id completed!");
		} else if (url.indexOf(context.getResources().getString(R.string.casp_con_cid_tutorial_url)) != -1) {
			conversionId = R.integer.casp_con_cid_tutorial;
			AppLog.debug("sendCaSpConnectIfTargetUrl", "tutorial completed!");
		}
		
		Thread t = new Thread(new CvTrackingTask(conversionId, context));
		t.start();
	}
	
	/**
	 * A new empty LinkedHashMap is passed, so "ex1" ends up as the only option.
	 */
	public static void sendCaSpConnect(Context context, int convId){
		sendCaSpConnectWithOptions(context, convId,  new LinkedHashMap<String, String>());
	}
	
	/**
	 * Writes the user id from InfoDao into the caller's map under "ex1", overwriting any previous
	 * value. convId must be an integer resource id: it is resolved through
	 * getResources().getInteger outside the try block. Only failures from sendConversion are
	 * caught and logged.
	 */
	public static void sendCaSpConnectWithOptions(Context context, int convId, Map options){
		InfoDao dao = new InfoDao();
		String caspUID = dao.getFirstInfo(context);
		options.put("ex1", caspUID);
		
		if(AppLog.enabled){
			Set<String> set = options.keySet();
			  
	        for(String key : set){
	        	AppLog.debug(TAG, "sendCaSpConnect Options Key:" + key + " value:" + (String) options.get(key));
	        }
		}
		
		int conversionId = context.getResources().getInteger(convId);
		
		AppLog.debug(TAG, "sendCaSpConnect:" + caspUID + " convId:" + conversionId);
		
		try {
			CampCvTracking.sendConversion(context, conversionId, options);
		}
		catch (Exception e) {
			AppLog.error(TAG, "sendCaSpConnect exception", e);
		}
	}
	
	/**
	 * Starts the install task on a new thread and returns without waiting for it.
	 */
	public static void sendFacebookInstall(Context context){
		Thread t = new Thread(new FacebookInstallTask(context));
		t.start();
	}

	/**
	 * Deletes every entry in the parent of fileDir except "lib". When fileDir is the app's files
	 * directory, that parent is the app's data directory. Example: a parent holding files,
	 * databases and lib loses files and databases.
	 */
	public static void clearAppData(File fileDir){
		File file = new File(fileDir.getParent());
		if(file.exists()){
    		String[] children = file.list();
    		for(String name : children){
    			if(!name.equals("lib")){
    				deleteRecursive(new File(file, name));
    				
    				AppLog.debug(TAG, "**************** File /data/data/APP_PACKAGE/" + name + " DELETED *******************");
    			}
    		}
    	}
	}
 
	/**
	 * Depth-first delete: children go before their directory, because a directory must be empty to
	 * be deleted. The first child that cannot be deleted makes it return false at once, leaving
	 * that child's remaining siblings and the directory in place.
	 */
	public static boolean deleteRecursive(File fileOrDirectory){
		boolean success = false;
	    if (fileOrDirectory != null && fileOrDirectory.isDirectory()){
	        for (String child : fileOrDirectory.list()){
	            if(!deleteRecursive(new File(fileOrDirectory, child))){
	            	return success;
	            }
	        }
	    }
	    
	    success = fileOrDirectory.delete();
	    return success;
	}
	
	/**
	 * Hands adIdBuilder to AdIdTask on a new thread and returns without waiting, so the builder
	 * may not be filled yet when this method returns.
	 */
	public static void loadAdIdInBackground(Context context, StringBuilder adIdBuilder){
		Thread t = new Thread(new AdIdTask(context, adIdBuilder));
		t.start();
	}
}
