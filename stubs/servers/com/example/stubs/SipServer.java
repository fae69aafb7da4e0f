/* Stand-in for the company's SIP server, for the tests and the start: see README.md. */
package com.example.stubs;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sip.*;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.header.*;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * A SIP server on a UDP port of the loopback address: a registrar that checks digest passwords
 * (403 for a wrong one) and keeps the bindings; it takes calls to any number itself, ringing and
 * then answering, keeps the DTMF digits that SIP INFO brings, and can call a registered user.
 */
public class SipServer implements SipListener {
    private static final String HOST = "127.0.0.1";
    public final int port;
    private final Map<String, String> users;
    private final long answerAfterMs;
    /** Contact of each registered user. */
    public final Map<String, String> bindings = new ConcurrentHashMap<String, String>();
    /** Methods of the requests it got, in order. */
    public final List<String> got = new CopyOnWriteArrayList<String>();
    public final StringBuffer digits = new StringBuffer();
    /** Last status answered to each call that it placed, by Call-ID. */
    public final Map<String, Integer> answers = new ConcurrentHashMap<String, Integer>();
    private final Map<String, ServerTransaction> ringing = new ConcurrentHashMap<String, ServerTransaction>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final DigestServerAuthenticationHelper digest = new DigestServerAuthenticationHelper();
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;

    /** Port 0 takes a free port; users maps each name to its password. */
    public SipServer(int port, Map<String, String> users, long answerAfterMs) throws Exception {
        if (port == 0) {
            DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(HOST));
            port = socket.getLocalPort();
            socket.close();
        }
        this.port = port;
        this.users = users;
        this.answerAfterMs = answerAfterMs;
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "stub-server");
        stack = new SipStackImpl(properties);
        addresses = new AddressFactoryImpl();
        headers = new HeaderFactoryImpl();
        messages = new MessageFactoryImpl();
        provider = stack.createSipProvider(stack.createListeningPoint(HOST, port, "udp"));
        provider.addSipListener(this);
        stack.start();
    }

    public String uri(String user) {
        return "sip:" + user + "@" + HOST + ":" + port;
    }

    public void stop() {
        timer.shutdownNow();
        stack.stop();
    }

    /** Calls a registered user; returns the call's Call-ID. */
    public String call(String user) throws Exception {
        String callId = provider.getNewCallId().getCallId();
        Request invite = messages.createRequest(addresses.createURI(bindings.get(user)), Request.INVITE,
                headers.createCallIdHeader(callId), headers.createCSeqHeader(1L, Request.INVITE),
                headers.createFromHeader(addresses.createAddress(uri("server")), Long.toHexString(System.nanoTime())),
                headers.createToHeader(addresses.createAddress(uri(user)), null),
                Collections.singletonList(headers.createViaHeader(HOST, port, "udp", null)),
                headers.createMaxForwardsHeader(70));
        invite.addHeader(headers.createContactHeader(addresses.createAddress(uri("server"))));
        invite.setContent(sdp(), headers.createContentTypeHeader("application", "sdp"));
        provider.getNewClientTransaction(invite).sendRequest();
        return callId;
    }

    private String sdp() {
        return "v=0\r\no=- 1 1 IN IP4 " + HOST + "\r\ns=stub\r\nc=IN IP4 " + HOST
                + "\r\nt=0 0\r\nm=audio " + (port + 2) + " RTP/AVP 0\r\n";
    }

    private static String callId(javax.sip.message.Message message) {
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        System.out.println("SIP server got " + method + " " + request.getRequestURI());
        got.add(method);
        try {
            if (method.equals(Request.ACK)) return;
            ServerTransaction st = event.getServerTransaction();
            if (st == null) st = provider.getNewServerTransaction(request);
            if (method.equals(Request.REGISTER)) register(request, st);
            else if (method.equals(Request.INVITE)) invite(request, st);
            else {
                if (method.equals(Request.INFO)) {
                    String body = new String(request.getRawContent(), "UTF-8");
                    digits.append(body.replaceAll("(?s).*Signal=\\s*(\\S).*", "$1"));
                }
                st.sendResponse(messages.createResponse(Response.OK, request));
                ServerTransaction call = method.equals(Request.CANCEL) ? ringing.remove(callId(request)) : null;
                if (call != null) call.sendResponse(tagged(Response.REQUEST_TERMINATED, call.getRequest()));
            }
        } catch (Exception e) {
            System.out.println("SIP server: " + method + ": " + e);
        }
    }

    private void register(Request request, ServerTransaction st) throws Exception {
        // JAIN-SIP's digest check challenges as a proxy does (407)
        ProxyAuthorizationHeader authorization = (ProxyAuthorizationHeader) request.getHeader(ProxyAuthorizationHeader.NAME);
        if (authorization == null) {
            Response challenge = messages.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request);
            digest.generateChallenge(headers, challenge, "stub");
            st.sendResponse(challenge);
            return;
        }
        String user = authorization.getUsername();
        String password = users.get(user);
        if (password == null || !digest.doAuthenticatePlainTextPassword(request, password)) {
            st.sendResponse(messages.createResponse(Response.FORBIDDEN, request));
            return;
        }
        int expires = request.getExpires() == null ? 3600 : request.getExpires().getExpires();
        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        if (expires == 0) bindings.remove(user);
        else bindings.put(user, contact.getAddress().getURI().toString());
        Response ok = messages.createResponse(Response.OK, request);
        if (expires > 0) ok.addHeader(contact);
        ok.addHeader(headers.createExpiresHeader(expires));
        st.sendResponse(ok);
    }

    private void invite(Request request, ServerTransaction st) throws Exception {
        String callId = callId(request);
        st.sendResponse(tagged(Response.RINGING, request));
        ringing.put(callId, st);
        timer.schedule(() -> {
            if (ringing.remove(callId) == null) return null;
            Response ok = tagged(Response.OK, request);
            ok.addHeader(headers.createContactHeader(addresses.createAddress(uri("server"))));
            ok.setContent(sdp(), headers.createContentTypeHeader("application", "sdp"));
            st.sendResponse(ok);
            return null;
        }, answerAfterMs, TimeUnit.MILLISECONDS);
    }

    private Response tagged(int code, Request request) throws Exception {
        Response response = messages.createResponse(code, request);
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(Integer.toHexString(callId(request).hashCode()));
        return response;
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        int code = response.getStatusCode();
        System.out.println("SIP server got answer " + code);
        answers.put(callId(response), code);
        try {
            if (code / 100 == 2 && event.getDialog() != null) {
                Dialog dialog = event.getDialog();
                dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            }
        } catch (Exception e) {
            System.out.println("SIP server: ACK: " + e);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
