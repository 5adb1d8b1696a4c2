/*
 * Opens the settings popup with the menu key and drives its controls. The BGM switch stores
 * is_play and pauses, resumes or replays music, and the SE switch stops new effects. The
 * brightness slider sets the window brightness and stores a value, so a new MainActivity starts
 * with it. setUp starts the game and opens the popup before every test.
 */
package jp.co.soltavex.gangroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings menu's BGM and SE switches and brightness slider. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

	private MainActivity main;
	private View menu;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		main = Host.startGame();
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(main.menuPopup.isShowing());
		menu = main.menuPopup.getContentView();
	}

	@Test
	public void bgmSwitchPausesResumesAndReplays() {
		MainActivity.playBgm(main, null, "music_001", null);
		CheckBox bgm = (CheckBox) menu.findViewById(R.id.bgm_switch);
		bgm.setChecked(false);
		assertFalse(main.getSharedPreferences("play_bgm_setting", 0).getBoolean("is_play", true));
		// While the switch is off, asking for another BGM does not start it, but the name is
		// remembered, as the replay below shows.
		assertFalse(main.bgmPlayer.isPlaying());
		MainActivity.playBgm(main, null, "music_002", null);
		assertFalse(main.bgmPlayer.isPlaying());

		// switching on resumes the paused BGM
		MediaPlayerHolder paused = new MediaPlayerHolder();
		// The holder keeps the paused player so the test can check that switching on resumes that
		// same instance instead of creating one.
		paused.setPlayer(main.bgmPlayer);
		bgm.setChecked(true);
		assertTrue(main.bgmPlayer.isPlaying());
		assertEquals(paused.getPlayer(), main.bgmPlayer);

		// with nothing paused, switching on replays the last BGM asked for
		bgm.setChecked(false);
		// Releasing and clearing bgmPlayer leaves nothing to resume, so switching on must create a
		// player for currentBgmPath, the music_002 asked for while off.
		main.bgmPlayer.release();
		main.bgmPlayer = null;
		bgm.setChecked(true);
		assertEquals("music_002", main.currentBgmPath);
		assertTrue(main.bgmPlayer.isPlaying());
	}

	@Test
	public void seSwitchSilencesEffects() {
		((CheckBox) menu.findViewById(R.id.se_switch)).setChecked(false);
		MainActivity.playSe(main, null, "se_1000");
		// sePlayers grows by one for each effect played; while the switch is off, playSe adds
		// none.
		assertEquals(0, main.sePlayers.size());
		((CheckBox) menu.findViewById(R.id.se_switch)).setChecked(true);
		MainActivity.playSe(main, null, "se_1000");
		assertEquals(1, main.sePlayers.size());
	}

	@Test
	public void brightnessSliderSetsWindowAndIsKept() {
		((SeekBar) menu.findViewById(R.id.brightness_bar)).setProgress(4);
		// Progress 4 gives a window brightness of 0.5 and is stored as 5.
		assertEquals(0.5f, main.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(5, main.prefs.getInt("brightness_value", 0));

		// A new activity reads the stored value when it starts, so its window brightness is 0.5
		// too.
		MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(0.5f, again.getWindow().getAttributes().screenBrightness, 0.001f);
		Host.waitUntil(() -> again.serverUrl != null); // its start ends within this test
	}

	@Test
	public void menuKeyClosesMenu() {
		// Idling runs pending work first; the key then goes to the menu view itself, which must
		// dismiss the popup.
		Host.idleFor(0);
		menu.requestFocus();
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(main.menuPopup.isShowing());
	}
}
