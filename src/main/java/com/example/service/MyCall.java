/*
 * Represents one pjsua2 call. When its media becomes active, it connects the call's audio to the
 * sound devices, keeps that media in amm, and then tells PjsApp.observer. Call state changes go
 * straight to the observer.
 */
package com.example.service;

import android.util.Log;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;

/**
 * 一路通话，id 为 -1 时新建呼出；状态交给 PjsApp.observer
 */
public class MyCall extends Call
{
	public AudioMedia amm = null;

	public MyCall(MyAccount acc, int call_id)
	{
		super(acc, call_id);
	}

	@Override
	public void onCallState(OnCallStateParam prm)
	{
		PjsApp.observer.notifyCallState(this);
	}

	@Override
	public void onCallMediaState(OnCallMediaStateParam prm)
	{
		try
		{
			// 通话音频接到声音设备：麦克风送往对方，对方的声音送往扬声器
			amm = getAudioMedia(-1);
			AudDevManager adm = Endpoint.instance().audDevManager();
			adm.getCaptureDevMedia().startTransmit(amm);
			amm.startTransmit(adm.getPlaybackDevMedia());
		} catch (Exception e)
		{
			Log.e("MyCall", "media: " + e.getMessage());
		}
		PjsApp.observer.notifyCallMediaState(this);
	}
}
