/*
 * Answers the category menu as JSON of the form {"cata":[...]}. doPost builds five UILeft entries
 * and serialises them, and getAppCount fills in each entry's count by reading the installed
 * package list through the shared androidContext. The url of each counted entry is a query string
 * using the listtype and value parameters that AppList reads.
 */
package cn.quavilix.apps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.quavilix.apps.domain.UILeft;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

/**
 * 列出应用分组目录
 */
public class AppDirList extends BaseServlet {

	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setCharacterEncoding(UTF_8);
		response.setContentType(CONTENT_TYPE_JSON);
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();
		Log.d(TAG, "-------AppDirList----------");
		request.getParameter("rf");

		// id numbers the entries 0 to 4 in insertion order; the post-increment uses the current
		// value and then advances it.
		int id = 0;
		List<UILeft> list = new ArrayList<UILeft>();
		UILeft phone = new UILeft();
		phone.title = "手机应用";
		phone.num = "";
		// The first entry is a heading. Its count is empty, and its url is the STATIC_TITLE marker
		// instead of a listtype query.
		phone.url = STATIC_TITLE;
		phone.id = "" + id++;
		list.add(phone);

		UILeft user = new UILeft();
		user.title = "用户安装";
		// Each getAppCount call queries the package manager again, so one request lists the
		// installed packages four times.
		user.num = getAppCount(USER);
		user.url = "listtype=" + USER + "&value=" + USER;
		user.id = "" + id++;
		list.add(user);

		UILeft sdcard = new UILeft();
		sdcard.title = "SD卡应用";
		sdcard.num = getAppCount(SDCARD);
		sdcard.url = "listtype=" + SDCARD + "&value=" + SDCARD;
		sdcard.id = "" + id++;
		list.add(sdcard);

		UILeft system = new UILeft();
		system.title = "系统应用";
		system.num = getAppCount(SYSTEM);
		system.url = "listtype=" + SYSTEM + "&value=" + SYSTEM;
		system.id = "" + id++;
		list.add(system);

		UILeft all = new UILeft();
		all.title = "全部应用";
		all.num = getAppCount(ALL);
		all.url = "listtype=" + ALL + "&value=" + ALL;
		all.id = "" + id++;
		list.add(all);
		// The list is wrapped in the "cata" object by string concatenation; JSONValue serialises
		// only the array.
		String outJson = "{\"cata\":" + JSONValue.toJSONString(list) + "}";
		out.print(outJson);
		out.flush();
	}

	/**
	 * ALL counts every package. USER and SYSTEM split the list on FLAG_SYSTEM. SDCARD counts
	 * packages that have FLAG_EXTERNAL_STORAGE. Any other type leaves 0. Example: 120 packages, 30
	 * of them with FLAG_SYSTEM, give "90" for USER and "30" for SYSTEM.
	 */
	private String getAppCount(String type) {
		int count = 0;
		PackageManager pManager = androidContext.getPackageManager();
		List<PackageInfo> pkgList = getInstallPackage(pManager);
		if (ALL.equalsIgnoreCase(type)) {
			count = pkgList.size();
		}
		if (USER.equalsIgnoreCase(type) || SYSTEM.equalsIgnoreCase(type)) {
			int user = 0;
			int system = 0;

			for (int i = 0; i < pkgList.size(); i++) {
				PackageInfo pak = pkgList.get(i);
				if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
					user++;
				} else {
					system++;
				}
			}
			if (USER.equalsIgnoreCase(type)) {
				count = user;
			} else {
				count = system;
			}
		}
		if (SDCARD.equalsIgnoreCase(type)) {
			for (PackageInfo pkg : pkgList) {
				if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) > 0) {
					count++;

				}
			}
		}

		return String.valueOf(count);
	}


	/**
	 * For RUNNING, the count is the number of process entries that ActivityManager reports; every
	 * other type yields "0".
	 */
	private String getRunningCount(String type) {
		int count = 0;
		if (RUNNING.equalsIgnoreCase(type)) {
			ActivityManager activityManager = (ActivityManager) androidContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager
					.getRunningAppProcesses();
			count = runningAppProcesses.size();
		}
		return String.valueOf(count);
	}
}
