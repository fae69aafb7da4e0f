/* Stand-in for pjsua2, pjsip's SIP library (not served by any registry): see README.md. */
package org.pjsip.pjsua2;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.header.CSeqHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * A SIP account: REGISTER to its registrar with digest credentials, refreshed before it expires;
 * takes the incoming calls of the library.
 */
public class Account {
    /**
     * Registrations always ask for this fixed 300 seconds in this stub, whereas pjsua2 takes the
     * expiry from the account's registration config (timeoutSec).
     */
    private static final int EXPIRES = 300;
    Endpoint ep;
    AccountConfig config;
    private String regCallId;
    private long regCseq = 1;
    private int requested;
    private ScheduledFuture<?> refresh;

    public void create(AccountConfig cfg) throws Exception {
        ep = Endpoint.instance();
        config = cfg;
        ep.accounts.add(this);
    }

    public void modify(AccountConfig cfg) throws Exception {
        config = cfg;
    }

    public void setRegistration(boolean renew) throws Exception {
        if (refresh != null) refresh.cancel(false);
        if (regCallId == null) regCallId = ep.provider.getNewCallId().getCallId();
        String registrar = config.getRegConfig().getRegistrarUri();
        requested = renew ? EXPIRES : 0;
        Request request = ep.request(Request.REGISTER, registrar, config, regCallId, regCseq++);
        request.addHeader(ep.headers.createExpiresHeader(requested));
        ep.owners.put(regCallId, this);
        ep.registering.add(this);
        ep.provider.getNewClientTransaction(request).sendRequest();
    }

    /**
     * No unregistering REGISTER is sent in this stub, unlike pjsua2, which unregisters a
     * registered account when it is deleted.
     */
    public void delete() {
        if (refresh != null) refresh.cancel(false);
        if (ep != null) ep.accounts.remove(this);
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    /** The final answer to a REGISTER. */
    void registered(Response response) {
        ep.registering.remove(this);
        if (!ep.accounts.contains(this)) return; // deleted: pjsua2 reports nothing more to it
        regCseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber() + 1;
        int code = response.getStatusCode();
        int expiration = requested;
        ExpiresHeader expires = response.getExpires();
        if (code / 100 == 2 && requested > 0 && expires != null) expiration = expires.getExpires();
        if (code / 100 == 2 && expiration > 0) {
            refresh = ep.callbacks.schedule(() -> {
                try {
                    setRegistration(true);
                } catch (Exception e) {
                    System.err.println("pjsua2: refresh: " + e);
                }
            }, Math.max(expiration - 30, expiration / 2), TimeUnit.SECONDS);
        }
        OnRegStateParam prm = new OnRegStateParam(pjsip_status_code.swigToEnum(code), response.getReasonPhrase(), expiration);
        ep.callbacks.execute(() -> onRegState(prm));
    }
}
