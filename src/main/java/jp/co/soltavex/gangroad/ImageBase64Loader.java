package jp.co.soltavex.gangroad;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import java.io.FileInputStream;
import java.io.IOException;

import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;

/**
 * ImageBase64Loader
 */
class ImageBase64Loader {

	final MainActivity activity;

	private Activity context;

	/**
	 * Constructor
	 *
	 * @param activity the activity
	 * @param context the context
	 */
	public ImageBase64Loader(final MainActivity activity, final Activity context) {
		this.activity = activity;
		this.context = context;
	}

	/**
	 * Get Base64 encoded data from image.
	 *
	 * @param fileName
	 *            File name that includes extension.
	 * @return Data-URI prefix followed by Base64 encoded data, or an empty
	 *         string if the image could not be read.
	 */
	@JavascriptInterface
	public String getBase64FromImage(final String fileName) {
		AppLog.debug(MainActivity.TAG, "getBase64FromImage fileName=" + fileName);

		String b64data = "";

		final String dataUriPrefix = AppUtils.getDataUriPrefix(fileName);
		final String fileNameWithoutExt = AppUtils.removeImageExtensions(fileName);

		if (null == activity.imagePrefs) {
			activity.imagePrefs = activity.getSharedPreferences("gangroad_contents_ei",
					Context.MODE_PRIVATE);
		}

		if (null == activity.imageCachePrefs) {
			activity.imageCachePrefs = activity.getSharedPreferences("gangroad_contents_img_cash",
					Context.MODE_PRIVATE);
		}

		final String cachedData = activity.imageCachePrefs.getString(fileNameWithoutExt, "");

		if (!cachedData.equals("")) {
			b64data = cachedData;
		} else {

			final String cid = activity.imagePrefs.getString(fileNameWithoutExt, "");

			try {
				// cidが空の場合
				if (cid.equals("")) {

					b64data = dataUriPrefix
							+ AppUtils.encodeStreamBase64(activity.assetManager.open("image/" + fileName));

					// cidが存在する場合
				} else {
					final String filePath = AppUtils.getExternalStoragePath() + "/download/gangroad/info/ei";
					final String imgFileDataPath = filePath + "/" + cid;
					if (AppUtils.checkFileExists(imgFileDataPath)) {
						b64data = dataUriPrefix + AppUtils.encodeStreamBase64(new FileInputStream(imgFileDataPath));
					}
				}
			} catch (final IOException e) {
				AppLog.error(MainActivity.TAG, e.getMessage(), e);
			}
		}
		return b64data;
	}

}
