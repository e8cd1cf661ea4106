package SelneLin.pkg;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JSlider;

import org.junit.Test;

/** Job 10: the Cache menu removes the tile files it names, after its question. */
public class CacheTest {

	File cache;

	/**
	 * Counts the tile files below OMS/mt/<zoom> at any depth. A missing folder counts 0.
	 */
	long tiles(String zoom) throws Exception {
		File dir = new File(cache, "OMS/mt/" + zoom);
		return dir.exists() ? Files.walk(dir.toPath()).filter(Files::isRegularFile).count() : 0;
	}

	/** Runs a Cache item, answers its question, and waits for the given result. */
	static void remove(SelneLin_2 frame, String item, String answer, java.util.function.BooleanSupplier result) throws Exception {
		Gui.press(Gui.menu(frame, "Cache", item));
		// null is for items that ask no question.
		if (answer != null)
			Gui.answer(answer);
		// Waits first for the files, then for the progress dialog of the removal to close.
		Gui.waitFor(result, item);
		Gui.waitFor(() -> Gui.find(null, JDialog.class, d -> "Dowload".equals(d.getTitle())) == null, "the removal");
	}

	@Test
	public void removesViewSelectionZoomsAndAll() throws Exception {
		StandIn stub = new StandIn(Gui.tempDir());
		// A small selection: 0.01 degree is 15000 px at the deepest zoom.
		File home = stub.home("<TopLeft>(46.51 ; 1.50)</TopLeft>\n<BottomRight>(46.50 ; 1.51)</BottomRight>\n"
				+ "<GrapZoomLevel>10</GrapZoomLevel>\n<DisplayType>12</DisplayType>\n");
		cache = new File(home, "SelneLinCache");
		SelneLin_2 frame = Gui.start(home);
		try {
			// This is a lower bound, as more tiles may still come. idle waits until none is
			// queued, so the count taken next is stable.
			Gui.waitFor(() -> tilesOr0("06") >= 12, "the view at zoom 6");
			Gui.idle(frame);
			long z6 = tiles("06");
			// The selection at the download zoom 10, then the view at zoom 7.
			Gui.press(Gui.button(frame, JButton.class, "Start"));
			// The download stores its tiles at zoom 10 in the cache.
			Gui.choose(new File(Gui.tempDir(), "area"));
			Gui.waitFor(() -> new File(cache, "OMS/mt/10").exists()
					&& Gui.find(null, JDialog.class, d -> "Dowload".equals(d.getTitle())) == null, "the download");
			long z10 = tiles("10");
			Gui.onEdt(() -> Gui.find(frame, JSlider.class, s -> true).setValue(6));
			Gui.waitFor(() -> tilesOr0("07") >= 12, "the view at zoom 7");
			Gui.idle(frame);
			long z7 = tiles("07");
			// No more downloads: a removed tile stays removed.
			stub.stop();

			// No removes nothing, so there is no change to wait for.
			remove(frame, "Remove cache for selected area at download zoom", "No", () -> true);
			assertEquals(z10, tiles("10"));
			// Removing at download zoom leaves the view tiles at zooms 6 and 7.
			remove(frame, "Remove cache for selected area at download zoom", "Yes", () -> tilesOr0("10") == 0);
			assertEquals(z6, tiles("06"));
			assertEquals(z7, tiles("07"));

			// The selection lies in one tile at zooms 6, 7 and 10.
			remove(frame, "Remove cache for selected area at display zoom", "Yes", () -> tilesOr0("07") == z7 - 1);
			assertEquals(z6, tiles("06"));
			// At all zooms the zoom-6 tile goes too. The zoom-7 tile is already gone.
			remove(frame, "Remove cache for selected area at all zooms", "Yes", () -> tilesOr0("06") == z6 - 1);
			// Removing the display's cache asks nothing and empties zoom 7.
			remove(frame, "Remove cache for display", null, () -> tilesOr0("07") == 0);
			assertEquals(z6 - 1, tiles("06"));
			remove(frame, "Remove all cache", "No", () -> true);
			assertEquals(z6 - 1, tiles("06"));
			remove(frame, "Remove all cache", "Yes", () -> cache.list().length == 0);
		} finally {
			Gui.close(frame);
			stub.stop();
		}
	}

	/**
	 * Used for polling: a folder removed during the walk counts 0 instead of failing the wait.
	 */
	long tilesOr0(String zoom) {
		try {
			return tiles(zoom);
		} catch (Exception e) {
			return 0;
		}
	}
}
