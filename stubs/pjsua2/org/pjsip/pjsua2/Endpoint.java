/* Stand-in for pjsua2, pjsip's SIP library (not served by any registry): see README.md. */
package org.pjsip.pjsua2;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.*;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The SIP stack, done by JAIN-SIP on a UDP port of the loopback address. Callbacks reach the
 * application on a thread of their own, so that it may call back in, even destroy the library.
 */
public class Endpoint implements SipListener {
    private static Endpoint instance;
    final String host = "127.0.0.1";
    int port;
    SipStack stack;
    SipProvider provider;
    AddressFactory addresses;
    HeaderFactory headers;
    MessageFactory messages;
    private AuthenticationHelper auth;
    final ScheduledThreadPoolExecutor callbacks = new ScheduledThreadPoolExecutor(1);
    /** Who sent or takes each dialog or registration, by Call-ID: an Account or a Call. */
    final Map<String, Object> owners = new ConcurrentHashMap<String, Object>();
    final List<Account> accounts = new CopyOnWriteArrayList<Account>();
    /** Accounts whose REGISTER awaits its final answer. */
    final Set<Account> registering = ConcurrentHashMap.newKeySet();
    /** Incoming INVITEs that no Call has taken yet, by call id. */
    final Map<Integer, ServerTransaction> incoming = new ConcurrentHashMap<Integer, ServerTransaction>();
    final AtomicInteger nextCallId = new AtomicInteger();
    private final AudDevManager audDevManager = new AudDevManager();

    public static Endpoint instance() throws Exception {
        if (instance == null) throw new Exception("library not created");
        return instance;
    }

    public void libCreate() throws Exception {
        instance = this;
        callbacks.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    /**
     * cfg is never read in this stub, so none of the logging, user agent or media settings that
     * pjsua2's EpConfig carries take effect.
     */
    public void libInit(EpConfig cfg) throws Exception {
        // Made here, not through SipFactory, so that the stack's classes come from this code's
        // class loader (Robolectric's sandbox when it runs there), as the casts below need.
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "pjsua2");
        stack = new SipStackImpl(properties);
        addresses = new AddressFactoryImpl();
        headers = new HeaderFactoryImpl();
        messages = new MessageFactoryImpl();
        auth = ((SipStackExt) stack).getAuthenticationHelper((transaction, realm) -> {
            for (AuthCredInfo cred : account(transaction.getRequest()).config.getSipConfig().getAuthCreds()) {
                if (cred.getRealm().equals("*") || cred.getRealm().equals(realm)) return new UserCredentials() {
                    public String getUserName() { return cred.getUsername(); }
                    public String getPassword() { return cred.getData(); }
                    public String getSipDomain() { return realm; }
                };
            }
            return null;
        }, headers);
    }

    /**
     * type is ignored and the transport is always UDP, and 0 is always returned, whereas pjsua2
     * creates the transport type asked for and returns that transport's id.
     */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        port = cfg.getPort();
        if (port == 0) {
            // JAIN-SIP takes no port 0: find a free one
            DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(host));
            port = socket.getLocalPort();
            socket.close();
        }
        provider = stack.createSipProvider(stack.createListeningPoint(host, port, "udp"));
        provider.addSipListener(this);
        return 0;
    }

    public void libStart() throws Exception {
        stack.start();
    }

    /** Waits a little for the answers to REGISTERs sent, unregistrations above all, as pjsua does. */
    public void libDestroy() throws Exception {
        for (int i = 0; i < 100 && !registering.isEmpty(); i++) Thread.sleep(20);
        callbacks.shutdown();
        stack.stop();
        if (instance == this) instance = null;
    }

    /**
     * Frees nothing in this stub, whereas pjsua2's delete releases the native endpoint object.
     */
    public void delete() {
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    /** A new out-of-dialog request of an account, through its proxies. */
    Request request(String method, String target, AccountConfig cfg, String callId, long cseq) throws Exception {
        Address from = addresses.createAddress(cfg.getIdUri());
        Request request = messages.createRequest(addresses.createURI(target), method,
                headers.createCallIdHeader(callId), headers.createCSeqHeader(cseq, method),
                headers.createFromHeader(from, Long.toHexString(System.nanoTime())),
                headers.createToHeader(method.equals(Request.REGISTER) ? from : addresses.createAddress(target), null),
                Collections.singletonList(headers.createViaHeader(host, port, "udp", null)),
                headers.createMaxForwardsHeader(70));
        request.addHeader(contact(cfg));
        for (String proxy : cfg.getSipConfig().getProxies())
            request.addHeader(headers.createRouteHeader(addresses.createAddress(proxy)));
        return request;
    }

    javax.sip.header.ContactHeader contact(AccountConfig cfg) throws Exception {
        String user = ((SipURI) addresses.createAddress(cfg.getIdUri()).getURI()).getUser();
        return headers.createContactHeader(addresses.createAddress(
                addresses.createSipURI(user, host + ":" + port)));
    }

    String sdp() {
        return "v=0\r\no=- " + System.currentTimeMillis() + " 1 IN IP4 " + host + "\r\ns=pjsua2\r\nc=IN IP4 "
                + host + "\r\nt=0 0\r\nm=audio " + (port + 2) + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
    }

    static String callId(javax.sip.message.Message message) {
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private Account account(Request request) {
        Object owner = owners.get(callId(request));
        return owner instanceof Call ? ((Call) owner).acc : (Account) owner;
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        Object owner = owners.get(callId(request));
        try {
            if (request.getMethod().equals(Request.ACK)) {
                if (owner instanceof Call) ((Call) owner).acked();
                return;
            }
            ServerTransaction st = event.getServerTransaction();
            if (st == null) st = provider.getNewServerTransaction(request);
            if (request.getMethod().equals(Request.INVITE) && owner == null) {
                if (accounts.isEmpty()) {
                    st.sendResponse(messages.createResponse(Response.TEMPORARILY_UNAVAILABLE, request));
                    return;
                }
                // Every new INVITE goes to the first account created, whatever its Request-URI,
                // whereas pjsua2 picks the account that matches the incoming request.
                Account account = accounts.get(0);
                int id = nextCallId.getAndIncrement();
                incoming.put(id, st);
                callbacks.execute(() -> account.onIncomingCall(new OnIncomingCallParam(id)));
                return;
            }
            st.sendResponse(messages.createResponse(Response.OK, request));
            if (owner instanceof Call && request.getMethod().equals(Request.BYE)) ((Call) owner).ended();
            if (owner instanceof Call && request.getMethod().equals(Request.CANCEL)) ((Call) owner).cancelled();
        } catch (Exception e) {
            System.err.println("pjsua2: " + request.getMethod() + ": " + e);
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        ClientTransaction ct = event.getClientTransaction();
        Object owner = owners.get(callId(response));
        if (owner == null || ct == null) return;
        int code = response.getStatusCode();
        try {
            if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                    && ct.getRequest().getHeader(code == Response.UNAUTHORIZED ? "Authorization" : "Proxy-Authorization") == null
                    && !account(ct.getRequest()).config.getSipConfig().getAuthCreds().isEmpty()) {
                ClientTransaction retry = auth.handleChallenge(response, ct, provider, 5);
                if (owner instanceof Call) ((Call) owner).inviteCt = retry;
                retry.sendRequest();
                return;
            }
            if (owner instanceof Account) ((Account) owner).registered(response);
            else ((Call) owner).response(response, ct);
        } catch (Exception e) {
            System.err.println("pjsua2: " + code + ": " + e);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        if (event.isServerTransaction()) return;
        Request request = event.getClientTransaction().getRequest();
        Object owner = owners.get(callId(request));
        try {
            Response timeout = messages.createResponse(Response.REQUEST_TIMEOUT, request);
            if (owner instanceof Account) ((Account) owner).registered(timeout);
            else if (owner instanceof Call) ((Call) owner).response(timeout, event.getClientTransaction());
        } catch (Exception e) {
            System.err.println("pjsua2: timeout: " + e);
        }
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
