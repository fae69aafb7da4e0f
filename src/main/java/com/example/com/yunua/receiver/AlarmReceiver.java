/*
 * Handles the repeating alarm broadcast: it holds a partial wake lock for at most ten seconds so
 * the CPU stays awake, then starts SipPhoneService with the extra "what" set to "renew" so the
 * service can renew while the screen is off.
 */
package com.example.com.yunua.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.example.service.SipPhoneService;

/**
 * AlarmManager定时器设置广播，通过启动SipPhoneService服务，向服务发送自定义intent信息
 */

public class AlarmReceiver extends BroadcastReceiver {
    private PowerManager.WakeLock wl = null;
    Context ctx;
    private static final int DO_LOGIN = 0x61;
    private static final int DO_HEART = 0x62;
    boolean needDoReLogin = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (wl == null)
        {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HeartBeatService");
            // The 10 * 1000 ms timeout makes the lock release itself after ten seconds, so no
            // release call is needed here.
            wl.acquire(10 * 1000);
            wl.setReferenceCounted(false);
        }
        Intent serviceAction = new Intent(context, SipPhoneService.class);
        serviceAction.putExtra("what","renew");
        context.startService(serviceAction);
    }
}
