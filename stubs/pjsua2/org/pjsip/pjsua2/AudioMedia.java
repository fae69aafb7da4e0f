/* Stand-in for pjsua2, pjsip's SIP library (not served by any registry): see README.md. */
package org.pjsip.pjsua2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A port of the conference bridge, as a plain stand-in: it keeps its rx level and its sinks. */
public class AudioMedia {
    private float rxLevel = 1f;
    private final List<AudioMedia> sinks = new CopyOnWriteArrayList<AudioMedia>();

    /**
     * getRxLevel returns this factor in this stub, whereas pjsua2's getRxLevel returns the
     * measured level of the received signal.
     */
    public void adjustRxLevel(float level) throws Exception { rxLevel = level; }

    /** The rx level as last adjusted: 0 is muted, 1 unchanged. */
    public float getRxLevel() { return rxLevel; }

    public void startTransmit(AudioMedia sink) throws Exception { sinks.add(sink); }
}
