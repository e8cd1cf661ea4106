/*
 * Runs the program's main class as a separate java process, with user.home set to a temporary
 * folder, and checks its exit status and its printed output. Each run overwrites the shared output
 * field before returning the status, so every assertion reads the output of the run just before
 * it. One test covers help, the silent --test mode and wrong arguments; the other downloads a
 * project area and checks the image and .map written.
 */
package SelneLin.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Job 2: the command line, run as its own java process. */
public class CommandLineTest {

	/**
	 * Standard output and error of the latest run, merged; replaced by each call to run.
	 */
	String output;

	/** Runs the program with the given home folder and arguments; returns its exit status. */
	int run(File home, String... args) throws Exception {
		// The classpath target/classes is a relative path, so the tests must run from the project
		// folder.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + home, "-cp", "target/classes", "SelneLin.pkg.SelneLin_2"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a child that prints a lot never blocks
		// on a full pipe; readAllBytes returns once the stream closes.
		output = new String(p.getInputStream().readAllBytes());
		// The assertion comes before exitValue, which would throw if the process were still
		// running after the 120 seconds.
		assertTrue("the process ended", p.waitFor(120, TimeUnit.SECONDS));
		return p.exitValue();
	}

	@Test
	public void helpTestAndMistakes() throws Exception {
		File home = Gui.tempDir();
		// The status of --help is not checked, only that the usage text lists the project option.
		run(home, "--help");
		assertTrue(output, output.contains(" --project {project file name .nmv}"));

		assertEquals(0, run(home, "--test"));
		assertEquals("", output);

		assertEquals(1, run(home, "--what"));
		assertTrue(output, output.contains("Invalid arg --what") && output.contains("Usage"));

		assertEquals(1, run(home, "--project"));
		assertTrue(output, output.contains("Project file name not defined;") && output.contains("Usage"));

		// p.nmv is never created; the expected error is about the missing --output, not the
		// project.
		assertEquals(1, run(home, "--download", "--project", "p.nmv"));
		assertTrue(output, output.contains("Output name not defined!"));
	}

	/** The .map corner on the line starting with the prefix is within a pixel of lon, lat. */
	static void assertCorner(String map, String prefix, double lon, double lat) {
		// The numbers must follow the prefix directly: "MMPLL,1,1.500000,46.500000" gives v[0]
		// "1.500000" and v[1] "46.500000", while a space after the prefix would make v[0] empty
		// and parseDouble fail. At 364 px per degree one pixel is about 0.00275 degree, hence the
		// 0.003 tolerance.
		String[] v = map.substring(map.indexOf(prefix) + prefix.length()).split("[,\\s]");
		assertEquals(lon, Double.parseDouble(v[0]), 0.003);
		assertEquals(lat, Double.parseDouble(v[1]), 0.003);
	}

	@Test
	public void downloadsTheProjectAreaAndEnds() throws Exception {
		StandIn stub = new StandIn(Gui.tempDir());
		try {
			File home = stub.home("");
			File project = new File(home, "area.nmv");
			Files.writeString(project.toPath(), "<TopLeft>(46.5 ; 1.5)</TopLeft>\n<BottomRight>(46.0 ; 2.5)</BottomRight>\n"
					+ "<GrapZoomLevel>10</GrapZoomLevel>\n<DisplayType>12</DisplayType>\n");
			File out = new File(home, "out/map");
			out.getParentFile().mkdirs();
			// The program's output is the failure message, so a non-zero status shows what it
			// printed.
			assertEquals(output, 0, run(home, "--project", project.getPath(), "--output", out.getPath(), "--download"));
			assertTrue("tiles of the stand-in", stub.count("tile.openstreetmap.example/mt?x=") > 0);
			java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new File(home, "out/map.jpg"));
			// 1 degree of longitude at zoom 10 (512 tiles of 256 px) is 364 px.
			assertEquals(364, img.getWidth());
			String map = Files.readString(new File(home, "out/map.map").toPath());
			assertTrue(map, map.contains("map.jpg") && map.contains("IWH,Map Image Width/Height,364,"));
			assertCorner(map, "MMPLL,1,", 1.5, 46.5);
			assertCorner(map, "MMPLL,3,", 2.5, 46.0);
		} finally {
			stub.stop();
		}
	}
}
