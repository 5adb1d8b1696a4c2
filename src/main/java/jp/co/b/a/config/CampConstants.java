/*
 * Holds fixed settings shared by the tracking code: a map from storage key names to config file
 * names, a user agent string, and the locale and time zone used for dates. Every field is static
 * and is filled once when the class loads.
 */
package jp.co.b.a.config;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class CampConstants {

    // key(CAMP LIB) value(Filename) Map定義
    public static final Map CONFIG_FILE_NAMES = new HashMap();

    static {
        CONFIG_FILE_NAMES.put("KEY_BROWSER_LAUNCH_FLAG", "camp_launch.config");
        CONFIG_FILE_NAMES.put("KEY_CV_PARAMETER", "camp_cv_param.config");
        CONFIG_FILE_NAMES.put("KEY_LTV_PARAMETER", "camp_ltv_param.config");
        CONFIG_FILE_NAMES.put("KEY_CV_PAGE_URL", "camp_url.config");
        CONFIG_FILE_NAMES.put("KEY_UPDATE_CV_PAGE_URL", "camp_update_url.config");
        CONFIG_FILE_NAMES.put("KEY_CV_PERIOD", "camp_cv_period.config");
        CONFIG_FILE_NAMES.put("KEY_APL_KEY_FILE", "camp_apl_key.config");
    }


    /**
     * Built once at class load from the device's Build fields, so it reflects the OS release, SDK
     * level, product and model of the running device.
     */
    public static final String USER_AGENT = "CAMP_SDK Version/2.1  (Android " + Build.VERSION.RELEASE + "; SDK/" + Build.VERSION.SDK + "; " + Build.PRODUCT + " " + Build.MODEL + ")";
    public static final Locale LOCALE = Locale.JAPAN;
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Asia/Tokyo");
}
