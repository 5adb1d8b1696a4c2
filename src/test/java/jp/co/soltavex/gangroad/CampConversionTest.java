/*
 * Checks when the conversion tracking library sends a conversion request and what that request
 * carries. Each case calls CampCvTracking.sendConversion directly and reads the requests the
 * StandInServer logged for the conversion host. Before the call, each case writes the library's
 * stored parameter files with LocalFileStore, as an earlier install would have left them.
 */
package jp.co.soltavex.gangroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import jp.co.b.a.tracking.CampCvTracking;
import jp.co.quanenix.sdk.util.storage.LocalFileStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The CAMP conversion library with the shipped application key and CV period. */
@RunWith(RobolectricTestRunner.class)
public class CampConversionTest {

	private StandInServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
		app = RuntimeEnvironment.getApplication();
	}

	private List<String> camp() {
		// Server log lines read "METHOD host path", so the spaces around the host keep a match
		// from landing inside a path or query.
		return server.received().stream().filter(l -> l.contains(" sp.ca-mpr.jp ")).collect(Collectors.toList());
	}

	private static String daysAgo(int days) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
		// Fixed to Tokyo time, so the written install date lies whole Tokyo calendar days back
		// whatever the host machine's time zone.
		format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return format.format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	@Test
	public void conversionWithinRangeCarriesItsOptions() throws Exception {
		CampCvTracking.sendConversion(app, 0, new HashMap());
		CampCvTracking.sendConversion(app, 1000, new HashMap());
		CampCvTracking.sendConversion(app, 5, null);
		// No LTV file has been written yet, and none of the three calls reached the server,
		// whatever the conversion number or options.
		assertTrue(camp().isEmpty());

		LocalFileStore.writeFile(app, "KEY_LTV_PARAMETER", "{\"i4sa\":\"abc\",\"CAMP_APP_DL_DATE\":\"" + daysAgo(1) + "\"}");
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("prc", "100");
		options.put("ex2", "a b");
		options.put("bad", "x");
		CampCvTracking.sendConversion(app, 5, options);
		// The options keep their LinkedHashMap order, "a b" is form-encoded as a+b, the unknown
		// key "bad" is dropped, and i4sa comes from the LTV file.
		assertEquals("GET sp.ca-mpr.jp /s/101/?cv=5&i4sa=abc&prc=100&ex2=a+b&ver=2.1&method=sendConversionWithOptions",
				camp().get(0));
	}

	@Test
	public void conversionOutsideCvPeriodIsNotSent() throws Exception {
		LocalFileStore.writeFile(app, "KEY_LTV_PARAMETER", "{\"i4sa\":\"abc\",\"CAMP_APP_DL_DATE\":\"" + daysAgo(91) + "\"}");
		// An install 91 days back lies outside the CV period.
		CampCvTracking.sendConversion(app, 5, new HashMap());
		// an unreadable LTV file, and one without its install date
		LocalFileStore.writeFile(app, "KEY_LTV_PARAMETER", "{broken");
		CampCvTracking.sendConversion(app, 5, new HashMap());
		LocalFileStore.writeFile(app, "KEY_LTV_PARAMETER", "{\"i4sa\":\"abc\"}");
		CampCvTracking.sendConversion(app, 5, new HashMap());
		assertTrue(camp().isEmpty());
	}

	@Test
	public void firstLaunchPathForUsersWithCvParameters() throws Exception {
		LocalFileStore.writeFile(app, "KEY_CV_PARAMETER", "{\"sbr\":\"s1\",\"i4u\":\"u1\",\"rf\":\"r1\"}");
		CampCvTracking.sendConversion(app, 7, new HashMap());
		String i4sa = CampCvTracking.getI4saParam(app).substring("i4sa=".length());
		// The generated i4sa value is expected to be 25 characters long, give or take 2.
		assertEquals(25, i4sa.length(), 2);
		// On this path the library first checks reachability with a HEAD request, then sends the
		// conversion with the values from the CV file.
		assertEquals("HEAD sp.ca-mpr.jp /sp.socket.check", camp().get(0));
		assertEquals("GET sp.ca-mpr.jp /s/101/?cv=7&sbr=s1&i4sa=" + i4sa + "&i4u=u1&rf=r1&ver=2.1&method=sendConversionWithOptions",
				camp().get(1));
		assertEquals("1", LocalFileStore.readFile(app, "KEY_BROWSER_LAUNCH_FLAG"));
		assertEquals("i4sa=" + i4sa, CampCvTracking.getI4saParam(app));
	}
}
