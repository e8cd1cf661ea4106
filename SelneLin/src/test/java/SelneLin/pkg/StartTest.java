package SelneLin.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

/** Job 1: the window opens and draws the tiles of its view, fetched through the proxy. */
public class StartTest {
	StandIn stub;
	SelneLin_2 frame;

	/**
	 * Runs after the test even when an assertion fails, so the window and the server process never
	 * outlive it.
	 */
	@After
	public void tearDown() throws Exception {
		Gui.close(frame);
		stub.stop();
	}

	static long countFiles(File dir) throws Exception {
		// A folder that does not exist yet counts as 0 instead of making Files.walk throw.
		return dir.exists() ? Files.walk(dir.toPath()).filter(Files::isRegularFile).count() : 0;
	}

	@Test
	public void showsTilesDownloadedThroughTheProxyIntoTheCache() throws Exception {
		stub = new StandIn(Gui.tempDir());
		File home = stub.home("");
		frame = Gui.start(home);
		DisplayPanel_t panel = Gui.find(frame, DisplayPanel_t.class, p -> true);
		// The tiles of zoom level 6 are expected in this folder.
		File cache = new File(home, "SelneLinCache/GM/kh/06");
		// The default view shows 4 columns of 3 tiles at zoom 6.
		Gui.waitFor(() -> stub.count("kh.jpg?x=") >= 12, "the tile requests");
		Gui.waitFor(() -> {
			// A walk that fails while files are still being written counts as not yet done.
			try {
				return countFiles(cache) >= 12;
			} catch (Exception e) {
				return false;
			}
		}, "the cached tiles");
		JLabel status = Gui.find(frame, JLabel.class, l -> l.getText() != null && l.getText().contains("download on"));
		// No download is pending, and the total shows that at least one tile came through.
		Gui.waitFor(() -> status.getText().startsWith("0/0 download on 1 proxy, Total:")
				&& !status.getText().endsWith("Total: 0"), "the status line: " + status.getText());

		// The centre of the map shows a stand-in tile, not the black of an empty buffer.
		Gui.onEdt(panel::ForceRepaint);
		Point p = panel.getLocationOnScreen();
		// Read from the real screen, 20 px off the centre. Saturation above 0.4 and brightness
		// above 0.7 mean a bright colour, which black never is.
		Color c = new Robot().getPixelColor(p.x + panel.getWidth() / 2 + 20, p.y + panel.getHeight() / 2 + 20);
		float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		assertTrue("tile colour " + c, hsb[1] > 0.4 && hsb[2] > 0.7);

		// The pointer's coordinates: the centre of the panel is the centre of the view.
		Gui.onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0,
				panel.getWidth() / 2, panel.getHeight() / 2, 0, false)));
		JLabel coord = Gui.find(frame, JLabel.class, l -> l.getText() != null && l.getText().startsWith("("));
		// The label reads "(lat ; lon)": the brackets are dropped and the text is split at the
		// semicolon.
		String[] ll = coord.getText().replaceAll("[()]", "").split(";");
		assertEquals(46.0, Double.parseDouble(ll[0].trim()), 0.05);
		assertEquals(2.0, Double.parseDouble(ll[1].trim()), 0.05);
	}
}
