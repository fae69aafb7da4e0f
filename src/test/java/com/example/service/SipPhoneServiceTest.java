/*
 * Drives SipPhoneService and SipPhoneService2 end to end. Each test gets a fresh stub SIP server,
 * with user 1001 and password 1234, and a fresh stub API. The tests cover binding, registration
 * with its broadcast and phone report, refused logins, outgoing and incoming calls, DTMF, muting,
 * restart with the saved account, and start commands. They also cover the second service's proxy
 * route and its stack rebuild. Call states arrive on the main looper through stateHandler, and
 * Await idles that looper, so every wait sees them.
 */
package com.example.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.Await;
import com.example.stubs.ApiServer;
import com.example.stubs.SipServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SipPhoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer api;
    private SipServer server;
    private ServiceController<SipPhoneService> controller;
    private ServiceController<SipPhoneService2> controller2;
    /**
     * Collects only CALL_STATE messages, in arrival order, so tests can check which invite states
     * were reached.
     */
    private final List<pjsip_inv_state> states = new CopyOnWriteArrayList<pjsip_inv_state>();
    private final Handler stateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SipPhoneService.MSG_TYPE.CALL_STATE) states.add(((CallInfo) msg.obj).getState());
        }
    };

    @Before
    public void startServers() throws Exception {
        api = new ApiServer();
        System.setProperty("HttpPostUtil.url", api.url);
        // A new server and API for each test keep bindings, digits and answers from leaking
        // between tests.
        server = new SipServer(0, Map.of("1001", "1234"), 2500);
    }

    @After
    public void stopAll() {
        // Tests that destroyed a service themselves null its controller, so it is not destroyed
        // twice.
        if (controller != null) controller.destroy();
        if (controller2 != null) controller2.destroy();
        server.stop();
        api.stop();
    }

    /**
     * Runs create, startCommand and bind in that order, and attaches stateHandler before any call
     * so no state message is missed.
     */
    private SipPhoneService start() {
        Intent intent = new Intent(app, SipPhoneService.class);
        controller = Robolectric.buildService(SipPhoneService.class, intent).create().startCommand(0, 1).bind();
        SipPhoneService service = controller.get();
        service.setHandler(stateHandler);
        return service;
    }

    private String registrar() {
        return "sip:127.0.0.1:" + server.port;
    }

    /**
     * Registers user 1001 with the right password and waits for isReged. Every call test starts
     * from here.
     */
    private SipPhoneService registered() {
        SipPhoneService service = start();
        service.regPhone(server.uri("1001"), registrar(), "", "1001", "1234", "13800000000", "c1");
        Await.until("registration", service::isReged);
        return service;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new CopyOnWriteArrayList<Intent>();
        // Reads every broadcast sent so far, so earlier ones count and the first match is the
        // oldest.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction())) found.add(intent);
        return found;
    }

    @Test
    public void bindHandsOverTheService() {
        SipPhoneService service = start();
        assertSame(service, ((SipPhoneServiceBinder) service.onBind(new Intent())).getService());
        // Before any regPhone, the service already has an account with id sip:localhost.
        assertSame(service, SipPhoneService.Instance);
        assertEquals("sip:localhost", service.getAccount().cfg.getIdUri());
        // stop takes the service out of the foreground.
        service.stop();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void regPhoneRegistersReportsAndUnregisters() {
        SipPhoneService service = start();
        Message[] text = new Message[1];
        service.setHandler1(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                text[0] = Message.obtain(msg);
            }
        });
        service.regPhone(server.uri("1001"), registrar(), "", "1001", "1234", "13800000000", "c1");
        Await.until("registration", service::isReged);
        Await.until("the broadcast", () -> !broadcasts("init.reminder.regstat").isEmpty());
        // 200 is the SIP success code, carried in the regstat broadcast's REG_STAT_CODE extra.
        assertEquals(200, broadcasts("init.reminder.regstat").get(0).getIntExtra(SipPhoneService.REG_STAT_CODE, 0));
        Await.until("handler1", () -> text[0] != null);
        assertEquals(11, text[0].what);
        // The stub keeps a binding for each registered user, and unregPhone must remove it.
        assertTrue(server.bindings.containsKey("1001"));
        // The logged reply contains phonenum, so the phone report carried it to the API.
        Await.until("the phone report logged by phoneReportHandler", () -> ShadowLog.getLogsForTag("##########siphoneservice")
                .stream().anyMatch(log -> log.msg.contains("13800000000")));

        service.unregPhone();
        // isReged turns false at once, while the server binding goes away asynchronously.
        assertFalse(service.isReged());
        Await.until("the binding dropped", server.bindings::isEmpty);
    }

    @Test
    public void wrongPasswordIsRefused() {
        SipPhoneService service = start();
        service.regPhone(server.uri("1001"), registrar(), "", "1001", "wrong", "13800000000", "c1");
        Await.until("the broadcast", () -> !broadcasts("init.reminder.regstat").isEmpty());
        // The regstat broadcast carries the server's refusal code, 403, not a local one.
        assertEquals(403, broadcasts("init.reminder.regstat").get(0).getIntExtra(SipPhoneService.REG_STAT_CODE, 0));
        assertEquals("11", service.regCode);
        assertFalse(service.isReged());
    }

    @Test
    public void outgoingCallDtmfMuteAndHangUp() throws Exception {
        SipPhoneService service = registered();
        // Only one outgoing call is allowed at a time, so a second makeCall while the first is
        // active returns null.
        assertNotNull(service.makeCall(server.uri("200")));
        assertNull(service.makeCall(server.uri("201")));
        Await.until("the call confirmed", () -> states.contains(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED));
        service.sendDTMF("12#");
        // The digits reach the stub in the order they were sent.
        Await.until("the digits", () -> server.digits.toString().equals("12#"));
        // amm is set only once MyCall.onCallMediaState has run, so muting waits for it.
        Await.until("the call's audio", () -> service.outgoingCall.amm != null);
        service.setjingyin(true);
        // setjingyin(true) takes the received level of the call's audio to 0, and false restores
        // it to 1.
        assertEquals(0f, service.outgoingCall.amm.getRxLevel(), 0f);
        service.setjingyin(false);
        assertEquals(1f, service.outgoingCall.amm.getRxLevel(), 0f);
        service.dropCall();
        Await.until("the BYE", () -> server.got.contains("BYE"));
        // The outgoing slot is freed only after the disconnect is processed, so a new call has to
        // wait for it.
        Await.until("the slot freed", () -> service.getCurrentCall() == null);

        states.clear();
        assertNotNull(service.makeCall(server.uri("202")));
        // EARLY means the callee is ringing. cancelCall then sends CANCEL, and the call ends
        // without ever being confirmed.
        Await.until("ringing", () -> states.contains(pjsip_inv_state.PJSIP_INV_STATE_EARLY));
        service.cancelCall();
        Await.until("the CANCEL", () -> server.got.contains("CANCEL"));
        Await.until("the call ended", () -> states.contains(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED));
        assertFalse(states.contains(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED));
    }

    @Test
    public void incomingCallRingsIsBusyForAnotherAndIsAccepted() throws Exception {
        SipPhoneService service = registered();
        String first = server.call("1001");
        Await.until("the incoming call broadcast", () -> !broadcasts("init.reminder.incomingcall").isEmpty());
        // 180 Ringing: the first incoming call is answered with ringing before acceptCall.
        Await.until("ringing", () -> Integer.valueOf(180).equals(server.answers.get(first)));
        String second = server.call("1001");
        // A second call while one is still pending is rejected with 486 Busy Here.
        Await.until("busy", () -> Integer.valueOf(486).equals(server.answers.get(second)));
        service.acceptCall();
        // acceptCall answers the ringing call with 200.
        Await.until("answered", () -> Integer.valueOf(200).equals(server.answers.get(first)));
        Await.until("the call confirmed", () -> states.contains(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED));
        service.dropCall();
        Await.until("the BYE", () -> server.got.contains("BYE"));

        Await.until("the slot freed", () -> service.getCurrentCall() == null);
        String third = server.call("1001");
        Await.until("ringing", () -> Integer.valueOf(180).equals(server.answers.get(third)));
        // dropCall on a call that is still ringing declines it with 603 instead of hanging up.
        service.dropCall();
        Await.until("declined", () -> Integer.valueOf(603).equals(server.answers.get(third)));

        controller.destroy();
        controller = null;
        // Asserted without Await, so unregistration must already be done when destroy returns.
        assertTrue("onDestroy unregisters", server.bindings.isEmpty());
    }

    @Test
    public void rebootAndRestartReuseTheSavedAccount() {
        SipPhoneService service = registered();
        MyAccount before = service.getAccount();
        // reboot builds a new account with the same id and keeps the registrar in accCfg.
        service.reboot();
        assertNotSame(before, service.getAccount());
        assertEquals(server.uri("1001"), service.getAccount().cfg.getIdUri());
        assertEquals(registrar(), service.accCfg.getRegConfig().getRegistrarUri());

        controller.destroy();
        // A fresh service picks up the account saved when the previous one was destroyed.
        assertEquals(server.uri("1001"), start().getAccount().cfg.getIdUri());
    }

    @Test
    public void startCommandsRenewAndShutDown() {
        SipPhoneService service = start();
        controller.withIntent(new Intent(app, SipPhoneService.class).putExtra("what", "renew")).startCommand(0, 2);
        // renew keeps the service running while an account exists, and shutdown stops it.
        assertFalse(shadowOf(service).isStoppedBySelf());
        controller.withIntent(new Intent(app, SipPhoneService.class).putExtra("what", "shutdown")).startCommand(0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void service2RegistersAndCalls() {
        controller2 = Robolectric.buildService(SipPhoneService2.class).create().startCommand(0, 1);
        SipPhoneService2 service = controller2.get();
        service.setHandler(stateHandler);
        // through the proxy: the registrar named is not there
        service.regPhone(server.uri("1001"), "sip:127.0.0.1:9", "sip:127.0.0.1:" + server.port + ";lr", "1001", "1234");
        Await.until("registration", service::isReged);
        assertNotNull(service.makeCall(server.uri("300")));
        Await.until("the call confirmed", () -> states.contains(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED));
        service.dropCall();
        Await.until("the slot freed", () -> service.getCurrentCall() == null);

        assertNotNull(service.makeCall(server.uri("301")));
        // reboot is called while call 301 is still up.
        service.reboot();
        assertFalse(service.isReged());
        assertNotNull("the rebuilt stack takes a new call", service.makeCall(server.uri("302")));
    }

    @Test
    public void service2RebuildsTheStackWhenRegistrationFails() {
        controller2 = Robolectric.buildService(SipPhoneService2.class).create();
        SipPhoneService2 service = controller2.get();
        // Captured so the wait can tell that both the PjsApp and the account have been replaced.
        PjsApp before = service.udpapp;
        MyAccount account = service.getAccount();
        service.regPhone(server.uri("1001"), registrar(), "", "1001", "wrong");
        Await.until("the stack rebuilt", () -> service.udpapp != before && service.getAccount() != account);
        // The refusal broadcast is still sent, and the rebuilt account keeps the same id.
        assertEquals(403, broadcasts("init.reminder.regstat").get(0).getIntExtra(SipPhoneService2.REG_STAT_CODE, 0));
        assertFalse(service.isReged());
        assertEquals(server.uri("1001"), service.getAccount().cfg.getIdUri());
    }
}
