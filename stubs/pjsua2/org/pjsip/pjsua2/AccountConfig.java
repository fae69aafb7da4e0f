/* Stand-in for pjsua2, pjsip's SIP library (not served by any registry): see README.md. */
package org.pjsip.pjsua2;

/** An account's settings; the getters hand out the live objects, to be edited in place. */
public class AccountConfig {
    private String idUri = "";
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountVideoConfig videoConfig = new AccountVideoConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();

    public void setIdUri(String value) { idUri = value; }
    public String getIdUri() { return idUri; }
    public AccountRegConfig getRegConfig() { return regConfig; }
    public AccountSipConfig getSipConfig() { return sipConfig; }
    public AccountVideoConfig getVideoConfig() { return videoConfig; }
    public AccountNatConfig getNatConfig() { return natConfig; }

    public static class AccountRegConfig {
        private String registrarUri = "";
        public void setRegistrarUri(String value) { registrarUri = value; }
        public String getRegistrarUri() { return registrarUri; }
    }

    public static class AccountSipConfig {
        private final AuthCredInfoVector authCreds = new AuthCredInfoVector();
        private final StringVector proxies = new StringVector();
        public AuthCredInfoVector getAuthCreds() { return authCreds; }
        public StringVector getProxies() { return proxies; }
    }

    /** Video is not carried: the settings are kept only. */
    public static class AccountVideoConfig {
        private boolean autoTransmitOutgoing, autoShowIncoming;
        public void setAutoTransmitOutgoing(boolean value) { autoTransmitOutgoing = value; }
        public void setAutoShowIncoming(boolean value) { autoShowIncoming = value; }
    }

    /** Runs on loopback, where no NAT is crossed: the setting is kept only. */
    public static class AccountNatConfig {
        private int sdpNatRewriteUse;
        public void setSdpNatRewriteUse(int value) { sdpNatRewriteUse = value; }
    }
}
