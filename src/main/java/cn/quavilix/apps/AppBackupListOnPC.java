/*
 * Answers with a JSON list of the installed packages that do not carry the system flag. doPost
 * gets the package list through getInstallPackage, using the package manager from androidContext.
 * It adds each non-system package to an AppListJson with the tag user, then prints the result of
 * toJSONString. doGet forwards to doPost.
 */
package cn.quavilix.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.quavilix.apps.domain.AppListJson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 输出手机上已安装的用户应用列表
 */
public class AppBackupListOnPC extends BaseServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * This body is sent when building the list throws: an object whose mata array is empty.
	 */
	public static String NULL_LIST_OUT_JSON = "{\"mata\":[]}";

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// 设置response响应参数
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		// 默认的输出
		PrintWriter out = response.getWriter();

		// 逻辑判断
		try {
			// 1.得到手机安装的应用信息
			PackageManager pManager = androidContext.getPackageManager();
			List<PackageInfo> pkgList = getInstallPackage(pManager);
			// 2.组合到类中
			AppListJson appListJson = new AppListJson();

			// FLAG_SYSTEM is a single bit, so the masked value is either 0 or that bit, and the <=
			// 0 test keeps only packages without the flag.
			for (PackageInfo pkg : pkgList) {
				// 不显示系统应用
				if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
					appJsonSet(appListJson, pkg, "user");
				}
			}
			String outJson = appListJson.toJSONString();

			// 输出JSON字符串
			out.print(outJson);
			out.flush();
		} catch (Exception e) {
			// The JSON is printed only after the whole list is built, so a failure produces this
			// empty list rather than a partial one.
			Log.e("ex", "Applist error coursed by " + e);
			out.print(NULL_LIST_OUT_JSON);
		}
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request,response);
	}

}
