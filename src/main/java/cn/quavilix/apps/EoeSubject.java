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
 * eoe市场专题列表服务
 * 
 */
public class EoeSubject extends BaseServlet {

	private static final long serialVersionUID = 1L;

	/**   
	 * <p>描述: doGet</p>
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */  
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException 
	{
		this.doPost(req, resp);
	}
	

	/**   
	 * <p>描述: doPost</p>
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// Set before getWriter so the writer encodes UTF-8. The status is 200 even for the
		// placeholder answer, so clients have to detect a failed fetch from the payload.
		resp.setCharacterEncoding("utf-8");
		resp.setContentType("application/json;charset=utf-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = resp.getWriter();
		Log.d("apps", "-------EoeSubject----------");
		//获取url全称
		String fullurl = req.getRequestURL().toString();
		//从pc访问时返回sd卡中json
		String localfilepath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/quavilix/resourceapps/eoe_subject.json";
		//if come from 127.0.0.1
		if(fullurl.contains("127.0.0.1"))
		{
			Log.d("apps", "from pc -- 127.0.0.1 ");
			//res json data
			String jsonlocaldata = FileUtils.readFileToString(new File(localfilepath));
			Log.d("apps", "jsonlocaldata="+jsonlocaldata);
			out.print(jsonlocaldata);
			out.flush();
			return ;
		}
		//--------若不是从pc访问--------
		//1、返回json数据 --文件缓存
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
		// The date stamp gives each day its own cache name, e.g. eoe_subject_<yyyy_MM_dd>.json.
		// The first request of a new day therefore misses and refetches.
		String bodyFormat = sdf.format(new Date(System.currentTimeMillis())); //获取当前 -日期-
		String dir_cache_file_name = Environment.getExternalStorageDirectory().getAbsolutePath()+"/quavilix/resourceapps/eoe_subject_"+bodyFormat+".json"; 
		//get string file
		try {
			String jsoncachedata = FileUtils.readFileToString(new File(dir_cache_file_name));
			// Content of five characters or fewer, including an empty file, counts as a miss and
			// falls through to the fetch.
			if(!TextUtils.isEmpty(jsoncachedata) && jsoncachedata.length()>5)//jsoncachedata数据可信
			{
				Log.d("apps", "jsoncachedata="+jsoncachedata);
				out.print(jsoncachedata);
				out.flush();
				return ;//退出服务
			}
		} catch (IOException e) {
			Log.e("apps", "jsoncachedata("+dir_cache_file_name+") is null,pls go on to visit the web_out_api");
		}	
		//step.1
		//若是本地没有对应的json数据缓存，则去至外网获取数据
		String outValue = "http://api.eoemarket.com/index.php?s=quavilix/subjects/";
		Log.d("apps", "outValue="+outValue);
		//1、通过get方式去访问外网
		String outJsonData = NetWorker.getServerDatabyGet(outValue);
		Log.d("apps", "outJsonData="+outJsonData);
		//step.2
		//若返回异常错误码，则返回默认的distribute_url - appchina 
		if("-1".equalsIgnoreCase(outJsonData) )
		{
			Log.e("apps", "outJsonData="+outJsonData);
			// The placeholder keeps the real "cata" array shape. It is never cached, so the next
			// request retries the upstream API.
			outJsonData = "{\"cata\": ["+
			"{" +
			"\"ic\": \"http://www.vendor.example/push/logo_72x72.png\"," +
			"\"id\": 801," +//分类id
			"\"nm\": \"安豆苗圃\"," +
			"\"url\": \"http://api.appchina.com/co/quavilix/recommend.json?id=801\"" +
			"}"+
			"]}";
			Log.d("apps", "outJsonData="+outJsonData);
			out.print(outJsonData);
			out.flush();
		}
		else {
			Log.d("apps", "outJsonData="+outJsonData);
			out.print(outJsonData);
			out.flush();
			//step.3  backgroud thread **start** to cache data to file
			new FileCache(dir_cache_file_name, outJsonData).start();
		}
		
	}
	
	/**
	 * Writes one fetched body to the cache path off the request thread, so the response never
	 * waits for the disk write.
	 */
	class FileCache extends Thread
	{
		private final String dir_cache_file_name;
		private final String outJsonData;

		FileCache(String dir_cache_file_name, String outJsonData)
		{
			this.dir_cache_file_name = dir_cache_file_name;
			this.outJsonData = outJsonData;
		}

		@Override
		public void run() {
			try {
				// The body goes to a name ending in this thread's id and is then moved over the
				// cache name. Readers never see a half-written cache file, and concurrent writers
				// never share a temporary file.
				FileUtils.writeStringToFile(new File(dir_cache_file_name + "." + getId()),outJsonData);
				FileUtils.moveFile(new File(dir_cache_file_name + "." + getId()), new File(dir_cache_file_name),
						StandardCopyOption.REPLACE_EXISTING);
				Log.d("apps","FileCache——OK,dir_cache_file_name="+dir_cache_file_name);
				Log.d("apps","FileCache——OK,outJsonData="+outJsonData);
			} catch (IOException e) {
				Log.e("apps","FileCache——Excepton,dir_cache_file_name="+dir_cache_file_name);
				Log.e("apps","FileCache——Excepton,outJsonData="+outJsonData);
			}
			
		}
	}
	
}
