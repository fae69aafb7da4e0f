/* Stand-in for pjsua2, pjsip's SIP library (not served by any registry): see README.md. */
package org.pjsip.pjsua2;

/** Digest credentials; realm "*" answers any realm, data is the plain password (dataType 0). */
public class AuthCredInfo {
    private final String scheme, realm, username, data;
    /**
     * dataType and scheme are never read in this stub, so data is always used as a plain password,
     * whereas pjsua2 takes data as a digest when dataType says so.
     */
    private final int dataType;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }

    public String getRealm() { return realm; }
    public String getUsername() { return username; }
    public String getData() { return data; }
}
