/*
 * Drives the whole main window on a temporary home folder. Each test starts the frame, finds
 * widgets with Gui.find, acts on them on the event thread, then checks the corner fields, the
 * labels and the Config_t values. setUp and tearDown pair each start with Gui.close and stub.stop,
 * so no frame outlives its test. The expected corners and sizes follow from the defaults in
 * Config_t: 50/-5 to 42/8, with display centre 46/2 at zoom 6.
 */
package SelneLin.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 4: selecting the area, by mouse and by the corner fields; its zoom, size and split. */
public class AreaTest {
	StandIn stub;
	SelneLin_2 frame;
	DisplayPanel_t panel;

	@Before
	public void setUp() throws Exception {
		stub = new StandIn(Gui.tempDir());
		frame = Gui.start(stub.home(""));
		// The first DisplayPanel_t found; the mouse drags in selectByMouseThenZoomOnIt are sent to
		// it.
		panel = Gui.find(frame, DisplayPanel_t.class, p -> true);
	}

	@After
	public void tearDown() throws Exception {
		Gui.close(frame);
		stub.stop();
	}

	/**
	 * The corner fields are the text fields that have an input verifier, in search order: top
	 * latitude, left longitude, bottom latitude, right longitude, as the assertions use them. The
	 * predicate always returns false so that the search visits every field; a fifth verified field
	 * would overflow the array.
	 */
	JTextField[] fields() {
		JTextField[] f = new JTextField[4];
		// A one-element array, so that the lambda can advance the index.
		int[] i = {0};
		Gui.find(frame, JTextField.class, t -> {
			if (t.getInputVerifier() != null)
				f[i[0]++] = t;
			return false;
		});
		return f;
	}

	/** Types a value and leaves the field, as the focus change runs the verifier first. */
	void type(JTextField f, String value) {
		// Posted with invokeLater because a refused value opens a modal message, which Gui.answer
		// then closes from the test thread.
		java.awt.EventQueue.invokeLater(() -> {
			f.setText(value);
			// A refused value keeps the focus in the field and leaves the config unchanged.
			if (f.getInputVerifier().shouldYieldFocus(f))
				Gui.leave(f);
		});
	}

	String label(String start) {
		JLabel l = Gui.find(frame, JLabel.class, t -> t.getText() != null && t.getText().matches(start));
		return l == null ? null : l.getText();
	}

	@Test
	public void selectByMouseThenZoomOnIt() throws Exception {
		JToggleButton select = Gui.button(frame, JToggleButton.class, "Select Area");
		Gui.onEdt(select::doClick);
		int cx = panel.getWidth() / 2, cy = panel.getHeight() / 2;
		// The drag runs from one tile below and right back to the centre, so the ordering of the
		// corners brings the centre out as the top-left corner.
		Gui.mouse(panel, MouseEvent.MOUSE_PRESSED, cx + 256, cy + 256, 1);
		Gui.mouse(panel, MouseEvent.MOUSE_DRAGGED, cx + 100, cy + 200, 1);
		Gui.mouse(panel, MouseEvent.MOUSE_DRAGGED, cx, cy, 1);
		Gui.mouse(panel, MouseEvent.MOUSE_RELEASED, cx, cy, 1);
		// Releasing the mouse ends the selection and releases the toggle button.
		assertFalse(select.isSelected());
		JTextField[] f = fields();
		// At zoom 6 a tile spans 11.25 degrees of longitude; the corners are ordered.
		assertEquals(46.0, Double.parseDouble(f[0].getText()), 0.01);
		assertEquals(2.0, Double.parseDouble(f[1].getText()), 0.01);
		assertEquals(2.0 + 11.25, Double.parseDouble(f[3].getText()), 0.01);
		assertTrue(Double.parseDouble(f[2].getText()) < 40);
		// One tile at the download zoom 9 (8 times as many pixels as at zoom 6) is 2048 px.
		assertEquals("2048 X", label("\\d+ X \\d+").substring(0, 6));

		JSlider display = Gui.find(frame, JSlider.class, s -> true);
		Gui.onEdt(Gui.button(frame, JButton.class, "Area")::doClick);
		assertEquals(6, display.getValue());
		// The Area button keeps zoom 6 and centres the display on the middle of the selection,
		// half a tile to the right of longitude 2.
		assertEquals(2.0 + 11.25 / 2, Gui.config(frame).getDisplayCenter().getLongitude(), 0.01);
	}

	@Test
	public void cornerFieldsRefuseInvalidValues() throws Exception {
		JTextField[] f = fields();
		type(f[0], "95");
		assertTrue(Gui.answer("OK").startsWith("Invalid value ( should be from -90.0 to 90.0"));
		type(f[1], "east");
		assertTrue(Gui.answer("OK").startsWith("Invalid value ( should be a number"));
		// Both refused values left the top-left corner at its defaults.
		assertEquals(50.0, Gui.config(frame).getTopLeft().getLatitude(), 0);
		assertEquals(-5.0, Gui.config(frame).getTopLeft().getLongitude(), 0);

		// A valid value that swaps the corners: they are ordered again.
		type(f[2], "52");
		Gui.waitFor(() -> Gui.config(frame).getTopLeft().getLatitude() == 52.0, "the new corner");
		assertEquals("52.000000", f[0].getText());
		assertEquals("50.000000", f[2].getText());
	}

	@Test
	public void sizeMemoryAndSplitLabels() throws Exception {
		// 13 degrees by 8 at zoom 9 (256 tiles of 256 px around the world).
		assertEquals("2366 X 2101", label("\\d+ X \\d+"));
		assertEquals("14.2 Mb", label(".* Mb"));
		// The split width field, which stays disabled while Split is off.
		JTextField w = Gui.find(frame, JTextField.class, t -> t.getText().equals("2000") && !t.isEnabled());
		Gui.onEdt(Gui.find(frame, JCheckBox.class, c -> "Split".equals(c.getText()))::doClick);
		assertTrue(w.isEnabled());
		// At the 2000 px limit, 2366 becomes 2 parts of 1183 and 2101 becomes 2 parts of 1051,
		// rounded up; four pieces of 14.2 / 4 = 3.55 Mb.
		assertEquals("2x1183 X 2x1051", label("\\d+x\\d+ X \\d+x\\d+"));
		assertEquals("14.2 Mb / 4x3.55 Mb", label(".* Mb"));
		Gui.onEdt(() -> {
			w.setText("1000");
			// Leaving the field commits the new width.
			Gui.leave(w);
		});
		// A 1000 px width needs 3 parts: 2366 / 3 is about 788.7, shown as 789.
		assertEquals("3x789 X 2x1051", label("\\d+x\\d+ X \\d+x\\d+"));
		JSlider download = Gui.find(frame, JSlider.class, s -> s.getValue() == 8);
		// One zoom level down halves the total size: 2366 / 2 = 1183, and 2101 / 2 = 1050.5, shown
		// as 1050.
		Gui.onEdt(() -> download.setValue(7));
		assertEquals("1183 X 1050", label("\\d+ X \\d+"));
	}
}
