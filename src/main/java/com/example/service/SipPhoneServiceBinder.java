/*
 * Returned from binding; it hands the caller the SipPhoneService instance it was built with.
 */
package com.example.service;

import android.os.Binder;

/**
 * 绑定 SipPhoneService 时交给调用方，用来取得服务
 */
public class SipPhoneServiceBinder extends Binder
{
	private SipPhoneService service;

	public SipPhoneServiceBinder(SipPhoneService service)
	{
		this.service = service;
	}

	public SipPhoneService getService()
	{
		return service;
	}
}
