/*
 * Carries a network request's outcome: a local Reason saying whether the server answered, the
 * server's status, and a description. It is Serializable so it can travel inside a Bundle.
 */
package com.example.comlib.net;

import java.io.Serializable;

/**
 * 网络请求结果：本地原因（是否收到服务器应答）加服务器返回的 status 与内容
 */
public class NetResult implements Serializable
{
	public enum Reason
	{
		succeed, param_error, net_error, read_error, parse_error, server_error
	}

	public Reason local_reason = null;
	public String describe = "";
	private int remote_reason = 0;

	public NetResult()
	{
	}

	/**
	 * Used for local failures, where remote_reason stays 0.
	 */
	public NetResult(Reason reason, String describe)
	{
		this.local_reason = reason;
		this.describe = describe;
	}

	/** 服务器已应答：status 为服务器状态 */
	public NetResult(int status, String describe)
	{
		this.local_reason = Reason.succeed;
		this.remote_reason = status;
		this.describe = describe;
	}

	public Reason GetLocalReason()
	{
		return local_reason;
	}

	public int GetRemoteReason()
	{
		return remote_reason;
	}
}
