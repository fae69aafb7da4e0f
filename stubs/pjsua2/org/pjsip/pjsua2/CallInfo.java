/* Stand-in for pjsua2, pjsip's SIP library (not served by any registry): see README.md. */
package org.pjsip.pjsua2;

public class CallInfo {
    private final pjsip_inv_state state;

    CallInfo(pjsip_inv_state state) { this.state = state; }

    public pjsip_inv_state getState() { return state; }

    @Override
    public String toString() { return "CallInfo " + state; }
}
