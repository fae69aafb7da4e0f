/*
 * Receives registration results and call events raised from pjsua2 callbacks in MyAccount and
 * MyCall.
 */
package com.example.service;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * PjsApp 的回调接口，由服务实现
 */
public interface PjsAppObserver
{
	void notifyRegState(pjsip_status_code code, String reason, int expiration);

	void notifyIncomingCall(MyCall call);

	void notifyCallState(MyCall call);

	void notifyCallMediaState(MyCall call);

	void notifyBuddyState(MyBuddy buddy);
}
