package beltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;

/** Job 13: the launcher, run in an empty folder against the stand-in's download site. */
public class LauncherTest {

	static final String JAVA = System.getProperty("java.home") + "/bin/java";

	/** Runs the launcher in the folder and returns what it printed. */
	static String launch(File dir, int port) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(JAVA, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port, "-cp",
				new File("target/classes").getAbsolutePath(), "beltanex.Beltanex").directory(dir).redirectErrorStream(true);
		// The programs it starts keep their settings in the folder too.
		pb.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + dir.getAbsolutePath());
		Process p = pb.start();
		// Reading to the end of the output before waiting keeps a full pipe from blocking the
		// launcher.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(out, p.waitFor(120, TimeUnit.SECONDS));
		return out;
	}

	/** Ends the programs started from the jar, and returns their command lines. */
	static List<String> endStarted(String jar) {
		// A program counts as started from the jar only if its command line contains "-jar " and
		// the jar name.
		List<ProcessHandle> started = ProcessHandle.allProcesses()
				.filter(h -> h.info().commandLine().orElse("").contains("-jar " + jar)).collect(Collectors.toList());
		started.forEach(ProcessHandle::destroy);
		return started.stream().map(h -> h.info().commandLine().orElse("")).collect(Collectors.toList());
	}

	@Test
	public void downloadsProbesAndStartsTheProgramOnce() throws Exception {
		File site = Files.createTempDirectory("site").toFile();
		File dir = Files.createTempDirectory("launch").toFile();
		File jar = new File(site, "SelneLinV0.30.jar");
		Files.copy(new File("../SelneLin/target/SelneLin.jar").toPath(), jar.toPath());
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process stub = new ProcessBuilder(JAVA, "-Djava.awt.headless=true", "../stubs/StandInServer.java", "" + port,
				site.getPath()).redirectErrorStream(true).start();
		try {
			new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();

			String out = launch(dir, port);
			assertTrue(out, out.contains("Found:SelneLinV0.30.jar / " + jar.length()));
			assertTrue(out, out.contains("Download SelneLinV0.30.jar..."));
			assertEquals(jar.length(), new File(dir, "SelneLinV0.30.jar").length());
			assertTrue(out, out.contains("-jar SelneLinV0.30.jar --test") && out.contains("Return 0"));
			// The captured -Xmx value is checked on the started process, and again on the renamed
			// jar.
			Matcher m = Pattern.compile("Starting java -Xmx(\\d+)m -jar SelneLinV0.30.jar\\n").matcher(out);
			assertTrue(out, m.find());
			// The started program needs a moment to appear in the process list.
			Thread.sleep(1000);
			List<String> started = endStarted("SelneLinV0.30.jar");
			assertEquals(1, started.size());
			assertTrue(started.get(0), started.get(0).contains("-Xmx" + m.group(1) + "m"));

			// Same version: nothing downloaded, the local jar starts.
			out = launch(dir, port);
			assertTrue(out, !out.contains("Download ") && out.contains("Starting java -Xmx"));
			Thread.sleep(1000);
			assertEquals(1, endStarted("SelneLinV0.30.jar").size());

			// Site without a version, local jar saved under a name with a space: that jar starts.
			assertTrue(jar.delete() && new File(dir, "SelneLinV0.30.jar").renameTo(new File(dir, "SelneLinV0.30 copy.jar")));
			out = launch(dir, port);
			assertTrue(out, out.contains("Return 0") && out.contains("Starting java -Xmx" + m.group(1) + "m -jar SelneLinV0.30 copy.jar\n"));
			Thread.sleep(1000);
			assertEquals(1, endStarted("SelneLinV0.30 copy.jar").size());
		} finally {
			stub.destroy();
		}
	}
}
