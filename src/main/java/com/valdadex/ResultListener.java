/*
 * Callback that receives a single result message as a string.
 */
package com.valdadex;

public interface ResultListener {
	public abstract void onResult(final String message);
}
