/*
 * Opens the Configuration dialog from the Project menu, edits its fields on the event thread, and
 * checks that OK applies the values to the running program while Cancel discards them. Two StandIn
 * instances run: the proxies are pointed at the second, whose SelneLin.url holds a changed tile
 * template, so requests for that template and tiles in the new cache folder show the new settings
 * at work. Fields are found by the label just before them in their container.
 */
package SelneLin.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.Test;

/** Job 7: the Configuration dialog edits the general settings, and they take effect. */
public class ConfigurationTest {

	/**
	 * press queues the click, so this thread is free to wait for the modal dialog it opens.
	 */
	static JDialog open(SelneLin_2 frame) throws Exception {
		Gui.press(Gui.menu(frame, "Project", "Configuration"));
		return Gui.dialog(d -> "Configuration".equals(d.getTitle()), "the Configuration dialog");
	}

	/** The text field after the label with the given text. */
	static JTextField field(JDialog d, String label) {
		// Depends on layout order: the field must come right after its JLabel in the same parent.
		// The loop starts at 1 so all[i - 1] exists, a field first in its parent never matches,
		// and find returns null when no label matches.
		return Gui.find(d, JTextField.class, t -> {
			java.awt.Component[] all = t.getParent().getComponents();
			for (int i = 1; i < all.length; i++)
				if (all[i] == t && all[i - 1] instanceof javax.swing.JLabel)
					return label.equals(((javax.swing.JLabel) all[i - 1]).getText());
			return false;
		});
	}

	@Test
	public void okAppliesCancelKeeps() throws Exception {
		StandIn first = new StandIn(Gui.tempDir());
		StandIn second = new StandIn(Gui.tempDir());
		Files.writeString(new File(second.Folder, "SelneLin.url").toPath(),
				"<UrlVersion0>http://changed.example/kh.jpg?x=*GMX*&y=*GMY*&z=*ZM*</UrlVersion0>");
		SelneLin_2 frame = Gui.start(first.home(""));
		try {
			Gui.waitFor(() -> first.count("kh.jpg") > 0, "the first tiles");
			File cache = Gui.tempDir();

			JDialog d = open(frame);
			JTextField cacheField = field(d, "Cache folder");
			// The field opens with the cache path currently in the configuration.
			assertEquals(Gui.config(frame).getCachePath(), cacheField.getText());
			// A folder that does not exist is refused when leaving the field.
			Gui.onEdt(() -> cacheField.setText(new File(cache, "none").getPath()));
			// invokeLater keeps the refusal message, a modal dialog, from blocking this thread;
			// answer then waits for it, presses OK and returns its text.
			java.awt.EventQueue.invokeLater(() -> cacheField.getInputVerifier().shouldYieldFocus(cacheField));
			assertTrue(Gui.answer("OK").endsWith("does not exists"));
			// Every edit and the OK click run in one event-thread task, so all fields are set
			// before OK reads them.
			Gui.onEdt(() -> {
				cacheField.setText(cache.getPath());
				field(d, "Proxy list (host:port ...)").setText("127.0.0.1:" + second.Port);
				field(d, "Main proxy (host:port)").setText("127.0.0.1:" + second.Port);
				// The two combo boxes are told apart by item count alone: 3 items for the display,
				// 4 for the save format.
				Gui.find(d, JComboBox.class, c -> c.getItemCount() == 3).setSelectedIndex(Tools.DISPLAY_MARINE);
				Gui.find(d, JComboBox.class, c -> c.getItemCount() == 4).setSelectedIndex(GMImage_t.SAVEFORMAT_BMP8);
				Gui.button(d, JButton.class, "OK").doClick();
			});
			// Exactly one fetch of SelneLin.url through the new proxy after OK.
			Gui.waitFor(() -> second.count("/Download/SelneLin.url") == 1, "the templates from the download site");
			Gui.waitFor(() -> second.count("http://changed.example/kh.jpg?x=") > 0, "tiles from the new template");
			Gui.waitFor(() -> new File(cache, "GM/kh/06").isDirectory(), "tiles in the new cache folder");
			// With the marine display chosen, 1.852 reads as 1.0nd; 1.852 is the number of
			// kilometres in a nautical mile.
			assertEquals("1.0nd", Tools.formatSpeed(1.852f));
			assertEquals(".bmp", Gui.config(frame).getSaveFormatExt());

			// Cancel leaves the settings as they were.
			JDialog again = open(frame);
			JTextField proxies = field(again, "Proxy list (host:port ...)");
			Gui.onEdt(() -> proxies.setText("127.0.0.1:1"));
			// onEdt waits for the click to finish, so the checks below see the state after Cancel.
			Gui.onEdt(Gui.button(again, JButton.class, "Cancel")::doClick);
			assertEquals("127.0.0.1:" + second.Port, Gui.config(frame).getProxyListAsText());
			assertFalse(again.isShowing());
		} finally {
			Gui.close(frame);
			first.stop();
			second.stop();
		}
	}
}
