/*
 * Receives a multipart upload from the PC into a folder and publishes its progress in the servlet
 * context. Callers run checkParameter first, which fills taskid and savePath in the UploadParam,
 * then upload. upload streams each file part to disk and updates that same UploadParam from the
 * progress listener. Between chunks it checks a per-task stop flag that another request can set.
 */
package org.mortbay.fileop;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * 接收PC上传到手机的文件，记录进度，可被ProcessServlet停止
 */
public class PCFileToPhoneWithProgress {

	/**
	 * Result codes of checkParameter; on either failure the param is left untouched and no folder
	 * is made.
	 */
	public static final int SUCCESS = 0;
	public static final int NOT_MULTIPART = 1;
	public static final int NO_TASKID = 2;

	/**
	 * 检查请求并准备保存目录
	 */
	public static int checkParameter(HttpServletRequest request,
			UploadParam param, String dir) {
		if (!ServletFileUpload.isMultipartContent(request)) {
			return NOT_MULTIPART;
		}
		String taskid = request.getParameter("taskid");
		if (TextUtils.isEmpty(taskid)) {
			return NO_TASKID;
		}
		// The result of mkdirs is not checked, so an existing folder is fine.
		new File(dir).mkdirs();
		param.taskid = taskid;
		param.savePath = dir;
		return SUCCESS;
	}

	/**
	 * 保存每个文件到目录下，返回保存的路径；被停止时删除未完成的文件并抛出IOException
	 */
	public static List<String> upload(HttpServletRequest request,
			final UploadParam param, ServletContext context) throws IOException {
		// When the context attribute stop_<taskid> holds Integer 1, the copy loop deletes the
		// partial file and sets the attribute to 2.
		String stopKey = "stop_" + param.taskid;
		List<UploadParam> progress = new ArrayList<UploadParam>();
		progress.add(param);
		// The list wraps the very UploadParam object the listener writes to, so anyone reading
		// this attribute sees live values.
		context.setAttribute("sdcardCompletedSize_" + param.taskid, progress);

		final long start = System.currentTimeMillis();
		ServletFileUpload fileUpload = new ServletFileUpload();
		fileUpload.setProgressListener(new ProgressListener() {
			public void update(long bytesRead, long contentLength, int item) {
				param.sCompletedSize = bytesRead;
				param.fileSize = String.valueOf(contentLength);
				// The elapsed time is clamped to 1 ms so it never divides by zero. Example:
				// 2,048,000 bytes after 1000 ms gives 2048000*1000/1024/1000 = 2000KB/s. bytesRead
				// counts the whole request body so far, not the current file.
				long ms = Math.max(1, System.currentTimeMillis() - start);
				param.speed = (bytesRead * 1000 / 1024 / ms) + "KB/s";
			}
		});
		List<String> fileNames = new ArrayList<String>();
		try {
			FileItemIterator items = fileUpload.getItemIterator(request);
			while (items.hasNext()) {
				FileItemStream item = items.next();
				// Form fields and file parts sent without a filename are skipped.
				if (item.isFormField() || TextUtils.isEmpty(item.getName())) {
					continue;
				}
				File file = new File(param.savePath,
						FilenameUtils.getName(item.getName()));
				InputStream in = item.openStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						// The flag is checked once per read of up to 8192 bytes, so a stop takes
						// effect at the next chunk.
						if (Integer.valueOf(1).equals(context.getAttribute(stopKey))) {
							out.close();
							file.delete();
							context.setAttribute(stopKey, 2);
							throw new IOException("upload stopped, taskid=" + param.taskid);
						}
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}
				fileNames.add(file.getAbsolutePath());
			}
		} catch (FileUploadException e) {
			// A multipart parse error marks the task with -1 and is rethrown as IOException.
			param.sError = -1;
			throw new IOException(e);
		}
		return fileNames;
	}
}
