/*
 * Wraps one referrer row map and turns it into a URL-encoded form body. toString walks formColumns
 * in order, encodes each value as UTF-8 and joins column=value pairs with &. A column missing from
 * the row is still written, with an empty value.
 */
package com.valdadex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * One mst_referrer row, as ReferrerDatabase.getReferrerMap returns it. toString is posted as the
 * form body by ReferrerSender.
 */
public class ReferrerInfo {

	/**
	 * The order of this array fixes the order of pairs in the body. Row entries not listed here,
	 * such as sent, are never posted.
	 */
	private static final String[] formColumns = { "referrer", "date", "appname", "pkgname", "vercode",
			"vername", "brand", "manufacturer", "model", "osver", "operator", "country", "first_install",
			"update_from", "update_count", "referer_id" };

	private final HashMap row;
	private final boolean otherVersionSent;

	public ReferrerInfo(HashMap row, boolean otherVersionSent) {
		this.row = row;
		this.otherVersionSent = otherVersionSent;
	}

	public boolean isSent() {
		// Only the String "1" counts as sent; any other value, or no entry, reads as not sent.
		return "1".equals(row.get("sent"));
	}

	public boolean isOtherVersionSent() {
		return otherVersionSent;
	}

	public String getPackageName() {
		return (String) row.get("pkgname");
	}

	public String getInstallDate() {
		return (String) row.get("date");
	}

	@Override
	public String toString() {
		// For example: referrer=utm_source%3Dx&date=16+Dec+2026+16%3A20%3A38+GMT&appname=...
		StringBuilder sb = new StringBuilder();
		for (String column : formColumns) {
			Object value = row.get(column);
			// The & goes before every pair except the first, found by the builder still being
			// empty.
			sb.append(sb.length() == 0 ? "" : "&").append(column).append("=");
			try {
				sb.append(value == null ? "" : URLEncoder.encode(value.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported
			}
		}
		return sb.toString();
	}
}
