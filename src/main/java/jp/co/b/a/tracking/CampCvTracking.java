/*
 * Sends a conversion request for a given conversion number, using files in internal storage to
 * decide which URL form to use and whether to send at all. The public sendConversion checks its
 * arguments and hands off to sendConversionWithoutParams, which uses the stored LTV values and the
 * conversion period check. When there is no LTV file but a CV parameter file exists, that method
 * passes the call to sendConversionWithParams, which creates the LTV values if needed and builds
 * the first-launch URL. Both paths read the application key from an asset, and storage and HTTP
 * failures are caught and not passed on to the caller. getI4saParam shares the same LTV file to
 * expose the stored ID.
 */
package jp.co.b.a.tracking;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.b.a.config.CampConstants;
import jp.co.b.a.cvurl.CvUrl;
import jp.co.b.a.cvurl.FirstLaunchCvUrl;
import jp.co.quanenix.sdk.util.CampCodeParser;
import jp.co.quanenix.sdk.util.IdGenerator;
import jp.co.quanenix.sdk.util.error.CampUnknownException;
import jp.co.quanenix.sdk.util.error.ChainedException;
import jp.co.quanenix.sdk.util.error.InvalidCampCodeException;
import jp.co.quanenix.sdk.util.http.HttpManager;
import jp.co.quanenix.sdk.util.http.error.HttpIoException;
import jp.co.quanenix.sdk.util.http.error.HttpResponseException;
import jp.co.quanenix.sdk.util.data.json.JsonConverter;
import jp.co.quanenix.sdk.util.data.json.error.JsonMapException;
import jp.co.quanenix.sdk.util.data.json.error.JsonParseException;
import jp.co.quanenix.sdk.util.storage.LocalFileStore;
import jp.co.zalneren.error.StorageException;

/**
 * Only static methods; no state is kept between calls, so everything that persists lives in the
 * files named by the storage keys.
 */
public final class CampCvTracking {

    /**
     * 成果通信を行う
     *
     * @param context
     * @param cvId    CV番号
     * @param options key:=prc or exN(数字) value:不変条件を満たす制限文字列
     */
    public static final void sendConversion(Context context, int cvId, Map options) {
        //
        // METHOD 引数チェック
        //
        if (context == null) {
            // Each failed check logs and returns without sending; nothing is thrown to the caller.
            Log.e("CAMP_SDK", "[CAMP:ERROR]CampCvTracking:" + "sendConversionWithOptions" + "; " + "context is Null");
            return;
        }
        //
        // METHOD CV系チェック
        //
        if (cvId <= 0 || (cvId > 999)) {
            // Accepted conversion numbers are 1 to 999 inclusive, so both 0 and 1000 are rejected.
            Log.e("CAMP_SDK", "[CAMP:ERROR]CampCvTracking:" + "sendConversionWithOptions" + "; " + "cvid　is InValid　System Range");
            return;
        }
        //
        // METHOD OPTIONS存在チェック
        //
        if (options == null) {
            // A null options map stops the send, while an empty map is allowed and just adds no
            // option pairs.
            Log.w("CAMP_SDK", "[CAMP:ERROR]CampCvTracking:" + "sendConversionWithOptions" + "; " + "options　is　null");
            return;
        }

        // The method name passed here is also sent as the method query value in the URL.
        sendConversionWithoutParams(context, "sendConversionWithOptions", cvId, options);
    }


    /**
     * Handles a device that has CV parameter values but no LTV file. It makes sure valid LTV
     * values exist and are saved, reads the application key and the sbr, i4u and rf values, builds
     * the first-launch URL and sends it only if the reachability probe succeeds. No conversion
     * period check is applied on this path.
     */
    private static final void sendConversionWithParams(Context context, String methodName, int cvId, Map options) {

        //
        // LTVパラメータ処理(STEP1)
        //
        Map ltvParams;
        if (LocalFileStore.isInternalFileAvailable(context, "KEY_LTV_PARAMETER")) {
            ltvParams = loadParameterMap(context, "KEY_LTV_PARAMETER");
            // The stored values count as valid only if both i4sa and the install date are present
            // and non-empty; otherwise a new ID and today's date replace them, so an unreadable
            // file resets the install date to today.
            if (ltvParams == null ||
                    ltvParams.get("i4sa") == null || ((String) ltvParams.get("i4sa")).length() == 0 ||
                    ltvParams.get("CAMP_APP_DL_DATE") == null || ((String) ltvParams.get("CAMP_APP_DL_DATE")).length() == 0) {
                //
                // LTVﾊﾟﾗﾒｰﾀの各項目の存在チェックに失敗した
                // 初回処理を行う
                //
                ltvParams = new HashMap();
                String i4sa = IdGenerator.generateId();
                ltvParams.put("i4sa", i4sa);
                // アプリ起動日を保存
                String today = getTodayString();
                ltvParams.put("CAMP_APP_DL_DATE", today);
                // A save failure is ignored: the fresh values are still used for this send, but
                // the next call finds no valid file and generates them again.
                try {
                    saveParameterMap(context, ltvParams, "KEY_LTV_PARAMETER");
                } catch (CampUnknownException ex) {
                }
            }

        } else {
            //
            // ltvﾊﾟﾗﾒｰﾀファイルが存在しないので作成
            //
            ltvParams = new HashMap();
            String i4sa = IdGenerator.generateId();
            ltvParams.put("i4sa", i4sa);
            // アプリ起動日を保存
            String today = getTodayString();
            ltvParams.put("CAMP_APP_DL_DATE", today);
            try {
                saveParameterMap(context, ltvParams, "KEY_LTV_PARAMETER");
            } catch (CampUnknownException ex) {
            }
        }

        //
        // CV系読み込み(STEP 2)
        //
        String appKey = loadAppKey(context);
        // Checked after the LTV values are saved, so a missing or invalid key still leaves a new
        // LTV file behind.
        if (appKey == null) {
            // appKeyが取り出せなければ成果通信を行わない
            Log.e("CAMP_SDK", "[CAMP:WARN]CampCvTracking:" + methodName + "; " + "Application Key File Error");
            return;
        }

        Map cvParams;
        if (LocalFileStore.isInternalFileAvailable(context, "KEY_CV_PARAMETER")) {
            //
            // (1)CVﾊﾟﾗﾒｰﾀﾌｧｲﾙがあれば、各項目を読み込む
            // (2)読み出せない項目にはデフォルト値をセット
            //
            cvParams = loadParameterMap(context, "KEY_CV_PARAMETER");
            // A file that fails to parse gives null; it is treated as an empty map so the three
            // values below default to empty strings and the URL still carries sbr=, i4u= and rf=.
            if (cvParams == null) {
                cvParams = new HashMap();
            }
            if (cvParams.get("sbr") == null) {
                cvParams.put("sbr", "");
            }
            if (cvParams.get("i4u") == null) {
                cvParams.put("i4u", "");
            }
            if (cvParams.get("rf") == null) {
                cvParams.put("rf", "");
            }
        } else {
            //
            // CVﾊﾟﾗﾒｰﾀﾌｧｲﾙがないので、
            // sbr, i4u, rf を空文字に設定する
            //
            cvParams = new HashMap();
            cvParams.put("sbr", "");
            cvParams.put("i4u", "");
            cvParams.put("rf", "");
        }


        // Same version text that the plain conversion path passes to CvUrl.
        String ver = "2.1";
        // 処理タイプをセット
        String method = methodName;

        //
        // 組み立て(STEP 3)
        //
        FirstLaunchCvUrl firstLaunch = new FirstLaunchCvUrl(
                cvId,
                appKey,
                (String) cvParams.get("sbr"),
                (String) ltvParams.get("i4sa"),
                (String) cvParams.get("i4u"),
                (String) cvParams.get("rf"),
                ver,
                method,
                options
        );
        String url;
        try {
            url = firstLaunch.buildUrl();
            if (url == null) {
                return;
            }
            if (!url.substring(0, 4).equals("http")) {
                return;
            }
        } catch (ChainedException ex) {
            return;
        }

        //
        // ＯＫ条件を満たして実行
        //
        String javaSckTest = "http://sp.ca-mpr.jp/sp.socket.check";
        // The request goes out only if this probe URL is reachable; otherwise nothing is written
        // or sent. When it is reachable, the launch flag file is set to 1 before the request, and
        // a failed write does not stop the request.
        boolean javaAvail = HttpManager.isUrlReachable(javaSckTest);
        if (javaAvail) {
            try {
                LocalFileStore.writeFile(context, "KEY_BROWSER_LAUNCH_FLAG", "1");
            } catch (StorageException ex) {
            }
            //
            // CV通信
            //
            try {
                // Response and I/O errors are discarded, so a failed send is neither retried nor
                // recorded.
                HttpManager.requestUrl(url);
            } catch (HttpResponseException ex) {
            } catch (HttpIoException ex) {
            }

        }
    }


    /**
     * インストール日からCV期間内であれば成果通信を行う。
     * LTVﾊﾟﾗﾒｰﾀﾌｧｲﾙが無くCVﾊﾟﾗﾒｰﾀﾌｧｲﾙがある場合はsendConversionWithParamsで処理する
     *
     * @param context
     * @param cvId
     * @param options
     */
    private static final void sendConversionWithoutParams(Context context, String methodName, int cvId, Map options) {

        //
        // STEP 1
        //

        String today;
        // After the branch below, ltvParams is either the loaded map (null when the file cannot be
        // parsed) or a fresh map for a new user; today is assigned only in the new-user branch.
        Map ltvParams;
        // Data read here is not validated or regenerated; it is used as loaded, and an unreadable
        // file sends nothing.
        if (LocalFileStore.isInternalFileAvailable(context, "KEY_LTV_PARAMETER")) {
            //
            // LTVﾊﾟﾗﾒｰﾀﾌｧｲﾙが存在する場合は読み込む
            //   誤ったデータ構造ならばnull
            //
            ltvParams = loadParameterMap(context, "KEY_LTV_PARAMETER");

        } else {
            // Routing: an LTV file leads to the period check below, no LTV file but a CV file goes
            // to sendConversionWithParams, and neither file means a new user.
            if (LocalFileStore.isInternalFileAvailable(context, "KEY_CV_PARAMETER")) {
                //
                // CV系パラメータがある場合はsendConversionWithParamsで処理する
                //
                sendConversionWithParams(context, methodName, cvId, options);
                return;
            }
            //
            // CV系もない場合は新規ユーザーとして処理して続行する
            //
            ltvParams = new HashMap();
            // These new-user values are not saved in this method, so a later call that still finds
            // neither file generates another ID.
            String i4sa = IdGenerator.generateId();
            ltvParams.put("i4sa", i4sa);
            // アプリ起動日をセット
            today = getTodayString();
            ltvParams.put("CAMP_APP_DL_DATE", today);
        }

		/*
		 Step 2
		*/
        String appKey = loadAppKey(context);
        // Read only after routing, so sendConversionWithParams does its own key check.
        if (appKey == null) {
            // appKeyが取り出せなければ成果通信を行わない
            Log.e("CAMP_SDK", "[CAMP:WARN]CampCvTracking:" + methodName + "; " + "Application Key File Error");
            return;
        }

        //
        // STEP3
        //
        if (ltvParams != null && isWithinCvPeriod(context, (String) ltvParams.get("CAMP_APP_DL_DATE"))) {

            //
            // CV期間内の処理
            //
            CvUrl cv = new CvUrl(
                    cvId,
                    appKey,
                    (String) ltvParams.get("i4sa"),
                    "2.1",
                    methodName,
                    options
            );

            String url;
            try {
                // Reached only when ltvParams is non-null and the install date is within the
                // period; a null map or an out-of-period date ends the method with no request and
                // no log.
                url = cv.buildUrl();
                if (url == null) {
                    return;
                }
                if (!url.substring(0, 4).equals("http")) {
                    return;
                }
            } catch (ChainedException ex) {
                return;
            }
            //
            // CV処理
            //
            try {
                // For a new user the install date is today, so the period check passes at once and
                // this first conversion is sent; errors from the request are dropped.
                HttpManager.requestUrl(url);
            } catch (HttpResponseException ex) {
            } catch (HttpIoException ex) {
            }
        }
    }


    /**
     * Formats the current moment as yyyyMMdd in the time zone from CampConstants, the same form
     * isWithinCvPeriod parses, so the stored install date and the later comparison use one
     * calendar.
     */
    private static final String getTodayString() {
        Date todayDate = new Date();
        SimpleDateFormat todayFormat = new SimpleDateFormat("yyyyMMdd", CampConstants.LOCALE);
        todayFormat.setTimeZone(CampConstants.TIME_ZONE);
        String today = todayFormat.format(todayDate);
        return today;
    }


    /**
     * Returns the stored ID as the query fragment i4sa=<id>, creating and saving a new ID and
     * install date when the LTV file is missing or incomplete. If that save fails it returns an
     * empty string, so callers get either the full fragment or nothing.
     */
    public static String getI4saParam(Context context) {
        String i4sa = "";
        Map ltvParams = null;
        boolean isCreated = false;
        if (LocalFileStore.isInternalFileAvailable(context, "KEY_LTV_PARAMETER")) {
            ltvParams = loadParameterMap(context, "KEY_LTV_PARAMETER");
            if (ltvParams == null ||
                    ltvParams.get("i4sa") == null || ((String) ltvParams.get("i4sa")).length() == 0 ||
                    ltvParams.get("CAMP_APP_DL_DATE") == null || ((String) ltvParams.get("CAMP_APP_DL_DATE")).length() == 0) {
                //
                // ltvﾊﾟﾗﾒｰﾀの各項目の存在チェックに失敗したので作成し直す
                //
                isCreated = true;
            }

        } else {
          /*
            ltvﾊﾟﾗﾒｰﾀファイルが存在しないので作成
          */
            isCreated = true;

        }
        if (isCreated) {
            //
            // ltvﾊﾟﾗﾒｰﾀを新規作成して保存
            //
            ltvParams = new HashMap();
            String newi4sa = IdGenerator.generateId();
            // A null generated ID is stored as empty, which gives the fragment i4sa= with no
            // value.
            ltvParams.put("i4sa", newi4sa != null ? newi4sa : "");
            // アプリ起動日を保存
            //
            String today = getTodayString();
            ltvParams.put("CAMP_APP_DL_DATE", today);
            try {
                saveParameterMap(context, ltvParams, "KEY_LTV_PARAMETER");
            } catch (CampUnknownException ex) {
                return i4sa;
            }
        }
        // When the file was valid, ltvParams is the loaded map and is not rewritten, so the
        // original install date is kept.
        i4sa = "i4sa=" + (String) ltvParams.get("i4sa");
        return i4sa;
    }

    /**
     * ISO-8859-1として読まれた文字列をUTF-8に変換し、空白・全角空白・タブを取り除く
     */
    private static String stripWhitespace(String str) {
        // Stays null if the byte conversion or the replacement throws; isWithinCvPeriod then gets
        // a NumberFormatException from parseInt and keeps the 90-day default.
        String ret = null;
        try {
            str = new String(str.getBytes("ISO-8859-1"), "UTF-8");
            // Only ASCII spaces, ideographic spaces and tabs are removed; a line break stays, so
            // content ending in a newline fails to parse as a number.
            ret = str.replaceAll(" ", "").replaceAll("\u3000", "").replaceAll("\t", "");
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Returns null when the file is absent, reads as null, or is not valid JSON, so every caller
     * must handle a null map.
     */
    private static Map loadParameterMap(Context context, String configType) {
        Map map = null;
        try {
            boolean isAvail = LocalFileStore.isInternalFileAvailable(context, configType);
            if (isAvail) {
                String content = LocalFileStore.readFile(context.getApplicationContext(), configType);
                if (content != null) {
                    map = JsonConverter.fromJson(content);
                }
            }
        } catch (JsonParseException ex) {
            // パースエラー時はnullを返す
        }
        return map;
    }

    /**
     * Both JSON conversion failures and write failures become CampUnknownException, which each
     * caller in this class catches and ignores.
     */
    private static final void saveParameterMap(Context context, Map params, String configFileType) throws CampUnknownException {
        try {
            String str = JsonConverter.toJson(params);
            LocalFileStore.writeFile(context, configFileType, str);
        } catch (JsonMapException ex) {
            throw new CampUnknownException();
        } catch (StorageException ex) {
            throw new CampUnknownException();
        }
    }

    /**
     * Reads the encoded key from an asset and decodes it with CampCodeParser; a missing asset,
     * null content or an invalid code all give null, which makes both send paths stop.
     */
    private static String loadAppKey(Context context) {
        String appKey = null;
        try {
            if (LocalFileStore.isAssetAvailable(context, "KEY_APL_KEY_FILE")) {
                String appKeyEncoded = LocalFileStore.readAsset(context, "KEY_APL_KEY_FILE");
                if (appKeyEncoded != null) {
                    appKey = CampCodeParser.decodeCampId(appKeyEncoded);
                }
            }
        } catch (InvalidCampCodeException ex) {
            // 不正なキーの場合はnullを返す
        }
        return appKey;
    }

    private static boolean isWithinCvPeriod(Context context, String installDate) {

        // Default period in days, kept when the asset is missing, reads as null, does not parse,
        // or is outside 1 to 180.
        int cvPeriodDays = 90;
        //
        // STEP 1 CV期限有効日数の取得
        //
        try {
            if (LocalFileStore.isAssetAvailable(context, "KEY_CV_PERIOD")) {

                String rawString = LocalFileStore.readAsset(context, "KEY_CV_PERIOD");
                if (rawString != null) {
                    String content = stripWhitespace(rawString);
                    cvPeriodDays = Integer.parseInt(content);
                    // Example: 30 is used as is, while 0 or 181 is logged and replaced by 90.
                    if (cvPeriodDays <= 0 || (cvPeriodDays > 180)) {
                        // 範囲外の値を引いたから、デフォルト値
                        Log.w("CAMP_SDK", "[CAMP:WARN]CampCvTracking:" + "permitCVComunicate" + "; " + "CV Period Value InValid　ERROR");
                        cvPeriodDays = 90;
                    }
                }
                // asset読み出し結果がnullならデフォルト値
            }
        } catch (NumberFormatException ex) {
            // 例外＝＞無視＝＞デフォルト値
            Log.w("CAMP_SDK", "[CAMP:WARN]CampCvTracking:" + "permitCVComunicate" + "; " + "CV Period Value NumberFormat ERROR:Use Default Value");
        }

        //
        // Step 2 Traking時間
        //

        //
        // インストール日に期限を足す
        //
        String fPattern = "yyyyMMdd";
        Date iDate;
        SimpleDateFormat dateInputFormat = new SimpleDateFormat(fPattern, CampConstants.LOCALE);
        dateInputFormat.setTimeZone(CampConstants.TIME_ZONE);
        // An install date that is missing or does not parse in the yyyyMMdd form means outside
        // the period.
        if (installDate == null) {
            return false;
        }
        try {
            iDate = dateInputFormat.parse(installDate);
        } catch (ParseException ex) {
            return false;
        }

        //
        // 日付表現の変換
        //
        Date aDate;
        try {
            aDate = dateInputFormat.parse(installDate);
        } catch (ParseException ex) {
            return false;
        }
        // 日にちを足し算
        Calendar cal = Calendar.getInstance(CampConstants.TIME_ZONE, CampConstants.LOCALE);
        cal.setTime(aDate);
        // Example: with the default 90, lastTime is midnight in the CampConstants time zone, 90
        // days after the install day. A call at noon on the install day is in the period; a call
        // at that midnight or later is not.
        cal.add(Calendar.DAY_OF_MONTH, cvPeriodDays);

        Date lastTime = cal.getTime();

        //
        // 今日の時刻を取得
        //
        Date nowTime = new Date();

        //
        // インストール日からCV期間内で有ればtrue
        //

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", CampConstants.LOCALE);
        format.setTimeZone(CampConstants.TIME_ZONE);
        // Both bounds are strict, so a moment exactly at the install-day midnight or exactly at
        // lastTime returns false.
        if ((nowTime.after(iDate)) && (nowTime.before(lastTime))) {
            return true;
        } else {
            return false;
        }
    }
}
