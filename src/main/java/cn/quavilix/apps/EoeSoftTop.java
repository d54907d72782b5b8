package cn.quavilix.apps;

import android.os.Environment;
import android.text.TextUtils;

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

public class EoeSoftTop extends BaseServlet {
	private static final long serialVersionUID = 1L;

	       
	    public EoeSoftTop() {
	        super();
	    }

		public void doGet(HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			// Identical handling for GET and POST, since this only forwards to doPost.
			this.doPost(request, response);
		}

		public void doPost(HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			     response.setCharacterEncoding("utf-8");
			     response.setContentType("application/json;charset=utf-8");
			     // Status 200 is sent on every path, including when the fallback JSON replaces a
			     // failed fetch.
			     response.setStatus(HttpServletResponse.SC_OK);
			     PrintWriter out=response.getWriter();
			     android.util.Log.d("apps", "-------EoeSoftTop----------");
			     
			     
				 String fullurl = request.getRequestURL().toString();
					
					//直接读本地数据
					String localfilepath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/quavilix/resourceapps/eoe_app_top.json";
					// Substring match anywhere in the request URL, not a host comparison.
					if (fullurl.contains("127.0.0.1")) {
						android.util.Log.d("apps", "from pc -- 127.0.0.1 ");
						// Serves the fixed file without caching; if it is missing,
						// readFileToString throws and the IOException escapes doPost.
						String jsonlocaldata=FileUtils.readFileToString(new File(localfilepath));
						android.util.Log.d("apps", "jsonlocaldata="+jsonlocaldata);					
						out.print(jsonlocaldata);
						out.flush();
					}else {//不是 127.0.0.1这个本地地址，执行如下
						//判断本地数据文件存在不存在
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
						String bodyFormat = sdf.format(new Date(System.currentTimeMillis()));//格式化当前时间;	
						// The yyyy_MM_dd stamp yields one file per day, so the first request on a
						// new date misses and refetches.
						String dir_cache_file_name=Environment.getExternalStorageDirectory().getAbsolutePath()+"/quavilix/resourceapps/eoe_app_top_"+bodyFormat+".json";
						try {
						    String jsoncachedata=FileUtils.readFileToString(new File(dir_cache_file_name));
						    // Content of five or fewer characters is ignored and the fetch runs; a
						    // missing file reaches the fetch through the catch.
						    if(!TextUtils.isEmpty(jsoncachedata)&&(jsoncachedata.length()>5)){
						    	android.util.Log.d("apps", "jsoncachedata="+jsoncachedata);
								out.print(jsoncachedata);
								out.flush();
						    	return;
						    }
						} catch (IOException e) {
							android.util.Log.e("apps", "jsoncachedata("+dir_cache_file_name+") is null,pls go on to visit the web_out_api");
						}
						
						//往外网抓数据
						String outValue="http://api.eoemarket.com/index.php?s=quavilix/top/cid/1";	
						android.util.Log.d("apps", "outValue="+outValue);
						String outJsonData=NetWorker.getServerDatabyGet(outValue);
							
							android.util.Log.d("apps", "outJsonData="+outJsonData);
							if ("-1".equalsIgnoreCase(outJsonData)) {
								android.util.Log.e("apps", "outJsonData="+outJsonData);
								// Used when the fetch returns "-1": a single cata entry, sent but
								// not stored, so the next request calls the remote endpoint again.
								outJsonData="{\"cata\": [{\"ic\": \"http://www.seedling-push.example/push/logo_72x72.png\",\"id\": 801,\"nm\": \"安豆苗坞\",\"url\": \"http://api.appchina.com/co/quavilix/recommend.json?id=801\"}]}";
								android.util.Log.d("apps", "outJsonData="+outJsonData);
								out.print(outJsonData);
								out.flush();
							}else {
								android.util.Log.d("apps", "outJsonData="+outJsonData);
								out.print(outJsonData);
								out.flush();
								//启动文件储存
								FileCache f=new FileCache(dir_cache_file_name, outJsonData);
								// Started once the reply is flushed, keeping the disk write off
								// the response path.
								f.start();
							} 
					}	
		}
		
		 /**
		  * Saves the outJsonData it was started with to dir_cache_file_name.
		  */
		 class  FileCache extends Thread{		
			private final String dir_cache_file_name;
			private final String outJsonData;

			FileCache(String dir_cache_file_name, String outJsonData) {
				// Values are set before start(), so run() reads them without further
				// synchronisation.
				this.dir_cache_file_name = dir_cache_file_name;
				this.outJsonData = outJsonData;
			}

				//存储文件
				@Override
				public void run() {
					try {
						// The thread id in the temp name keeps concurrent saves from writing to
						// the same temp file.
						FileUtils.writeStringToFile(new File(dir_cache_file_name + "." + getId()), outJsonData);
						// The dated file is replaced only after the whole text has been written,
						// overwriting any earlier copy from the same day.
						FileUtils.moveFile(new File(dir_cache_file_name + "." + getId()), new File(dir_cache_file_name),
								StandardCopyOption.REPLACE_EXISTING);
						android.util.Log.d("apps", "FileCache——OK,dir_cache_file_name="+dir_cache_file_name);
						android.util.Log.d("apps", "FileCache——OK,outJsonData="+outJsonData);
					} catch (IOException e) {
						// A failure only logs both values; the next request fetches again unless
						// another copy was stored.
						android.util.Log.e("apps", "FileCache——Excepton,dir_cache_file_name="+dir_cache_file_name);
						android.util.Log.e("apps", "FileCache——Excepton,outJsonData="+outJsonData);
					}
				}		
		}    
}
