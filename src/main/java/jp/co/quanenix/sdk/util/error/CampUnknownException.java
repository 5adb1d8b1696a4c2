/*
 * Checked exception with no members, so it carries no message.
 */
package jp.co.quanenix.sdk.util.error;

public class CampUnknownException extends Exception {
}
