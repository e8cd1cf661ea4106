package SelneLin.pkg;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Runs the stand-in server of stubs/ in its own java process, on a free port of 127.0.0.1. */
class StandIn {
	final int Port;
	final File Folder;
	final List<String> Requests = new ArrayList<>();
	private final Process process;

	StandIn(File Folder) throws Exception {
		this.Folder = Folder;
		// A socket bound to port 0 gets a free port from the system; it is closed so the child
		// process can bind the same port.
		try (ServerSocket s = new ServerSocket(0)) {
			Port = s.getLocalPort();
		}
		// The server source is run directly by java, with a path relative to the working folder of
		// the tests.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"../stubs/StandInServer.java", "" + Port, Folder.getPath()).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Blocks until the first output line says the server listens, so no test sends requests
		// too early.
		String line = reader.readLine();
		if (line == null || !line.contains("listening"))
			throw new IllegalStateException("stand-in did not start: " + line);
		// Every later output line is logged as a request; stderr is merged in, so error lines land
		// there too. It is a daemon thread so it does not keep the JVM alive.
		Thread t = new Thread(() -> {
			try {
				String l;
				while ((l = reader.readLine()) != null)
					synchronized (Requests) {
						Requests.add(l);
					}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Requests whose line holds the given text. */
	int count(String part) {
		synchronized (Requests) {
			return (int) Requests.stream().filter(l -> l.contains(part)).count();
		}
	}

	/** The settings of a home folder whose proxies are this server. */
	File home(String Extra) throws Exception {
		File home = Gui.tempDir();
		// The proxy list and the main proxy both point here, so all traffic of the application
		// goes through this server. Extra is appended so tests can add settings.
		java.nio.file.Files.writeString(new File(home, "SelneLin.cfg").toPath(),
				"<ProxyList>127.0.0.1:" + Port + "</ProxyList>\n<MainProxy>127.0.0.1:" + Port + "</MainProxy>\n"
						+ "<ThreadDelay>100</ThreadDelay>\n" + Extra);
		return home;
	}

	/** Sends a request through this server, as a proxy, and returns the answer. */
	String ask(String url) throws Exception {
		// Goes through the server as an HTTP proxy, the same path the application uses.
		java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress("127.0.0.1", Port));
		try (java.io.InputStream in = new java.net.URL(url).openConnection(proxy).getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	void stop() {
		// Some tests call this twice; destroying a process that has already ended has no effect.
		process.destroy();
	}
}
