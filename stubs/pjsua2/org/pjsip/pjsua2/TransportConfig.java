/* Stand-in for pjsua2, pjsip's SIP library (not served by any registry): see README.md. */
package org.pjsip.pjsua2;

/** Port 0, the default, takes a free one. */
public class TransportConfig {
    private int port;

    public void setPort(int value) { port = value; }
    public int getPort() { return port; }
}
