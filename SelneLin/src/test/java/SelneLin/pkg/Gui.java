package SelneLin.pkg;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/** Drives the real windows as a user does: finds components, presses them, answers dialogs. */
class Gui {

	static File tempDir() throws Exception {
		File dir = Files.createTempDirectory("selnelin").toFile();
		// deleteOnExit removes a folder only if it is empty at exit. Folders holding files stay.
		dir.deleteOnExit();
		return dir;
	}

	/** Starts the program with its settings in the given home folder, and shows its window. */
	static SelneLin_2 start(File home, String... args) throws Exception {
		// Set before the window is built, so the program finds its settings in this home.
		System.setProperty("user.home", home.getPath());
		AtomicReference<SelneLin_2> frame = new AtomicReference<>();
		// Built and shown on the event thread. invokeAndWait makes sure the frame exists when
		// start returns.
		EventQueue.invokeAndWait(() -> {
			frame.set(new SelneLin_2(args));
			frame.get().setVisible(true);
		});
		return frame.get();
	}

	static void close(JFrame frame) throws Exception {
		// Disposes every window, including dialogs a test left open, so the next test starts with
		// none.
		EventQueue.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/** A field of the window, as the program holds it. */
	static Object field(SelneLin_2 frame, String name) {
		try {
			// Reads a private field by name. Renaming that field makes these helpers throw
			// IllegalStateException.
			java.lang.reflect.Field f = SelneLin_2.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(frame);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Config_t config(SelneLin_2 frame) {
		return (Config_t) field(frame, "Config");
	}

	static TrackMgr_t tracks(SelneLin_2 frame) {
		return (TrackMgr_t) field(frame, "TrackMgr");
	}

	/** Waits until the status line counts no download running or queued. */
	static void idle(SelneLin_2 frame) throws Exception {
		// The label must already read "download on" when this is called, or find returns null.
		javax.swing.JLabel status = find(frame, javax.swing.JLabel.class, l -> l.getText() != null && l.getText().contains("download on"));
		waitFor(() -> status.getText().startsWith("0/0 download"), "the downloads to end");
	}

	/** A press, drag, release or click of the left button on the map. */
	static void mouse(DisplayPanel_t panel, int id, int x, int y, int clicks) throws Exception {
		// Only drags carry BUTTON1_DOWN_MASK, since the button is held then. The event is
		// dispatched on the event thread.
		onEdt(() -> panel.dispatchEvent(new java.awt.event.MouseEvent(panel, id, 0,
				id == java.awt.event.MouseEvent.MOUSE_DRAGGED ? java.awt.event.MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, clicks,
				false, java.awt.event.MouseEvent.BUTTON1)));
	}

	/** Runs the focus-lost handlers of a field, as leaving it does. */
	static void leave(Component c) {
		// Calls the listeners directly without moving focus, so the input verifier does not run.
		for (java.awt.event.FocusListener l : c.getFocusListeners())
			l.focusLost(new java.awt.event.FocusEvent(c, java.awt.event.FocusEvent.FOCUS_LOST));
	}

	static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	static void waitFor(BooleanSupplier cond, String what) throws Exception {
		// Polls every 50 ms for up to 30 s, off the event thread.
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Searches the component tree of root, or with no root the windows on screen. */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
		// A JMenu's items sit in its popup, not among its children. With no root only showing
		// windows are searched. The first match depth-first wins.
		Component[] all = root == null ? Window.getWindows() : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
		for (Component c : all) {
			if (root == null && !c.isShowing())
				continue;
			if (type.isInstance(c) && p.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, p);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
		return find(root, type, b -> text.equals(b.getText()));
	}

	static JMenuItem menu(JFrame frame, String menu, String item) {
		return button(button(frame.getJMenuBar(), JMenu.class, menu), JMenuItem.class, item);
	}

	/** Presses a button later on the event thread, as a modal dialog it opens would block. */
	static void press(AbstractButton b) {
		EventQueue.invokeLater(b::doClick);
	}

	static JDialog dialog(Predicate<JDialog> p, String what) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<>();
		waitFor(() -> {
			// If several dialogs match, the last one in the window list is kept.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && p.test((JDialog) w))
					found.set((JDialog) w);
			return found.get() != null;
		}, what);
		return found.get();
	}

	/** Waits for a message dialog, returns its message and answers it with the given button. */
	static String answer(String buttonText) throws Exception {
		JDialog d = dialog(w -> find(w, JOptionPane.class, o -> true) != null, "a message dialog");
		// "" + turns a null message into "null" rather than failing.
		String msg = "" + find(d, JOptionPane.class, o -> true).getMessage();
		AbstractButton b = button(d, AbstractButton.class, buttonText);
		onEdt(b::doClick);
		// Waits for the close, so a following answer cannot find this dialog again.
		waitFor(() -> !d.isShowing(), "the dialog to close");
		return msg;
	}

	/** Waits for a file chooser and approves the given file. */
	static void choose(File file) throws Exception {
		JDialog d = dialog(w -> find(w, JFileChooser.class, o -> true) != null, "a file chooser");
		JFileChooser fc = find(d, JFileChooser.class, o -> true);
		// approveSelection ends the chooser as a confirmed choice of the file.
		onEdt(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}
}
