/*
 * Checks how DownloadService mirrors the CDN lists into the info folder on external storage. Each
 * file is stored under its MD5, images in an ei subfolder, and shared preferences map each entry
 * name to that MD5. A later sync fetches again any file whose contents changed, fetches entries
 * the lists now name, and deletes files they no longer name while keeping the ei folder. A CDN
 * that refuses requests leaves the game offline with the service disabled.
 */
package jp.co.soltavex.gangroad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.soltavex.gangroad.tasks.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Resource sync of DownloadService with the CDN lists. */
@RunWith(RobolectricTestRunner.class)
public class ResourceSyncTest {

	private StandInServer server;
	private File info;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
		// The folder every synced file goes to; image files sit in its ei child.
		info = new File(AppUtils.getExternalStoragePath() + "/download/gangroad/info");
	}

	private void sync(MainActivity main) {
		// The sync runs in the background, so the helper returns only once serviceRunning is false
		// again.
		main.downloadService.startDownload(main, false);
		Host.waitUntil(() -> !DownloadService.serviceRunning);
	}

	@Test
	public void filesStoredUnderMd5NamesRefetchedAndPruned() throws Exception {
		MainActivity main = Host.startGame();
		Host.waitUntil(() -> MainActivity.downloadCompleted);
		byte[] bgm = Files.readAllBytes(new File("src/main/assets/sound/music_001.ogg").toPath());
		String bgmMd5 = StandInServer.md5(bgm);
		// The stored copy of music_001 must equal the asset byte for byte and be named by its MD5.
		assertArrayEquals(bgm, Files.readAllBytes(new File(info, bgmMd5).toPath()));
		assertEquals(bgmMd5, main.getSharedPreferences("legend_contents", 0).getString("legend_001", null));
		String imageMd5 = StandInServer.md5(Files.readAllBytes(new File("src/main/assets/image/btn_ok.png").toPath()));
		assertTrue(new File(info, "ei/" + imageMd5).isFile());
		assertEquals(imageMd5, main.getSharedPreferences("gangroad_contents_ei", 0).getString("event_banner", null));

		// a damaged file is fetched again; files the lists no longer name are deleted
		Files.write(new File(info, bgmMd5).toPath(), "damaged".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(info, "stale").toPath(), new byte[] { 1 });
		byte[] banner = Files.readAllBytes(new File("src/main/assets/image/bg_top.jpg").toPath());
		server.removeCdnFile("image", "event_banner.png");
		server.putCdnFile("image", "event_banner.jpg", banner);
		sync(main);
		assertTrue(new File(info, "ei/" + StandInServer.md5(banner)).isFile());
		// The damaged file is replaced with the right bytes under the same name.
		assertArrayEquals(bgm, Files.readAllBytes(new File(info, bgmMd5).toPath()));
		assertFalse(new File(info, "stale").exists());
		assertFalse(new File(info, "ei/" + imageMd5).exists());
		// Emptying ei must not delete the folder itself.
		assertTrue(new File(info, "ei").isDirectory());
	}

	@Test
	public void cdnErrorLeavesServiceRunning() {
		server.setDropping(true);
		MainActivity main = Host.playSplashToEnd(Host.launch());
		// With every request dropped, the splash ends in offline mode; the wait also needs the
		// service created and idle before checking that it was disabled and no download completed.
		Host.waitUntil(() -> main.offlineMode && main.downloadService != null && !DownloadService.serviceRunning);
		assertFalse(main.downloadService.enabled);
		assertFalse(MainActivity.downloadCompleted);
	}

	@Test
	public void unknownImageHostIsAnError() {
		DownloadService.useDropboxSource = true; // a host this machine does not know
		try {
			// The failure comes back as a first entry whose error is "exception" instead of being
			// thrown; the finally block resets the static flag for other tests.
			assertEquals("exception", ((ImageEntry) new DownloadService().fetchImageResourceList().get(0)).error);
		} finally {
			DownloadService.useDropboxSource = false;
		}
	}
}
