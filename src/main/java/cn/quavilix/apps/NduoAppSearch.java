/*
 * Forwards an app search to the upstream search API and relays its JSON, for both GET and POST.
 * The keyword parameter is URL-decoded and re-encoded into the query, with a fixed default term
 * when it is missing or empty. Only the first result page is requested. A "-1" fetch result is
 * answered with a one-app placeholder, and no result is ever cached.
 */
package cn.quavilix.apps;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * nduoa搜索
 *
 */
public class NduoAppSearch extends BaseServlet {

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
		//outValue=http://nduoa.com/cooperate/search?q=安豆苗&page=1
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
		Log.d("apps", "-------NduoAppSearch----------");
		String keyword = req.getParameter("keyword");
		String fw = req.getParameter("fw");
		// The null check keeps URLDecoder from receiving null when the parameter is absent; an
		// empty keyword is handled by the branch below.
		String decode_keyword = keyword == null ? null : URLDecoder.decode(keyword,"UTF-8");
		//获取url全称
		String fullurl = req.getRequestURL().toString();
		String outValue = "";
		if(TextUtils.isEmpty(keyword))
		{
			//unencoded 安豆苗 for Android
			outValue = "http://nduoa.com/cooperate/search?q="+"安豆苗"+"&page=1";
		}
		else {
			// Decoding first and encoding again normalises the keyword, e.g. "a%20b" decodes to "a
			// b" and encodes to "a+b". The one-argument URLEncoder.encode uses the platform
			// default charset.
			String encode_keyword = URLEncoder.encode(decode_keyword);//编码
			outValue = "http://nduoa.com/cooperate/search?q="+encode_keyword+"&page=1";
		}
		Log.d("apps", "fw[1,2,11,22]="+fw);//仅调试用
		Log.d("apps", "outValue="+outValue);
		//1、通过get方式去访问外网
		String outJsonData = NetWorker.getServerDatabyGet(outValue);
		//返回异常错误码时下发默认数据
		if("-1".equalsIgnoreCase(outJsonData))
		{
			Log.e("apps", "NetWorker.back.value=-1");
			// Uses the same "mata" shape as a real search result, so clients show the placeholder
			// as a single app entry.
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
		}
	
	}
	
}
