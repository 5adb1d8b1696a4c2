/*
 * Makes single HTTP requests that carry the SDK user agent. requestUrl sends a GET and reports
 * failures as exceptions, while isUrlReachable sends a HEAD and folds every outcome into a
 * boolean. Each method opens its own connection and disconnects it in finally. Beyond that, the
 * only state they touch is the process-wide default SSL socket factory for HTTPS connections.
 */
package jp.co.quanenix.sdk.util.http;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jp.co.b.a.config.CampConstants;
import jp.co.quanenix.sdk.util.http.error.HttpIoException;
import jp.co.quanenix.sdk.util.http.error.HttpResponseException;

/**
 * HTTP通信を制御するクラス。
 */
public final class HttpManager {
    /**
     * 指定URLに接続を行う。
     * 指定URLの通信結果のHTTPレスポンス情報がエラーの場合、例外クラス{@link HttpResponseException}を返す。
     * また、指定URLと接続できない状態の場合、例外クラス{@link HttpIoException}を返す。
     *
     * @param url 接続するURL
     * @throws HttpResponseException HTTPレスポンスがエラーの場合に発生する例外
     * @throws HttpIoException 接続に失敗した場合に発生する例外
     */
    public static void requestUrl(String url) throws HttpResponseException, HttpIoException {

        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new java.net.URL(url).openConnection();

            // USER_AGENTを設定
            con.setRequestProperty("USER-AGENT", CampConstants.USER_AGENT);

            con.setRequestMethod("GET");
            if (con instanceof HttpsURLConnection) {
                Log.i("CAMP_SDK",
                        new StringBuilder().append("[CAMP:INFO]HttpManager:").append("accessURL")
                                .append("; ").append("Use SSL Socket").toString());
                // Takes the platform default factory, creates one unconnected socket from it, and
                // installs the factory as the default for HttpsURLConnection instances created
                // afterwards.
                SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
                sf.createSocket();
                HttpsURLConnection.setDefaultSSLSocketFactory(sf);
            }
            // getContent sends the request and reads the response; for a status of 400 or above it
            // typically fails with an IOException, which reaches the caller as HttpIoException
            // rather than HttpResponseException.
            con.getContent();
            int responseCode = con.getResponseCode();

            // Any other non-200 code, for example 204, is reported with that code;
            // HttpResponseException is not an IOException, so the catch below lets it through.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new HttpResponseException(responseCode);
            }

        } catch (IOException e) {
            throw new HttpIoException(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * HttpURLConnectionを使用してHTTP接続ができるかの判定を行う.
     *
     * @param target 接続先のURL
     * @return true:利用可能である, false:利用不可である
     */
    public static boolean isUrlReachable(String target) {
        boolean result = false;
        HttpURLConnection con = null;

        try {
            con = (HttpURLConnection) new java.net.URL(target).openConnection();

            // USER_AGENTを設定
            con.setRequestProperty("USER-AGENT", CampConstants.USER_AGENT);

            con.setRequestMethod("HEAD");
            con.setConnectTimeout(3000);
            if (con instanceof HttpsURLConnection) {
                SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
                sf.createSocket();
                HttpsURLConnection.setDefaultSSLSocketFactory(sf);
            }
            con.getContent();

            int responseCode = con.getResponseCode();
            // Redirect codes 301 and 302 also count as reachable; any exception, including a
            // connect timeout, leaves result false.
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                result = true;
            }

        } catch (IOException e) {
            // nop
        } catch (Exception e) {
            // nop
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return result;
    }

}
