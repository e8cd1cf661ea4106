/*
 * Loads track files through the Track menu and checks what the program builds from them and what
 * it does with them. The GPX test counts tracks, segments and points, checks that the track items
 * are enabled only while tracks exist, reads the panel's pixels to find the info box of a hovered
 * point, and checks the centre, area and zoom taken from the tracks' bounds. The NGT test checks
 * how points are cut into segments and that unreadable files give an error message.
 */
package SelneLin.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 8: GPX and NGT tracks are loaded, drawn, cleared, and used to move the view. */
public class TracksTest {
	StandIn stub;
	SelneLin_2 frame;
	DisplayPanel_t panel;
	File dir;

	/**
	 * Two tracks: the first with two segments of two points, the second with one segment of two
	 * points, six points in all. Latitudes run from 45.0 to 46.6 and longitudes from 1.0 to 3.5.
	 */
	static final String GPX = "<gpx><trk><name>a</name><trkseg>"
			+ "<trkpt lat=\"46.0\" lon=\"1.0\"><ele>120.5</ele><speed>3.5</speed></trkpt><trkpt lat=\"46.2\" lon=\"1.5\"></trkpt></trkseg>"
			+ "<trkseg><trkpt lat=\"46.4\" lon=\"2.0\"></trkpt><trkpt lat=\"46.6\" lon=\"2.5\"></trkpt></trkseg></trk>"
			+ "<trk><trkseg><trkpt lat=\"45.0\" lon=\"3.0\"></trkpt><trkpt lat=\"45.5\" lon=\"3.5\"></trkpt></trkseg></trk></gpx>";

	@Before
	public void setUp() throws Exception {
		stub = new StandIn(Gui.tempDir());
		frame = Gui.start(stub.home("<DisplayType>12</DisplayType>\n"));
		panel = Gui.find(frame, DisplayPanel_t.class, p -> true);
		dir = Gui.tempDir();
	}

	@After
	public void tearDown() throws Exception {
		Gui.close(frame);
		stub.stop();
	}

	/**
	 * Writes the content to the temporary folder and picks it in the Track Load chooser; callers
	 * wait for the result themselves.
	 */
	void load(String name, String content) throws Exception {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), content);
		Gui.press(Gui.menu(frame, "Track", "Load"));
		Gui.choose(file);
	}

	/** White pixels of the panel within 80 px above and right of a point: the info box. */
	int white(int x, int y) throws Exception {
		BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		Gui.onEdt(() -> panel.paint(img.getGraphics()));
		int n = 0;
		// Scans a 74 by 74 square, x+6 to x+79 and y-80 to y-7, so the point must lie at least 80
		// px from the top and right edges of the panel, or getRGB throws.
		for (int i = x + 6; i < x + 80; i++)
			for (int j = y - 80; j < y - 6; j++)
				if ((img.getRGB(i, j) & 0xFFFFFF) == 0xFFFFFF)
					n++;
		return n;
	}

	@Test
	public void gpxTracksMenusAndPointBox() throws Exception {
		JMenuItem clear = Gui.menu(frame, "Track", "Clear All");
		String[] items = {"Clear All", "Center on tracks", "Zoom on tracks", "Select area from track"};
		for (String item : items)
			assertFalse(item, Gui.menu(frame, "Track", item).isEnabled());
		load("two.gpx", GPX);
		Gui.waitFor(clear::isEnabled, "the tracks");
		for (String item : items)
			assertTrue(item, Gui.menu(frame, "Track", item).isEnabled());
		assertEquals(2, Gui.tracks(frame).size());
		assertEquals(2, Gui.tracks(frame).get(0).size());
		assertEquals(6, Gui.tracks(frame).nbPoint());

		// The box of the track point under the pointer.
		GPSPoint_t first = Gui.tracks(frame).get(0).get(0).get(0);
		Gui.onEdt(panel::ForceRepaint);
		int x = first.getDispX(), y = first.getDispY();
		// Without hover few pixels are white. Hovering 2 px from the point must whiten over 1000
		// of the 5476 pixels.
		assertTrue(white(x, y) < 300);
		Gui.onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, x + 2, y + 2, 0, false)));
		assertTrue(white(x, y) > 1000);

		Gui.onEdt(Gui.menu(frame, "Track", "Center on tracks")::doClick);
		// Centre of the bounds: (45.0 + 46.6) / 2 = 45.8 and (1.0 + 3.5) / 2 = 2.25.
		assertEquals(45.8, Gui.config(frame).getDisplayCenter().getLatitude(), 1e-9);
		assertEquals(2.25, Gui.config(frame).getDisplayCenter().getLongitude(), 1e-9);

		// The widening is 0.05 × 1.6 = 0.08: north 46.6 + 0.08 = 46.68, west 1.0 − 0.08 = 0.92,
		// south 44.92 and east 3.58, each looked up by its six-decimal text.
		Gui.onEdt(Gui.menu(frame, "Track", "Select area from track")::doClick);
		// Widened by 5% of the smaller span (1.6 degrees of latitude) on each side.
		JTextField[] f = {Gui.find(frame, JTextField.class, t -> t.getText().equals("46.680000")),
				Gui.find(frame, JTextField.class, t -> t.getText().equals("0.920000")),
				Gui.find(frame, JTextField.class, t -> t.getText().equals("44.920000")),
				Gui.find(frame, JTextField.class, t -> t.getText().equals("3.580000"))};
		for (JTextField t : f)
			assertTrue(t != null);

		int before = Gui.config(frame).getDisplayZoomLevel();
		Gui.onEdt(Gui.menu(frame, "Track", "Zoom on tracks")::doClick);
		// Fitting the tracks zooms in from the default view, while the centre stays on the tracks.
		assertTrue(Gui.config(frame).getDisplayZoomLevel() > before);
		assertEquals(45.8, Gui.config(frame).getDisplayCenter().getLatitude(), 1e-9);

		Gui.onEdt(clear::doClick);
		// Clearing empties the tracks and disables the items again.
		assertEquals(0, Gui.tracks(frame).nbPoint());
		assertFalse(clear.isEnabled());
	}

	@Test
	public void ngtSegmentsAndUnreadableFiles() throws Exception {
		String ngt = "";
		// lon and lat as fractions of 180 degrees; colour 8 then 5; the third point breaks the track.
		double[][] pts = {{2, 46, 8, 0}, {2.1, 46.1, 8, 0}, {2.2, 46.2, 8, 1}, {2.3, 46.3, 8, 0}, {2.4, 46.4, 8, 0},
				{2.5, 46.5, 5, 0}, {2.6, 46.6, 5, 0}};
		// Each line gives the longitude and then the latitude divided by 180, followed by the
		// break flag and the colour index as integers.
		for (double[] p : pts)
			ngt += "GPSMap|Trace|Trc0|" + p[0] / 180 + "|" + p[1] / 180 + "|10.5|150.0|90|0.9|1|" + (int) p[3] + "|"
					+ (int) p[2] + "|40000.5|\n";
		load("walk.ngt", "header\n" + ngt);
		Gui.waitFor(() -> Gui.menu(frame, "Track", "Clear All").isEnabled(), "the track");
		Track_t track = Gui.tracks(frame).get(0);
		// Seven points give 3 + 2 + 2: the break flag on the third point closes the first segment
		// after that point, and the change of colour from 8 to 5 starts the third.
		assertEquals(3, track.size());
		assertEquals(3, track.get(0).size());
		assertEquals(2, track.get(1).size());
		assertEquals(5, track.get(2).getColorIdx());
		// The second segment starts at the fourth point, whose latitude is 46.3.
		assertEquals(46.3, track.get(1).get(0).getLatitude(), 1e-9);

		load("notes.txt", "nothing");
		// A plain text file gives a message that starts with the folder's path.
		assertTrue(Gui.answer("OK").startsWith("Unable to load " + dir));
		load("bad.ngt", "GPSMap|Trace|Trc0|x|y|\n");
		// Fields that are not numbers make the load fail too, with a message ending in the file's
		// name.
		assertTrue(Gui.answer("OK").endsWith("bad.ngt"));
	}
}
