/*
 * Receives a finished post's method, caller userdata, NetResult and reply JSON.
 */
package com.example.comlib.net;

import org.json.JSONObject;

/**
 * HttpPostUtil 线程执行完毕后的回调
 */
public interface IHttpPostResponse
{
	void Response(String method, Object userdata, NetResult ret, JSONObject json);
}
