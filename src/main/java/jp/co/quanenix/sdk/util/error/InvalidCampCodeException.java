package jp.co.quanenix.sdk.util.error;

/**
 * 復号時に無効なcampコードが指定された場合に発生する例外クラス。
 */
public class InvalidCampCodeException extends Exception {

}
