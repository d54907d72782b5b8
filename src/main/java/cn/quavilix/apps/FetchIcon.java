/*
 * Serves an installed app's icon as PNG bytes for the package named in the packagename parameter,
 * for GET and POST alike. getIconID from BaseServlet supplies the stream; when it gives null, the
 * body is the text -1 instead and the package name is logged.
 */
package cn.quavilix.apps;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * 应用图标，按包名返回png图片
 */
public class FetchIcon extends BaseServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * @request packagename=xxx.xxx
	 * @response png image
	 * */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The status is 200 on both branches, so a client tells failure only by the -1 body.
		response.setStatus(HttpServletResponse.SC_OK);
		String packageName = request.getParameter("packagename");
		// Each branch closes what it opened: the writer after -1, or the response stream and then
		// the icon stream after the copy.
		InputStream in = getIconID(packageName);
		if (in == null) {
			Log.e(EX, "packageName=" + packageName);
			response.setContentType(CONTENT_TYPE_TEXT_HTML);
			PrintWriter out = response.getWriter();
			out.print("-1");
			out.flush();
			out.close();
		} else {
			response.setContentType("image/png");
			ServletOutputStream ou = response.getOutputStream();
			IOUtils.copy(in, ou);
			ou.close();
			in.close();
		}
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

}
