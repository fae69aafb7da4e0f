/* Stand-in for pjsua2, pjsip's SIP library (not served by any registry): see README.md. */
package org.pjsip.pjsua2;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.TransactionState;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * A call: INVITE, answer, CANCEL, BYE and DTMF as SIP INFO (application/dtmf-relay). Its audio is
 * an AudioMedia stand-in, made when the call's media becomes active.
 */
public class Call {
    final Account acc;
    private final Endpoint ep;
    private final int id;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private ServerTransaction inviteSt;
    ClientTransaction inviteCt;
    private Dialog dialog;
    private final String tag = Long.toHexString(System.nanoTime());
    private AudioMedia media;

    /** call_id -1 makes a new outgoing call; another takes the incoming call of that id. */
    public Call(Account acc, int call_id) {
        this.acc = acc;
        ep = acc.ep;
        if (call_id < 0) {
            id = ep.nextCallId.getAndIncrement();
            return;
        }
        id = call_id;
        inviteSt = ep.incoming.remove(call_id);
        dialog = inviteSt.getDialog();
        state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        ep.owners.put(Endpoint.callId(inviteSt.getRequest()), this);
    }

    public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
        String callId = ep.provider.getNewCallId().getCallId();
        Request invite = ep.request(Request.INVITE, dst_uri, acc.config, callId, 1);
        invite.setContent(ep.sdp(), ep.headers.createContentTypeHeader("application", "sdp"));
        inviteCt = ep.provider.getNewClientTransaction(invite);
        dialog = inviteCt.getDialog();
        ep.owners.put(callId, this);
        inviteCt.sendRequest();
        state(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
    }

    /** Answers an incoming call with prm's status code. */
    public void answer(CallOpParam prm) throws Exception {
        respond(prm.getStatusCode().swigValue());
    }

    /** Declines an incoming call not yet answered, cancels an outgoing one, or ends one with BYE. */
    public void hangup(CallOpParam prm) throws Exception {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING || state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            dialog.sendRequest(ep.provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
            ended();
        } else if (inviteSt != null) {
            respond(prm.getStatusCode().swigValue());
        } else if (inviteCt != null) {
            ep.provider.getNewClientTransaction(inviteCt.createCancel()).sendRequest();
        }
    }

    public void dialDtmf(String digits) throws Exception {
        for (char digit : digits.toCharArray()) {
            Request info = dialog.createRequest(Request.INFO);
            info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
                    ep.headers.createContentTypeHeader("application", "dtmf-relay"));
            ClientTransaction ct = ep.provider.getNewClientTransaction(info);
            dialog.sendRequest(ct);
            // one at a time, so that the digits arrive in order
            for (int i = 0; i < 100 && ct.getState() == TransactionState.TRYING; i++) Thread.sleep(20);
        }
    }

    public CallInfo getInfo() throws Exception {
        return new CallInfo(state);
    }

    public int getId() {
        return id;
    }

    /**
     * med_idx is ignored in this stub, so every index gives the call's one media, whereas pjsua2
     * returns the media at that index.
     */
    public AudioMedia getAudioMedia(int med_idx) throws Exception {
        if (media == null) throw new Exception("no active audio media");
        return media;
    }

    public void delete() {
        ep.owners.values().remove(this);
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    private void respond(int code) throws Exception {
        Response response = ep.messages.createResponse(code, inviteSt.getRequest());
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(tag);
        if (code / 100 == 2) {
            response.addHeader(ep.contact(acc.config));
            response.setContent(ep.sdp(), ep.headers.createContentTypeHeader("application", "sdp"));
        }
        inviteSt.sendResponse(response);
        if (code < 200) state(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
        else if (code < 300) {
            media();
            state(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING);
        } else state(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    /** A response to the INVITE sent by makeCall. */
    void response(Response response, ClientTransaction ct) throws Exception {
        if (!((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod().equals(Request.INVITE)) return;
        int code = response.getStatusCode();
        if (code < 200) {
            if (code > 100) state(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
        } else if (code < 300) {
            dialog = ct.getDialog();
            dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) return;
            media();
            state(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        } else ended();
    }

    void acked() {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) state(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
    }

    void cancelled() throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED && inviteSt != null)
            respond(Response.REQUEST_TERMINATED);
    }

    void ended() {
        state(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    private void media() {
        media = new AudioMedia();
        ep.callbacks.execute(() -> onCallMediaState(new OnCallMediaStateParam()));
    }

    private void state(pjsip_inv_state value) {
        state = value;
        ep.callbacks.execute(() -> onCallState(new OnCallStateParam()));
    }
}
