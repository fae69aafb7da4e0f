/* Stand-in for pjsua2, pjsip's SIP library (not served by any registry): see README.md. */
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode;

    public CallOpParam() {
    }

    /**
     * useDefaultCallSetting is ignored in this stub, whereas pjsua2 fills in the default call
     * settings when it is true.
     */
    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void setStatusCode(pjsip_status_code value) { statusCode = value; }
    public pjsip_status_code getStatusCode() { return statusCode; }
}
