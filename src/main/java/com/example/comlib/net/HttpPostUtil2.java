/*
 * Posts form-encoded requests to a server path built from a base address plus a method name, and
 * turns the reply into JSON. The base address can be overridden through the system property
 * HttpPostUtil2.url. An instance collects fields through AddParam and setRequestData, and the
 * caller then takes one of two paths. Calling Execute directly blocks and returns a NetResult.
 * Starting the thread makes run retry Execute and hand the outcome to the listener. Execute stores
 * the parsed reply in jsonResponse, which GetResponse and getJsonResponse read back afterwards,
 * while the static post overloads make one attempt without instance state and report every failure
 * as null.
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

public class HttpPostUtil2 extends Thread {
	private static final String API_URL = "http://203.0.113.10:8022/";
	/**
	 * Form fields sent with every Execute; they are copied for each request, so this list itself
	 * never gains the jsonStr entry.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	private String response = "";
	private String method = "";
	private JSONObject jsonRequest = null;
	/**
	 * Set only by Execute after a 200 reply whose body parses as JSON; because it is reset at the
	 * start of each attempt, it stays null when the last attempt fails.
	 */
	private JSONObject jsonResponse = null;
	private IHttpPostResponse listener = null;
	private Object userdata = null;

	/**
	 * 
	 * @param method
	 *            请求使用的方法名
	 * @param listener
	 *            设为null，使用Execute请求数据
	 * @param userdata
	 *            用户数据
	 */
	public HttpPostUtil2(String method, IHttpPostResponse listener,
			Object userdata) {
		this.method = method;
		this.listener = listener;
		this.userdata = userdata;
	}

	public void AddParam(String name, String value) {
		this.params.add(new BasicNameValuePair(name, value));
	}

	/* 设置请求Json */
	public void setRequestData(JSONObject jr) {
		this.jsonRequest = jr;
	}

	public JSONObject GetResponse() {
		return jsonResponse;
	}

	public NetResult Execute() {
		// 对于用JSON传输的，JSONString放在"jsonStr"中
		jsonResponse = null;
		response = "";

		String url = System.getProperty("HttpPostUtil2.url", API_URL) + method;
		HttpResponse httpResponse = null;
		HttpParams params_timeout = new BasicHttpParams();
		// Ten seconds apply both to opening the connection and to each socket read.
		int timeout = 10000;
		HttpConnectionParams.setConnectionTimeout(params_timeout, timeout);
		HttpConnectionParams.setSoTimeout(params_timeout, timeout);
		DefaultHttpClient httpClient = new DefaultHttpClient(params_timeout);
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(url);

		httpPost.setHeader("User-Agent", "YunZuJi/Android2.1");
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		// 添加post参数
		try {
			HttpEntity entity = null;
			// Copying the list means a retry from run builds the same body again instead of
			// appending a second jsonStr pair each time.
			List<NameValuePair> body = new ArrayList<NameValuePair>(this.params);
			if (jsonRequest != null) {
				String strRequest = jsonRequest.toString();
				Log.d(method, "json request:" + strRequest);
				body
						.add(new BasicNameValuePair("jsonStr", strRequest));
			}
			// GB2312 is used here, whereas the static post overload for name-value lists encodes
			// with UTF-8.
			entity = new UrlEncodedFormEntity(body, "GB2312");
			httpPost.setEntity(entity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return new NetResult(NetResult.Reason.param_error, "参数错误");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return new NetResult(NetResult.Reason.param_error, "参数错误");
		} catch (IOException e1) {
			e1.printStackTrace();
			return new NetResult(NetResult.Reason.param_error, "参数错误");
		}

		// 执行请求并获取结果
		try {
			if (httpPost != null) {
				httpResponse = httpClient.execute(httpPost, localContext);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return new NetResult(NetResult.Reason.net_error,
					"网络连接异常，请检查网络后重试");
		} catch (IOException e) {
			e.printStackTrace();
			return new NetResult(NetResult.Reason.net_error, "网络连接异常，请检查网络后重试"
					+ e.getMessage());
		}

		int responseCode = httpResponse.getStatusLine().getStatusCode();
		Log.v("post", "http responseCode == " + responseCode);

		if (responseCode == HttpStatus.SC_OK) {
			try {
				response = EntityUtils.toString(httpResponse.getEntity());
				Log.d(method, "response:" + response);
			} catch (ParseException e) {
				e.printStackTrace();
				return new NetResult(NetResult.Reason.read_error, "读取网络数据错误.");
			} catch (IOException e) {
				e.printStackTrace();
				return new NetResult(NetResult.Reason.read_error, "读取网络数据错误");
			}

			// Carriage returns are removed before the empty check, so a body made only of carriage
			// returns counts as empty and yields server_error.
			response = response.replaceAll("\r", "");
			if (response.length() > 0) {
				try {
					jsonResponse = new JSONObject(response);
					// The server's status field is read as a string, parsed to an int and passed
					// with the raw reply text to NetResult.
					int status = Integer.parseInt(jsonResponse.getString("status"));
					return new NetResult(status, response);

				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println("解析包错误参数");
					return new NetResult(NetResult.Reason.parse_error, response);
				}

			} else { // 服务器未返回JSON字串
				return new NetResult(NetResult.Reason.server_error, "服务错误,请稍后重试"
						+ response);
			}
		} else {
			// 服务器返回错误代码
			return new NetResult(
					NetResult.Reason.server_error,
					String.format("网络错误,错误号:%d，可能原因:网络不可用。",
							responseCode));
		}
	}

	/* 取JSON结果 */
	public final static String GetJsonValue(JSONObject responseJO, String name)
			throws JSONException {
		// isNull is true both for a missing key and for an explicit JSON null, so both {"a":null}
		// and {} give an empty string for name a.
		if (!responseJO.isNull(name)) {
			return responseJO.getString(name);
		} else {
			return "";
		}
	}

	/* 检查服务器应答NetResult是否成功 */
	public final static boolean IsNetResultOK(NetResult netResult) {
		// Success needs both the local reason succeed and a remote reason of 0; either condition
		// alone returns false.
		if (NetResult.Reason.succeed == netResult.GetLocalReason()
				&&
				0 == netResult.GetRemoteReason()) {
			return true;
		}
		return false;
	}

	// local_reason 等于param_error或succeed时停止,否则最多尝试三次
	@Override
	public void run() {
		NetResult ret = new NetResult();
		// For example, two net_error results followed by succeed stop after the third call, while
		// three net_error results end the loop holding the last one, which the listener then
		// receives.
		for (int i = 0; i < 3; ++i) {
			ret = this.Execute();
			if (ret.local_reason == NetResult.Reason.param_error
					||
					ret.local_reason == NetResult.Reason.succeed) {
				break;
			}
		}
		// The listener is called on this worker thread, not on the thread that started it, and it
		// receives jsonResponse from the final attempt only.
		if (listener != null) {
			listener.Response(method, userdata, ret, jsonResponse);
		}
	}

	public JSONObject getJsonResponse() {
		return jsonResponse;
	}

	public static JSONObject post(String method, ArrayList<NameValuePair> params) {
		try {
			// UTF-8 is used here, unlike the GB2312 used by Execute and by the JSON overload.
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			return post(method, entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static JSONObject post(String method, JSONObject req) {
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// The JSON is sent as a single form field named jsonStr, the same way Execute sends
			// the content given to setRequestData.
			params.add(new BasicNameValuePair("jsonStr", req.toString()));
			Log.d("post", "request:" + req.toString());
			HttpEntity entity = new UrlEncodedFormEntity(params, "GB2312");
			return post(method, entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Makes a single attempt with no retry, and a non-200 code, an empty body, unparseable JSON or
	 * any transport error all return null, so callers cannot tell these cases apart; unlike
	 * Execute, carriage returns are not stripped before parsing.
	 */
	private static JSONObject post(String method, HttpEntity entity) {
		String strUrl = System.getProperty("HttpPostUtil2.url", API_URL) + method;
		HttpParams params_timeout = new BasicHttpParams();
		int timeout = 10000;
		HttpConnectionParams.setConnectionTimeout(params_timeout, timeout);
		HttpConnectionParams.setSoTimeout(params_timeout, timeout);
		DefaultHttpClient httpClient = new DefaultHttpClient(params_timeout);
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(strUrl);
		httpPost.setHeader("User-Agent", "WuZiTong/Android2.1");
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		try {
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost,
					localContext);
			int respcode = httpResponse.getStatusLine().getStatusCode();
			if (respcode != HttpStatus.SC_OK) {
				Log.d("post", "response code:" + respcode);
				return null;
			}
			String response = EntityUtils.toString(httpResponse.getEntity());
			Log.d("post", "response code:" + respcode + " data:" + response);
			if (response.length() <= 0) {
				return null;
			}
			try {
				return new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
