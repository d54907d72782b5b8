/*
 * Imitates i-Jetty under Robolectric for tests. start points external storage at the given folder
 * and registers each app line of six or more |-separated fields, with a 48×48 icon coloured by its
 * package name's hash. It then runs Jetty with src/main/webapp at /apps. main and serve run the
 * same setup from system properties and print each started Intent.
 */
package ijetty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.webapp.WebAppContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for i-Jetty, the Android app that runs Jetty on the phone and deploys this webapp,
 * with Robolectric standing in for the phone itself. It starts Jetty with src/main/webapp at
 * /apps, sets the two context attributes i-Jetty sets, and serves until stopped; the phone's
 * package installer is not there, so each Intent the webapp starts is printed.
 *
 * Arguments: port, SD-card folder (Android's external storage), apps file: one installed app a
 * line, package|label|version|user or system|sd or internal|path of its .apk
 */
@RunWith(RobolectricTestRunner.class)
public class IJettyStandIn {

	/** The icon's resource id in each installed app. */
	private static final int ICON = 0x7f020000;

	public static void main(String[] args) {
		System.setProperty("ijetty.port", args[0]);
		System.setProperty("ijetty.sdcard", args[1]);
		System.setProperty("ijetty.apps", args[2]);
		Result result = JUnitCore.runClasses(IJettyStandIn.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void serve() throws Exception {
		start(Integer.parseInt(System.getProperty("ijetty.port")),
				new File(System.getProperty("ijetty.sdcard")),
				Files.readAllLines(Paths.get(System.getProperty("ijetty.apps"))));
		System.out.println("i-Jetty stand-in serving /apps on port " + System.getProperty("ijetty.port"));
		Application app = RuntimeEnvironment.getApplication();
		while (true) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent == null) {
				Thread.sleep(200);
			} else {
				System.out.println("Intent started: action=" + intent.getAction() + " data="
						+ intent.getData() + " type=" + intent.getType());
			}
		}
	}

	/** Sets the SD card, installs the apps, each with a solid colour icon, and starts Jetty. */
	public static Server start(int port, File sdcard, List<String> apps) throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(sdcard.getAbsoluteFile().toPath());
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir =
				new File(sdcard, "ijetty.apk").getAbsolutePath();
		for (String line : apps) {
			String[] field = line.split("\\|");
			if (field.length < 6) {
				continue;
			}
			PackageInfo info = new PackageInfo();
			info.packageName = field[0];
			info.versionName = field[2];
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = field[0];
			info.applicationInfo.nonLocalizedLabel = field[1];
			info.applicationInfo.flags = ("system".equals(field[3]) ? ApplicationInfo.FLAG_SYSTEM : 0)
					| ("sd".equals(field[4]) ? ApplicationInfo.FLAG_EXTERNAL_STORAGE : 0);
			info.applicationInfo.sourceDir = field[5];
			info.applicationInfo.icon = ICON;
			packages.installPackage(info);
			Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			icon.eraseColor(0xFF000000 | field[0].hashCode());
			packages.addDrawableResolution(field[0], ICON, new BitmapDrawable(app.getResources(), icon));
		}
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/apps");
		webapp.setParentLoaderPriority(true);
		webapp.setAttribute("org.mortbay.ijetty.context", app);
		webapp.setAttribute("org.mortbay.ijetty.contentResolver", app.getContentResolver());
		Server server = new Server(port);
		server.setHandler(webapp);
		server.start();
		return server;
	}
}
