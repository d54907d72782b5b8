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


public class EoeGameDir extends BaseServlet {
	private static final long serialVersionUID = 1L;
    public EoeGameDir() {
        super();
    }
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }  
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    	// Encoding and content type are set before getWriter so the writer emits UTF-8 JSON.
    	response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();
        Log.d("apps","-------EoeGameDir----------");
        String fullurl = request.getRequestURL().toString();
        String localfilepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quavilix/resourceapps/eoe_game.json";
		if(fullurl.contains("127.0.0.1")){//for a request from the local pc
			Log.d("apps","from pc -- 127.0.0.1 ");
	        // If the local file is missing, readFileToString throws IOException, which leaves
	        // doPost uncaught.
	        String jsonlocaldata = FileUtils.readFileToString(new File(localfilepath));
	        Log.d("apps","jsonlocaldata="+jsonlocaldata);
	        out.print(jsonlocaldata);
	        out.flush();
		}else{//for online
			
			// the cache file is kept per day
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
		    // The stamp is formatted in the device's default time zone, so the cache name rolls
		    // over at local midnight and the previous day's file stops being read.
		    String bodyFormat = sdf.format(new Date(System.currentTimeMillis()));
	        String dir_cache_file_name = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quavilix/resourceapps/eoe_game_"+bodyFormat+".json";
	
	        String jsoncachedata;
	 		try {
	 			// if the dir_cache_file isn't saved completely ,it may have error
	 			jsoncachedata = FileUtils.readFileToString(new File(dir_cache_file_name));
	 			// Five characters or fewer, or a read failure such as a missing file, counts as no
	 			// cache and falls through to the remote fetch.
	 			if(!TextUtils.isEmpty(jsoncachedata) && jsoncachedata.length()>5){
	 				Log.d("apps","jsoncachedata="+jsoncachedata);
	 				out.print(jsoncachedata);
	 			    out.flush();
	 			    
	 			    return;
	 			}
	 		} catch (IOException e1) {
	 			Log.e("apps","jsoncachedata("+dir_cache_file_name+") is null,pls go on to visit the web_out_api");
	 		}
	 		
	 		
	 		
			String outValue = "";
			outValue="http://api.eoemarket.com/index.php?s=quavilix/categories/cid/2";
			
			Log.d("apps","outValue="+outValue);
			String outJsonData = NetWorker.getServerDatabyGet(outValue);
			
			Log.d("apps","outJsonData="+outJsonData);
			
			
			//fallback data when the request fails
	 		if("-1".equalsIgnoreCase(outJsonData)){
	        	Log.e("apps","outJsonData="+outJsonData);
	        	outJsonData ="{\"cata\": [{\"ic\": \"http://www.seedling.example/push/logo_72x72.png\",\"id\": 801,\"nm\": \"安豆苗圃\",\"url\": \"http://api.appchina.com/co/quavilix/recommend.json?id=801\"}]}";
	        	Log.d("apps","outJsonData="+outJsonData);
	 	        out.print(outJsonData);
	 	        out.flush();
			}else{
				Log.d("apps","outJsonData="+outJsonData);
				out.print(outJsonData);
	 	        out.flush();
				
				//to cache the file
				Thread thread_file= new FileCache(dir_cache_file_name, outJsonData);
				thread_file.start();
			}
			
		}
    }
    
    
    /**
     * Writes the name and data it was started with; a write failure is only logged.
     */
    class FileCache extends Thread{
    	private final String dir_cache_file_name;
    	private final String outJsonData;

    	FileCache(String dir_cache_file_name, String outJsonData) {
    		this.dir_cache_file_name = dir_cache_file_name;
    		this.outJsonData = outJsonData;
    	}

    	public void run(){
    		try {
    			
    			// Writing to a temporary name suffixed with the thread id and then moving it over
    			// the dated name means the dated file is replaced only after the whole text is on
    			// disk. Two threads caching the same day also never share a temporary file.
    			FileUtils.writeStringToFile(new File(dir_cache_file_name + "." + getId()), outJsonData);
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
