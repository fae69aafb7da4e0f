/*
 * Checks the keep-alive behaviour of SipPhoneService under Robolectric. It covers the screen
 * broadcasts the service reacts to, the repeating AlarmManager wake-up aimed at AlarmReceiver, and
 * the receiver's short wake lock and renew command. It also checks MainConfiguration's save,
 * reload and change tracking over shared preferences. Each test gets a freshly created service,
 * which is destroyed afterwards unless the test has already done so.
 */
package com.example.com.yunua.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.example.data.MainConfiguration;
import com.example.service.SipPhoneService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SipPhoneService> controller;

    @Before
    public void startService() {
        controller = Robolectric.buildService(SipPhoneService.class).create();
    }

    @After
    public void stopService() {
        // Null when a test destroyed the service itself, so it is not destroyed twice.
        if (controller != null) controller.destroy();
    }

    /**
     * Idling the main looper delivers the broadcast before the caller asserts.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffSchedulesTheAlarmEveryThreeMinutes() {
        long now = System.currentTimeMillis();
        broadcast(Intent.ACTION_SCREEN_OFF);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 3 * 60 * 1000 ms is three minutes. The first trigger must be at least that far from the
        // moment before the broadcast, so the alarm does not fire immediately.
        assertEquals(3 * 60 * 1000, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() >= now + 3 * 60 * 1000);
        // The alarm's PendingIntent must target AlarmReceiver, which the third test drives
        // directly.
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void screenOnRenewsAndUserPresentDoesNothing() {
        // USER_PRESENT starts nothing, so the later SCREEN_ON start is the only one queued.
        broadcast(Intent.ACTION_USER_PRESENT);
        assertNull(shadowOf(app).getNextStartedService());
        broadcast(Intent.ACTION_SCREEN_ON);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("action_fore", started.getAction());
        assertEquals("renew", started.getStringExtra("what"));
        assertEquals(SipPhoneService.class.getName(), started.getComponent().getClassName());

        // After destroy, SCREEN_ON starts nothing, so the screen handling lasts only as long as
        // the service.
        controller.destroy();
        controller = null;
        broadcast(Intent.ACTION_SCREEN_ON);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alarmHoldsAWakeLockBrieflyAndRenewsTheService() {
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Eleven seconds of virtual time pass. Within that window the lock must be released and
        // the renew start must have been issued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("renew", started.getStringExtra("what"));
        // renewPhone stops a service that has no account: that shows the command reached it
        controller.get().setAccount(null);
        controller.withIntent(started).startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void configurationKeepsSavedSettingsAndReloadsOnChange() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        MainConfiguration config = new MainConfiguration(prefs);
        config.setUsername("1001");
        config.setPassword("secret");
        config.setToken("t");
        config.setAppkey("k");
        config.setSwitchboard("400");
        // savePrefs writes the fields, and a second MainConfiguration over the same prefs must
        // read all five back.
        config.savePrefs();
        MainConfiguration loaded = new MainConfiguration(prefs);
        assertEquals("1001", loaded.getUsername());
        assertEquals("secret", loaded.getPassword());
        assertEquals("t", loaded.getToken());
        assertEquals("k", loaded.getAppkey());
        assertEquals("400", loaded.getSwitchboard());

        // A key written through one instance reaches the other once the looper idles, so config
        // follows preference changes. account_USERNAME is the key behind getUsername.
        loaded.setKeyValue("account_USERNAME", "1002");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1002", config.getUsername());
        assertEquals("1002", config.getKeyValue("account_USERNAME", ""));
        // Missing keys fall back to the given default.
        assertEquals("none", config.getKeyValue("absent", "none"));
    }
}
