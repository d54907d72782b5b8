/*
 * Checks the app-listing endpoints against the packages IJettyStandIn installs: list filters,
 * paging, the menu counts, the backup list, APK download, uninstall intents and icons. packages
 * reduces a {"mata":[...]} answer to its pN values in order.
 */
package cn.quavilix.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InstalledAppsTest extends WebappTestBase {

	/** The package names in a {"mata":[...]} answer. */
	private List<Object> packages(String path) throws Exception {
		List<Object> names = new ArrayList<Object>();
		// Each app object's pN field is its package name.
		for (Object app : (JSONArray) ((JSONObject) JSONValue.parse(pc(path))).get("mata")) {
			names.add(((JSONObject) app).get("pN"));
		}
		return names;
	}

	@Test
	public void appListGivesTheAppsOfEachKind() throws Exception {
		// The Robolectric application is itself installed, so it appears as a user app alongside
		// APPS.
		String host = RuntimeEnvironment.getApplication().getPackageName();
		// The order is the host first, then the APPS lines as installed.
		assertEquals(List.of(host, "com.example.notes", "com.example.maps", "com.example.game"),
				packages("applist?listtype=all"));
		assertEquals(List.of(host, "com.example.notes", "com.example.game"), packages("applist?listtype=user"));
		assertEquals(List.of("com.example.maps"), packages("applist?listtype=system"));
		// Only com.example.game has the sd flag in APPS.
		assertEquals(List.of("com.example.game"), packages("applist?listtype=sdcard"));
		// apps with no icon, or with services: only the host's own here
		assertEquals(List.of(host), packages("applist?listtype=service"));
		// search matches the value against the app label; "Ma" selects only Maps here.
		assertEquals(List.of("com.example.maps"), packages("applist?listtype=search&value=Ma"));
		// With no listtype, the answer is an empty mata array.
		assertEquals("{\"mata\":[]}", pc("applist"));

		JSONObject notes = (JSONObject) ((JSONArray) ((JSONObject) JSONValue.parse(
				pc("applist?listtype=search&value=Notes"))).get("mata")).get(0);
		assertEquals("Notes", notes.get("aN"));
		assertEquals("1.2", notes.get("vs"));
		assertEquals("user", notes.get("tp"));
		// apk carries the app's sourceDir from the apps line, and ic carries the package name.
		assertEquals(new File(APKS, "notes.apk").getPath(), notes.get("apk"));
		assertEquals("com.example.notes", notes.get("ic"));
		JSONObject maps = (JSONObject) ((JSONArray) ((JSONObject) JSONValue.parse(
				pc("applist?listtype=search&value=Maps"))).get("mata")).get(0);
		// For the system app Maps, the apk field is "#" rather than a path.
		assertEquals("#", maps.get("apk"));
	}

	@Test
	public void appListPagesBySixteen() throws Exception {
		// The server from @Before is stopped and restarted with 20 more apps. The package manager
		// still holds notes and game, so there are 23 user apps: 16 on page 0 and 7 on page st=1.
		server.stop();
		List<String> apps = new ArrayList<String>();
		for (int i = 10; i < 30; i++) {
			apps.add("com.example.app" + i + "|App " + i + "|1|user|internal|" + APKS + "/notes.apk");
		}
		start(apps);
		List<Object> first = packages("applist?listtype=user");
		List<Object> second = packages("applist?listtype=user&st=1");
		// 20 more user apps beside the host's own and the two of APPS
		assertEquals(16, first.size());
		assertEquals(7, second.size());
		// The last of the 7 is the last app added, app29.
		assertEquals("com.example.app29", second.get(6));
		// The pages do not overlap.
		assertFalse(first.contains(second.get(0)));
	}

	@Test
	public void appDirListCountsEachKind() throws Exception {
		JSONArray menu = (JSONArray) ((JSONObject) JSONValue.parse(pc("appdirlist"))).get("cata");
		// The menu has five entries. The first has an empty num, the UILeft default; the others
		// hold counts drawn from 3 user, 1 system, 1 sd and 4 in all.
		assertEquals(5, menu.size());
		String[] nums = { "", "3", "1", "1", "4" };
		for (int i = 0; i < nums.length; i++) {
			assertEquals(nums[i], ((JSONObject) menu.get(i)).get("num"));
		}
		// Entry 2 is the sd card entry, and its url is the query string for applist.
		assertEquals("listtype=sdcard&value=sdcard", ((JSONObject) menu.get(2)).get("url"));
	}

	@Test
	public void backupListHoldsTheUserApps() throws Exception {
		List<Object> apps = packages("appbackuplistonpc");
		// Three user apps: the host, notes and game; the system app maps is left out.
		assertEquals(3, apps.size());
		assertTrue(apps.contains("com.example.notes"));
		assertFalse(apps.contains("com.example.maps"));
	}

	@Test
	public void apkDownSendsTheFileOrMinusOne() throws Exception {
		File apk = new File(APKS, "notes.apk");
		HttpURLConnection conn = open("127.0.0.1", "apkdown?apk=" + apk);
		// The attachment name is the file name alone, without its folder.
		assertEquals("attachment;filename=\"notes.apk\"", conn.getHeaderField("Content-Disposition"));
		assertArrayEquals(FileUtils.readFileToByteArray(apk), conn.getInputStream().readAllBytes());
		// An empty parameter, a path that was never written (game.apk) and a file not ending in
		// .apk each give -1.
		assertEquals("-1", pc("apkdown?apk="));
		assertEquals("-1", pc("apkdown?apk=" + APKS + "/game.apk"));
		assertEquals("-1", pc("apkdown?apk=" + APKS + "/readme.txt"));
	}

	@Test
	public void unInstallStartsTheDeleteIntent() throws Exception {
		// Uninstall starts ACTION_DELETE with a package: URI and answers "1".
		assertEquals("1", pc("appuninstall?packagename=com.example.notes"));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:com.example.notes", intent.getDataString());
		assertEquals("-1", pc("appuninstall"));
		// A missing packagename starts no activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void fetchIconSendsEachAppsPng() throws Exception {
		byte[] notes = bytes("127.0.0.1", "fetchicon?packagename=com.example.notes");
		byte[] maps = bytes("127.0.0.1", "fetchicon?packagename=com.example.maps");
		assertEquals("image/png", open("127.0.0.1", "fetchicon?packagename=com.example.maps").getContentType());
		// IJettyStandIn draws each icon at 48×48.
		assertEquals(48, BitmapFactory.decodeByteArray(notes, 0, notes.length).getWidth());
		// Icon colours come from each package name's hash, so two apps' PNGs differ.
		assertFalse(Arrays.equals(notes, maps));
		// A missing or unknown package gets the text -1 that FetchIcon writes.
		assertEquals("-1", pc("fetchicon"));
		assertEquals("-1", pc("fetchicon?packagename=com.example.unknown"));
	}
}
