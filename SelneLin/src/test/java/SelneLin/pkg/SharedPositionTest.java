package SelneLin.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

/** Job 11: the shared-position list, the display of the positions and following them. */
public class SharedPositionTest {

	static final String SERVICE = "http://nonishared.example/nonishared/?action=";

	/**
	 * Publishes a position as a phone would. The key is sent as given, so callers must URL-encode
	 * it, and more adds lat, lon, speed, gray or stop parameters.
	 */
	static void publish(StandIn stub, String id, String key, String more) throws Exception {
		stub.ask(SERVICE + "position.set&id0=" + id + "&crypt0=" + key + more);
	}

	static JDialog openList(SelneLin_2 frame) throws Exception {
		Gui.press(Gui.menu(frame, "Shared position", "Shared position list"));
		return Gui.dialog(d -> "Shared positions".equals(d.getTitle()), "the list");
	}

	/** Fills the three fields of the list dialog (name, ID, key) and presses the button. */
	static void fill(JDialog d, String name, String id, String key, String button) throws Exception {
		// Collects into f every field outside the pseudo field's container, in the order the
		// search visits them; the predicate only collects and always answers false. Exactly three
		// such fields are expected: a fourth overflows the array, and fewer leave nulls that fail
		// in the setText calls.
		JTextField[] f = new JTextField[3];
		int[] i = {0};
		Gui.find(d, JTextField.class, t -> {
			// The first field found with an always-true test is the pseudo field, the same one
			// listDialog takes, so its parent marks the part of the dialog to skip.
			if (t.getParent() != Gui.find(d, JTextField.class, x -> true).getParent())
				f[i[0]++] = t;
			return false;
		});
		Gui.onEdt(() -> {
			f[0].setText(name);
			f[1].setText(id);
			f[2].setText(key);
		});
		Gui.press(Gui.button(d, JButton.class, button));
	}

	@Test
	public void listDialog() throws Exception {
		StandIn stub = new StandIn(Gui.tempDir());
		File home = stub.home("");
		SelneLin_2 frame = Gui.start(home);
		SharedPositionManager_t mgr = Gui.config(frame).getSharedPosMgr();
		try {
			publish(stub, "P1", "k1", "&lat=46.2&lon=2.3");
			publish(stub, "P2", "cl%C3%A9", "");

			// Display with no position: the message, the list, and the item unticks.
			JCheckBoxMenuItem display = (JCheckBoxMenuItem) Gui.menu(frame, "Shared position", "Display shared position");
			// With an empty list the program asks for a position and opens the list dialog; once
			// that dialog is closed the menu item must turn itself off.
			Gui.press(display);
			assertEquals("You have to setup at least one shared position!", Gui.answer("OK"));
			Gui.onEdt(Gui.button(Gui.dialog(d -> "Shared positions".equals(d.getTitle()), "the list"), JButton.class, "Close")::doClick);
			Gui.waitFor(() -> !display.getState(), "the item to untick");

			JDialog d = openList(frame);
			JTextField pseudo = Gui.find(d, JTextField.class, t -> true);
			Gui.onEdt(() -> pseudo.setText("alice"));
			Gui.onEdt(Gui.button(d, JButton.class, "Set pseudo")::doClick);
			assertEquals("R1", mgr.getId());
			Gui.onEdt(() -> pseudo.setText("alicia"));
			Gui.onEdt(Gui.button(d, JButton.class, "Set pseudo")::doClick);
			// A second pseudo keeps the reader ID and renames it on the service; exactly one such
			// request must be sent.
			Gui.waitFor(() -> stub.count("action=sys.reader.setId&rid=R1&name=alicia") == 1, "the new pseudo");

			fill(d, "Bob", "P1", "k1", "Add");
			// The size is polled, since the entry may appear only after the press returns.
			Gui.waitFor(() -> mgr.size() == 1, "the first position");
			fill(d, "Bob again", "P1", "k1", "Add");
			assertEquals("ID P1 is already in the list!", Gui.answer("OK"));
			fill(d, "Nobody", "P9", "k9", "Add");
			assertEquals("Invalid shared position P9: Unknown ID", Gui.answer("OK"));
			// A name is needed: the settings drop an entry without one.
			fill(d, " ", "P2", "clé", "Add");
			assertEquals("The name is missing!", Gui.answer("OK"));
			// The entry with the blank name must not have been added.
			assertEquals(1, mgr.size());
			fill(d, "Carol", "P2", "clé", "Add");
			Gui.waitFor(() -> mgr.size() == 2, "the second position");

			// Rows run newest first: row 0 is Carol.
			JTable table = Gui.find(d, JTable.class, t -> true);
			// The manager holds Bob then Carol and the table shows them reversed, so table row 0
			// is manager index 1, as the next wait shows.
			assertEquals("Carol", table.getValueAt(0, 0));
			Gui.onEdt(() -> table.setRowSelectionInterval(0, 0));
			fill(d, "Caro", "P2", "clé", "Update");
			Gui.waitFor(() -> "Caro".equals(mgr.get(1).getName()), "the edit");
			Gui.onEdt(() -> table.setRowSelectionInterval(0, 0));
			// Moving Carol's entry to P1 would duplicate Bob's ID, so the update is refused.
			fill(d, "Caro", "P1", "k2", "Update");
			assertEquals("ID P1 is already in the list!", Gui.answer("OK"));
			// Row 1 is Bob (P1). Removing it shrinks the list at once, while the request telling
			// the service to stop following P1 is only waited for.
			Gui.onEdt(() -> table.setRowSelectionInterval(1, 1));
			Gui.onEdt(Gui.button(d, JButton.class, "Remove")::doClick);
			assertEquals(1, mgr.size());
			Gui.waitFor(() -> stub.count("action=position.clear&rid=R1&id0=P1") == 1, "the service told");
			Gui.onEdt(Gui.button(d, JButton.class, "Close")::doClick);

			// The list is kept in the settings, its key encrypted, accented letters included.
			Gui.config(frame).save();
			String saved = Files.readString(new File(home, "SelneLin.cfg").toPath());
			assertTrue(saved, saved.contains("<Pseudo>alicia</Pseudo>") && saved.contains("<ReaderId>R1</ReaderId>")
					&& saved.contains("<name>Caro</name><id>P2</id>") && !saved.contains("<crypt>clé</crypt>"));
			Config_t again = new Config_t();
			again.load(new File(home, "SelneLin.cfg").getPath());
			// A fresh configuration read from the same file gives back the typed key; index 0 is
			// Caro because Bob was removed.
			assertEquals("clé", again.getSharedPosMgr().get(0).getCrypt());
		} finally {
			Gui.close(frame);
			stub.stop();
		}
	}

	/** More than ten positions are asked for ten at a time, each batch with its own IDs only. */
	@Test
	public void batchesOfTen() throws Exception {
		StandIn stub = new StandIn(Gui.tempDir());
		// The reader ID is obtained before start so the settings can name it and no pseudo step is
		// needed.
		String rid = Tools.getTag(stub.ask(SERVICE + "sys.reader.getId&name=bob"), "rid");
		String list = "";
		// Eleven positions, each with a longitude equal to its number, so index 10 is P11 at
		// longitude 11.
		for (int i = 1; i <= 11; i++) {
			publish(stub, "P" + i, "k", "&lat=45&lon=" + i);
			// Keys are stored encrypted in the settings, as the program itself writes them.
			list += "<sharedpos><name>N" + i + "</name><id>P" + i + "</id><crypt>" + new PassCrypt_t().encrypt("k") + "</crypt></sharedpos>";
		}
		SelneLin_2 frame = Gui.start(stub.home("<Pseudo>bob</Pseudo>\n<ReaderId>" + rid + "</ReaderId>\n<SharedPositions>" + list + "</SharedPositions>\n"));
		SharedPositionManager_t mgr = Gui.config(frame).getSharedPosMgr();
		try {
			Gui.press(Gui.menu(frame, "Shared position", "Display shared position"));
			Gui.waitFor(() -> mgr.get(10).getGPSPoint().isStatusFlag(GPSPoint_t.GPS_COORD_FIXED), "the eleventh position");
			assertEquals(11.0, mgr.get(10).getGPSPoint().getLongitude(), 1e-9);
			// P11 must be asked as the first ID of its own request, so it was not sent together
			// with the first ten.
			Gui.waitFor(() -> stub.count("action=position.get&rid=" + rid + "&id0=P11&crypt0=k") > 0, "the second batch alone");
			Gui.onEdt(Gui.menu(frame, "Shared position", "Display shared position")::doClick);
		} finally {
			Gui.close(frame);
			stub.stop();
		}
	}

	@Test
	public void displayAndFollow() throws Exception {
		StandIn stub = new StandIn(Gui.tempDir());
		String rid = Tools.getTag(stub.ask(SERVICE + "sys.reader.getId&name=bob"), "rid");
		publish(stub, "P1", "k1", "&lat=46.3&lon=2.3");
		// P2 also has a speed. P3 is published with k3, while the list below holds a different key
		// for it.
		publish(stub, "P2", "k2", "&lat=45.7&lon=1.7&speed=12");
		publish(stub, "P3", "k3", "&lat=45.0&lon=1.0");
		PassCrypt_t crypt = new PassCrypt_t();
		String list = "";
		for (String[] p : new String[][] {{"Ann", "P1", "k1"}, {"Ben", "P2", "k2"}, {"Cid", "P3", "wrong"}})
			list += "<sharedpos><name>" + p[0] + "</name><id>" + p[1] + "</id><crypt>" + crypt.encrypt(p[2]) + "</crypt></sharedpos>";
		SelneLin_2 frame = Gui.start(stub.home("<Pseudo>bob</Pseudo>\n<ReaderId>" + rid + "</ReaderId>\n<SharedPositions>" + list
				+ "</SharedPositions>\n<DisplayZoomLevel>15</DisplayZoomLevel>\n<DisplayType>12</DisplayType>\n"));
		SharedPositionManager_t mgr = Gui.config(frame).getSharedPosMgr();
		try {
			Gui.press(Gui.menu(frame, "Shared position", "Display shared position"));
			// Only Cid's key is wrong: its point never gets a fix, while Ann's and Ben's do.
			assertEquals("Shared position Cid (P3) uses an invalid crypt key!", Gui.answer("OK"));
			Gui.waitFor(() -> mgr.get(0).getGPSPoint().isStatusFlag(GPSPoint_t.GPS_COORD_FIXED)
					&& mgr.get(1).getGPSPoint().isStatusFlag(GPSPoint_t.GPS_COORD_FIXED), "the positions");
			assertFalse(mgr.get(2).getGPSPoint().isStatusFlag(GPSPoint_t.GPS_COORD_FIXED));
			assertEquals(45.7, mgr.get(1).getGPSPoint().getLatitude(), 1e-9);

			// Following: the view centres on the positions and zooms out to show both.
			Gui.onEdt(Gui.menu(frame, "Shared position", "Display follow shared positions")::doClick);
			// The centre is the middle of Ann (46.3, 2.3) and Ben (45.7, 1.7), which is (46.0,
			// 2.0); the latitude is allowed a small error and the longitude none.
			assertEquals(46.0, Gui.config(frame).getDisplayCenter().getLatitude(), 0.01);
			assertEquals(2.0, Gui.config(frame).getDisplayCenter().getLongitude(), 1e-9);
			int fit = Gui.config(frame).getDisplayZoomLevel();
			assertTrue(fit < 15);
			DisplayPanel_t panel = Gui.find(frame, DisplayPanel_t.class, p -> true);
			GPSPoint_t ann = mgr.get(0).getGPSPoint();
			Gui.onEdt(panel::ForceRepaint);
			// After a repaint, Ann's screen position must lie inside the panel, so the fitted zoom
			// shows her.
			assertTrue(ann.getDispX() > 0 && ann.getDispX() < panel.getWidth() && ann.getDispY() > 0 && ann.getDispY() < panel.getHeight());
			// Zooming in by hand stops following.
			Gui.onEdt(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
			assertFalse(((JCheckBoxMenuItem) Gui.menu(frame, "Shared position", "Display follow shared positions")).getState());

			// Greyed by the service, then forgotten by it.
			publish(stub, "P2", "k2", "&lat=45.7&lon=1.7&gray=1");
			Gui.waitFor(() -> mgr.get(1).getGPSPoint().isStatusFlag(GPSPoint_t.GPS_COORD_GRAY), "the grey position");
			publish(stub, "P2", "k2", "&stop=1");
			assertEquals("Shared position Ben (P2) is invalid and will be removed from list!", Gui.answer("OK"));
			Gui.waitFor(() -> mgr.size() == 2, "the removal");

			// The key corrected in the list is tried again.
			JDialog d = openList(frame);
			JTable table = Gui.find(d, JTable.class, t -> true);
			// Table row 0 is the newest entry, Cid, which is manager index 1 now that Ben is gone.
			Gui.onEdt(() -> table.setRowSelectionInterval(0, 0));
			fill(d, "Cid", "P3", "k3", "Update");
			// The stored key is now k3 and matches the published one, so the invalid mark is
			// cleared and a fix is expected after the dialog closes.
			Gui.waitFor(() -> !mgr.get(1).isInvalidCrypt(), "the new key");
			Gui.onEdt(Gui.button(d, JButton.class, "Close")::doClick);
			Gui.waitFor(() -> mgr.get(1).getGPSPoint().isStatusFlag(GPSPoint_t.GPS_COORD_FIXED), "the corrected position");

			// A service that cannot be reached greys the points.
			stub.stop();
			Gui.waitFor(() -> ann.isStatusFlag(GPSPoint_t.GPS_COORD_GRAY), "the grey points");
			Gui.onEdt(Gui.menu(frame, "Shared position", "Display shared position")::doClick);
			// Turning the display off clears the fix flag of the points.
			assertFalse(ann.isStatusFlag(GPSPoint_t.GPS_COORD_FIXED));
		} finally {
			Gui.close(frame);
			stub.stop();
		}
	}
}
