package jp.co.quanenix.sdk.util.data.json.error;

/**
 * JSONのパースに失敗した場合に発生する例外クラス。
 */
public class JsonParseException extends Exception {
    
}
