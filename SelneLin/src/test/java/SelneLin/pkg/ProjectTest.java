package SelneLin.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.Test;

/** Job 6: Save project writes the project settings; Load Project brings them back. */
public class ProjectTest {

	@Test
	public void saveThenLoadProject() throws Exception {
		StandIn stub = new StandIn(Gui.tempDir());
		SelneLin_2 frame = Gui.start(stub.home(""));
		try {
			File dir = Gui.tempDir();
			JSlider display = Gui.find(frame, JSlider.class, s -> true);
			JCheckBox split = Gui.find(frame, JCheckBox.class, c -> "Split".equals(c.getText()));
			// Found by its starting text; the same field must show that text again after the load,
			// although the top-left latitude is set to 55 before it.
			JTextField topLat = Gui.find(frame, JTextField.class, t -> t.getText().equals("50.000000"));
			Gui.onEdt(() -> {
				display.setValue(9);
				split.doClick();
				Gui.menu(frame, "Main Display", "Yahoo - Satellite").doClick();
				Gui.menu(frame, "Sub Display", "Google - Road").doClick();
			});
			Gui.press(Gui.menu(frame, "Project", "Save project"));
			Gui.choose(new File(dir, "trip"));
			assertEquals("Project saved!", Gui.answer("OK"));
			// Only "trip" was chosen, so the test relies on the extension being added on save.
			String saved = Files.readString(new File(dir, "trip.nmv").toPath());
			assertTrue(saved, saved.contains("<DisplayType>789</DisplayType>") && saved.contains("<Split>true</Split>")
					&& saved.contains("<TopLeft>(50.000000 ; -5.000000)</TopLeft>"));
			// The proxy lines written by home() are general settings and must stay out of the
			// project file.
			assertFalse("no general settings in a project", saved.contains("<ProxyList>"));

			Gui.onEdt(() -> {
				display.setValue(3);
				split.doClick();
				Gui.menu(frame, "Main Display", "OpenStreetMap").doClick();
				Gui.config(frame).getTopLeft().setLatitude(55.0);
			});
			Gui.press(Gui.menu(frame, "Project", "Load Project"));
			Gui.choose(new File(dir, "trip.nmv"));
			assertEquals("Project loaded!", Gui.answer("OK"));
			assertEquals(9, display.getValue());
			assertTrue(split.isSelected());
			assertTrue(Gui.button(frame.getJMenuBar(), JRadioButtonMenuItem.class, "Yahoo - Satellite").isSelected());
			assertTrue(Gui.menu(frame, "Sub Display", "Google - Road").isSelected());
			assertEquals("50.000000", topLat.getText());

			Gui.press(Gui.menu(frame, "Project", "Load Project"));
			Gui.choose(new File(dir, "missing.nmv"));
			assertEquals("Unable to load Project!", Gui.answer("OK"));
		} finally {
			Gui.close(frame);
			stub.stop();
		}
	}
}
