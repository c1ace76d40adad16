// Stand-in for the maker's ad-quality library (com.gardavio.metis), which no registry serves:
// a small working replacement written from armada's calls.
package com.gardavio.metis.quality.model;

/**
 * State of one ad request: what was asked, when, and what came back.
 */
public class AdRequestStateMessage {
    public String version;
    public int adId;
    public int sspId;
    public String placementId;
    public String typeName;
    public int requestCount;
    /** Wall-clock time of the request. */
    public long requestAdTime;
    /** Elapsed-realtime of the request. */
    public long requestAdElapsedTime;
    /** Wall-clock time of the fill. */
    public long filledAdTime;
    public int filledCount;
    public int resultCode;
    public String reason;

}
