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

public class NduoSubjectHot extends BaseServlet 
{
	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		response.setCharacterEncoding("utf-8");      
		response.setContentType("application/json;charset=utf-8");      
		response.setStatus(HttpServletResponse.SC_OK);   
		PrintWriter out = response.getWriter();  
		Log.d("apps", "-------NduoSubjectHot----------");
		String fullurl = request.getRequestURL().toString();
		String localfilepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quavilix/resourceapps/nd_subject.json";
		if(fullurl.contains("127.0.0.1"))
		{
			Log.d("apps", "from pc -- 127.0.0.1 ");
			// An absent local file raises IOException out of doPost.
			String jsonlocaldata = FileUtils.readFileToString(new File(localfilepath));
			Log.d("apps", "jsonlocaldata="+jsonlocaldata);
			out.print(jsonlocaldata);
			out.flush();
		}
		else
		{
			//先读缓存
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
		    String bodyFormat = sdf.format(new Date(System.currentTimeMillis()));
		    // The daily yyyy_MM_dd suffix means a cache written today is ignored from the next
		    // calendar day on.
		    String dir_cache_file_name = Environment.getExternalStorageDirectory().getAbsolutePath()+"/quavilix/resourceapps/nd_subject_"+bodyFormat+".json";
		    try
		    {
			    String jsoncachedata = FileUtils.readFileToString(new File(dir_cache_file_name));
			    // Cache text of five characters or fewer, like a missing file caught below, leads
			    // to a fresh fetch.
			    if((!TextUtils.isEmpty(jsoncachedata)) && jsoncachedata.length() > 5)
				{
					Log.d("apps", "jsoncachedata="+jsoncachedata);
					out.print(jsoncachedata);
					out.flush();
					return;
				}
		    }
		    catch(IOException e)
		    {
		    	Log.e("apps", "jsoncachedata("+dir_cache_file_name+") is null,pls go on to visit the web_out_api");
		    }
		    
			String outValue = "http://nduoa.com/cooperate/special";
			
			Log.d("apps", "outValue="+outValue);
			
			String outJsonData = NetWorker.getServerDatabyGet(outValue);
			Log.d("apps", "outJsonData="+outJsonData);
			// A -1 result means the fetch failed; the fixed fallback is answered but not cached,
			// so the next request fetches again.
			if("-1".equalsIgnoreCase(outJsonData))
			{
				Log.e("apps", "outJsonData="+outJsonData);
				outJsonData = "{\"cata\": [{\"ic\": \"http://www.store-home.example/push/logo_72x72.png\",\"id\": 801,\"nm\": \"安豆苗圃\",\"url\": \"http://api.appchina.com/co/quavilix/recommend.json?id=801\"}]}";//这里默认返回安豆苗圃的App
				Log.d("apps", "outJsonData="+outJsonData);
				out.print(outJsonData);
				out.flush();
			}
			else
			{
				Log.d("apps", "outJsonData="+outJsonData);
				out.print(outJsonData);
				out.flush();
				// Caching begins after the client has the body; a write failure is only logged
				// inside the thread.
				new FileCache(dir_cache_file_name, outJsonData).start();
			}
		}
	}
	
	
	class FileCache extends Thread 
	{
		private final String dir_cache_file_name;
		private final String outJsonData;

		FileCache(String dir_cache_file_name, String outJsonData)
		{
			this.dir_cache_file_name = dir_cache_file_name;
			this.outJsonData = outJsonData;
		}

		public void run() 
		{
			try
			{
				// The thread id in the temp name keeps two same-day writers from sharing one temp
				// file; the move then replaces any existing cache.
				FileUtils.writeStringToFile(new File(dir_cache_file_name + "." + getId()), outJsonData);
				FileUtils.moveFile(new File(dir_cache_file_name + "." + getId()), new File(dir_cache_file_name),
						StandardCopyOption.REPLACE_EXISTING);
				Log.d("apps", "FileCache——OK,dir_cache_file_name="+dir_cache_file_name);
				Log.d("apps", "FileCache——OK,outJsonData="+outJsonData);
			}
			catch (IOException e)
			{
				Log.e("apps", "FileCache——Excepton,dir_cache_file_name="+dir_cache_file_name);
				Log.e("apps", "FileCache——Excepton,outJsonData="+outJsonData);
			}
		}
	}
}
