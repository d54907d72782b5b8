package cn.quavilix.apps;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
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
 * 奇点应用列表服务
 *
 */
public class NduoAppList extends BaseServlet {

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
		//outValue=http://nduoa.com/cooperate/specialApks/id/3/sort/1/star/1/size/30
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

		resp.setCharacterEncoding("utf-8");
		resp.setContentType("application/json;charset=utf-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = resp.getWriter();
		Log.d("apps", "-------NduoAppList----------");
		String subjectid = req.getParameter("subjectid");
		String cataid = req.getParameter("cataid");
		//获取url全称
		String fullurl = req.getRequestURL().toString();
		String localjsondata = "";
		//for local jsondir
		String localfilepath;
		String filenameid;
		// subjectid takes precedence; cataid is used only when subjectid is null or empty. If both
		// are absent, string concatenation inserts a literal "null", e.g. nd_app_null.json.
		if(TextUtils.isEmpty(subjectid))//点击应用列表
		{
			filenameid = cataid;
			//i.e. /sdcard/quavilix/resourceapps/nd_app_200.json
			localfilepath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/quavilix/resourceapps/nd_app_"+cataid+".json";
		}
		else  //点击专题列表
		{
			filenameid = subjectid;
			//i.e. /sdcard/quavilix/resourceapps/nd_subject_2.json
			localfilepath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/quavilix/resourceapps/nd_subject_"+subjectid+".json";
		}
		
		//if come from 127.0.0.1
		if(fullurl.contains("127.0.0.1"))
		{
			Log.d("apps", "from pc -- 127.0.0.1 ");
			// The path is built from request parameters, so it is checked before reading. A
			// rejected path ends the request with FileNotFoundException before any file is opened.
			if(!isInResourceDir(localfilepath))
			{
				throw new FileNotFoundException(localfilepath);
			}
			//res json data
			localjsondata = FileUtils.readFileToString(new File(localfilepath));
			Log.d("apps", "localjsondata="+localjsondata);
			out.print(localjsondata);
			out.flush();
			return ;
		}
		//--------若不是从pc访问--------
		//1、返回json数据 --文件缓存
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
		String bodyFormat = sdf.format(new Date(System.currentTimeMillis())); //获取当前 -日期-
		// The cache name carries both the day and the id, e.g. cataid 200 gives
		// nd_applist_<yyyy_MM_dd>-200.json. Each id thus has its own cache, which stops matching
		// when the day changes.
		String dir_cache_file_name = Environment.getExternalStorageDirectory().getAbsolutePath()+"/quavilix/resourceapps/nd_applist_"+bodyFormat+"-"+filenameid+".json"; 
		// This check sits outside the try below, so a rejected path propagates out of doPost
		// instead of falling through to the network fetch.
		if(!isInResourceDir(dir_cache_file_name))
		{
			throw new FileNotFoundException(dir_cache_file_name);
		}
		//get string file
		try {
			String jsoncachedata = FileUtils.readFileToString(new File(dir_cache_file_name));
			// Five characters or fewer, including an empty file, counts as a miss and leads to a
			// fetch.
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
		//--------进入此处意味着 cache_file is not exist --------
		String outValue;
		if(TextUtils.isEmpty(subjectid))//点击应用列表
		{
			// The same parameter choice as above selects the upstream endpoint; both endpoints ask
			// for 30 entries.
			outValue = "http://nduoa.com/cooperate/apks/cid/"+cataid+"?start=1&size=30";
		}
		else {//点击专题列表
			outValue = "http://nduoa.com/cooperate/specialApks/id/"+subjectid+"/sort/1/star/1/size/30";
		}
		Log.d("apps", "out_api_url="+outValue);
		//1、通过get方式去访问外网
		String outJsonData = NetWorker.getServerDatabyGet(outValue);
		//返回异常错误码时下发默认数据
		if("-1".equalsIgnoreCase(outJsonData) )
		{
			Log.e("apps", "NetWorker.back.value=-1");
			// The placeholder follows the "mata" array shape of a real list, with one fixed app.
			// It is not cached, so the next request retries the fetch.
			outJsonData = "{\"mata\": ["+
			"{" +
			"\"aN\": \"安豆苗\","+
			"\"apk\": \"http://www.vendor.example/desktop/cn.quavilix2.phone.apk\"," +
			"\"des\": \"安豆苗，安卓手机好伴侣！\"," +
			"\"dt\": \"2012-02-23\"," +
			"\"ic\": \"http://www.vendor.example/push/logo_72x72.png\"," +
			"\"id\": 9999,"+
			"\"lt\": \"1\"," +
			"\"pN\": \"cn.quavilix.phone\","+
			"\"sz\": \"2.84MB\"," +
			"\"tp\": \"日常工具\","+
			"\"vs\": \"3.3.3\"" +
			""+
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
			
			//step.2  backgroud thread **start** to cache data to file
			new FileCache(dir_cache_file_name, outJsonData).start();
		}
	}
	
	/**
	 * Writes one fetched list to its cache path off the request thread, after the client has been
	 * answered.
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
				// The data is written under a name ending in this thread's id and then moved over
				// the cache name. A reader never sees a partial file, and concurrent writers never
				// share a temporary file.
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
