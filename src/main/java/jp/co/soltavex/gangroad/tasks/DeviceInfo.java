package jp.co.soltavex.gangroad.tasks;

public class DeviceInfo {

	/**
	 * The key the API checks beside a uuid: the SHA-256 hex of the uuid and the hash salt.
	 */
	public static String getDeviceKey(String uuid) {
		return HashUtils.digest(uuid + "YOUR_HASH_SALT", "SHA-256");
	}
}
