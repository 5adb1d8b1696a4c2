/*
 * Checks pure rules held by AppUtils and a few enums: how page action URLs name sound files, how
 * SE and BGM names are mapped, which server environment and API host are chosen, and how server
 * answers and camp codes are parsed. The static fields set here are shared with other tests, so
 * forceUpdate and splashMode are put back at the end.
 */
package jp.co.soltavex.gangroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import jp.co.quanenix.sdk.util.CampCodeParser;
import jp.co.quanenix.sdk.util.error.InvalidCampCodeException;
import jp.co.soltavex.gangroad.tasks.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules under the game: sound names of the page actions, server choice, codes and answers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void soundNamesOfPageActions() {
		// A count of 0 gives the bare name and any other count is appended after an underscore, so
		// se01 with 2 gives se01_2; the BGM action's -1 is dropped.
		assertEquals("se01", AppUtils.parseActionFileName("action:playSEInDocuments/se01/0"));
		assertEquals("se01_2", AppUtils.parseActionFileName("action:playSEInDocuments/se01/2"));
		assertEquals("bgm_a", AppUtils.parseActionFileName("action:playBGMInDocuments/bgm_a/-1"));
		assertNull(AppUtils.parseActionFileName("action:other/x"));
		// Effect numbers are not passed through: 3000 and 5100 map to other numbers, while button
		// keeps its number.
		assertEquals("effect_1300", AppUtils.mapSeFileName("effect/3000"));
		assertEquals("effect_5000", AppUtils.mapSeFileName("effect/5100"));
		assertEquals("button_1", AppUtils.mapSeFileName("button/1"));
		// A known BGM name maps to a music file; jingle/win is kept as it is, while event/bgm/1
		// has its slashes turned into underscores.
		assertEquals("music_003", AppUtils.mapBgmFileName("bossbattle"));
		assertEquals("jingle/win", AppUtils.mapBgmFileName("jingle/win"));
		assertEquals("event_bgm_1", AppUtils.mapBgmFileName("event/bgm/1"));
	}

	@Test
	public void serverChoiceNeedsForceUpdate() {
		// Mode 3 counts only while forceUpdate is true; without it, or with a mode such as 9, the
		// environment is 2.
		SplashActivity.forceUpdate = false;
		SplashActivity.splashMode = 3;
		assertEquals(2, AppUtils.getServerEnv());
		SplashActivity.forceUpdate = true;
		assertEquals(3, AppUtils.getServerEnv());
		SplashActivity.splashMode = 9;
		assertEquals(2, AppUtils.getServerEnv());
		// Environment 3 takes localHost as given; 9 gets api.example.
		AppConfig.localHost = "127.0.0.1:8081";
		assertEquals("127.0.0.1:8081", AppUtils.getApiHost(3));
		assertEquals("api.example", AppUtils.getApiHost(9));
		SplashActivity.forceUpdate = false;
		SplashActivity.splashMode = 2;
	}

	@Test
	public void answersAndCodes() throws Exception {
		// getCheckResult returns the check field, and null when the field is missing or the answer
		// is not JSON.
		assertEquals("100", AppUtils.getCheckResult("{\"check\":\"100\"}"));
		assertNull(AppUtils.getCheckResult("{\"code\":\"0\"}"));
		assertNull(AppUtils.getCheckResult("not json"));
		assertEquals(BillingResult.RESULT_ERROR, BillingResult.fromIndex(7));
		assertEquals(PurchaseState.CANCELED, PurchaseState.fromIndex(-1));
		assertEquals("7", CampCodeParser.decodeCampId("63616d705f3030375f61706c")); // camp_007_apl
		try {
			// A code whose form does not match and one that is not hex both throw
			// InvalidCampCodeException; fail() catches a silent return.
			CampCodeParser.decodeCampId("63616d705f355f61706c5f"); // camp_5_apl_
			fail();
		} catch (InvalidCampCodeException expected) {
		}
		try {
			CampCodeParser.decodeCampId("zz616d705f355f61706c"); // not hex
			fail();
		} catch (InvalidCampCodeException expected) {
		}
	}
}
