package cn.quavilix.apps;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * 按分类或话题输出应用列表
 */
public class AppChinaAppList extends BaseServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// 设置response响应参数
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		// 默认的输出
		PrintWriter out = response.getWriter();
		Log.d("apps", "-------AppchinaList----------");
		// subjectid为话题id，cataid为分类id
		String subjectid = request.getParameter("subjectid");
		String cataid = request.getParameter("cataid");
		String filenameid="";
		// subjectid wins whenever it is non-empty. If both parameters are absent, filenameid is
		// null, and string concatenation turns the path into null.json.
		if (TextUtils.isEmpty(subjectid)) {
			// 分类
			filenameid=cataid;
		} else {
			// 话题
			filenameid=subjectid;
		}
		// 测试是不是pc端
		String fullurl = request.getRequestURL().toString();
		String localfilepath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/quavilix/resourceapps/"+filenameid+".json";

		// The test is a plain substring match on the full request URL. In this branch, a missing
		// file makes readFileToString throw an IOException out of doPost.
		if (fullurl.contains("127.0.0.1")) {
			Log.d("apps", "from pc -- 127.0.0.1 ");
			// 超出resourceapps目录的id返回400
			if (!isInResourceDir(localfilepath)) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			// 直接读取文件
			String jsonlocaldata = FileUtils.readFileToString(new File(
					localfilepath));
			Log.d("apps", "localjsondata=" + jsonlocaldata);
			// 直接输出
			out.print(jsonlocaldata);
			out.flush();
		} else {
			// 读取当天的cache
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
			// The date is part of the cache file name, so each day starts with a miss, and files
			// from earlier days are never read again here.
			String bodyFormat = sdf.format(new Date(System.currentTimeMillis()));
			// 当天的cache文件
			String dir_cache_file_name = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/quavilix/resourceapps/yyh_applist_"
					+ bodyFormat
					+ "-"
					+ filenameid
					+ ".json";
			if (!isInResourceDir(dir_cache_file_name)) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			// 读取cache数据
			try {
				String jsoncachedata = FileUtils.readFileToString(new File(
						dir_cache_file_name));
				// Cache content of five characters or fewer counts as a miss. For example, a file
				// holding only -1 (two characters) or {} falls through to the remote fetch.
				if (!TextUtils.isEmpty(jsoncachedata)
						&& jsoncachedata.length() > 5) {
					Log.d("apps", "jsoncachedata=" + jsoncachedata);
					// 输出
					out.print(jsoncachedata);
					out.flush();
					return;
				}
			} catch (IOException e1) {
				// A missing or unreadable cache file is not an error here; control continues to
				// the remote fetch below.
				Log.e("apps", "jsoncachedata(" + dir_cache_file_name
						+ ") is null,pls go on to visit the web_out_api");
			}
			// 无cache数据时，做如下处理
			String outValue = "";
			// The same subjectid test picks the endpoint. A category gets the first 20 apps sorted
			// by rating; a topic gets the recommendation list for its id.
			if (TextUtils.isEmpty(subjectid)) {
				// 分类
				outValue = "http://api.appchina.com/co/quavilix/apps.json?categoryId="
						+ filenameid
						+ "&sort=rating&start=0&size=20";
			} else {
				// 话题
				outValue = "http://api.appchina.com/co/quavilix/recommend.json?id="
						+ filenameid;
			}
			Log.d("apps", "outValue=" + outValue);

			// 从服务器拿取数据
			String outJsonData = NetWorker.getServerDatabyGet(outValue);

			// -1 is the only result this code treats as a failed fetch; any other string is
			// printed and cached as it is.
			Log.d("apps", "outJsonData=" + outJsonData);
			// 查看是不是正常的值
			if ("-1".equalsIgnoreCase(outJsonData)) {
				Log.e("apps", "outJsonData=" + outJsonData);
				// 请求失败时使用默认数据
				outJsonData = "{\"mata\": [{\"aN\": \"安豆苗\",\"apk\": \"http://www.vendor-site.example/desktop/phone.apk\",\"des\": \"安豆苗,安卓手机好伴侣！\",\"dt\": \"2012-02-23\",\"ic\": \"http://www.vendor-site.example/push/logo_72x72.png\",\"id\": 9999,\"lt\": \"1\",\"pN\": \"cn.quavilix.phone\",\"sz\": \"2.84MB\",\"tp\": \"日常工具\",\"vs\": \"3.3.3\"}]}";
				// The fixed one-entry list is sent but never cached, so the next request for this
				// id tries the network again.
				Log.d("apps", "outJsonData=" + outJsonData);
				// 直接输出
				out.print(outJsonData);
				out.flush();
			} else {
				Log.d("apps", "outJsonData=" + outJsonData);
				// 直接输出outJsonData
				out.print(outJsonData);
				out.flush();

				// 将数据写入本地cache中
				new FileCache(dir_cache_file_name, outJsonData).start();
			}

		}
	}

	/**
	 * Writes one fetched JSON string to its cache path on a separate thread. doPost starts it only
	 * after the response has been flushed, so the write does not hold up the reply.
	 */
	class FileCache extends Thread {
		private final String dir_cache_file_name;
		private final String outJsonData;

		FileCache(String dir_cache_file_name, String outJsonData) {
			this.dir_cache_file_name = dir_cache_file_name;
			this.outJsonData = outJsonData;
		}

		@Override
		public void run() {
			// 开启线程进行cache
			try {
				// The data first goes to a temporary name ending in this thread's id and is then
				// moved over the cache name. Two threads caching the same id at once therefore use
				// different temporary files, and the last move wins.
				FileUtils.writeStringToFile(new File(dir_cache_file_name + "." + getId()),
						outJsonData);
				FileUtils.moveFile(new File(dir_cache_file_name + "." + getId()), new File(dir_cache_file_name),
						StandardCopyOption.REPLACE_EXISTING);
				Log.d("apps", "FileCache——OK,dir_cache_file_name="
						+ dir_cache_file_name);
				Log.d("apps", "FileCache——OK,outJsonData=" + outJsonData);
			} catch (IOException e) {
				// A failure is only logged; with no cache file, the next request fetches from the
				// network again.
				Log.e("apps", "FileCache——Excepton,dir_cache_file_name="
						+ dir_cache_file_name);
				Log.e("apps", "FileCache——Excepton,outJsonData=" + outJsonData);
			}
		}

	}

}
