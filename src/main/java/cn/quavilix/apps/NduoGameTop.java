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
 * 游戏-下载排行:本机请求读取本地文件,其余请求返回按天缓存的网络接口数据
 */
public class NduoGameTop extends BaseServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Routes GET through doPost so both share one code path.
	 */
	@Override
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Set before getWriter so the writer encodes UTF-8, and the status stays 200 on every
		// normal return, fallback included.
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();
		Log.d("apps", "-------" + "NduoGameTop" + "----------");
		String fullurl = request.getRequestURL().toString();
		String localfilepath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/quavilix/resourceapps/nd_game_top.json";
		// A plain contains check on the full URL string decides between the local file and the
		// cached or remote data.
		if (fullurl.contains("127.0.0.1")) {
			Log.d("apps", "from pc -- 127.0.0.1 ");
			// Not wrapped in try, so a missing local file ends doPost with an IOException.
			String jsonlocaldata = FileUtils.readFileToString(new File(
					localfilepath));
			Log.d("apps", "jsonlocaldata=" + jsonlocaldata);
			out.print(jsonlocaldata);
			out.flush();
		} else {
			// The file name carries the current date, so a new day starts with a cache miss and
			// one remote fetch.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
			String bodyFormat = sdf.format(new Date(System.currentTimeMillis()));
			String dir_cache_file_name = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/quavilix/resourceapps/nd_game_top_"
					+ bodyFormat
					+ ".json";
			// 读取缓存
			try {
				String jsoncachedata = FileUtils.readFileToString(new File(
						dir_cache_file_name));
				// Five characters or fewer, for example "{}", is not accepted as a cache hit, and
				// the fetch below runs instead.
				if (!TextUtils.isEmpty(jsoncachedata)
						&& jsoncachedata.length() > 5) {
					Log.d("apps", "jsoncachedata=" + jsoncachedata);
					out.print(jsoncachedata);
					out.flush();
					return;
				}
			} catch (IOException e) {
				// Reaching this only logs, for instance when today's file does not exist yet, and
				// the fetch below follows.
				Log.e("apps", "jsoncachedata(" + dir_cache_file_name
						+ ") is null,pls go on to visit the web_out_api");
			}
			String outValue = "http://nduoa.com/cooperate/apks/cid/82/sort/2/start/1/size/30";
			Log.d("apps", "outValue=" + outValue);
			String outJsonData = NetWorker.getServerDatabyGet(outValue);
			Log.d("apps", "outJsonData=" + outJsonData);
			// NetWorker's "-1" is the failure case, and the fixed JSON below is returned but not
			// cached, so the network is retried on the next request.
			if ("-1".equalsIgnoreCase(outJsonData)) {
				Log.e("apps", "outJsonData=" + outJsonData);
				outJsonData = "{\"cata\": [{\"ic\": \"http://www.vendor.example/push/logo_72x72.png\",\"id\": 801,\"nm\": \"示例应用\","
						+ "\"url\": \"http://api.appchina.com/co/PARTNER_ID/recommend.json?id=801\"}]}";
				Log.d("apps", "outJsonData=" + outJsonData);
				out.print(outJsonData);
				out.flush();
			} else {
				Log.d("apps", "outJsonData=" + outJsonData);
				out.print(outJsonData);
				out.flush();
				// The cache write runs on its own thread after the flush, keeping disk time out of
				// the response.
				new FileCache(dir_cache_file_name, outJsonData).start();
			}
		}// 127.0.0.1
	}// doPost

	/**
	 * Writes the name and data it was started with; a failed write is only logged.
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
			try {
				// Uses the cache name plus the thread id as a temporary file (thread 30 writes
				// ".json.30"), keeping parallel writers apart.
				FileUtils.writeStringToFile(
						new File(dir_cache_file_name + "." + getId()), outJsonData);
				// Overwrites today's cache file if present, and any IOException from writing or
				// moving is only logged.
				FileUtils.moveFile(new File(dir_cache_file_name + "." + getId()), new File(dir_cache_file_name),
						StandardCopyOption.REPLACE_EXISTING);
					Log.d("apps", "FileCache——OK,dir_cache_file_name="+dir_cache_file_name);
					Log.d("apps", "FileCache——OK,outJsonData="+outJsonData);
			} catch (IOException e) {
				Log.e("apps", "FileCache——Excepton,dir_cache_file_name="+dir_cache_file_name);
				Log.e("apps", "FileCache——Excepton,outJsonData="+outJsonData);
			}
		}
	}
}
