/*
 * Each test starts the program on the AREA project plus its own settings, presses Start, names a
 * file in a fresh output folder and waits for the progress dialog titled "Dowload" to close; the
 * files written are then read back with ImageIO. start must run first in every test, since it sets
 * the stub, frame and output folder that download and tearDown use. The tests cover JPEG quality
 * and the question asked when a map exists, splitting into pieces, BMP depths and dithering,
 * cancelling by closing the progress window, and where a GPX track is drawn with and without
 * FixMaps.
 */
package SelneLin.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.After;
import org.junit.Test;

/** Job 5: the Start button downloads the selected area into images and their .map files. */
public class DownloadTest {
	/**
	 * Set by start in each test and released by tearDown after it.
	 */
	StandIn stub;
	SelneLin_2 frame;
	File out;

	// A 1 by 0.5 degree area at zoom 10: 364 x 263 px.
	static final String AREA = "<TopLeft>(46.5 ; 1.5)</TopLeft>\n<BottomRight>(46.0 ; 2.5)</BottomRight>\n"
			+ "<GrapZoomLevel>10</GrapZoomLevel>\n<DisplayType>12</DisplayType>\n";

	/**
	 * The extra settings come before AREA; the track test gives its own corners and zoom here and
	 * expects those to be used rather than the AREA ones.
	 */
	void start(String settings) throws Exception {
		stub = new StandIn(Gui.tempDir());
		frame = Gui.start(stub.home(settings + AREA));
		out = Gui.tempDir();
	}

	@After
	public void tearDown() throws Exception {
		Gui.close(frame);
		stub.stop();
	}

	/** Presses Start, names the file, answers the question if one is given, waits for the end. */
	void download(String name, String... answer) throws Exception {
		Gui.press(Gui.button(frame, JButton.class, "Start"));
		Gui.choose(new File(out, name));
		// Waiting for the dialog to appear first keeps the final wait for its absence from passing
		// before the download has begun.
		Gui.dialog(d -> "Dowload".equals(d.getTitle()), "the download dialog");
		if (answer.length > 0) {
			// The question is found by the dialog's component name, not its title.
			JDialog exists = Gui.dialog(d -> "Map Exists".equals(d.getName()), "the question");
			Gui.onEdt(Gui.button(exists, JButton.class, answer[0])::doClick);
		}
		Gui.waitFor(() -> Gui.find(null, JDialog.class, d -> "Dowload".equals(d.getTitle())) == null, "the download to end");
	}

	@Test
	public void jpegThenExistingMapQuestion() throws Exception {
		start("<SaveQuality>90</SaveQuality>\n");
		download("area.jpg");
		File jpg = new File(out, "area.jpg");
		BufferedImage img = ImageIO.read(jpg);
		assertEquals(364, img.getWidth());
		assertEquals(263, img.getHeight());
		assertTrue(new File(out, "area.map").exists());
		long big = jpg.length();

		// No keeps the existing map, Yes replaces it (here at a lower quality).
		Gui.config(frame).setSaveQuality(10);
		// The name is given without extension, yet the check is on area.jpg, so the question
		// concerns the map written before.
		download("area", "No");
		assertEquals(big, jpg.length());
		download("area", "Yes");
		// Quality 10 against the earlier 90 makes the replaced JPEG smaller.
		assertTrue(jpg.length() + " < " + big, jpg.length() < big);
	}

	@Test
	public void splitPiecesAndAlways() throws Exception {
		// A 364 x 263 image with a 200 px limit needs two columns and two rows, so four pieces
		// named _x{column}y{row}; SaveFormat 1 writes .bmp files.
		start("<Split>true</Split>\n<SplitW>200</SplitW>\n<SplitH>200</SplitH>\n<SaveFormat>1</SaveFormat>\n");
		download("piece");
		for (String p : new String[] {"piece_x0y0", "piece_x1y0", "piece_x0y1", "piece_x1y1"}) {
			assertTrue(p, new File(out, p + ".bmp").exists());
			assertTrue(p, new File(out, p + ".map").exists());
		}
		// The columns come out 183 and 182 px wide, not 200 and 164.
		assertEquals(183, ImageIO.read(new File(out, "piece_x0y0.bmp")).getWidth());
		assertEquals(182, ImageIO.read(new File(out, "piece_x1y1.bmp")).getWidth());
		assertFalse(new File(out, "piece.bmp").exists());

		// Always answers for every piece: one question only.
		new File(out, "piece_x1y1.map").delete();
		download("piece", "Always");
		assertTrue(new File(out, "piece_x1y1.map").exists());
	}

	@Test
	public void bmpFormats() throws Exception {
		// SaveFormat 2 writes a 16-bit BMP.
		start("<SaveFormat>2</SaveFormat>\n");
		download("b16");
		assertEquals(16, ImageIO.read(new File(out, "b16.bmp")).getColorModel().getPixelSize());
		Gui.config(frame).setSaveFormat(GMImage_t.SAVEFORMAT_BMP8);
		download("b8");
		BufferedImage b8 = ImageIO.read(new File(out, "b8.bmp"));
		assertEquals(8, b8.getColorModel().getPixelSize());
		Gui.config(frame).setDither(true);
		download("b8d");
		BufferedImage b8d = ImageIO.read(new File(out, "b8d.bmp"));
		assertEquals(8, b8d.getColorModel().getPixelSize());
		// Files.mismatch returns -1 only for identical files, so dithering must change the bytes
		// of the 8-bit image.
		assertNotEquals(Files.mismatch(new File(out, "b8.bmp").toPath(), new File(out, "b8d.bmp").toPath()), -1L);
	}

	/** Closing the progress window asks first: No keeps the download going, Yes cancels it. */
	@Test
	public void closingAsksFirst() throws Exception {
		start("");
		// Without the tile server the download waits for it.
		stub.stop();
		Gui.press(Gui.button(frame, JButton.class, "Start"));
		Gui.choose(new File(out, "area"));
		JDialog d = Gui.dialog(w -> "Dowload".equals(w.getTitle()), "the download dialog");
		// Posting WINDOW_CLOSING to the system event queue is what the window's close button does.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
		assertEquals("Do you can to cancel download?", Gui.answer("No"));
		// An empty event-thread task runs after the events already queued, so isShowing reflects
		// the No answer.
		Gui.onEdt(() -> {});
		assertTrue(d.isShowing());
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
		Gui.answer("Yes");
		Gui.waitFor(() -> !d.isShowing(), "the cancelled download to end");
		// After Yes no .map file is left for the cancelled download.
		assertFalse(new File(out, "area.map").exists());
	}

	/** The first row near y, within 4 px, whose pixel at x is the red of the GPX tracks. */
	static int redRow(BufferedImage img, int x, int y) {
		// Checks row y twice at dy 0, then y - 1, y + 1 and so on out to 4 rows; the mask drops
		// alpha so only pure red counts. Every checked row must lie inside the image, as getRGB
		// throws otherwise; -1 means no red row was found.
		for (int dy = 0; dy <= 4; dy++)
			for (int row : new int[] {y - dy, y + dy})
				if ((img.getRGB(x, row) & 0xFFFFFF) == 0xFF0000)
					return row;
		return -1;
	}

	@Test
	public void tracksAreDrawnAndFixMapsMakesLatitudeLinear() throws Exception {
		// A 20 by 40 degree area, 60N to 20N and 5W to 15E, at zoom 6 written as .bmp.
		start("<SaveFormat>1</SaveFormat>\n<TopLeft>(60.0 ; -5.0)</TopLeft>\n<BottomRight>(20.0 ; 15.0)</BottomRight>\n<GrapZoomLevel>6</GrapZoomLevel>\n");
		File gpx = new File(out, "line.gpx");
		// A level track at latitude 40 from longitude 0 to 10; its midpoint, longitude 5, is the
		// column checked.
		Files.writeString(gpx.toPath(), "<gpx><trk><trkseg><trkpt lat=\"40.0\" lon=\"0.0\"></trkpt>"
				+ "<trkpt lat=\"40.0\" lon=\"10.0\"></trkpt></trkseg></trk></gpx>");
		Gui.press(Gui.menu(frame, "Track", "Load"));
		Gui.choose(gpx);
		Gui.waitFor(() -> Gui.menu(frame, "Track", "Clear All").isEnabled(), "the track");
		download("track");
		BufferedImage img = ImageIO.read(new File(out, "track.bmp"));
		GPSPoint_t tl = new GPSPoint_t(60.0, -5.0), line = new GPSPoint_t(40.0, 5.0), br = new GPSPoint_t(20.0, 15.0);
		// GM units times 256 give pixels: at zoom 6 a tile spans 5.625 degrees, so the 10 degrees
		// from 5W to 5E is about 455 px.
		int x = (int) ((line.getGMX(6) - tl.getGMX(6)) * 256);
		int mercator = (int) ((line.getGMY(6) - tl.getGMY(6)) * 256);
		// Latitude 40 lies halfway between 60 and 20, so on a map linear in latitude it sits at
		// half the height.
		int linear = (int) (0.5 * (br.getGMY(6) - tl.getGMY(6)) * 256);
		// The Mercator row lies over 20 px below the linear one, far more than the 4 px window of
		// redRow, so the two cases cannot be confused.
		assertTrue(mercator - linear > 20);
		assertTrue("track on the Mercator row", Math.abs(redRow(img, x, mercator) - mercator) <= 4);

		Gui.config(frame).setFixMaps(true);
		download("fixed");
		img = ImageIO.read(new File(out, "fixed.bmp"));
		assertTrue("track on the linear row", Math.abs(redRow(img, x, linear) - linear) <= 4);
	}
}
