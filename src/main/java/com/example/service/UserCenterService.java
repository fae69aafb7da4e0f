/*
 * Posts user-center requests on a background HttpPostUtil thread and relays each outcome to the
 * caller's handler. Response is called back when the post finishes. It wraps the NetResult under
 * "result" in a message carrying the given what value.
 */
package com.example.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.comlib.net.HttpPostUtil;
import com.example.comlib.net.IHttpPostResponse;
import com.example.comlib.net.NetResult;

import org.json.JSONObject;

/**
 * 用户中心接口：在线程中提交请求，结果以 NetResult 放在 "result" 中发给 handler
 */
public class UserCenterService implements IHttpPostResponse
{
	private Handler handler;
	private int what;

	public UserCenterService(Context context, Handler handler, int what)
	{
		this.handler = handler;
		this.what = what;
	}

	public void phone(String companynum, String phonenum, String username)
	{
		// No userdata is passed. Response ignores method, userdata and the JSON, so only the
		// NetResult reaches the handler.
		HttpPostUtil post = new HttpPostUtil("phone", this, null);
		post.AddParam("companynum", companynum);
		post.AddParam("phonenum", phonenum);
		post.AddParam("username", username);
		post.start();
	}

	@Override
	public void Response(String method, Object userdata, NetResult ret, JSONObject json)
	{
		Message msg = handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putSerializable("result", ret);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
