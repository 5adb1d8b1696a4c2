/*
 * Signals a non-200 HTTP status; the message embeds the code, so 404 gives "HTTP CODE:404".
 */
package jp.co.quanenix.sdk.util.http.error;

public class HttpResponseException extends Exception {

    /**
     * HttpResponseExceptionオプジェクトを構築します。
     * 
     * @param httpCode HTTPレスポンスコード
     */
    public HttpResponseException(int httpCode) {
        super("HTTP CODE:" + httpCode);
    }

}
