/*
 * Serves a fixed app list as JSON for GET and POST. It reads goapp.json under the directory held
 * in DouMiaoUtil.__JETTY_DIR_STRING. If that read throws any exception, it fetches a text file
 * from a remote server instead; when the fetch returns the "-1" marker, it answers with a
 * placeholder flagged conn_exception. Nothing fetched is stored locally, so every failed local
 * read repeats the network fetch.
 */
package cn.quavilix.apps;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.mortbay.fileop.DouMiaoUtil;

/**
 * go软件列表服务
 *
 */
public class GoTopAppList extends BaseServlet {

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

		resp.setCharacterEncoding("utf-8");
		resp.setContentType("application/json;charset=utf-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = resp.getWriter();
		Log.d("apps", "-------GoTopAppList----------");
		//from local file
		String localfilepath = DouMiaoUtil.__JETTY_DIR_STRING+"/webapps/apps/go/goapp.json";
		String localjsondata = "";
		try {
			 File localfile = new File(localfilepath);
			// Printing starts only after the whole file has been read, so a failed read has
			// written nothing before the fallback writes its own body.
			localjsondata = FileUtils.readFileToString(localfile);//读取本地json文件
			Log.d("apps", "localjsondata="+localjsondata);
			out.print(localjsondata);
			out.flush();
		} catch (Exception e) {
			Log.e("apps", "localjsondata Ex,e="+e+",pls go on ,get data from web !!!");
			e.printStackTrace();
			//若是本地没有对应的json数据缓存，则去至外网获取数据
			String outValue = "http://www.vendor.example/apps/go/goapp.txt";
			Log.d("apps", "outValue="+outValue);
			//1、通过get方式去访问外网
			String outJsonData = NetWorker.getServerDatabyGet(outValue);
			Log.d("apps", "outJsonData="+outJsonData);
			//step.2 若返回异常错误码，则返回错误占位数据
			if("-1".equalsIgnoreCase(outJsonData) )
			{
				Log.e("apps", "outJsonData="+outJsonData);
				// The placeholder keeps the "cata" array shape with a single conn_exception entry.
				// Clients can tell a failed fetch apart even though the HTTP status stays 200.
				outJsonData = "{\"cata\": ["+
						"{"+"\"conn_exception\": true"+"}"+
				"]}";
				Log.d("apps", "outJsonData="+outJsonData);
				out.print(outJsonData);
				out.flush();
					
			}
			else {
				Log.d("apps", "outJsonData="+outJsonData);
				out.print(outJsonData);
				out.flush();
			}
		}
		
	}
	
}
