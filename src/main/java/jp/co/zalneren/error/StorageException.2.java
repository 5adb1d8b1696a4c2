package jp.co.zalneren.error;

/**
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
public class StorageException extends Exception {

}
