/*
 * Installs an APK for a task. A stop request only sets a flag. Otherwise the package is downloaded
 * from apkurl or received as an upload. Unless shared preferences hold a cancel marker for the
 * task, the system installer is then opened on the file. Download progress is a Params object kept
 * in the servlet context under "download_percent_"+taskid and updated in place, and "stop_"+taskid
 * carries the stop handshake between requests. The body is "1" on success and "-1" on failure.
 */
package cn.quavilix.apps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.quavilix.apps.domain.Params;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.mortbay.fileop.PCFileToPhoneWithProgress;
import org.mortbay.fileop.UploadParam;

/**
 * 安装应用
 */
public class AppInstall extends BaseServlet {

	private static final long serialVersionUID = 1L;

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setCharacterEncoding(UTF_8);
		response.setContentType(CONTENT_TYPE_TEXT_HTML);
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();

		// 有apkurl时下载安装包，否则接收上传的安装包，然后进行安装
		String apkurl = request.getParameter("apkurl");
		String taskid = request.getParameter("taskid");
		String stop = request.getParameter("stop");
		Log.d(TAG, "app install url=" + apkurl + "---taskid=" + taskid
				+ "----stop=" + stop);

		String filePathName = null;
		// 停止请求只记录停止标记，由正在进行的下载或上传读取
		if ("true".equalsIgnoreCase(stop)) {
			// Value 1 means a stop was requested; the download loop changes it to 2 once it has
			// stopped.
			getServletContext().setAttribute("stop_" + taskid, 1);
			out.print("1");
			return;
		}
		if (!TextUtils.isEmpty(apkurl)) {
			Params param = new Params();
			param.percent = 0;
			param.taskid = taskid;
			// Stored before the connection is opened, so the attribute already exists at 0 percent
			// while connecting.
			getServletContext().setAttribute(
					"download_percent_" + param.taskid, param);
			HttpURLConnection conn = (HttpURLConnection) new URL(apkurl)
					.openConnection();
			conn.setConnectTimeout(1000 * 10);
			InputStream in = conn.getInputStream();
			// getContentLength returns -1 when the server sends no length; the percent then stays
			// 0 for the whole download.
			long fileSize = conn.getContentLength();

			long downLoadFileSize = 0;

			if (fileSize == 0) {
				throw new RuntimeException("无法获知文件大小 ");
			}

			if (in == null) {
				throw new RuntimeException("stream is null");
			}

			// The file is named by the current millisecond time and placed under SDCARD_BASE_DIR,
			// which the BaseServlet static initializer creates.
			File targetFile = new File(SDCARD_BASE_DIR + "/"
					+ System.currentTimeMillis() + ".apk");

			OutputStream os = null;
			try {
				os = new FileOutputStream(targetFile);
				byte buffer[] = new byte[1024];
				while (true) {
					int bytesRead = in.read(buffer);

					if (bytesRead == -1)
						break;
					os.write(buffer, 0, bytesRead);

					downLoadFileSize += bytesRead;
					if (fileSize > 0) {
						// The multiplication runs in long before the cast. Example: 1,500,000 of
						// 3,000,000 bytes gives 150,000,000 / 3,000,000 = 50.
						param.percent = (int) (downLoadFileSize * 100 / fileSize);
					}
					// The stop flag is checked after every 1 KB chunk. On a stop, the partial file
					// is deleted, percent is forced to 100, and the method returns without writing
					// a response body.
					if (Integer.valueOf(1).equals(getServletContext().getAttribute("stop_" + taskid))) {
						getServletContext().setAttribute("stop_" + taskid, 2);
						param.percent = 100;
						targetFile.delete();
						return;
					}
				}
				os.flush();
				os.close();
				in.close();
				filePathName = targetFile.getAbsolutePath();
			} catch (IOException e) {
				Log.e("ex", "inputstreamtofile .ex = " + e);
				out.print("-1");
				targetFile.delete();
				return;
			} finally {
				// Runs on every exit, including the stop return and the IOException path, so the
				// streams and the connection are released even when the closes above were skipped.
				IOUtils.closeQuietly(os);
				IOUtils.closeQuietly(in);
				conn.disconnect();
			}
		} else {
			UploadParam param = new UploadParam();
			// checkParameter inspects the upload request and fills param relative to
			// SDCARD_BASE_DIR; any result other than SUCCESS answers -1.
			int result = PCFileToPhoneWithProgress.checkParameter(request,
					param, SDCARD_BASE_DIR);
			if (result != PCFileToPhoneWithProgress.SUCCESS) {
				out.print(-1);
				out.close();
				return;
			}
			List<String> fileNames = PCFileToPhoneWithProgress.upload(request,
					param, getServletContext());
			// Only the first stored file is installed.
			filePathName = fileNames.get(0);

		}
		File apkFile = new File(filePathName);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(androidContext);
		// The default "1" stands for nothing stored under this task. Only the value USER_CANCELED
		// stops the install, and the downloaded or uploaded file is then deleted.
		String isCancel = sp.getString(taskid, "1");
		Log.d(TAG, "app taskid== " + taskid + "-----iscancel==" + isCancel);
		if ("USER_CANCELED".equalsIgnoreCase(isCancel)) {
			out.print("-1");
			out.flush();
			out.close();
			apkFile.delete();
		} else {
			Uri apkUri = Uri.fromFile(apkFile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets the installer start from a Context that is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(apkUri,
					"application/vnd.android.package-archive");
			androidContext.startActivity(intent);
			out.print("1");
			out.flush();
			out.close();
		}
	}

	/**
	 * ins转换成file文件
	 */
	public void inputstreamtofile(InputStream ins, File file) throws IOException {
		// Copies ins into file in 8 KB chunks and closes both streams after the last read.
		OutputStream os = new FileOutputStream(file);
		int bytesRead = 0;
		byte[] buffer = new byte[8192];
		while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
			os.write(buffer, 0, bytesRead);
		}
		os.close();
		ins.close();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

}
