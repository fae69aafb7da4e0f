/*
 * Stub users come from -Dstub.users as comma-separated user:password pairs, defaulting to
 * 1001:1234. All three HTTP client classes are pointed at the stub API before the service starts.
 * The run ends once a registration-state broadcast has arrived and the phone report reply has been
 * logged; then the service is destroyed and both stubs are stopped.
 */
package com.example;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.service.SipPhoneService;
import com.example.service.SipPhoneServiceBinder;
import com.example.stubs.ApiServer;
import com.example.stubs.SipServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The start: does Android's part for SipPhoneService on this machine. It starts the stub SIP and
 * API servers on loopback, brings the service up from its Intent, registers the account given by
 * -Dsip.user and -Dsip.password, and prints the broadcasts and messages that come back.
 * Run by the README's start command; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Map<String, String> users = new HashMap<String, String>();
        // Each pair is split at its colons, so "1002:pw" maps 1002 to pw.
        for (String user : System.getProperty("stub.users", "1001:1234").split(","))
            users.put(user.split(":")[0], user.split(":")[1]);
        ApiServer api = new ApiServer();
        // -Dstub.sipPort fixes the SIP port. The default 0 lets the stub pick one, which is read
        // back from server.port.
        SipServer server = new SipServer(Integer.getInteger("stub.sipPort", 0), users, 2000);
        // Each client class reads its own property, so all three are pointed at the stub before
        // anything posts.
        for (String setting : new String[] {"HttpPostUtil.url", "HttpPostUtil1.url", "HttpPostUtil2.url"})
            System.setProperty(setting, api.url);
        System.out.println("API server at " + api.url + ", SIP server at sip:127.0.0.1:" + server.port + ", users " + users.keySet());

        Application app = RuntimeEnvironment.getApplication();
        // A one-element array, so the anonymous receiver can set it while the variable stays
        // effectively final.
        boolean[] registered = new boolean[1];
        IntentFilter filter = new IntentFilter("init.reminder.regstat");
        filter.addAction("init.reminder.incomingcall");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
                // Any registration-state broadcast counts, success or failure, so the first wait
                // also ends on a wrong password.
                registered[0] |= intent.getAction().equals("init.reminder.regstat");
            }
        }, filter);
        Handler print = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("message what=" + msg.what + " " + (msg.obj != null ? msg.obj : msg.getData()));
            }
        };

        Intent intent = new Intent(app, SipPhoneService.class);
        ServiceController<SipPhoneService> controller =
                Robolectric.buildService(SipPhoneService.class, intent).create().startCommand(0, 1).bind();
        SipPhoneService service = ((SipPhoneServiceBinder) controller.get().onBind(intent)).getService();
        service.setHandler(print);
        service.setHandler1(print);

        String user = System.getProperty("sip.user", "1001");
        System.out.println("regPhone " + user);
        // The id URI comes from the stub for this user, and the registrar is the stub's loopback
        // address. phonenum later appears in the phone report.
        service.regPhone(server.uri(user), "sip:127.0.0.1:" + server.port, "", user,
                System.getProperty("sip.password", ""), System.getProperty("sip.phonenum", "13800000000"),
                System.getProperty("sip.company", "c1"));
        Await.until("the registration broadcast", () -> registered[0]);
        // Ends once the reply has been logged under the service's tag, so the API round trip is
        // over.
        Await.until("the API's reply", () -> !ShadowLog.getLogsForTag("##########siphoneservice").isEmpty());
        System.out.println("API reply logged by phoneReportHandler: " + ShadowLog.getLogsForTag("##########siphoneservice").get(0).msg);
        System.out.println("registered: " + service.isReged());

        // The service is destroyed first so its unregistration can still reach the SIP stub.
        controller.destroy();
        server.stop();
        api.stop();
    }
}
