/* Stand-in for pjsua2, pjsip's SIP library (not served by any registry): see README.md. */
package org.pjsip.pjsua2;

/** SIP status codes; one that is not listed stands as the first of its class (4xx as 400). */
public enum pjsip_status_code {
    PJSIP_SC_TRYING(100), PJSIP_SC_RINGING(180), PJSIP_SC_PROGRESS(183), PJSIP_SC_OK(200),
    PJSIP_SC_MULTIPLE_CHOICES(300), PJSIP_SC_BAD_REQUEST(400), PJSIP_SC_UNAUTHORIZED(401),
    PJSIP_SC_FORBIDDEN(403), PJSIP_SC_NOT_FOUND(404), PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED(407),
    PJSIP_SC_REQUEST_TIMEOUT(408), PJSIP_SC_TEMPORARILY_UNAVAILABLE(480), PJSIP_SC_BUSY_HERE(486),
    PJSIP_SC_REQUEST_TERMINATED(487), PJSIP_SC_INTERNAL_SERVER_ERROR(500),
    PJSIP_SC_SERVICE_UNAVAILABLE(503), PJSIP_SC_BUSY_EVERYWHERE(600), PJSIP_SC_DECLINE(603);

    private final int value;

    pjsip_status_code(int value) { this.value = value; }

    public int swigValue() { return value; }

    /**
     * Unlike pjsua2's SWIG-generated swigToEnum, which throws for any value it does not list, this
     * one falls back within the hundred and throws only when no listed code shares it.
     */
    public static pjsip_status_code swigToEnum(int value) {
        pjsip_status_code first = null;
        for (pjsip_status_code code : values()) {
            if (code.value == value) return code;
            if (first == null && code.value / 100 == value / 100) first = code;
        }
        if (first == null) throw new IllegalArgumentException("No status code " + value);
        return first;
    }
}
