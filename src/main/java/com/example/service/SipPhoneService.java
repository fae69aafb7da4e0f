/*
 * Runs a SIP phone as an Android service on top of a PjsApp stack, with one account and at most
 * one current call. onCreate starts the stack and either reuses its first account or adds a
 * placeholder one. It also loads MainConfiguration from the default shared preferences, publishes
 * the service in Instance and listens for screen broadcasts. Clients holding the
 * SipPhoneServiceBinder drive registration and calls. The stack reports back through the
 * PjsAppObserver callbacks, which update regCode and currentCall and pass the news on as
 * broadcasts and Handler messages. regPhone also reports the phone details to UserCenterService on
 * a worker thread, and reboot tears the stack down and rebuilds it the way onCreate does.
 */
package com.example.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.example.com.yunua.receiver.ScreenBroadcastReceiver;
import com.example.comlib.net.NetResult;
import com.example.data.MainConfiguration;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class SipPhoneService extends Service implements  PjsAppObserver
{
	/**
	 * Created in onCreate and replaced by a fresh instance in regPhone and reboot. onBind hands
	 * out whichever binder was current at bind time, while getBinder returns the newest.
	 */
	SipPhoneServiceBinder binder=null;
	public static final String REG_STAT_MSG="REG_STAT_MSG";
	public static final String REG_STAT_CODE="REG_STAT_CODE";
	public static final String INCOMING_CALL_ANI="INCOMING_CALL_ANI";
	
	public SipPhoneServiceBinder getBinder() {
		return binder;
	}
	
	/**
	 * Message codes for handler; in this class only CALL_STATE is sent, by notifyCallState.
	 */
	public class MSG_TYPE
	{
		public static final int INCOMING_CALL = 1;
		public static final int CALL_STATE = 2;
		public static final int REG_STATE = 3;
		public static final int BUDDY_STATE = 4;
		public static final int CALL_MEDIA_STATE = 5;
	}
	/**
	 * handler receives call-state messages and handler1 receives registration text. Either may
	 * stay null, and then the matching message is skipped.
	 */
	Handler handler=null;
	Handler handler1=null;
	/**
	 * Written by regPhone just before the report thread starts; empty until the first regPhone
	 * call.
	 */
	public String companynum2="";
	public  String phonenum2="";
	public  String username2="";
	/**
	 * Points at the live service from onCreate (and again after reboot) until onDestroy sets it
	 * back to null, so callers must allow for null.
	 */
	public static SipPhoneService Instance;
	PjsApp udpapp=null;
	PjsApp tcpapp=null;
	/**
	 * The single active call: while it is set, makeCall refuses a new call and notifyIncomingCall
	 * rejects other calls as busy. notifyCallState clears it on disconnect.
	 */
	MyCall currentCall = null;
	MyAccount account = null;
	MyCall outgoingCall=null;
	ScreenBroadcastReceiver screenReceiver=new ScreenBroadcastReceiver();
	public MyAccount getAccount() {
		return account;
	}
	public void setAccount(MyAccount account) {
		this.account = account;
	}

	/**
	 * Either the placeholder config built in onCreate or reboot, or the cfg of the reused account.
	 * regPhone edits it in place before passing it to account.modify.
	 */
	AccountConfig accCfg = null;
	String lastRegStatus="";
	/**
	 * Starts empty, is set only by notifyRegState and cleared by unregPhone, so isReged stays
	 * false until the stack reports a result.
	 */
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

	public Handler getHandler1() {
		return handler1;
	}
	public void setHandler1(Handler handler1) {
		this.handler1 = handler1;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		binder = new SipPhoneServiceBinder(this);

		if (udpapp==null)
		{
			udpapp=new PjsApp();
			udpapp.init(this, this.getFilesDir().getAbsolutePath());
		}


		// If init left accList empty, a placeholder account with id sip:localhost, automatic video
		// and SDP NAT rewrite is added. Otherwise the first listed account and its stored cfg are
		// reused.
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
		
		// The config must exist before Instance is published, because renewPhone reaches it
		// through Instance.getConfig().
		this.config=new MainConfiguration(PreferenceManager.getDefaultSharedPreferences(this));
		Instance=this;

		// Screen on, screen off and user-present broadcasts go to screenReceiver. This
		// registration is paired with the unregisterReceiver call in onDestroy.
		IntentFilter filter=new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(screenReceiver, filter);
	}

	/**
	 * Only leaves the foreground state and removes its notification; the service and the stack
	 * keep running.
	 */
	public void stop()
	{
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenReceiver);
		
		// Unregisters only when the last report was a successful registration ("10"). The stack is
		// deinitialised either way, and Instance is cleared last.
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
		return binder;
	}
	
	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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
	 * The no-argument Handler binds to the Looper of the thread that builds the service, so
	 * replies are handled there. It unpacks the NetResult under "result", parses its describe text
	 * as JSON and only logs it, logging an error when the text is not valid JSON.
	 */
	Handler phoneReportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            NetResult result = (NetResult) bd.getSerializable("result");
            String json = result.describe;
            try {
                JSONObject data = new JSONObject(json);
                String content = data.toString();
                Log.d("##########siphoneservice",content);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("", "getsipconf exception!!!");
            }
        }
    };

	/**
	 * Sends companynum2, phonenum2 and username2 to UserCenterService, which replies to
	 * phoneReportHandler.
	 */
	private Runnable mPhoneReport = new Runnable() {
		public void run() {
	          UserCenterService svc=new UserCenterService(SipPhoneService.this.getApplicationContext(),SipPhoneService.this.phoneReportHandler,99);
	      		svc.phone(companynum2,phonenum2,username2);

				}
	     
	   };
	
	/**
	 * Does nothing when account is null, as after unregPhone. Otherwise it rewrites accCfg:
	 * identity URI, registrar, one credential if username is non-empty and one proxy if proxy is
	 * non-empty. Both lists are cleared first so earlier values do not linger. The outcome arrives
	 * later through notifyRegState; exceptions from modify or setRegistration are only logged.
	 */
	public void regPhone(String acc_id,String registrar,String proxy,String username,String password,String phonenum,String companynumb)
	{
		if (account==null) return;
		
		phonenum2=phonenum;
		companynum2=companynumb;
		username2=username;
		// The thread reads companynum2, phonenum2 and username2, so they must be set before it
		// starts. Its reply reaches phoneReportHandler, which only logs it.
		new Thread(mPhoneReport).start();
		
		this.binder=new SipPhoneServiceBinder(this);
		
		accCfg.setIdUri(acc_id);
		
		accCfg.getRegConfig().setRegistrarUri(registrar);
		
		AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
		creds.clear();
		if (username.length() != 0) {
		    // Realm "*" lets this credential answer a challenge from any realm, and data type 0
		    // means the password is given as plain text.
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
	 * On success the account is deleted and both account and regCode are cleared, so regPhone and
	 * makeCall do nothing until reboot creates a new account. If setRegistration or delete throws,
	 * account and regCode keep their old values.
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
	 * Returns null when there is no account, when a call is already current, or when placing the
	 * call throws, in which case the half-built call is deleted first. On success the new call
	 * becomes currentCall.
	 */
	public MyCall makeCall(String buddy_uri)
	{
		if (account==null) 
			return null;
		
		if (currentCall!=null ) return null;
		
	    MyCall call = new MyCall(account, -1);
	    // setjingyin acts on outgoingCall, which is set here before the call is placed and apart
	    // from currentCall.
	    outgoingCall=call;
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
	
	
	/**
	 * Answers currentCall with 200 OK, completing a call that notifyIncomingCall left ringing.
	 */
	public void acceptCall()
	{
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
	 * Hangs up with 603 Decline. currentCall is cleared only later, when notifyCallState sees the
	 * call disconnected.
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
	
	/**
	 * Sends the same 603 Decline hangup as dropCall.
	 */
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
		// Example: a report with expiration 300 and status 200 leaves "10", so this returns true;
		// "11", "00", "01" and the initial "" all give false.
		if (regCode.compareTo("10")==0) return true;
		return false;
	}

	///////////////////////////////////////////////////////////////////////////////////
	////notifyRegState
	/////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void notifyRegState(pjsip_status_code code, String reason, int expiration) {

		// Example: expiration 0 with status 401 gives "0" first. Then 401/100 is 4, not 2, so
		// regCode becomes "01" and the text carries the reason.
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
			// On both outcomes the text goes to handler1 as message 11 under key "text", but only
			// when handler1 is set.
			if (handler1!=null)
			{
				Message msg=handler1.obtainMessage();
			
				msg.what=11;
				Bundle data = new Bundle();
				data.putSerializable("text", msg_str);
				msg.setData(data);
				handler1.sendMessage(msg);
			}
		}
		else
		{
			msg_str += " 失败: " + reason;
			regCode+="1";
			if (handler1!=null)
			{
				Message msg=handler1.obtainMessage();
			
				msg.what=11;
				Bundle data = new Bundle();
				data.putSerializable("text", msg_str);
				msg.setData(data);
				handler1.sendMessage(msg);
			}
		}

		


		// The broadcast carries the text and the raw SIP status number, such as 200 or 401, rather
		// than regCode.
		Intent intent=new Intent();
			intent.setAction("init.reminder.regstat");
	
			
			intent.putExtra(SipPhoneService.REG_STAT_MSG, msg_str);
			intent.putExtra(SipPhoneService.REG_STAT_CODE, code.swigValue());
	
		this.sendBroadcast(intent);
	}
	/////////////////////////////////////////////////////////////////////////////////////
	////notify IncomingCall/////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void notifyIncomingCall(MyCall call) {
		// A call arriving while another is current is refused with 486 Busy Here, and no broadcast
		// is sent. Otherwise the call is answered with 180 Ringing, kept as currentCall even if
		// that answer fails, and announced by broadcast.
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
		
		  // Events for any call other than currentCall are dropped.
		  if (currentCall == null || call.getId() != currentCall.getId()) return;
		  
		  CallInfo ci;
		  try {
		   ci = call.getInfo();
		  } catch (Exception e) {
		   ci = null;
		  }      
		  
		  if (handler!=null)
			{
				// ci is null when getInfo failed, and the message is still sent, so the receiving
				// handler must accept a null obj.
				Message m = Message.obtain(handler, MSG_TYPE.CALL_STATE, ci);
				m.sendToTarget();
			}
		    
			if (ci != null)
			{
				if( ci.getState()==pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
				{
					// Clearing here is what lets makeCall and notifyIncomingCall take a new call.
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
		// With no account, as after unregPhone, a renew request stops the service instead.
		if (account==null) {
			stopSelf();
			return;
		}
		
		if (Instance!=null)
		{
			Instance.getConfig().getSipConf();
		}
		
	}
	
	/**
	 * Unregisters, deletes the account and deinitialises the old stack before a new PjsApp is
	 * initialised with the same files directory. currentCall is dropped without a hangup, a new
	 * binder is made, and an account is reused or created as in onCreate.
	 */
	public void reboot()
	{
		if (isReged())
		{
			unregPhone();
		}
		
		// After a successful unregPhone the account is already null, so this deletes only an
		// account that was never registered.
		if (account!=null)
			account.delete();
		
		this.binder=new SipPhoneServiceBinder(this);
		
		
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

	/**
	 * Acts only on the call last placed by makeCall, never on an incoming call. Without one it
	 * does nothing, and errors from adjustRxLevel are printed.
	 */
	public void setjingyin(boolean type){
		if (outgoingCall!=null){
			try {
				if (type){
					// A level of 0 mutes outgoingCall.amm, and 1.0 leaves the level unadjusted.
					outgoingCall.amm.adjustRxLevel(0);
				}else{
					outgoingCall.amm.adjustRxLevel(1f);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
