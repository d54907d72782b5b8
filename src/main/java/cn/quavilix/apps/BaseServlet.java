/*
 * Base class for the app-management servlets. init copies the Android Context and the
 * ContentResolver out of servlet-context attributes into static fields that every subclass reads,
 * and the static initializer creates SDCARD_BASE_DIR when the class loads. Subclasses call
 * getInstallPackage to list packages and appJsonSet to turn each one into an AppJson; appJsonSet
 * calls canMove to read the package manifest. getIconID renders an icon as PNG bytes. Because
 * androidContext, resolver and appIndex are static, all servlet instances share them, and each
 * init overwrites the first two.
 */
package cn.quavilix.apps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import cn.quavilix.apps.domain.AppJson;
import cn.quavilix.apps.domain.AppListJson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.xmlpull.v1.XmlPullParser;

/**
 * 基础servlet方法类
 */
public class BaseServlet extends HttpServlet {

	private static final long serialVersionUID = 3203085156267153962L;

	/**
	 * Null until the first init runs, so subclass methods that use it depend on the servlet having
	 * been initialised.
	 */
	public static Context androidContext = null;

	public static final String TAG = "apps";
	public static final String EX = "ex";
	public static final String UTF_8 = "utf-8";
	public static final String CONTENT_TYPE_JSON = "application/json;charset=utf-8";
	public static final String CONTENT_TYPE_STREAM = "application/octet-stream;charset=utf-8";
	public static final String CONTENT_TYPE_TEXT_HTML = "text/html;charset=utf-8";
	/**
	 * Computed at class load, before any init. The static block below creates this directory, and
	 * AppInstall writes its downloads and uploads into it.
	 */
	public static final String SDCARD_BASE_DIR = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/quavilix/apps";

	public static final String USER = "user";
	public static final String SYSTEM = "system";
	public static final String SDCARD = "sdcard";
	public static final String STATIC_TITLE = "-#-#-";
	// 目录分割符号
	public static final String DIR_DIVIDE = "-@-@-";
	public static final String RUNNING = "running";
	public static final String SERVICE = "service";
	public static final String ALL = "all";
	public static final String SEARCH = "search";
	public static final String PROVIDER = "provider";

	/**
	 * Integer values of the manifest installLocation attribute that canMove switches on.
	 */
	private static final int INTERNAL_ONLY = 1;
	private static final int PREFER_EXTERNAL = 2;
	private static final int AUTO = 0;

	public static final String FETCH_ICON_PATH = "/apps/fetchicon?packagename=";

	public static ContentResolver resolver;

	public static final String DATE_FORMAT_STRING = "yyyy-MM-dd";

	public String hostPackageName = null;

	/**
	 * Shared id counter for AppJson entries. It is never reset, so ids keep growing across
	 * requests and servlets.
	 */
	public static int appIndex;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		resolver = (ContentResolver) config.getServletContext().getAttribute(
				"org.mortbay.ijetty.contentResolver");
		androidContext = (Context) config.getServletContext().getAttribute(
				"org.mortbay.ijetty.context");
		hostPackageName = androidContext.getApplicationInfo().packageName;
	}

	static {
		// 生成当前SD卡的目录
		File dirFile = new File(SDCARD_BASE_DIR);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		appIndex = 0;
	}

	public static List<PackageInfo> getInstallPackage(PackageManager pManager) {
		// Flags 0 return packages without component details, so arrays such as
		// PackageInfo.services stay unfilled.
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		return paklist;
	}


	public void appJsonSet(AppListJson appListJson, PackageInfo pkg, String type) {
		// The list's type ends up as the type passed for the last app added.
		appListJson.type = type;
		AppJson oneApp = new AppJson();
		ApplicationInfo app = pkg.applicationInfo;
		// Locked on the class because appIndex is static and several requests may assign ids at
		// once.
		synchronized (BaseServlet.class) {
			oneApp.id = "" + (appIndex++);
		}
		oneApp.appName = "" + app.loadLabel(androidContext.getPackageManager());
		oneApp.icon = pkg.packageName;
		oneApp.version = "" + pkg.versionName;
		if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			oneApp.apk = "#";
		} else {
			oneApp.apk = app.sourceDir;
		}

		File appFile = new File(app.sourceDir);
		// Size and date both come from the APK file. The size is its length formatted for display;
		// the date is its last-modified time as yyyy-MM-dd.
		String size_text = Formatter.formatFileSize(androidContext, Integer.valueOf(""
				+ appFile.length()));
		oneApp.size = size_text;

		long installed = appFile.lastModified();
		Date d = new Date(installed);
		SimpleDateFormat sdf = new SimpleDateFormat(
				BaseServlet.DATE_FORMAT_STRING);
		oneApp.date = sdf.format(d);

		oneApp.pkgName = pkg.packageName;
		oneApp.location = "0";

		// For ALL, the entry type is resolved per app: an app with FLAG_SYSTEM set becomes
		// "system" and any other becomes "user". Other lists stamp their own type.
		if (ALL.equalsIgnoreCase(type)) {

			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				oneApp.type = SYSTEM;

			} else {
				oneApp.type = USER;

			}
		} else {
			oneApp.type = type;
		}

		// 包含是否在SD卡
		if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) > 0) {
			oneApp.onSD = "1";
		} else {
			oneApp.onSD = "0";
		}

		// 判断是否可以迁移SD卡
		if (canMove(pkg.packageName)) {
			// canMove parses the package's manifest, so each listed app costs one manifest parse.
			oneApp.mOrN = "1";
		} else {
			oneApp.mOrN = "0";
		}

		appListJson.apps.add(oneApp);
	}

	/**
	 * Canonical paths resolve ".." before the prefix test; the trailing separator rejects the base
	 * directory itself and siblings such as resourceapps2.
	 */
	protected static boolean isInResourceDir(String path) throws IOException {
		// Example: a path ".../resourceapps/x/../../apps/a.apk" canonicalises to a location
		// outside the base and returns false. A failure to canonicalise throws IOException to the
		// caller.
		String base = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/quavilix/resourceapps").getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base + File.separator);
	}

	public InputStream getIconID(String packageName) {
		InputStream in = null;
		// Returns null for an empty name. It also returns null when any step fails, such as an
		// unknown package or an icon that is not a BitmapDrawable, because the catch below absorbs
		// the error.
		if (TextUtils.isEmpty(packageName)) {
			in = null;
		} else {
			try {
				PackageManager pManager = androidContext.getPackageManager();
				PackageInfo info = pManager.getPackageInfo(packageName, 0);

				Drawable dicon = info.applicationInfo.loadIcon(pManager);
				BitmapDrawable bitDw = ((BitmapDrawable) dicon);
				Bitmap bitmap = bitDw.getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] imageInByte = stream.toByteArray();
				in = new ByteArrayInputStream(imageInByte);
				stream.close();
			} catch (Exception e) {
				Log.e(BaseServlet.EX, "getIcon error" + e);
			}
		}
		return in;
	}

	/**
	 * 获取应用安装位置，读取清单中manifest标签的installLocation属性
	 * 
	 * @param pkgName
	 * @return true 为可安装到SD卡，false为不可安装到SD卡
	 */
	private boolean canMove(String pkgName) {
		boolean moveOrNot = false;
		XmlResourceParser xml = null;
		try {
			xml = androidContext
					.createPackageContext(pkgName, 0).getAssets()
					.openXmlResourceParser("AndroidManifest.xml");
			// installLocation 0 (auto) or 2 (preferExternal) gives true. 1 (internalOnly), any
			// other value, a missing attribute or any exception gives false.
			int eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// 只检查第一个标签
					if (!xml.getName().matches("manifest")) {
						return moveOrNot;
					}
					// matches() takes a regular expression, but this pattern has no special
					// characters, so it compares the attribute name exactly.
					for (int j = 0; j < xml.getAttributeCount(); j++) {
						if (xml.getAttributeName(j).matches(
								"installLocation")) {
							switch (Integer.parseInt(xml
									.getAttributeValue(j))) {
							case INTERNAL_ONLY:
								moveOrNot = false;
								break;
							case AUTO:
								moveOrNot = true;
								break;
							case PREFER_EXTERNAL:
								moveOrNot = true;
								break;
							default:
								moveOrNot = false;
							}
							break;
						}
					}
					break;
				default:
					break;
				}
				eventType = xml.nextToken();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(EX, "move to app error ,e" + e);
		} finally {
			if (xml != null) {
				xml.close();
			}
		}
		return moveOrNot;
	}

	/**
	 * Inner class that snapshots the installed applications when constructed, including packages
	 * flagged as uninstalled whose data was kept.
	 */
	public class PackagesInfo {
		private List<ApplicationInfo> appList; // 系统中所有应用程序列表

		public PackagesInfo(Context context) {
			PackageManager pm = context.getApplicationContext()
					.getPackageManager();// 获得该应用程序的包管理权限
			appList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		}

		/**
		 * Looks up by processName, not package name. Returns the first match, or null when name is
		 * null or nothing matches.
		 */
		public ApplicationInfo getInfo(String name) {
			if (name != null) {
				for (ApplicationInfo info : appList) {
					if (name.equals(info.processName)) {
						return info;
					}
				}
			}
			return null;
		}
	}

}
