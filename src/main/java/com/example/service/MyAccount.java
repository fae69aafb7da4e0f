/*
 * Wraps a pjsua2 account and keeps its config so it can be saved later. Registration changes and
 * incoming calls are forwarded to the static PjsApp.observer, which must already be set.
 */
package com.example.service;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * SIP 账号，注册状态和来电交给 PjsApp.observer
 */
public class MyAccount extends Account
{
	public AccountConfig cfg;

	public MyAccount(AccountConfig config)
	{
		super();
		cfg = config;
	}

	@Override
	public void onRegState(OnRegStateParam prm)
	{
		PjsApp.observer.notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
	}

	@Override
	public void onIncomingCall(OnIncomingCallParam prm)
	{
		// Each incoming call gets its own MyCall bound to this account.
		MyCall call = new MyCall(this, prm.getCallId());
		PjsApp.observer.notifyIncomingCall(call);
	}
}
