/*
 * Streams the file named by the apk request parameter to the client as a download attachment.
 * doGet forwards to doPost. doPost first checks the path with isApkFile: a missing or rejected
 * path gets the text body -1, and an accepted one is copied to the response output stream in
 * 1024-byte chunks. If an IOException occurs, the input is closed quietly and -1 is written
 * through whichever output channel the response already holds.
 */
package cn.quavilix.apps;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * 安装包下载，按传入的路径返回文件流
 */
public class ApkDown extends BaseServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * @request apk=/xxx/xxx.apk
	 * @response a file stream
	 * */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// 设置response响应参数
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/octet-stream;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		// 默认的输出
		PrintWriter out = null;
		// 得到client的参数
		String apk = request.getParameter("apk");
		Log.d("apps", "apk=" + apk);

		// TextUtils.isEmpty covers both a missing (null) and an empty parameter, so isApkFile is
		// never called with null.
		if (TextUtils.isEmpty(apk) || !isApkFile(apk)) {
			response.setContentType("text/html;charset=utf-8");
			Log.e("ex", "packageName=" + apk);
			out = response.getWriter();
			out.print("-1");
			out.flush();
			out.close();
		} else {
			// 开始
			ServletOutputStream ou = null;
			InputStream in = null;
			try {
				File downFile = new File(apk);
				// The name is URL-encoded before it goes into the header, so a space becomes a
				// plus sign and non-ASCII characters become percent escapes; for example, my
				// app.apk is sent as my+app.apk.
				response.addHeader("Content-Disposition", "attachment;filename="
						+ "\"" + URLEncoder.encode(downFile.getName(), "utf-8") + "\"");
				response.setContentLength((int) downFile.length());

				ou = response.getOutputStream();
				in = new FileInputStream(downFile);
				byte[] buffer = new byte[1024];
				int count = 0;
				while (-1 != (count = in.read(buffer))) {
					ou.write(buffer, 0, count);
					ou.flush();
				}
				// 关闭流
				ou.close();
				in.close();
				System.gc();
				Log.d("apps", "step-2-ok,download Apk_File to IE");
			} catch (IOException e) {
				Log.e("ex", "e=" + e + "in " +"apps");
				IOUtils.closeQuietly(in);
				// 传空值
				response.setContentType("application/json;charset=utf-8");
				// The servlet API forbids getWriter once getOutputStream has been called, so after
				// the stream exists the -1 is written through a PrintWriter wrapped around that
				// stream instead.
				out = ou == null ? response.getWriter() : new PrintWriter(ou);
				out.print("-1");
				out.flush();
				out.close();
			}
		}

	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * A path passes only when its last name component ends in .apk after lower-casing with the
	 * English locale, so /x/A.APK passes, and when the path is an existing regular file.
	 */
	private static boolean isApkFile(String path) {
		File file = new File(path);
		return file.getName().toLowerCase(java.util.Locale.ENGLISH).endsWith(".apk")
				&& file.isFile();
	}

}
