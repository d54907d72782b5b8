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

public class EoeAppList extends BaseServlet {
	private static final long serialVersionUID = 1L;
    public EoeAppList() {
        super();
    }
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }  
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    	// Encoding and content type are set before getWriter so the writer emits UTF-8; every path
    	// that does not call sendError answers 200.
    	response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();
		
        Log.d("apps","-------EoeAppList----------");
        
		String subjectid = request.getParameter("subjectid");
		String cataid = request.getParameter("cataid");
		String fullurl = request.getRequestURL().toString();
		String filenameid = "";
		String localfilepath ="";
		// subjectid wins when both ids are present. Example: with subjectid empty and cataid 7,
		// the id is 7 and the local file is eoe_app_7.json. With neither parameter, the null
		// cataid is concatenated as the text null.
		if(TextUtils.isEmpty(subjectid)){
			filenameid=cataid;
			localfilepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quavilix/resourceapps/eoe_app_"+filenameid+".json";
		}else{
			filenameid=subjectid;
			localfilepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quavilix/resourceapps/eoe_subject_"+filenameid+".json";
		}
		if(fullurl.contains("127.0.0.1")){//for a request from the local pc
			Log.d("apps","from pc -- 127.0.0.1 ");
			// A path rejected by isInResourceDir ends the request with 400 before any file is
			// read.
			if(!isInResourceDir(localfilepath)){
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
	        String jsonlocaldata = FileUtils.readFileToString(new File(localfilepath));
	        Log.d("apps","localjsondata="+jsonlocaldata);
	        out.print(jsonlocaldata);
	        out.flush();
		}else{//for online
			
			// the cache file is kept per day and per id
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
		    // The yyyy_MM_dd stamp uses the device's default time zone, so the cache name changes
		    // at local midnight and an earlier day's file is no longer read. The id follows a
		    // dash, for example -7.json for id 7.
		    String bodyFormat = sdf.format(new Date(System.currentTimeMillis()));
	        String dir_cache_file_name = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quavilix/resourceapps/eoe_applist_"+bodyFormat+"-"+filenameid+".json";
	        if(!isInResourceDir(dir_cache_file_name)){
	        	response.sendError(HttpServletResponse.SC_BAD_REQUEST);
	        	return;
	        }
	
	        String jsoncachedata;
	 		try {
	 			// if the dir_cache_file isn't saved completely ,it may have error
	 			jsoncachedata = FileUtils.readFileToString(new File(dir_cache_file_name));
	 			// Text of five characters or fewer, or a missing or unreadable file, counts as no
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
			// Same precedence as above: a subject id picks the subject endpoint, and otherwise the
			// category endpoint gets cataid as its cid.
			if(TextUtils.isEmpty(subjectid)){
				outValue="http://api.eoemarket.com/index.php?s=quavilix/categoryapps/cid/"+cataid;
			}else{
				outValue="http://api.eoemarket.com/index.php?s=quavilix/subjectsapps/pid/"+subjectid;
			}
			
			Log.d("apps","out_api_url="+outValue);
			String outJsonData = NetWorker.getServerDatabyGet(outValue);
			//fallback data when the request fails
	 		if("-1".equalsIgnoreCase(outJsonData)){
	        	Log.e("apps","NetWorker.back.value=-1");
	        	outJsonData="{\"mata\": [{\"aN\": \"安豆苗\",\"apk\": \"http://www.seedling.example/desktop/cn.quavilix2.phone.apk\",\"des\": \"安豆苗，安卓手机好伴侣！\",\"dt\": \"2012-02-23\",\"ic\": \"http://www.seedling.example/push/logo_72x72.png\",\"id\": 9999,\"lt\": \"1\",\"pN\": \"cn.quavilix.phone\",\"sz\": \"2.84MB\",\"tp\": \"日常工具\",\"vs\": \"3.3.3\"}]}";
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
    			
    			// The text is written under a temporary name suffixed with this thread's id and
    			// then moved over the dated name. The dated file is therefore replaced only after
    			// the full text is written, and concurrent writers of one name never share a
    			// temporary file.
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
