package SelneLin.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JSlider;
import javax.swing.JToggleButton;

import org.junit.Test;

/** Job 3: drag, wheel, display slider, Zoom + and double click move the view. */
public class NavigateTest {

	@Test
	public void panZoomAndCentre() throws Exception {
		StandIn stub = new StandIn(Gui.tempDir());
		SelneLin_2 frame = Gui.start(stub.home("<DisplayType>12</DisplayType>\n"));
		try {
			DisplayPanel_t panel = Gui.find(frame, DisplayPanel_t.class, p -> true);
			JSlider display = Gui.find(frame, JSlider.class, s -> true);
			GPSPoint_t centre = Gui.config(frame).getDisplayCenter();
			int cx = panel.getWidth() / 2, cy = panel.getHeight() / 2;
			// Both axes are read at level 6, so the drag below can be checked in one unit: 128 px
			// shows as 0.5 and 64 px as 0.25, which is 256 px per unit at this level.
			double gmx = centre.getGMX(6), gmy = centre.getGMY(6);

			// Dragging 128 px left and 64 px up moves the view right and down by that much.
			Gui.mouse(panel, MouseEvent.MOUSE_PRESSED, cx, cy, 1);
			// A stop on the way must not change the result: only the offset from press to release
			// counts.
			Gui.mouse(panel, MouseEvent.MOUSE_DRAGGED, cx - 100, cy - 50, 1);
			Gui.mouse(panel, MouseEvent.MOUSE_DRAGGED, cx - 128, cy - 64, 1);
			Gui.mouse(panel, MouseEvent.MOUSE_RELEASED, cx - 128, cy - 64, 1);
			assertEquals(gmx + 0.5, centre.getGMX(6), 1e-6);
			assertEquals(gmy + 0.25, centre.getGMY(6), 1e-6);

			// A rotation of -2 is two notches toward the user, which zooms in two levels, from 6
			// to 8.
			Gui.onEdt(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, cx, cy, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -2)));
			// The slider runs one below the zoom level: 7 is level 8, and the 4 set next is level
			// 5.
			assertEquals(7, display.getValue());
			assertEquals(8, Gui.config(frame).getDisplayZoomLevel());
			Gui.onEdt(() -> display.setValue(4));
			assertEquals(5, Gui.config(frame).getDisplayZoomLevel());

			// Zoom + then a click: centred on the clicked point, one level deeper, once.
			JToggleButton zoomUp = Gui.button(frame, JToggleButton.class, "Zoom +");
			Gui.onEdt(zoomUp::doClick);
			GPSPoint_t clicked = new GPSPoint_t();
			// Taken before the press, at the current level 5, because the click itself moves and
			// zooms the view.
			clicked.setFromGM(panel.getGMXFromX(cx + 256), panel.getGMYFromY(cy), 5);
			Gui.mouse(panel, MouseEvent.MOUSE_PRESSED, cx + 256, cy, 1);
			Gui.mouse(panel, MouseEvent.MOUSE_RELEASED, cx + 256, cy, 1);
			assertEquals(5, display.getValue());
			assertFalse(zoomUp.isSelected());
			assertEquals(clicked.getLongitude(), centre.getLongitude(), 1e-9);
			// Zoom + is released after one use, so a second click on the same spot leaves the
			// level at 5.
			Gui.mouse(panel, MouseEvent.MOUSE_PRESSED, cx + 256, cy, 1);
			Gui.mouse(panel, MouseEvent.MOUSE_RELEASED, cx + 256, cy, 1);
			assertEquals(5, display.getValue());

			// A double click centres the view, on the track point under the pointer.
			File gpx = new File(Gui.tempDir(), "p.gpx");
			Files.writeString(gpx.toPath(), "<gpx><trk><trkseg><trkpt lat=\"44.0\" lon=\"3.0\"></trkpt>"
					+ "<trkpt lat=\"45.0\" lon=\"5.0\"></trkpt></trkseg></trk></gpx>");
			Gui.press(Gui.menu(frame, "Track", "Load"));
			Gui.choose(gpx);
			Gui.waitFor(() -> Gui.menu(frame, "Track", "Clear All").isEnabled(), "the track");
			Gui.onEdt(panel::ForceRepaint);
			GPSPoint_t point = Gui.tracks(frame).get(0).get(0).get(0);
			int px = point.getDispX(), py = point.getDispY();
			// A click count of 2 makes this a double click, 5 px right of and 5 px above the first
			// track point.
			Gui.mouse(panel, MouseEvent.MOUSE_CLICKED, px + 5, py - 5, 2);
			// Snapped to the point, not to the click 5 px away (0.22 degree at zoom 6).
			assertEquals(44.0, centre.getLatitude(), 0.05);
			assertEquals(3.0, centre.getLongitude(), 0.05);
			double lon = centre.getLongitude();
			Gui.mouse(panel, MouseEvent.MOUSE_CLICKED, cx + 100, cy, 2);
			// 100 px at 256 × 32 px per full turn of longitude gives about 4.39 degrees, the same
			// scale as the 0.22 degree for 5 px above.
			assertEquals(lon + 100 * 360.0 / 256 / 32, centre.getLongitude(), 0.01);
		} finally {
			Gui.close(frame);
			stub.stop();
		}
	}
}
