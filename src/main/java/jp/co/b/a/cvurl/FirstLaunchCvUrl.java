/*
 * Builds the conversion URL for a device that has stored first-launch values, carrying sbr, i4u
 * and rf in addition to the fields of the plain conversion URL. The constructor only stores the
 * values. buildUrl assembles and URL-encodes the string on each call and throws ChainedException
 * when the application key is null or cannot be encoded.
 */
package jp.co.b.a.cvurl;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import jp.co.quanenix.sdk.util.error.ChainedException;

/**
 * CAMPのCVを通すためのCV用URL文字列を作成するクラス。
 * アプリ立ち上げ時用。
 * 最終的なURL文字列の作成は、オンデマンドで行う。
 */
public final class FirstLaunchCvUrl {
    /**
     * 成果番号
     */
    private int cvId;
    /**
     * アプリケーションキー
     */
    private String appKey;
    /**
     * sbrパラメータ
     */
    private String sbr;
    /**
     * CV時にi4sa(永続保存されたID)をセットする
     */
    private String i4sa;
    /**
     * CV時にi4uをセットする
     */
    private String i4u;
    /**
     * リファラー情報
     */
    private String rf;
    /**
     * CV通信プログラムのバージョン
     */
    private String ver;
    /**
     * 呼び出しメソッドの種類
     */
    private String method;
    /**
     * CVオプションパラメータ
     */
    private Map options;

    /**
     * パラメータ用オブジェクトを作成
     */
    public FirstLaunchCvUrl(int cvId,
                            String appKey,
                            String sbr,
                            String i4sa,
                            String i4u,
                            String rf,
                            String ver,
                            String method,
                            Map options) {
        // No validation here: null strings are accepted and later sent as empty values, except
        // appKey, which makes buildUrl throw.
        this.cvId = cvId;
        this.appKey = appKey;
        this.sbr = sbr;
        this.i4sa = i4sa;
        this.i4u = i4u;
        this.rf = rf;
        this.ver = ver;
        this.method = method;
        this.options = options;
    }

    /**
     * URLエンコードを行う。nullの場合は空文字を返す
     *
     * @param text　文字列
     */
    private static final String urlEncode(String text) {
        // Starts empty so a null input or an encoding failure gives an empty parameter value
        // instead of the text null.
        String str = "";
        if (text != null) {
            try {
                str = URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // 例外は発生しないハズ。UTF-8は常にサポートされている
            }
        }
        return str;
    }

    /**
     * CV用URLを作成
     *
     * @throws ChainedException appKeyがnull
     *                          URLエンコードに失敗
     */
    public String buildUrl() throws ChainedException {
        // The key is the only required value because it forms the path segment; every other null
        // field still yields a URL.
        if (appKey == null) {
            throw new ChainedException();
        }

        String encodedAppKey;
        try {
            encodedAppKey = URLEncoder.encode(appKey, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new ChainedException(ex);
        }

        // A null or empty map adds no option pairs, so rf is followed directly by ver.
        boolean optionsPresent = (options != null && !options.isEmpty()) ? true : false;

        String optionsQuery = new String();
        if (optionsPresent) {
            StringBuffer optionQueryBuffer = new StringBuffer("");

            Iterator iterator = options.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry keyValue = (Map.Entry) iterator.next();
                String key = (String) keyValue.getKey();
                // Only prc and ex1 through ex10 pass; others are logged and skipped. Keys must be
                // non-null Strings and values Strings or null, otherwise the casts or equals
                // throw.
                if (key.equals("prc") || key.equals("ex1") || key.equals("ex2") || key.equals("ex3")
                        || key.equals("ex4") || key.equals("ex5") || key.equals("ex6")
                        || key.equals("ex7") || key.equals("ex8") || key.equals("ex9") || key.equals("ex10")) {
                    // 取込許可 key-value
                    optionQueryBuffer.append("&" + key + "=" + urlEncode((String) keyValue.getValue()));
                } else {
                    // 不正なOption Key は無視
                    Log.w("CAMP_SDK", "[CAMP:WARN]ConversionForFirstLaunch:generateCvUrl; In Valid CV Option Key:key(" + key + "):Ignore");
                    continue;
                }
            }

            optionsQuery = optionQueryBuffer.toString();

        }

        // Fixed order: cv, sbr, i4sa, i4u, rf, any accepted options, then ver and method. For
        // example, cvId 3, appKey k, sbr s, i4sa id1, empty i4u and rf and no options give
        // k/?cv=3&sbr=s&i4sa=id1&i4u=&rf= followed by ver and method.
        return "http://sp.ca-mpr.jp/s/" +
                encodedAppKey +
                "/?cv=" + cvId +
                "&sbr=" + urlEncode(sbr) +
                "&i4sa=" + urlEncode(i4sa) +
                "&i4u=" + urlEncode(i4u) +
                "&rf=" + urlEncode(rf) +
                optionsQuery +
                "&ver=" + urlEncode(ver) +
                "&method=" + urlEncode(method);
    }
}
