/*
 * Exercises HttpPostUtil, HttpPostUtil1 and HttpPostUtil2: synchronous Execute, threaded start
 * with its listener, the static post helpers, UserCenterService's handler delivery, and how
 * failures map to NetResult reasons. Each class takes its base URL from its own system property,
 * so a test can aim one class at a failing server while the others keep using the stub API. The
 * shared stub URL is set once for the class and restored after the stalled-server test.
 */
package com.example.comlib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.Await;
import com.example.service.UserCenterService;
import com.example.stubs.ApiServer;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpPostUtilTest {
    private static ApiServer api;

    @BeforeClass
    public static void startApi() throws Exception {
        api = new ApiServer();
        System.setProperty("HttpPostUtil.url", api.url);
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    /**
     * Builds a form post with the three fields every phone request here carries. Listener and
     * userdata are null because callers run it with Execute.
     */
    private static HttpPostUtil phone(String username) {
        HttpPostUtil post = new HttpPostUtil("phone", null, null);
        post.AddParam("companynum", "c1");
        post.AddParam("phonenum", "13800000000");
        post.AddParam("username", username);
        return post;
    }

    @Test
    public void executePostsFormAndJsonRequestInGb2312() throws Exception {
        // The reply carries the request's username back under "phone", so a non-ASCII name checks
        // the encoding in both directions.
        NetResult ret = phone("张三").Execute();
        assertTrue(HttpPostUtil.IsNetResultOK(ret));
        assertEquals("张三", new JSONObject(ret.describe).getJSONObject("phone").getString("username"));

        HttpPostUtil post = new HttpPostUtil("phone", null, null);
        // setRequestData sends a JSON body instead of form parameters. The answer is then read
        // through GetResponse.
        post.setRequestData(new JSONObject().put("companynum", "c2").put("phonenum", "1").put("username", "李四"));
        ret = post.Execute();
        assertTrue(HttpPostUtil.IsNetResultOK(ret));
        assertEquals("李四", HttpPostUtil.GetJsonValue(post.GetResponse().getJSONObject("phone"), "username"));
        // GetJsonValue gives an empty string for a missing key instead of throwing.
        assertEquals("", HttpPostUtil.GetJsonValue(post.GetResponse(), "absent"));
    }

    @Test
    public void startHandsTheAnswerToTheListener() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Object[] got = new Object[4];
        // The listener runs on the post's own thread, so results are passed back through an array
        // and a latch instead of asserting inside it.
        HttpPostUtil post = new HttpPostUtil("phone", (method, userdata, ret, json) -> {
            got[0] = method;
            got[1] = userdata;
            got[2] = ret;
            got[3] = json;
            done.countDown();
        }, "mine");
        post.AddParam("companynum", "c1");
        post.AddParam("phonenum", "2");
        post.AddParam("username", "u");
        post.start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("phone", got[0]);
        // The userdata given to the constructor comes back unchanged as the listener's second
        // argument.
        assertEquals("mine", got[1]);
        assertTrue(HttpPostUtil.IsNetResultOK((NetResult) got[2]));
        assertEquals("2", ((JSONObject) got[3]).getJSONObject("phone").getString("phonenum"));
    }

    @Test
    public void staticPostsAnswerJson() throws Exception {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("companynum", "c3"));
        params.add(new BasicNameValuePair("phonenum", "3"));
        params.add(new BasicNameValuePair("username", "u3"));
        // The list form returns the parsed reply, and the JSON form's reply carries status "0"
        // here.
        assertEquals("u3", HttpPostUtil.post("phone", params).getJSONObject("phone").getString("username"));
        JSONObject req = new JSONObject().put("companynum", "c4").put("phonenum", "4").put("username", "u4");
        assertEquals("0", HttpPostUtil.post("phone", req).getString("status"));
        // An unknown method yields null instead of throwing.
        assertNull(HttpPostUtil.post("nomethod", req));
    }

    @Test
    public void userCenterServiceDeliversTheResultToItsHandler() throws Exception {
        Message[] got = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the original is recycled once
                // handleMessage returns.
                got[0] = Message.obtain(msg);
            }
        };
        new UserCenterService(RuntimeEnvironment.getApplication(), handler, 99).phone("c5", "5", "王五");
        Await.until("the phone reply", () -> got[0] != null);
        assertEquals(99, got[0].what);
        // The NetResult arrives serialized under "result", which is why NetResult is Serializable.
        NetResult ret = (NetResult) got[0].getData().getSerializable("result");
        assertTrue(HttpPostUtil.IsNetResultOK(ret));
        assertEquals("王五", new JSONObject(ret.describe).getJSONObject("phone").getString("username"));
    }

    @Test
    public void eachClientReadsItsOwnSetting() throws Exception {
        // A distinct path for each class shows that each reads its own property. The stub still
        // answers on those paths.
        System.setProperty("HttpPostUtil1.url", api.url + "one/");
        System.setProperty("HttpPostUtil2.url", api.url + "two/");
        HttpPostUtil1 one = new HttpPostUtil1("phone", null, null);
        one.setRequestData(new JSONObject().put("companynum", "c6").put("phonenum", "6").put("username", "u6"));
        assertTrue(HttpPostUtil1.IsNetResultOK(one.Execute()));
        HttpPostUtil2 two = new HttpPostUtil2("phone", null, null);
        two.AddParam("companynum", "c7");
        two.AddParam("phonenum", "7");
        two.AddParam("username", "u7");
        assertTrue(HttpPostUtil2.IsNetResultOK(two.Execute()));
        // The "phone" entry from getJsonResponse, fed back through the static post, is accepted as
        // a request.
        assertEquals("0", HttpPostUtil2.post("phone", new JSONObject(two.getJsonResponse().getString("phone"))).getString("status"));
    }

    @Test
    public void refusedStatusIsNotOk() {
        // An empty username still gets an answer, so the local reason is succeed. IsNetResultOK
        // also looks at the server status, so status 1 makes it false.
        NetResult ret = phone("").Execute();
        assertEquals(NetResult.Reason.succeed, ret.GetLocalReason());
        assertEquals(1, ret.GetRemoteReason());
        assertFalse(HttpPostUtil.IsNetResultOK(ret));
    }

    @Test
    public void nothingListeningIsNetError() throws Exception {
        // Binding port 0 and then closing the socket yields a port that most likely has no
        // listener, so the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("HttpPostUtil1.url", "http://127.0.0.1:" + port + "/");
        assertEquals(NetResult.Reason.net_error, new HttpPostUtil1("phone", null, null).Execute().GetLocalReason());
    }

    @Test
    public void stalledServerFailsAfterTheTimeout() throws Exception {
        // A backlog of 50 on loopback means the kernel accepts connections but nothing reads them,
        // so only a timeout can end each call.
        ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); // never answers
        for (String name : new String[] {"HttpPostUtil.url", "HttpPostUtil1.url", "HttpPostUtil2.url"})
            System.setProperty(name, "http://127.0.0.1:" + stalled.getLocalPort() + "/");
        JSONObject req = new JSONObject();
        // All six calls run in parallel, so the test waits about one timeout instead of six. A
        // stall counts as net_error for instance calls, while the static helpers give null.
        List<Callable<Object>> calls = Arrays.asList(
                () -> new HttpPostUtil("phone", null, null).Execute().GetLocalReason(),
                () -> new HttpPostUtil1("phone", null, null).Execute().GetLocalReason(),
                () -> new HttpPostUtil2("phone", null, null).Execute().GetLocalReason(),
                () -> HttpPostUtil.post("phone", req), () -> HttpPostUtil1.post("phone", req), () -> HttpPostUtil2.post("phone", req));
        // Daemon threads cannot keep the JVM alive if a call never returns.
        ExecutorService pool = Executors.newFixedThreadPool(calls.size(), task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });
        List<Object> got = new ArrayList<Object>();
        try {
            // invokeAll cancels anything still running after 30 seconds, and result.get then
            // throws, which fails the test.
            for (Future<Object> result : pool.invokeAll(calls, 30, TimeUnit.SECONDS)) got.add(result.get());
        } finally {
            pool.shutdownNow();
            stalled.close();
            // Only the shared property is restored, because every test that uses the 1 and 2
            // classes sets their properties first.
            System.setProperty("HttpPostUtil.url", api.url);
        }
        NetResult.Reason net = NetResult.Reason.net_error;
        assertEquals(Arrays.asList(net, net, net, null, null, null), got);
    }

    /** A server that answers every request with one status and body, and counts them. */
    private static HttpServer answering(int status, String body, AtomicInteger hits) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Points only HttpPostUtil2 at this server, so the other classes keep using the stub.
        System.setProperty("HttpPostUtil2.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    @Test
    public void serverErrorIsTriedThreeTimes() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = answering(500, "down", hits);
        CountDownLatch done = new CountDownLatch(1);
        NetResult[] got = new NetResult[1];
        // The listener is called once, after all tries, so the latch sees the final reason.
        new HttpPostUtil2("phone", (method, userdata, ret, json) -> {
            got[0] = ret;
            done.countDown();
        }, null).start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        server.stop(0);
        assertEquals(NetResult.Reason.server_error, got[0].GetLocalReason());
        // The server sees three hits: a 500 is retried before server_error is reported.
        assertEquals(3, hits.get());
    }

    @Test
    public void answerThatIsNotJsonIsParseError() throws Exception {
        HttpServer server = answering(200, "<html>", new AtomicInteger());
        NetResult ret = new HttpPostUtil2("phone", null, null).Execute();
        server.stop(0);
        assertEquals(NetResult.Reason.parse_error, ret.GetLocalReason());
        // The unparsable body is kept in describe so callers can see what came back.
        assertEquals("<html>", ret.describe);
    }
}
