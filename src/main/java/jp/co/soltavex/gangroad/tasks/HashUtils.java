package jp.co.soltavex.gangroad.tasks;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	private static final String TAG = HashUtils.class.getSimpleName();

	/**
	 * Lower-case hex of the digest of the UTF-8 bytes of text, such as "SHA-256". Returns null
	 * when the algorithm is unknown.
	 */
	public static String digest(String text, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			return AppUtils.bytesToHex(md.digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			AppLog.error(TAG, e.getMessage(), e);
			return null;
		}
	}
}
