/*
 * Starts the game and waits until the image cache preferences hold version 5.0. It then compares
 * the cached entries and ImageBase64Loader results with data URIs built from the asset files on
 * disk.
 */
package jp.co.soltavex.gangroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The image cache service and the page's image loader. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	private static String dataUri(String type, String file) throws Exception {
		// Paths are relative to the working directory, so the test has to run from the project
		// root.
		return "data:image/" + type + ";base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(file)));
	}

	@Test
	public void cachedOnNewVersionAndHandedToThePage() throws Exception {
		Host.prepare();
		MainActivity main = Host.startGame();
		SharedPreferences cache = main.getSharedPreferences("gangroad_contents_img_cash", 0);
		Host.waitUntil(() -> "5.0".equals(cache.getString("version", "")));
		assertEquals(dataUri("png", "src/main/assets/image/btn_ok.png"), cache.getString("btn_ok", null));
		assertEquals(dataUri("jpg", "src/main/assets/image/bg_top.jpg"), cache.getString("bg_top", null));

		// The loader is used only after the download has completed, so the downloaded files are in
		// place.
		Host.waitUntil(() -> MainActivity.downloadCompleted);
		ImageBase64Loader loader = new ImageBase64Loader(main, main);
		assertEquals(cache.getString("btn_ok", null), loader.getBase64FromImage("btn_ok.png"));
		// not cached: the downloaded file, else the asset
		assertEquals(dataUri("png", "src/main/assets/image/btn_ok.png"), loader.getBase64FromImage("event_banner.png"));
		cache.edit().clear().commit();
		// With the cache cleared, the loader falls back to the asset.
		assertEquals(dataUri("jpg", "src/main/assets/image/bg_top.jpg"), loader.getBase64FromImage("bg_top.jpg"));
		// An image found nowhere gives an empty string, not null.
		assertEquals("", loader.getBase64FromImage("missing.png"));
	}
}
