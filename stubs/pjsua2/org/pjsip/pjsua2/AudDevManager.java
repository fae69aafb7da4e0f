/* Stand-in for pjsua2, pjsip's SIP library (not served by any registry): see README.md. */
package org.pjsip.pjsua2;

/** The sound devices are a device: each is a plain AudioMedia that carries no sound. */
public class AudDevManager {
    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();

    public AudioMedia getCaptureDevMedia() throws Exception { return capture; }
    public AudioMedia getPlaybackDevMedia() throws Exception { return playback; }
}
