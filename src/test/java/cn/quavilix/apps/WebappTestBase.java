/*
 * Gives each test a running webapp. It prepares a fresh SD card and APK folder once, starts the
 * MarketStandIn proxy once per JVM, and before every test clears the caches and starts Jetty
 * through IJettyStandIn with APPS, stopping it afterwards. open, bytes, get, pc and phone build
 * requests to /apps on the server's actual port.
 */
package cn.quavilix.apps;

import ijetty.IJettyStandIn;
import market.MarketStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mortbay.jetty.Server;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the webapp as the README's start does: the i-Jetty stand-in on a free port, with the
 * market stand-in as the JVM's HTTP proxy. The SD card is new for the first start of the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebappTestBase {

	/**
	 * Absolute paths, so the server and the tests resolve the same folders.
	 */
	static final File SDCARD = new File("target/test-sdcard").getAbsoluteFile();
	static final File RESOURCES = new File(SDCARD, "quavilix/resourceapps");
	static final File INSTALLS = new File(SDCARD, "quavilix/apps");
	static final File MARKET = new File("target/test-market").getAbsoluteFile();
	static final File APKS = new File("target/test-apks").getAbsoluteFile();
	/**
	 * Each line reads package|label|version|user or system|sd or internal|apk path. game.apk is
	 * never written, so it stands for a missing file.
	 */
	static final List<String> APPS = Arrays.asList(
			"com.example.notes|Notes|1.2|user|internal|" + APKS + "/notes.apk",
			"com.example.maps|Maps|2.0|system|internal|" + APKS + "/maps.apk",
			"com.example.game|Game|0.9|user|sd|" + APKS + "/game.apk");
	private static ServerSocket market;

	static {
		try {
			// Runs when the class is initialised, so one JVM run starts from an empty SD card and
			// market.
			FileUtils.deleteDirectory(SDCARD);
			FileUtils.deleteDirectory(MARKET);
			MARKET.mkdirs();
			FileUtils.writeByteArrayToFile(new File(APKS, "notes.apk"), new byte[3000]);
			FileUtils.writeByteArrayToFile(new File(APKS, "maps.apk"), new byte[2000]);
			FileUtils.writeStringToFile(new File(APKS, "readme.txt"), "not an apk", "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	Server server;

	@Before
	public void startWebapp() throws Exception {
		// Clears the caches and the jetty folder before every test. INSTALLS and other files under
		// quavilix are kept.
		FileUtils.deleteDirectory(RESOURCES);
		FileUtils.deleteDirectory(new File(SDCARD, "jetty"));
		FileUtils.cleanDirectory(MARKET);
		if (market == null) {
			market = MarketStandIn.start(0, MARKET);
		}
		// These properties send HttpURLConnection traffic to outside hosts through the market
		// proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + market.getLocalPort());
		start(APPS);
	}

	/**
	 * Package-visible so a test can stop the server and restart it with other apps.
	 */
	void start(List<String> apps) throws Exception {
		server = IJettyStandIn.start(0, SDCARD, apps);
	}

	@After
	public void stopWebapp() throws Exception {
		server.stop();
	}

	/** host 127.0.0.1 is the PC, localhost the phone. */
	HttpURLConnection open(String host, String path) throws IOException {
		// The server was started on port 0, so the port it actually bound is read from its first
		// connector.
		int port = server.getConnectors()[0].getLocalPort();
		return (HttpURLConnection) new URL("http://" + host + ":" + port + "/apps/" + path)
				.openConnection();
	}

	byte[] bytes(String host, String path) throws IOException {
		try (InputStream in = open(host, path).getInputStream()) {
			return IOUtils.toByteArray(in);
		}
	}

	String get(String host, String path) throws IOException {
		return new String(bytes(host, path), StandardCharsets.UTF_8);
	}

	String pc(String path) throws IOException {
		return get("127.0.0.1", path);
	}

	String phone(String path) throws IOException {
		return get("localhost", path);
	}

	/**
	 * FileUtils creates missing parent folders and writes the text as UTF-8.
	 */
	static void write(File file, String text) throws IOException {
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
	}
}
