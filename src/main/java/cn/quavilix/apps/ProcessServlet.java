/*
 * Reports the progress of a task identified by the taskid parameter, using servlet-context
 * attributes keyed by that id as shared state. A stop=true request marks stop_<id> with 1, and a
 * later poll that finds it set to 2 gets 1001 and the task's attributes are cleared. Otherwise the
 * single progress record under sdcardCompletedSize_<id> becomes an integer percentage. The
 * attributes are cleared once completed equals a non-zero total.
 */
package cn.quavilix.apps;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.fileop.UploadParam;

public class ProcessServlet extends BaseServlet {

	private static final String TAG = "ProcessServlet";
	private static final long serialVersionUID = 1L;

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Log.d(TAG, "----apps-------ProcessServlet.START---------------");
		PrintWriter outPrint = response.getWriter();
		response.setStatus(HttpServletResponse.SC_OK);
		ServletContext app = getServletContext();
		// 获取任务id
		String id = request.getParameter("taskid");
		Log.d(TAG, "apps task ID == " + id);
		// An empty or absent taskid gets the plain text -1 and no attributes are touched.
		if (TextUtils.isEmpty(id)) {
			outPrint.print("-1");// 如果任务id为空，返回参数错误
			return;
		}
		String stop = request.getParameter("stop");
		if (stop != null && stop.equals("true")) {
			app.setAttribute("stop_" + id, 1);
			Log.v(TAG, "Set Attribute stop_" + id + ":1");
			printJSON(1, outPrint);
			return;
		}
		Integer stopOK = (Integer) app.getAttribute("stop_" + id);
		if (stopOK != null && stopOK.intValue() == 2) {// 如果是停止了，就返回停止的状态
			printJSON(1001, outPrint);
			removeAttr(app, id);
			return;
		}
		int status = -1;
		long totalSize = 0;
		long completedSize = 0;
		String speed = "";
		List<UploadParam> completedSizeList;
		completedSizeList = (List<UploadParam>) app
				.getAttribute("sdcardCompletedSize_" + id);
		if (completedSizeList != null) {
			Log.d(TAG, "completedSizeList = " + completedSizeList.size());
			// Any list size other than one leaves status -1 and both sizes zero, which prints 0.
			if (completedSizeList.size() == 1) {
				UploadParam param = completedSizeList.get(0);
				completedSize = param.sCompletedSize;
				// fileSize is text; a non-numeric value throws NumberFormatException out of
				// doPost.
				totalSize = Long.parseLong(param.fileSize);
				status = param.sError;
				speed = param.speed;
			}
		}
		printJSON(id, status, speed, totalSize, completedSize, outPrint);
		// 上传完成后移除任务属性
		if (totalSize != 0 && totalSize == completedSize) {
			removeAttr(app, id);
			return;
		}
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * Clears the stop_, totalSize_ and sdcardCompletedSize_ entries for one id, so a reused id
	 * starts without stale state.
	 */
	private void removeAttr(ServletContext app, String id) {
		app.removeAttribute("stop_" + id);
		app.removeAttribute("totalSize_" + id);
		app.removeAttribute("sdcardCompletedSize_" + id);
	}

	public void printJSON(String taskid, int error, String speed, long total,
			long completed, PrintWriter writer) {
		int percent = 0;
		if (total != 0l) {
			// Integer percentage, rounded down: 512 of 2048 bytes gives 51200 / 2048 = 25, and a
			// zero total prints 0.
			percent = (int) (completed * 100 / total);
		}
		Log.d(TAG, "process completed = " + completed + "------total=" + total);
		writer.print(percent);
		Log.d(TAG, "JSON TO STRING = " + percent);
	}

	public void printJSON(int error, PrintWriter writer) {
		writer.print(error);
	}
}
