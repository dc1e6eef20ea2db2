/*
 * Runs the app's HTTP calls against one server base URL and turns each reply or failure into a
 * JsonObjState. fetchHttpData maps a request flag to an endpoint path with getHttpurl and sends a
 * GET or a form POST. It adds the MineInfoCach token to every GET except registerLogin, and to
 * POSTs whose URL contains "/pro/". One Apache client with a thread-safe connection pool serves
 * fetchHttpData and uploadFile, while uploadFile_ and downLoadFile open their own
 * HttpURLConnection. Shared state makes an identical in-flight request return null instead of
 * running twice, and lets abordRequest cancel a running request from another thread.
 */
package com.zallato.tongqu.model;

import android.util.Log;

import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.DataInterctInfoUtil.NetFlagConstant;
import com.zallato.tongqu.util.FileUtil;
import com.zallato.tongqu.util.JsonObjState;
import com.zallato.tongqu.util.MineInfoCach;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ModelNet {
	private static String TAG=ModelNet.class.getSimpleName();
	/**
	 * Every endpoint is this base plus a relative path such as "pro/logout.htm", so a value given
	 * through the "tongqu.server" system property must end with a slash.
	 */
	public static final String HTTP_URL_PRO = System.getProperty("tongqu.server", "http://203.0.113.10/tongqu/mobile/");
	private AbstractHttpClient httpClient;
	/**
	 * Holds the live HttpPost or HttpGet for each flag between its creation and the end of
	 * fetchHttpData, so abordRequest can reach it; one entry per flag, so a later request with the
	 * same flag replaces the stored one.
	 */
	private ConcurrentHashMap<NetFlagConstant, Object> requestTaskMap;
	private final static String CHARSET = "UTF-8";
	/**
	 * Requests now running in fetchHttpData; the contains-then-add check is done while holding
	 * this list's lock so two threads cannot both start an equal request.
	 */
	private Vector<RequestMark> allRequstList;
	
	public ModelNet() {
		super();
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, CHARSET);
		HttpProtocolParams.setUseExpectContinue(httpParams, true);
		HttpProtocolParams.setUserAgent(httpParams, System.getProperty("http.agent"));
		// Here 20000 ms is how long execute waits for a free pooled connection, not a network
		// timeout.
		ConnManagerParams.setTimeout(httpParams, 20000);
		HttpConnectionParams.setSoTimeout(httpParams, 150000);
		SchemeRegistry schReg = new SchemeRegistry();
		// Only plain http on port 80 is registered with the pool, so every URL built from
		// HTTP_URL_PRO must use http.
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, schReg);
		httpClient = new DefaultHttpClient(conMgr, httpParams);
		// These parameters apply to the client and set the read timeout to 30000 ms, in place of
		// the 150000 ms set above, with an 8000 ms connect timeout.
		httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 30000); // 读取数据超时时间
		httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 8000); // 设置连接超时时间

		requestTaskMap = new ConcurrentHashMap<NetFlagConstant, Object>();
		allRequstList = new Vector<ModelNet.RequestMark>(); 
	}

	/**
	 * Blocks the calling thread until the reply arrives. Returns null when an equal request (same
	 * flag, method and parameters) is already running. Otherwise it returns a JsonObjState holding
	 * either the parsed JSON of a 200 reply or a state code.
	 */
	public JsonObjState fetchHttpData(final NetFlagConstant whichData,
			 Map<String, String> paramsMap, boolean isPost) {
		JsonObjState jsonStateObj = null;
		RequestMark aRequestMark = new RequestMark(whichData, paramsMap, isPost);
		synchronized (allRequstList) {
			// Vector.contains uses RequestMark.equals, which compares flag, method and every
			// parameter pair; a request with null paramsMap never matches, so it is never held
			// back as a duplicate.
			if(!allRequstList.contains(aRequestMark)){//该业务的请求没有进行
			    allRequstList.add(aRequestMark);
			}else{
			    return jsonStateObj;
			}
		}
		
		jsonStateObj = new JsonObjState();
		HttpUriRequest request = null;
		
		HttpClient client = httpClient;
		HttpResponse response = null;
		try {
			String getUrl;
			if (isPost) {
				getUrl = this.getHttpurl(whichData);
				HttpPost post = new HttpPost(getUrl);
				request = post;
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				if (paramsMap != null) {
					Iterator<Map.Entry<String, String>> it = paramsMap.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> entry = it.next();
						params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}
				}
				if(getUrl != null){
					// Only POST endpoints under "pro/" get a token field, e.g. editMineInfo posts
					// to ".../pro/editMineInfo.htm" with token added, while sendYanzm posts
					// without one.
					if(getUrl.contains("/pro/")){//需要跟上token这条路径
						params.add(new BasicNameValuePair("token", MineInfoCach.getInstance()
								.getToken()));
					}
				}
				
				UrlEncodedFormEntity entity;
				entity = new UrlEncodedFormEntity(params, CHARSET);
				// Stored before execute so that abordRequest, called from another thread while
				// execute blocks, can abort this request.
				requestTaskMap.put(whichData, request);
				post.setEntity(entity);
				Log.i(TAG, "getUrl is:" + getUrl + ";post params:" + params);
				response = client.execute(request);
			} else {
				getUrl = this.getHttpurl(whichData);
				if (paramsMap != null && !paramsMap.isEmpty()) {
					Iterator<Map.Entry<String, String>> it = paramsMap.entrySet().iterator();
					StringBuilder sbuilder = new StringBuilder();
					while (it.hasNext()) {
						Map.Entry<String, String> entry = it.next();
						// Only values are URL-encoded; keys go in as given, and a null value makes
						// URLEncoder throw, which the catch below reports as STATE_RES_ABORD.
						sbuilder.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(),CHARSET)).append("&");
					}
					// The delete drops the trailing "&": {page=2, kw=a b} builds "page=2&kw=a+b&"
					// and yields "...saleList.htm?page=2&kw=a+b"; pair order follows the map's
					// iteration order.
					getUrl = new StringBuilder(String.valueOf(getUrl)).append("?").append(sbuilder.delete(sbuilder.length()-1,sbuilder.length())).toString();
		         }
				// Picks "&" when a query already exists, e.g. "...?page=2" becomes
				// "...?page=2&token=T" and a bare URL becomes "...?token=T"; the token itself is
				// not URL-encoded here.
				if(whichData != NetFlagConstant.registerLogin){
					// 已有查询参数时用&连接token
					getUrl = new StringBuilder(String.valueOf(getUrl)).append(getUrl != null && getUrl.contains("?") ? "&" : "?").append("token=").append(MineInfoCach.getInstance().getToken()).toString();	
				}
				request = new HttpGet(getUrl);
				requestTaskMap.put(whichData, request);
				response = client.execute(request);
				Log.i(TAG, "getUrl is:" + getUrl);
			}
			// Only a 200 reply fills the JSON; 401 asks for a new login, 403 means no permission,
			// and any other code is a server failure, with no JSON set in those cases.
			int statCode = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statCode) {
				HttpEntity resEntity = response.getEntity();
				String result = (resEntity == null ? null : EntityUtils.toString(resEntity,CHARSET));
				Log.i(TAG, result);
				JSONObject jsonObj = new JSONObject(result);
				jsonStateObj.setJsonObj(jsonObj);
			} else {
				Log.i(TAG, "statCode:"+statCode);
				if(statCode == 401){
					jsonStateObj.setState(DataInterctInfoUtil.STATE_RES_RELOGIN);
				}else if(statCode == 403){
					jsonStateObj.setState(DataInterctInfoUtil.STATE_NO_PERMISN);
				}else{
					jsonStateObj.setState(DataInterctInfoUtil.STATE_SERVER_FAIL);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "网络访问错误---->" + e.toString());
			e.printStackTrace();
			// Connect timeouts map to STATE_NET_TIMEOUT, read timeouts to STATE_NET_RESPD_OUT,
			// unknown hosts or IllegalArgumentException from a malformed URL to STATE_HOST_ERRO,
			// and any other exception to STATE_RES_ABORD.
			if(e instanceof org.json.JSONException){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_JSON_FAIL);
			}else if(e instanceof org.apache.http.conn.ConnectTimeoutException){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_NET_TIMEOUT);
			}else if(e instanceof java.net.SocketTimeoutException){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_NET_RESPD_OUT);
			}else if((e instanceof java.net.UnknownHostException)|| (e instanceof IllegalArgumentException)){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_HOST_ERRO);
			}else{
				jsonStateObj.setState(DataInterctInfoUtil.STATE_RES_ABORD);//其它错误
			}
		}finally{
			// Closing the content stream hands the connection back to the pool; connections left
			// open would make later execute calls wait up to the 20000 ms pool timeout.
			if(response != null && response.getEntity() != null){
				try {
					response.getEntity().getContent().close();
				} catch (IllegalStateException e) {
					//
				} catch (IOException e) {
					//
				}
			}
			
			// Clearing both entries lets an equal request run again and keeps abordRequest from
			// reaching a request that has finished.
			requestTaskMap.remove(whichData);
			allRequstList.remove(aRequestMark);
			if(request != null){
				((HttpRequestBase) request).abort();
			}
		}
		return jsonStateObj;
		
	}
	
	/**
	 * Maps each flag to its endpoint; a flag without a branch returns null. The paths under "pro/"
	 * are the ones for which the POST branch of fetchHttpData adds the token.
	 */
	private String getHttpurl(NetFlagConstant whichData){
		String url = null;
		if(whichData == NetFlagConstant.getServerTmstmp)
			url = HTTP_URL_PRO+ "getServerTmstmp.htm";
		else if(whichData == NetFlagConstant.sendYanzm)
			url = HTTP_URL_PRO+ "sendYanzm.htm";
		else if(whichData == NetFlagConstant.registerLogin)
			url = HTTP_URL_PRO+ "registerLogin.htm";
        else if(whichData == NetFlagConstant.editMineInfo)
			url = HTTP_URL_PRO+ "pro/editMineInfo.htm";
        else if(whichData == NetFlagConstant.publishActivity)
			url = HTTP_URL_PRO+ "pro/publishActivity.htm";
        else if(whichData == NetFlagConstant.editActivity)
			url = HTTP_URL_PRO+ "pro/editActivity.htm";
        else if(whichData == NetFlagConstant.uploadPicFile)
			url = HTTP_URL_PRO+ "pro/uploadPicFile.htm";
        else if(whichData == NetFlagConstant.logout)
			url = HTTP_URL_PRO+ "pro/logout.htm";
        else if(whichData == NetFlagConstant.saleList)
			url = HTTP_URL_PRO+ "saleList.htm";
        else if(whichData == NetFlagConstant.getAppBaseData)//首页
		    url = HTTP_URL_PRO+ "getAppBaseData.htm";
        else if(whichData == NetFlagConstant.reviewList)//活动详情评论列表
		    url = HTTP_URL_PRO+ "reviewList.htm";
        else if(whichData == NetFlagConstant.activityDetail)//活动详情
			url = HTTP_URL_PRO+ "activityDetail.htm";
        else if(whichData == NetFlagConstant.getHuodongList)//我的->我举办的活动、我报名的活动、我关注的活动
			url = HTTP_URL_PRO+ "pro/getHuodongList.htm";
        else if(whichData == NetFlagConstant.publishReview)//发布评论
			url = HTTP_URL_PRO+ "pro/publishReview.htm";
        else if(whichData == NetFlagConstant.consult)//发布对活动的咨询
			url = HTTP_URL_PRO+ "pro/consult.htm";
        else if(whichData == NetFlagConstant.consultList)//用户首页右上角咨询
			url = HTTP_URL_PRO+ "consultList.htm";
        else if(whichData == NetFlagConstant.mineConsultList ) //我的首页->对活动的咨询
			url = HTTP_URL_PRO+ "pro/mineConsultList.htm";
        else if(whichData == NetFlagConstant.undoConsultList)//我的主页-> 对活动的未评论的咨询
			url = HTTP_URL_PRO+ "pro/undoConsultList.htm";
        else if(whichData == NetFlagConstant.getEnrolledList)//活动报名用户列表
			url = HTTP_URL_PRO+ "pro/getEnrolledList.htm";
        else if(whichData == NetFlagConstant.replyEnrolled)//举办者回复活动报名用户
			url = HTTP_URL_PRO+ "pro/replyEnrolled.htm";
        else if(whichData == NetFlagConstant.consultReply)//[举办者]对活动的一些未回复的咨询 的回复
			url = HTTP_URL_PRO+ "pro/consultReply.htm";
        else if(whichData == NetFlagConstant.concern)//活动详情->关注活动
			url = HTTP_URL_PRO+ "pro/concern.htm";
        else if(whichData == NetFlagConstant.getEnrollInfo)//活动详情->报名信息
			url = HTTP_URL_PRO+ "pro/getEnrollInfo.htm";
        else if(whichData == NetFlagConstant.editRecommendActy)//编辑主页推荐活动
			url = HTTP_URL_PRO+ "pro/editRecommendActy.htm";
        else if(whichData == NetFlagConstant.getConcernList)//获取我的关注的活动列表
			url = HTTP_URL_PRO+ "pro/getConcernList.htm";
        else if(whichData == NetFlagConstant.suggest)//用户提交意见建议
			url = HTTP_URL_PRO+ "pro/suggest.htm";
        else if(whichData == NetFlagConstant.checkUpdate)//app检测更新
			url = HTTP_URL_PRO+ "checkUpdate.htm";
        else if(whichData == NetFlagConstant.commentAct)//评论活动
			url = HTTP_URL_PRO+ "pro/commentAct.htm";
        else if(whichData == NetFlagConstant.getCommentList)//获取对活动的评论列表(区别于获取对咨询评论的列表)
			url = HTTP_URL_PRO+ "pro/getCommentList.htm";
		return url;
	}
	
	/**
	 * Does nothing when no request is stored for the flag. Aborting makes the execute call blocked
	 * in fetchHttpData throw, and that thread's catch then sets the state. Anything that is not an
	 * HttpPost is cast to HttpGet, because fetchHttpData stores only those two types.
	 */
	public void abordRequest(NetFlagConstant whichData){
		Object obj = requestTaskMap.remove(whichData);
		if(obj != null){
			if(obj instanceof HttpPost){
				((HttpPost)obj).abort();
			}else{
				((HttpGet)obj).abort();
			}
		}
	}
	
	/**
	 * Synchronized on this object, so it never overlaps with uploadFile_. It posts the file as one
	 * multipart part named by the file's MD5 and parses whatever body comes back without checking
	 * the status code. A non-JSON error body therefore ends as STATE_JSON_FAIL. The request is
	 * never stored in requestTaskMap, so abordRequest cannot cancel it.
	 */
	public synchronized JsonObjState uploadFile(String filePath) {
		JsonObjState jsonStateObj = new JsonObjState();
		HttpClient client = httpClient;
		HttpResponse response = null;
		MultipartEntity multipartEntity = new MultipartEntity();
		try {
			File file = new File(filePath);
			FileBody fileBody = new FileBody(file);
			String fileName = FileUtil.getFileMD5(file);
			multipartEntity.addPart(fileName, fileBody);
			// The token is appended without URL encoding, unlike uploadFile_.
			String url = getHttpurl(NetFlagConstant.uploadPicFile)+"?token="+MineInfoCach.getInstance().getToken();
			Log.i(TAG, "上传图片...url:"+url+", filePath:"+filePath);
			HttpPost request = new HttpPost(url);
			request.setEntity(multipartEntity);
			response = client.execute(request);
			HttpEntity resEntity = response.getEntity();
			String result = (resEntity == null ? null : EntityUtils.toString(resEntity,CHARSET));
			Log.i(TAG, result);
			JSONObject jsonObj = new JSONObject(result);
			jsonStateObj.setJsonObj(jsonObj);
		} catch (Exception e) {
			Log.e(TAG, "网络访问错误---->" + e.toString());
			e.printStackTrace();
			if(e instanceof org.json.JSONException){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_JSON_FAIL);
			}else if(e instanceof org.apache.http.conn.ConnectTimeoutException){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_NET_TIMEOUT);
			}else if(e instanceof java.net.SocketTimeoutException){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_NET_RESPD_OUT);
			}else if((e instanceof java.net.UnknownHostException)|| (e instanceof IllegalArgumentException)){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_HOST_ERRO);
			}else{
				jsonStateObj.setState(DataInterctInfoUtil.STATE_RES_ABORD);//其它错误
			}
		}finally{
			// Returns the pooled connection even when parsing the body failed.
			if(response != null && response.getEntity() != null){
				try {
					response.getEntity().getContent().close();
				} catch (IllegalStateException e) {
					//
				} catch (IOException e) {
					//
				}
			}
		}
		return jsonStateObj;
	}
   
	/**
	 * Sends the same upload with HttpURLConnection and a hand-written multipart body, reporting
	 * STATE_NO_SDCARD before any network work when FileUtil finds no SD card.
	 */
	public synchronized JsonObjState uploadFile_(String filePath) {
		JsonObjState jsonStateObj = new JsonObjState();
		if(!FileUtil.sdCardIsExsit()){
			jsonStateObj.setState(DataInterctInfoUtil.STATE_NO_SDCARD);
			return jsonStateObj;
		}
		HttpURLConnection con = null;
		String end = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";
		DataOutputStream ds = null;
		FileInputStream fStream = null;
		InputStream is = null;
		try {
			String url = getHttpurl(NetFlagConstant.uploadPicFile)+"?token="+URLEncoder.encode(MineInfoCach.getInstance().getToken(),"UTF-8");
			URL gettUrl = new URL(url);
			con = (HttpURLConnection) gettUrl.openConnection();
			con.setDoInput(true);

			con.setDoOutput(true);

			con.setUseCaches(false);

			con.setRequestMethod("POST");

			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			// The body written below is "--*****" CRLF, the part header, a blank line, the raw
			// file bytes, CRLF, then the closing "--*****--" CRLF, all using this fixed boundary.
			con.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
			ds = new DataOutputStream(con.getOutputStream());
			ds.writeBytes(twoHyphens + boundary + end);
			File file = new File(filePath);
			String fileName = FileUtil.getFileMD5(file);
			// The single part is named "file1" and its filename is the file's MD5; no per-part
			// Content-Type is sent.
			ds.writeBytes("Content-Disposition: form-data; " + "name=\"file1\";filename=\"" + fileName + "\"" + end);
			ds.writeBytes(end);
			/* 取得文件的FileInputStream */
			fStream = new FileInputStream(file);
			/* 设定每次写入1024bytes */
			int bufferSize = 1024;
			// The file is copied in chunks of up to 1024 bytes; a 2500-byte file is written as
			// 1024, 1024 and 452 bytes before read returns -1.
			byte[] buffer = new byte[bufferSize];
			int length = -1;
			/* 从文件读取数据到缓冲区 */
			while ((length = fStream.read(buffer)) != -1) {
				/* 将资料写入DataOutputStream中 */
				ds.write(buffer, 0, length);
			}
			ds.writeBytes(end);
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			ds.flush();

			is = con.getInputStream();
			StringBuffer b = new StringBuffer();
			// Reads with the platform default charset and joins lines without separators, which
			// leaves a JSON body parseable.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = reader.readLine()) != null){
				b.append(line);
			}
			Log.i(TAG, "图片上传....result:"+b);
			jsonStateObj.setJsonObj(new JSONObject(b.toString()));

		} catch (Exception e) {
			Log.e(TAG, "网络访问错误---->" + e.toString());
			e.printStackTrace();
			// HttpURLConnection reports its timeouts as java.net.SocketTimeoutException, so they
			// land in STATE_NET_RESPD_OUT rather than STATE_NET_TIMEOUT.
			if(e instanceof org.json.JSONException){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_JSON_FAIL);
			}else if(e instanceof org.apache.http.conn.ConnectTimeoutException){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_NET_TIMEOUT);
			}else if(e instanceof java.net.SocketTimeoutException){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_NET_RESPD_OUT);
			}else if((e instanceof java.net.UnknownHostException)|| (e instanceof IllegalArgumentException)){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_HOST_ERRO);
			}else{
				jsonStateObj.setState(DataInterctInfoUtil.STATE_RES_ABORD);//其它错误
			}
		}finally{
			//关闭文件输入流、HttpURLConnection的输出流、输入流、HttpURLConnection连接
			if(fStream != null){
				try {
					fStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(ds != null){
				try {
					ds.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Disconnect runs after the streams are closed, whether the upload succeeded or not.
			if(con != null){
				con.disconnect();
			}
		}
		return jsonStateObj;
	}

	/**
	 * Returns null on success and a JsonObjState only on failure, so callers must treat null as a
	 * completed download; FileUtil decides where the file goes from fileId and isImg.
	 */
	public JsonObjState downLoadFile(String fileId, boolean isImg){
		Log.i(TAG, "downLoadFile:"+fileId+", isImg:"+isImg);
		JsonObjState jsonStateObj = new JsonObjState();
		if(!FileUtil.sdCardIsExsit()){
			jsonStateObj.setState(DataInterctInfoUtil.STATE_NO_SDCARD);
			return jsonStateObj;
		}
		InputStream is = null;
		String urlStr = HTTP_URL_PRO+"downloadFile/%s.htm";
		// fileId is inserted as is, e.g. "abc" gives HTTP_URL_PRO + "downloadFile/abc.htm", with
		// no encoding and no token.
		urlStr = String.format(urlStr, fileId);
		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url .openConnection();
			is = urlConn.getInputStream();
			//保存到本地
			File resultFile = FileUtil.wrt2SdByInptFile(fileId,is, isImg);
			// A missing or zero-length saved file counts as a failure; the thrown
			// FileNotFoundException falls to the last branch below and yields STATE_SERVER_FAIL.
			if(resultFile == null || resultFile.length() == 0){
				throw new FileNotFoundException("文件不存在...");
			}
		} catch (Exception e) {
			Log.i(TAG, "eexxxpptttiooonnn;downLoadFile:"+fileId+", isImg:"+isImg);
			e.printStackTrace();
			Log.e(TAG, "网络访问错误---->" + e.toString());
			e.printStackTrace();
			if(e instanceof org.json.JSONException){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_JSON_FAIL);
			}else if(e instanceof org.apache.http.conn.ConnectTimeoutException){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_NET_TIMEOUT);
			}else if(e instanceof java.net.SocketTimeoutException){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_NET_RESPD_OUT);
			}else if((e instanceof java.net.UnknownHostException)|| (e instanceof IllegalArgumentException)){
				jsonStateObj.setState(DataInterctInfoUtil.STATE_HOST_ERRO);
			}else{
				// Here unmatched exceptions map to STATE_SERVER_FAIL, where the other methods use
				// STATE_RES_ABORD.
				jsonStateObj.setState(DataInterctInfoUtil.STATE_SERVER_FAIL);//其它错误
			}
			//删除保存失败的文件
			FileUtil.deletFileWhenErro(fileId, isImg);
			// The early return still runs the finally block, so the input stream is closed on
			// failure too.
			return jsonStateObj;
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Key of a running request in allRequstList. Two marks are equal when method, flag and every
	 * parameter pair match. hashCode is not overridden, which does not affect the Vector lookups
	 * this class performs.
	 */
	private class RequestMark{
	   DataInterctInfoUtil.NetFlagConstant whichData;
	   private Map<String, String> paramsMap;
	   private boolean isPost;
		public RequestMark(NetFlagConstant whichData, Map<String, String> paramsMap,
				boolean isPost) {
			super();
			this.whichData = whichData;
			this.paramsMap = paramsMap;
			this.isPost = isPost;
		}
		@Override
		public boolean equals(Object o) {
			// Assumes the argument is a RequestMark, which holds for the Vector of RequestMark it
			// is used with.
			RequestMark theOne = (RequestMark)o;
			boolean flag = false;
			if(isPost != theOne.isPost || whichData != theOne.whichData){
				return false;
			}
			try {
				// A null paramsMap on either side throws here and is caught below as "not equal",
				// so even two marks that both have null parameters never match.
				if(paramsMap.size() != theOne.paramsMap.size()){
					flag = false;
				}else{
					Iterator<Map.Entry<String, String>> iter = paramsMap.entrySet().iterator(); 
					while (iter.hasNext()) { 
					  Map.Entry<String, String> entry = iter.next(); 
					  String key = entry.getKey(); 
					  String val = entry.getValue(); 
					  // A key missing from the other map, or mapped to null there, is a mismatch;
					  // e.g. {page=1} equals {page=1} but not {page=2} or {page=null}.
					  if(theOne.paramsMap.get(key) == null){
						  return false;
					  }
					  if(!theOne.paramsMap.get(key).equals(val)){
						  return false;
					  }
					}
		  
					flag = true;  
				}
				
			} catch (NullPointerException e) {
				flag = false;
			}
			return flag;
		}
		
		
	}
	
	/**
	 * Holds a boolean flag, a string p and a file path as public fields set once by the
	 * constructor.
	 */
	public static class FileParm{
		public boolean isCheckFile;
		public String p;
		public String filePath;
		public FileParm(boolean isCheckFile, String p, String filePath) {
			super();
			this.isCheckFile = isCheckFile;
			this.p = p;
			this.filePath = filePath;
		}
		
	}
	
	
}
