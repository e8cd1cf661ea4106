/*
 * A child JVM runs this class's main, which starts the program, moves the slider to 8, picks
 * OpenStreetMap and posts a window-closing event; the test then starts the program in its own JVM
 * with the same home folder and checks that the slider, the menu choice and the tile requests
 * follow the saved settings. The two runs share that home folder and the StandIn.
 */
package SelneLin.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;

import org.junit.Test;

/** Job 12: closing the window saves the settings, and the next start restores them. */
public class ExitTest {

	/** Run in its own process: starts the program, changes the view, then closes the window. */
	public static void main(String[] args) throws Exception {
		SelneLin_2.main(args);
		// The first frame is taken to be the program's window.
		Gui.waitFor(() -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing(), "the window");
		JFrame frame = (JFrame) Frame.getFrames()[0];
		Gui.onEdt(() -> {
			Gui.find(frame, JSlider.class, s -> true).setValue(8);
			Gui.menu(frame, "Main Display", "OpenStreetMap").doClick();
		});
		// Half a second for the changes to take effect before the close.
		Thread.sleep(500);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		// The parent allows 60 s and needs exit status 0, so the close must end the child process.
		Thread.sleep(20000);
	}

	@Test
	public void closingSavesTheSettingsThatTheNextStartReads() throws Exception {
		StandIn stub = new StandIn(Gui.tempDir());
		File home = stub.home("");
		try {
			// test-classes is on the classpath so the child finds ExitTest and Gui; inheritIO
			// shows the child's output here.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp",
					System.getProperty("java.class.path") + File.pathSeparator + "target/classes" + File.pathSeparator
							+ "target/test-classes", "SelneLin.pkg.ExitTest").inheritIO().start();
			assertTrue("the program ended", p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());

			SelneLin_2 frame = Gui.start(home);
			// Checked at once after start, so the slider value must be restored while the window
			// is built.
			assertEquals(8, Gui.find(frame, JSlider.class, s -> true).getValue());
			assertTrue(Gui.button(frame.getJMenuBar(), JRadioButtonMenuItem.class, "OpenStreetMap").isSelected());
			Gui.waitFor(() -> stub.count("tile.openstreetmap.example/mt?x=") > 0, "the OpenStreetMap tiles");
			Gui.close(frame);
		} finally {
			stub.stop();
		}
	}
}
