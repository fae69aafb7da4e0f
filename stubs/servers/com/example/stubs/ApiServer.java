/* Stand-in for the company's HTTP API servers, for the tests and the start: see README.md. */
package com.example.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The API on a port of the loopback address: each method is the last part of the path and takes a
 * form in GB2312, whose "jsonStr" holds a JSON request. It answers JSON with "status" ("0" when
 * done) and "message". Method "phone" keeps the phone of a company and answers what it keeps.
 */
public class ApiServer {
    private final HttpServer server;
    private final Map<String, JSONObject> phones = new ConcurrentHashMap<String, JSONObject>();
    /** Base URL, for the settings HttpPostUtil.url, HttpPostUtil1.url and HttpPostUtil2.url. */
    public final String url;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        System.out.println("API server got " + method + ": " + body);
        int code = 200;
        String answer;
        try {
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], "GB2312"));
            }
            JSONObject request = form.containsKey("jsonStr") ? new JSONObject(form.get("jsonStr")) : new JSONObject(form);
            if (method.equals("phone")) answer = phone(request).toString();
            else {
                code = 404;
                answer = "no method " + method;
            }
        } catch (Exception e) {
            code = 400;
            answer = "bad request: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (code == 200 ? "application/json" : "text/plain") + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject phone(JSONObject request) throws Exception {
        JSONObject phone = new JSONObject();
        for (String field : new String[] {"companynum", "phonenum", "username"}) {
            String value = request.optString(field);
            if (value.isEmpty()) return new JSONObject().put("status", "1").put("message", field + " is missing");
            phone.put(field, value);
        }
        phones.put(phone.getString("companynum"), phone);
        return new JSONObject().put("status", "0").put("message", "ok").put("phone", phone);
    }
}
