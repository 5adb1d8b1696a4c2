package jp.co.quanenix.sdk.util.data.json.error;

/**
 * Mapに指定のキーが存在しない場合に発生する例外クラス。
 */
public class JsonMapException extends Exception {
    
}
