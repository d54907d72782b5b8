/*
 * Drives the appinstall and process endpoints over HTTP. It uploads an APK as multipart, installs
 * one from a URL served by the webapp's own apkdown, checks the refused requests, and polls and
 * stops an upload in progress. Every install is checked through the ACTION_VIEW intent Robolectric
 * records.
 */
package cn.quavilix.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;

/** Runs first (surefire's alphabetical order), its download first: on an SD card with no quavilix. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppInstallTest extends WebappTestBase {

	/**
	 * Closing delimiter for boundary B; its leading CRLF ends the file part's data.
	 */
	private static final byte[] TAIL = "\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8);

	/**
	 * The filename goes into Content-Disposition exactly as given, so a Windows path tests whether
	 * the server strips directories.
	 */
	private static byte[] head(String fileName) {
		return ("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
	}

	/** A multipart POST of one file part, its body sent in full length mode. */
	private HttpURLConnection post(String path, String fileName, int size) throws Exception {
		HttpURLConnection conn = open("127.0.0.1", path);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		// Fixed-length streaming sends bytes as they are written instead of buffering the body.
		// The caller must then write exactly size bytes followed by TAIL. For "upload.apk" with
		// size 0, the length is just head plus TAIL.
		conn.setFixedLengthStreamingMode(head(fileName).length + size + TAIL.length);
		conn.getOutputStream().write(head(fileName));
		return conn;
	}

	private static void assertInstallIntent(File apk) {
		// getNextStartedActivity consumes the intent, so each call checks the next activity the
		// webapp started.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(apk), intent.getData());
	}

	@Test
	public void uploadedApkIsSavedAndInstalled() throws Exception {
		byte[] apk = new byte[20000];
		Arrays.fill(apk, (byte) 7);
		// The backslash path must be saved as just upload.apk, as checked below.
		HttpURLConnection conn = post("appinstall?taskid=t1", "C:\\pc\\upload.apk", apk.length);
		conn.getOutputStream().write(apk);
		conn.getOutputStream().write(TAIL);
		// "1" is the webapp's success answer.
		assertEquals("1", new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		File saved = new File(INSTALLS, "upload.apk");
		assertArrayEquals(apk, FileUtils.readFileToByteArray(saved));
		assertInstallIntent(saved);
		// After the upload ends, the first poll reports 100 and a second poll reports 0.
		assertEquals("100", pc("process?taskid=t1"));
		assertEquals("0", pc("process?taskid=t1"));
	}

	@Test
	public void installNeedsAnUrlOrAMultipartUploadWithTaskid() throws Exception {
		// A GET with neither apkurl nor multipart body is refused, and so is a multipart body with
		// no taskid (here TAIL alone, size 0).
		assertEquals("-1", pc("appinstall"));
		HttpURLConnection conn = post("appinstall", "upload.apk", 0);
		conn.getOutputStream().write(TAIL);
		assertEquals("-1", new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void apkFromUrlIsDownloadedAndInstalled() throws Exception {
		File source = new File(APKS, "notes.apk");
		// The APK URL points back at this server's apkdown, so the download reads a local file
		// through the webapp.
		int port = server.getConnectors()[0].getLocalPort();
		assertEquals("1", pc("appinstall?taskid=t2&apkurl=http://127.0.0.1:" + port
				+ "/apps/apkdown?apk=" + source));
		// peek leaves the intent queued so assertInstallIntent can still consume and check it.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		File saved = new File(intent.getData().getPath());
		assertEquals(INSTALLS, saved.getParentFile());
		assertArrayEquals(FileUtils.readFileToByteArray(source), FileUtils.readFileToByteArray(saved));
		assertInstallIntent(saved);
	}

	@Test
	public void processReportsAndStopsAnUpload() throws Exception {
		assertEquals("-1", pc("process"));
		// 400000 bytes are declared but only 100000 are sent at first, so the server sees an
		// upload stuck about a quarter of the way.
		HttpURLConnection conn = post("appinstall?taskid=t3", "stop.apk", 400000);
		OutputStream body = conn.getOutputStream();
		body.write(new byte[100000]);
		body.flush();
		String percent = "0";
		// Polls up to 100 times, 50 ms apart, until progress leaves 0.
		for (int i = 0; i < 100 && "0".equals(percent); i++) {
			Thread.sleep(50);
			percent = pc("process?taskid=t3");
		}
		// With 100000 of about 400000 bytes received, the percentage must be strictly between 0
		// and 100.
		assertTrue(percent, Integer.parseInt(percent) > 0 && Integer.parseInt(percent) < 100);
		// The stop request itself answers "1".
		assertEquals("1", pc("process?taskid=t3&stop=true"));
		try {
			// These writes may fail once the server stops reading, so any exception is ignored.
			body.write(new byte[300000]);
			body.write(TAIL);
			conn.getResponseCode();
		} catch (Exception expected) {
			// the webapp stops reading the body
		}
		String stopped = "";
		// Polls until process reports 1001, the answer for a stopped task.
		for (int i = 0; i < 100 && !"1001".equals(stopped); i++) {
			Thread.sleep(50);
			stopped = pc("process?taskid=t3");
		}
		assertEquals("1001", stopped);
		// The partially written stop.apk must have been deleted.
		assertFalse(new File(INSTALLS, "stop.apk").exists());
	}
}
