/*
 * Runs a SIP phone as an Android service on a PjsApp stack, with one account and at most one
 * current call. It offers no binder, so other code reaches it through the static Instance or
 * through start intents. onCreate starts the stack and reuses or creates an account. regPhone and
 * the call methods drive registration and calls, and the PjsAppObserver callbacks update regCode
 * and currentCall and send broadcasts. A failed registration report rebuilds the whole stack
 * through reboot.
 */
package com.example.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.example.data.MainConfiguration;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class SipPhoneService2 extends Service implements  PjsAppObserver
{
	public static final String REG_STAT_MSG="REG_STAT_MSG";
	public static final String REG_STAT_CODE="REG_STAT_CODE";
	public static final String INCOMING_CALL_ANI="INCOMING_CALL_ANI";
	
	
	public class MSG_TYPE
	{
		public static final int INCOMING_CALL = 1;
		public static final int CALL_STATE = 2;
		public static final int REG_STATE = 3;
		public static final int BUDDY_STATE = 4;
		public static final int CALL_MEDIA_STATE = 5;
	}
	/**
	 * Receives CALL_STATE messages from notifyCallState; if it is null they are skipped.
	 */
	Handler handler=null;
	/**
	 * Set in onCreate and reboot and cleared in onDestroy. Since onBind returns null, this is how
	 * other code reaches the service.
	 */
	public static SipPhoneService2 Instance;
	PjsApp udpapp=null;
	PjsApp tcpapp=null;
	MyCall currentCall = null;
	MyAccount account = null;
	
	public MyAccount getAccount() {
		return account;
	}
	public void setAccount(MyAccount account) {
		this.account = account;
	}

	AccountConfig accCfg = null;
	String lastRegStatus="";
	String regCode="";

	private MainConfiguration config;
	public MainConfiguration getConfig() {
		return config;
	}
	public void setConfig(MainConfiguration config) {
		this.config = config;
	}

	public MyCall getCurrentCall() {
		return currentCall;
	}
	/**
	 * Returns null when getInfo throws and also when there is no current call, since the
	 * NullPointerException from a null currentCall is caught too.
	 */
	public CallInfo getCurrentCallInfo()
	{
		try
		{
			return this.currentCall.getInfo();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	public Handler getHandler() {
		return handler;
	}
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	

	@Override
	public void onCreate() {
		super.onCreate();

		if (udpapp==null)
		{
			udpapp=new PjsApp();
			udpapp.init(this, this.getFilesDir().getAbsolutePath());
		}


		// If init left accList empty, a placeholder account with id sip:localhost is added;
		// otherwise the first account and its stored cfg are reused.
		if (udpapp.accList.size()==0)
		{
			accCfg = new AccountConfig();
			accCfg.setIdUri("sip:localhost");
			accCfg.getVideoConfig().setAutoTransmitOutgoing(true);
			accCfg.getVideoConfig().setAutoShowIncoming(true);
			accCfg.getNatConfig().setSdpNatRewriteUse(1);

			account=udpapp.addAcc(accCfg);
		}else
		{
			account=udpapp.accList.get(0);
			accCfg=account.cfg;
		}
		
		this.config=new MainConfiguration(PreferenceManager.getDefaultSharedPreferences(this));
		Instance=this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unregisters only after a successful registration ("10"), then deinitialises the stack
		// and clears Instance.
		if (isReged())
		{
			unregPhone();
		}
		
		if (udpapp!=null)
			udpapp.deinit();
		Instance=null;
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// No IBinder is offered, so the service can be started but not bound.
		return null;
	}
	
	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// "renew" runs renewPhone and "shutdown" stops the service. Anything else, including a
		// null intent, is ignored, and every path returns 0.
		if (intent != null) {
			String what=intent.getStringExtra("what");
			if (what==null) return 0;
			if (what.compareTo("renew")==0)
			{
				
				renewPhone();
				return 0;
			}
			
			if (what.compareTo("shutdown")==0)
			{
				stopSelf();
				return 0;
			}
			
		}
		return 0;
	}

	

	/**
	 * Does nothing without an account. Otherwise it clears and refills the credential and proxy
	 * lists, so an empty username or proxy leaves that list empty. It then applies accCfg and
	 * requests registration, logging any exception; the result comes back through notifyRegState.
	 */
	public void regPhone(String acc_id,String registrar,String proxy,String username,String password)
	{
		if (account==null) return;
		
		accCfg.setIdUri(acc_id);
		
		accCfg.getRegConfig().setRegistrarUri(registrar);
		
		AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
		creds.clear();
		if (username.length() != 0) {
		    // Realm "*" matches a challenge from any realm, and data type 0 marks the password as
		    // plain text.
		    creds.add(new AuthCredInfo("Digest", "*", username, 0,
					       password));

		}
		
		StringVector proxies=accCfg.getSipConfig().getProxies();
		proxies.clear();
		if (proxy.length()!=0)
		{
			proxies.add(proxy);
		}
		
		lastRegStatus = "";
		try {
		    account.modify(accCfg);
		    account.setRegistration(true);
		} catch (Exception e) {
			Log.e(toString(), e.getMessage());
		}
	}
	
	/**
	 * Success clears both account and regCode, so regPhone and makeCall do nothing until reboot
	 * makes a new account. If a call throws, both fields keep their values.
	 */
	public void unregPhone()
	{
		if (account==null) return;
		
		try {
			account.setRegistration(false);
			account.delete();
			account=null;
			regCode="";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null with no account, with a call already current, or when placing the call throws,
	 * in which case the new call is deleted. Otherwise it stores the call as currentCall.
	 */
	public MyCall makeCall(String buddy_uri)
	{
		if (account==null) 
			return null;
		
		if (currentCall!=null ) return null;
		
	    MyCall call = new MyCall(account, -1);
	    CallOpParam prm = new CallOpParam(true);
	    try {
		call.makeCall(buddy_uri, prm);
	    } catch (Exception e) {
		call.delete();
		return null;
	    }
	    currentCall=call;
	    return currentCall;
	}
	
	
	public void acceptCall()
	{
		
        // Answers currentCall with 200 OK after notifyIncomingCall has sent 180 Ringing.
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        try {
        	currentCall.answer(prm);
        } catch (Exception e) {
			System.out.println(e);
        }
	}
	
	public void sendDTMF(String digits)
	{
		if (currentCall==null) return;
		
		try
		{
			currentCall.dialDtmf(digits);
		}catch (Exception e)
		{
			System.out.println(e);
		}
	}
	
	
	/**
	 * Hangs up with 603 Decline; currentCall is cleared only when notifyCallState later sees the
	 * disconnect.
	 */
	public void dropCall()
	{
		if (currentCall==null) return;
		
	    CallOpParam prm = new CallOpParam(); 
	    prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
	    try {
	    	currentCall.hangup(prm);
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
	public void cancelCall()
	{
		if (currentCall==null) return;
		
	    CallOpParam prm = new CallOpParam(); 
	    prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
	    try {
	    	currentCall.hangup(prm);
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
	/* regCode: 首位 1=注册/0=注销，次位 0=成功/1=失败 */
	public boolean isReged()
	{
		// Example: expiration 600 with status 200 gives "10", so this is true; any other value,
		// including the initial "", gives false.
		if (regCode.compareTo("10")==0) return true;
		return false;
	}

	///////////////////////////////////////////////////////////////////////////////////
	////notifyRegState
	/////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void notifyRegState(pjsip_status_code code, String reason, int expiration) {

		// Example: expiration 600 with status 408 gives "1", then 408/100 is 4, so "1" is
		// appended, making "11".
		String msg_str = "";
		if (expiration == 0)
		{
			msg_str += "网络电话注销";
			regCode="0";
		}
		else
		{
			msg_str += "网络电话注册";
			regCode="1";
		}

		if (code.swigValue()/100 == 2) /* SIP 状态码按首位数字分类，2xx 表示成功 */
		{
			msg_str += " 成功";
			regCode+="0";
			
		}
		else
		{
			msg_str += " 失败: " + reason;
			regCode+="1";
			
		}

		
		// The broadcast goes out before any reboot, so receivers see the failed status before the
		// stack is rebuilt.
		Intent intent=new Intent();
		intent.setAction("init.reminder.regstat");
		
		intent.putExtra(SipPhoneService2.REG_STAT_MSG, msg_str);
		intent.putExtra(SipPhoneService2.REG_STAT_CODE, code.swigValue());

		this.sendBroadcast(intent);

		/* 注册失败时重建协议栈 */
		if (this.regCode.compareTo("11")==0)
		{
			// "11" means a registration attempt failed. reboot then replaces the stack and
			// account, and regPhone must be called again to register the new account.
			this.reboot();
			return;
		}
		
	}
	/////////////////////////////////////////////////////////////////////////////////////
	////notify IncomingCall/////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void notifyIncomingCall(MyCall call) {
		// A different call arriving while one is current gets 486 Busy Here and no broadcast.
		// Otherwise the call is answered with 180 Ringing, kept as currentCall even if that answer
		// fails, and announced by broadcast.
		CallOpParam prm = new CallOpParam(); 
		
		/* Only accept the call if there's no other call */
		if (currentCall !=null && call.getId() != currentCall.getId()) {
		    prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
		    try {
				call.hangup(prm);
			} catch (Exception e) {
				e.printStackTrace();
			}
		    return;
		} else {
		    prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
		    try {
				call.answer(prm);
			} catch (Exception e) {
			}
		    currentCall=call;
		}
		
		Intent intent=new Intent();
		intent.setAction("init.reminder.incomingcall");
		
		this.sendBroadcast(intent);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	////notify CallState///////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////
	
	@Override
	public void notifyCallState(MyCall call) {
		
		  // Only events for currentCall pass this point.
		  if (currentCall == null || call.getId() != currentCall.getId()) return;
		  
		  CallInfo ci;
		  try {
		   ci = call.getInfo();
		  } catch (Exception e) {
		   ci = null;
		  }      
		  
		  if (handler!=null)
			{
				// ci may be null when getInfo failed, and the message is still sent with that
				// null.
				Message m = Message.obtain(handler, MSG_TYPE.CALL_STATE, ci);
				m.sendToTarget();
			}
		    
			if (ci != null)
			{
				if( ci.getState()==pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
				{
					// Freeing currentCall here lets the next makeCall or incoming call proceed.
					currentCall =null;
				}else if(ci.getState()==(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED))
				{
				}
			}
		    
	}
	
	//////////////////////////////////////////////////////////////////
	////notify CallMediaState///////////////////////////////////////////
	/////////////////////////////////////////////////////
	
	@Override
	public void notifyCallMediaState(MyCall call) {
	
		
	}

	////////////////////////////////////////////////////////////////////
	////notify BuddyState///////////////////////////////////////
	///////////////////////////////////////////////////////////////////////

	@Override
	public void notifyBuddyState(MyBuddy buddy) {
	
		
	}

	public void renewPhone()
	{
		// Stops the service when there is no account; otherwise a renew request has no effect.
		if (account==null) {
			stopSelf();
			return;
		}
		
	}
	
	/**
	 * Unregisters and deletes the old account, then deinitialises the old stack before a new one
	 * is initialised. currentCall is dropped without a hangup, and an account is reused or created
	 * as in onCreate.
	 */
	public void reboot()
	{
		if (isReged())
		{
			unregPhone();
		}
		
		// After a successful unregPhone account is already null, so only an unregistered account
		// is deleted here.
		if (account!=null)
			account.delete();
		
		if (udpapp!=null)
			udpapp.deinit();
		currentCall=null;
		
		udpapp=new PjsApp();
		udpapp.init(this, this.getFilesDir().getAbsolutePath());

		if (udpapp.accList.size()<=0)
		{
			accCfg = new AccountConfig();
			accCfg.setIdUri("sip:localhost");
			accCfg.getVideoConfig().setAutoTransmitOutgoing(true);
			accCfg.getVideoConfig().setAutoShowIncoming(true);
			accCfg.getNatConfig().setSdpNatRewriteUse(1);

			account=udpapp.addAcc(accCfg);
		}else
		{
			account=udpapp.accList.get(0);
			accCfg=account.cfg;
		}
		
		Instance=this;
	}
	
}
