package jp.co.quanenix.sdk.util.http.error;

/**
 * HTTP入出力の異常が発生した場合に発生する例外クラス。
 */
public class HttpIoException extends Exception {
    /**
     * 下位の例外 <code>cause</code> を指定して、
     * {@link HttpIoException}のインスタンスを構築します。
     * 
     * @param cause 下位の例外
     */
    public HttpIoException(Exception cause) {
        // The message defaults to the cause's toString(), and the original stays reachable via
        // getCause().
        super(cause);
    }
}
