/*
 * Forwards an app search to a remote API and relays the JSON reply unchanged, with no caching and
 * no local-file branch. The keyword is URL-decoded and then re-encoded into the query path. A
 * missing or empty keyword sends a fixed default query to a different search service instead. A
 * "-1" result from getServerDatabyGet is replaced by a built-in one-entry list.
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


public class EoeAppSearch extends BaseServlet {
	private static final long serialVersionUID = 1L;
    public EoeAppSearch() {
        super();
    }
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }  
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    	response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();
        Log.d("apps","-------EoeAppSearch----------");
        String keyword = request.getParameter("keyword");
        String fw = request.getParameter("fw");
        
        // A null keyword becomes empty text. Malformed percent escapes make URLDecoder throw
        // IllegalArgumentException out of doPost.
        String decode_keyword = keyword == null ? "" : URLDecoder.decode(keyword, "UTF-8");
        String fullurl = request.getRequestURL().toString();
        String encode_keyword="";
        
 		String outValue = "";
		// The test uses the raw parameter, so a keyword that is present but non-empty always takes
		// the encoded-search branch.
		if(TextUtils.isEmpty(keyword)){
			outValue="http://nduoa.com/cooperate/search?q=安豆苗&page=1";
		}else{
			// The one-argument URLEncoder.encode uses the platform default charset, and spaces
			// become plus signs.
			encode_keyword=URLEncoder.encode(decode_keyword);
			outValue="http://api.eoemarket.com/index.php?s=quavilix/search/page/1/maxsize/30/q/"+encode_keyword;
		}
		// fw is only logged and does not change the request.
		Log.d("apps","fw[1,2,11,22]="+fw);
		Log.d("apps","outValue="+outValue);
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
			
		}
		
	 }
}
