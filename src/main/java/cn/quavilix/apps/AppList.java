/*
 * Serves installed apps as JSON, chosen by listtype. search matches app labels against value. all,
 * user, sdcard and system are paged 16 at a time by the st page number. service lists packages
 * with services, unpaged. Each match goes through BaseServlet.appJsonSet into one AppListJson. A
 * missing listtype, or any exception in the paged branch, answers NULL_LIST_OUT_JSON.
 */
package cn.quavilix.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import cn.quavilix.apps.domain.AppListJson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 显示应用列表
 */
public class AppList extends BaseServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Fallback body holding an empty "mata" array.
	 */
	public static String NULL_LIST_OUT_JSON = "{\"mata\":[]}";

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setCharacterEncoding(UTF_8);
		response.setContentType(CONTENT_TYPE_JSON);
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();

		// 根据listtype类型输出不同的列表
		final String listtype = request.getParameter("listtype");
		final String value = request.getParameter("value");
		String rf = request.getParameter("rf");
		String st = request.getParameter("st");

		// A missing st means page 0. A non-numeric st makes parseInt throw before the try block,
		// so that exception reaches the container.
		if (TextUtils.isEmpty(st))
			st = "0";

		int page = 16;
		// Page st covers positions st*16 up to but not including (st+1)*16; for example, st=2
		// covers 32 to 47.
		int startPageNumber = Integer.parseInt(st) * page;
		int endPageNumber = (Integer.parseInt(st) + 1) * page;

		Log.d(TAG, "-------AppList----------");
		Log.d(TAG, "listtype=" + listtype + ",value=" + value + ",rf=" + rf
				+ ",startPageNumber=" + startPageNumber + ",endPageNumber="
				+ endPageNumber);

		if (TextUtils.isEmpty(listtype)) {
			Log.e(EX, "Applist error coursed by listType is null");
			out.print(NULL_LIST_OUT_JSON);
		} else if (SEARCH.equalsIgnoreCase(listtype)
				&& !TextUtils.isEmpty(value)) {
			PackageManager pManager = androidContext.getPackageManager();
			List<PackageInfo> pkgList = getInstallPackage(pManager);
			AppListJson appListJson = new AppListJson();
			for (PackageInfo pkg : pkgList) {
				ApplicationInfo app = pkg.applicationInfo;
				// The label match is a case-sensitive substring test over every package, with no
				// paging.
				if (app.loadLabel(androidContext.getPackageManager())
						.toString().contains(value)) {
					appJsonSet(appListJson, pkg, ALL);
				}
			}
			// Printed through the object's toString(), whereas the branches below call
			// toJSONString().
			out.print(appListJson);

		} else {

			try {
				PackageManager pManager = androidContext.getPackageManager();
				List<PackageInfo> pkgList = getInstallPackage(pManager);

				AppListJson appListJson = new AppListJson();

				// all_index counts only packages that pass the branch's filter, so page positions
				// refer to the filtered list. Trace for st=2: matches 0 to 31 are skipped while
				// all_index climbs to 32, matches 32 to 47 are added, and the loop breaks when
				// all_index reaches 48.
				int all_index = 0;

				if (ALL.equalsIgnoreCase(listtype)) {

					for (PackageInfo pkg : pkgList) {
						Log.d(TAG, "pkg" + pkg + ",all_index=" + all_index);

						if (all_index >= startPageNumber) {
							appJsonSet(appListJson, pkg, ALL);
							all_index++;
							Log.d(TAG, "add-----all_index=" + all_index);
							if (all_index >= endPageNumber) {
								break;
							}
						} else {
							Log.d(TAG, "pass-----all_index=" + all_index);
							if ((++all_index) >= endPageNumber) {
								break;
							}
						}
					}
				} else if (USER.equalsIgnoreCase(listtype)) {
					for (PackageInfo pkg : pkgList) {
						if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {

							if (all_index >= startPageNumber) {
								appJsonSet(appListJson, pkg, USER);
								all_index++;
								if (all_index >= endPageNumber) {
									break;
								}
							} else {
								if ((++all_index) >= endPageNumber) {
									break;
								}
							}

						}
					}
				} else if (SDCARD.equalsIgnoreCase(listtype)) {
					for (PackageInfo pkg : pkgList) {
						if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) > 0) {
							if (all_index >= startPageNumber) {
								appJsonSet(appListJson, pkg, SDCARD);
								all_index++;
								if (all_index >= endPageNumber) {
									break;
								}
							} else {
								if ((++all_index) >= endPageNumber) {
									break;
								}
							}
						}
					}

				} else if (SERVICE.equalsIgnoreCase(listtype)) {

					// getInstallPackage asks for flags 0, which leaves services unfilled, so this
					// branch queries again with GET_SERVICES.
					List<PackageInfo> servicePkgList = pManager
							.getInstalledPackages(PackageManager.GET_SERVICES);
					for (PackageInfo pkg : servicePkgList) {
						// Includes packages with no icon or with any declared service; this branch
						// ignores st.
						if (pkg.applicationInfo.icon == 0
								|| pkg.services != null) {
							appJsonSet(appListJson, pkg, SERVICE);
						}
					}

				} else if (SYSTEM.equalsIgnoreCase(listtype)) {
					for (PackageInfo pkg : pkgList) {
						if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
							if (all_index >= startPageNumber) {
								appJsonSet(appListJson, pkg, SYSTEM);
								all_index++;
								if (all_index >= endPageNumber) {
									break;
								}
							} else {
								if ((++all_index) >= endPageNumber) {
									break;
								}
							}
						}
					}
				} else {
					// An unknown listtype prints an AppListJson with no apps added.
					Log.e(EX, "listtype=" + listtype);
				}

				String outJson = appListJson.toJSONString();
				out.print(outJson);
				out.flush();
			} catch (Exception e) {
				Log.e(EX, "Applist error coursed by " + e);
				out.print(NULL_LIST_OUT_JSON);
			}
		}

	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

}
