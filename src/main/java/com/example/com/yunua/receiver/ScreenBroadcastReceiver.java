/*
 * Reacts to screen broadcasts so SipPhoneService keeps renewing while the device sleeps. Screen-on
 * starts the service with action "action_fore" and a "renew" extra. Screen-off schedules a
 * repeating RTC_WAKEUP alarm that fires AlarmReceiver every three minutes, and that receiver
 * renews through the service. User-present is ignored.
 */
package com.example.com.yunua.receiver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.service.SipPhoneService;

public class ScreenBroadcastReceiver extends BroadcastReceiver {
    private String action = null;
    Context ctx;
    private NotificationManager mNotifyMgr;
    int screenFlag=1;
    private Notification notification;
    @SuppressLint("NewApi") @Override
    public void onReceive(Context context, Intent intent)
    {
        action = intent.getAction();
        ctx=context;

        if (Intent.ACTION_SCREEN_ON.equals(action))
        {   //开屏
            Intent screen_on =new Intent(context,SipPhoneService.class);
            screen_on.setAction("action_fore");
            screen_on.putExtra("what","renew");
            context.startService(screen_on);
        }
        else if (Intent.ACTION_SCREEN_OFF.equals(action))
        {   //锁屏，此时设置AlarmManager定时器设置广播任务
            //设立AlarmManager定时广播,每3分钟发送一个广播
            Intent alarm_off =new Intent(context,AlarmReceiver.class);
            // Request code 0 and no flags give an equal PendingIntent on every screen-off, so
            // setRepeating replaces the earlier alarm instead of adding a second one.
            PendingIntent sender= PendingIntent.getBroadcast(context, 0, alarm_off, 0);
            AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // The first alarm fires 3*60*1000 = 180000 ms from now and then every 180000 ms,
            // waking the device each time.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+3*60*1000, 3*60*1000, sender);
        }
        else if (Intent.ACTION_USER_PRESENT.equals(action))
        {   //解锁，不做处理
        }
    }
}
