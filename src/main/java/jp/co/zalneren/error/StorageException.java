package jp.co.zalneren.error;

/**
 * ファイル書き込み時に発生する例外クラス。
 */
public class StorageException extends Exception {

}
