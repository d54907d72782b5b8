/*
 * Opens the system uninstall screen for the package named by the packagename parameter, through an
 * ACTION_DELETE intent on a package: URI. "1" only means the screen was launched, not that the
 * package was removed. "-1" answers a missing name or a RuntimeException while starting the
 * activity.
 */
package cn.quavilix.apps;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 卸载应用
 */
public class AppUnInstall extends BaseServlet {

	private static final long serialVersionUID = 1L;

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setCharacterEncoding(UTF_8);
		response.setContentType(CONTENT_TYPE_JSON);
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();
		// 对应用程序进行卸载
		String packageName = request.getParameter("packagename");

		if (TextUtils.isEmpty(packageName)) {
			Log.e(EX, "packageName=" + packageName);
			out.print("-1");
			return;
		} else {
			Log.d(TAG, "packageName=" + packageName);
		}
		
		Uri data = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, data);
		// NEW_TASK lets the activity start from a Context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			androidContext.startActivity(intent);
			out.print("1");
		} catch (RuntimeException e) {
			Log.e(EX, "packageName=" + packageName);
			out.print("-1");
		}

	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

}
