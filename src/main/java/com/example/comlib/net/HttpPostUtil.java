/*
 * Sends form-encoded POST requests to a server API and turns each reply into a NetResult or a
 * JSONObject. An instance collects fields through AddParam and an optional JSON body through
 * setRequestData. It then either calls Execute directly or is started as a thread whose run
 * retries Execute and hands the outcome to an IHttpPostResponse listener. Execute clears and
 * refills the response fields, so GetResponse and getJsonResponse show only the latest attempt.
 * The static post overloads build a one-off request from their arguments alone and return the
 * parsed JSON, or null on any failure.
 */
package com.example.comlib.net;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostUtil extends Thread 
{
	/**
	 * These are the form fields in the order they were added. Execute sends a copy of this list,
	 * so the jsonStr field it appends never builds up here across retries.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	private String response = "";
	/**
	 * The method name is appended to the base URL to form the endpoint, and it also serves as the
	 * log tag and is passed back to the listener.
	 */
	private String method = "";
	private JSONObject jsonRequest = null;
	/**
	 * Holds the parsed reply of the latest Execute and stays null when that attempt fails before
	 * or during JSON parsing.
	 */
	private JSONObject jsonResponse = null;
    private IHttpPostResponse listener = null;
    private Object userdata = null;

    public HttpPostUtil(String name,IHttpPostResponse l,Object userobj)
    {
        method = name;
        listener = l;
        userdata = userobj;
    }
    
    
    /**
     * This is the default base address; the method name is appended with no separator, so the base
     * must end in a slash.
     */
    private static final String API_URL = "http://203.0.113.10:8087/paas/";
    
    /**
     * 添加参数
     * @param name
     * @param value
     */
    public void AddParam(String name,String value)
    {
    	params.add(new BasicNameValuePair(name,value));
    }

    public void	setRequestData(JSONObject req)
    {
    	jsonRequest = req;
    }
    
    public JSONObject GetResponse()
    {
    	return jsonResponse;
    }
    
    /**
     * 同步执行，返回
     * @return
     */
    public NetResult Execute()
    {
        HttpResponse httpResponse = null;
    	// Clearing these first means a failed attempt leaves jsonResponse null instead of the
    	// previous attempt's data.
    	jsonResponse=null;
    	response="";

    	// The system property HttpPostUtil.url, when set, replaces the default base; with method
    	// "login" the URL is that base followed directly by "login".
    	String strUrl = System.getProperty("HttpPostUtil.url", API_URL) + method;
    	HttpParams myParams = new BasicHttpParams(); 
        HttpConnectionParams.setConnectionTimeout(myParams, 10000); 
        HttpConnectionParams.setSoTimeout(myParams, 10000); 		
    	DefaultHttpClient httpClient = new DefaultHttpClient(myParams);
	 	HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(strUrl);
       
		httpPost.setHeader("User-Agent", "YunZuJi/Android2.1");
        //设置发送请求的类型和内容
        httpPost.setHeader("Content-Type","application/x-www-form-urlencoded");
        
        try {
            HttpEntity entity = null;
            List<NameValuePair> body = new ArrayList<NameValuePair>(params);
            if(jsonRequest != null)
            {
            	String requestStr = jsonRequest.toString();
            	Log.d(method, "json request:"+requestStr);
            	body.add(new BasicNameValuePair("jsonStr",requestStr));
            }
    		// Values are percent-encoded as GB2312 here, while the static list overload uses
    		// UTF-8, so the server gets different encodings depending on the entry point.
    		entity = new UrlEncodedFormEntity(body, "GB2312");
    		httpPost.setEntity(entity);
		} 
        catch (UnsupportedEncodingException e) 
        {
			e.printStackTrace();
			// Any failure while building the body becomes param_error, which run treats as final
			// and does not retry.
			return new NetResult(NetResult.Reason.param_error,"参数错误");
		} catch (ParseException e) {
			e.printStackTrace();
			return new NetResult(NetResult.Reason.param_error,"参数错误");
		} catch (IOException e) {
			e.printStackTrace();
			return new NetResult(NetResult.Reason.param_error,"参数错误");
		}

        //发送请求,并接受服务器的反馈信息
	 	 try 
        {
        	if (httpPost != null)
           		httpResponse = httpClient.execute(httpPost,localContext); 
       } 
        catch (ClientProtocolException e) {
                   e.printStackTrace();
           // Protocol and I/O failures during the send become net_error, and run retries those.
           return new NetResult(NetResult.Reason.net_error,"111网络连接异常，请检查网络后重试");
       } 
        catch (IOException e) { 
               e.printStackTrace();
               return new NetResult(NetResult.Reason.net_error,"222网络连接异常，请检查网络后重试"+e.getMessage());
       }
	 	 int responseCode = httpResponse.getStatusLine().getStatusCode();
		Log.v("post", "http responseCode == " + responseCode);
	 	// Only status 200 is read. Any other code, even another 2xx, becomes server_error with the
	 	// number in the message; for example, 404 gives "错误号:404".
	 	if(responseCode == HttpStatus.SC_OK)
        {
			try {
				response = EntityUtils.toString(httpResponse.getEntity());
				Log.d(method, "response:"+response);
			} catch (ParseException e) {
				e.printStackTrace();
				return new NetResult(NetResult.Reason.read_error,"读取网络数据错误.");
			} catch (IOException e) {
				e.printStackTrace();
				return new NetResult(NetResult.Reason.read_error,"读取网络数据错误");
			}
			response = response.replaceAll("\r", "");
			if(response.length() > 0)
			{
					try {
						jsonResponse = new JSONObject(response);
						 // A reply must have a "status" field that parses as an integer. That
						 // value and the raw body go into the NetResult, and IsNetResultOK later
						 // requires the remote reason to be 0.
						 int status = Integer.parseInt(jsonResponse.getString("status"));
						 return new NetResult(status,response);
					} catch (JSONException e) {
						e.printStackTrace();
						System.out.println("解析包错误参数");
						// Malformed JSON or a missing "status" key gives parse_error carrying the
						// raw body.
						return new NetResult(NetResult.Reason.parse_error,response);
					}
			}
			else
			{
				return new NetResult(NetResult.Reason.server_error,"服务错误,请稍后重试"+response);
			}
		}
		else {
	        return new NetResult(NetResult.Reason.server_error,String.format("网络错误,错误号:%d，可能原因:网络不可用。",responseCode));
		}
    }
    
    /**
     * 获取json值
     * @param obj
     * @param name
     * @return
     * @throws JSONException
     */
    public static final String GetJsonValue(JSONObject obj,String name) throws JSONException
    {
	   	// Absent keys and JSON null both give "" instead of throwing; for example, {"a":null}
	   	// yields "" for "a".
	   	if(!obj.isNull(name))
	   	{
	   		return obj.getString(name);
    	}
	   	return "";
    }
    
    public static final boolean IsNetResultOK(NetResult ret)
	 {   
		   // Both checks must pass, so a non-zero remote reason fails even when the local reason
		   // is succeed.
		   if(ret.GetLocalReason() == NetResult.Reason.succeed && ret.GetRemoteReason() == 0 )
			   return true;
		   else 
		   {
		       return false;
		   }
		   
	 }

    @Override
    public void run()
    {
    	NetResult ret = new NetResult();
    	// At most three attempts are made. param_error will not change on a retry and succeed
    	// needs none, so either stops the loop; any other reason tries again. After three
    	// failures, ret holds the last one.
    	for(int i=0;i<3;i++)
    	{
    		ret = Execute();
    		if(ret.local_reason == NetResult.Reason.param_error || ret.local_reason == NetResult.Reason.succeed)
    			break;
    	}
    	// The listener is called on this worker thread with the last attempt's result and
    	// jsonResponse, which is null if that attempt produced no parsed JSON.
    	if(listener != null)
    		listener.Response(method,userdata,ret,jsonResponse);
    }


    /**
     * 返回结果
     * @return
     */
    public  JSONObject getJsonResponse(){
    	return jsonResponse;
    			
    }	
    
    /**
	 * 
	 * 服务器通信接口
	 * @param method
	 * @param params
	 * @return
	 */
	public static JSONObject post(String method,ArrayList<NameValuePair> params)
	{
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			return post(method,entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	/*
	 * 请求json格式数据的接口
	 */
	public static JSONObject post(String method,JSONObject req)
	{
		try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("jsonStr",req.toString()));
            Log.d("post","request:"+req.toString());
			HttpEntity entity = new UrlEncodedFormEntity(params, "GB2312");
			return post(method,entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}	
	/**
	 * 服务器通信接口
	 * @param method
	 * @param entity
	 * @return
	 */
	private static JSONObject post(String method,HttpEntity entity)
	{
		String strUrl = System.getProperty("HttpPostUtil.url", API_URL) + method;
		HttpParams myParams = new BasicHttpParams(); 
        HttpConnectionParams.setConnectionTimeout(myParams, 10000); 
        HttpConnectionParams.setSoTimeout(myParams, 10000); 		
		DefaultHttpClient httpClient = new DefaultHttpClient(myParams);
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(strUrl);
		
		httpPost.setHeader("User-Agent", "WuZiTong/Android2.1");
        //设置发送请求的类型和内容
		httpPost.setHeader("Content-Type","application/x-www-form-urlencoded");
		try {
			httpPost.setEntity(entity);
			// There are no retries and no "status" check: a non-200 code, an empty body, malformed
			// JSON or an I/O error all end in null.
			HttpResponse httpResponse = httpClient.execute(httpPost,localContext);
			int respcode = httpResponse.getStatusLine().getStatusCode();
			if(respcode == HttpStatus.SC_OK)
			{
				String response = EntityUtils.toString(httpResponse.getEntity());
				Log.d("post","response code:"+respcode+" data:"+response);
				if(response.length() > 0)
				{
					
					try {
						return new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}	
			}
			else
			{
				Log.d("post","response code:"+respcode);
			}
		}  catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	} catch (ClientProtocolException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}


		return null;
	}

}
