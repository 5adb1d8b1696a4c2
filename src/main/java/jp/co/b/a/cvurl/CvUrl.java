/*
 * Builds the conversion request URL from a conversion number, an application key, a stored ID, a
 * version, a method name and optional extra parameters. The constructor only stores the values.
 * The string is assembled each time buildUrl is called, which URL-encodes each part and fails only
 * when the key is null or cannot be encoded.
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
 * 最終的なURL文字列の作成は、オンデマンドで行う。
 */
public final class CvUrl {
    /**
     * 成果番号
     */
    private int cvId;
    /**
     * アプリケーションキー
     */
    private String appKey;
    /**
     * CV時にi4sa(永続保存されたID)をセットする
     */
    private String i4sa;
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
     * Values are stored as given with no checks; a null appKey is only detected later in buildUrl,
     * and options may be null or empty.
     */
    public CvUrl(int cvId, String appKey, String i4sa, String ver, String method, Map options) {
        this.cvId = cvId;
        this.appKey = appKey;
        this.i4sa = i4sa;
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
        // Starts empty so that a null input, or an encoding failure, yields an empty value rather
        // than the text null in the query.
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
        if (appKey == null) {
            throw new ChainedException();
        }

        String encodedAppKey;
        try {
            encodedAppKey = URLEncoder.encode(appKey, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new ChainedException(ex);
        }

        // A null or empty map means no option pairs, so the query runs straight from i4sa to ver.
        boolean optionsPresent = (options != null && !options.isEmpty()) ? true : false;

        String optionsQuery = new String();
        if (optionsPresent) {
            StringBuffer optionQueryBuffer = new StringBuffer("");

            Iterator iterator = options.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry keyValue = (Map.Entry) iterator.next();
                String key = (String) keyValue.getKey();
                // Only prc and ex1 through ex10 are accepted, and each accepted pair is appended
                // in the map's iteration order; a null value becomes an empty value through
                // urlEncode. Keys must be non-null Strings, or the cast or the equals call throws.
                if (key.equals("prc") || key.equals("ex1") || key.equals("ex2") || key.equals("ex3")
                        || key.equals("ex4") || key.equals("ex5") || key.equals("ex6")
                        || key.equals("ex7") || key.equals("ex8") || key.equals("ex9") || key.equals("ex10")) {
                    // 取込許可 key-value
                    optionQueryBuffer.append("&" + key + "=" + urlEncode((String) keyValue.getValue()));
                } else {
                    // 不正なOption Key は無視
                    Log.w("CAMP_SDK", "[CAMP:WARN]Conversion:generateCvUrl; In Valid CV Option Key:key(" + key + "):Ignore");
                    continue;
                }
            }

            optionsQuery = optionQueryBuffer.toString();

        }

        // Example: cvId 5, appKey abc, null i4sa, options with prc 100 and foo x, ver 2.1 and
        // method m give the fixed prefix followed by abc/?cv=5&i4sa=&prc=100&ver=2.1&method=m,
        // with foo logged and dropped.
        return "http://sp.ca-mpr.jp/s/" +
                encodedAppKey +
                "/?cv=" + cvId +
                "&i4sa=" + urlEncode(i4sa) +
                optionsQuery +
                "&ver=" + urlEncode(ver) +
                "&method=" + urlEncode(method);
    }
}
