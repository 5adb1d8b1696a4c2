package jp.co.quanenix.sdk.util.error;

/**
 * {@link java.lang.Exception}を連結保持する例外クラス。
 */
public class ChainedException extends Exception {
    /**
     * {@link ChainedException} オブジェクトを構築します。
     */
    public ChainedException() {
        super();
    }

    /**
     * 下位の例外 <code>cause</code> を指定して、
     * {@link ChainedException}
     * のインスタンスを構築します。
     *
     * @param cause 下位の例外を指定します。
     */
    public ChainedException(Exception cause) {
        // The cause is kept for getCause() and stack traces; the no-argument constructor leaves it
        // null.
        super(cause);
    }
}
