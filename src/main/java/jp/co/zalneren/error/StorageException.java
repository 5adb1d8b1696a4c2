package jp.co.zalneren.error;

/**
 * ファイル書き込み時に発生する例外クラス。
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
public class StorageException extends Exception {

}
