/*
 * Carries one SSP report, with identifying fields fixed at construction and optional metrics set
 * afterwards. The report is either sent at once to the data collector or held in SSPInfoBuffer and
 * sent later. Sending builds a flat map under the event name ssp, turns null identifier strings
 * into empty ones and leaves out an unset title or description. Values are read only at the moment
 * of sending, so a held report includes setter calls made before the buffer is emptied.
 */
package com.gardavio.android.armada.utility;

import com.gardavio.android.armada.api.IArmadaDataCollector;
import com.gardavio.android.armada.sdk.ArmadaManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One report to the supply-side platform: a request (action 1), a fill (2), an impression (3) or a
 * click (4) of a space.
 */
public class SSPInfo {

    public static final int ACTION_REQUEST = 1;
    public static final int ACTION_FILL = 2;
    public static final int ACTION_IMPRESSION = 3;
    public static final int ACTION_CLICK = 4;

    private final int action;
    private final int sourceId;
    private final int sspId;
    private final String searchId;
    private final String placementId;
    private final String tag;
    private final String placementTag;
    /**
     * Numeric metrics that are never set are sent as 0.
     */
    private int adn;
    private long responseTime;
    private int edType;
    private int clickType;
    private String title;
    private String description;

    public SSPInfo(int action, int sourceId, int sspId, String searchId, String placementId, String tag,
                   String placementTag) {
        this.action = action;
        this.sourceId = sourceId;
        this.sspId = sspId;
        this.searchId = searchId;
        this.placementId = placementId;
        this.tag = tag;
        this.placementTag = placementTag;
    }

    /** Sends the report now. */
    public void sendSSP() {
        // Without a data collector the report is dropped, and this holds for reports flushed from
        // the buffer too.
        IArmadaDataCollector collector = ArmadaManager.sDataCollect;
        if (collector == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("action", action);
        data.put("space", sourceId);
        data.put("ssp_id", sspId);
        data.put("search_id", searchId == null ? "" : searchId);
        data.put("placement", placementId == null ? "" : placementId);
        data.put("tag", tag == null ? "" : tag);
        data.put("placement_tag", placementTag == null ? "" : placementTag);
        data.put("adn", adn);
        data.put("response_time", responseTime);
        data.put("ed_type", edType);
        data.put("click_type", clickType);
        // An unset title or description is left out, not sent empty as the identifier strings are.
        if (title != null) {
            data.put("title", title);
        }
        if (description != null) {
            data.put("description", description);
        }
        collector.recordData("ssp", data);
    }

    /** Holds the report until a material is shown. */
    public void addInBuffer() {
        // The buffer holds this same object, so later setter calls change what is eventually sent.
        SSPInfoBuffer.add(this);
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getSspId() {
        return sspId;
    }

    public String getSearchId() {
        return searchId;
    }

    public String getPlacementId() {
        return placementId;
    }

    /** Number of materials asked for or filled. */
    public void setAdn(int adn) {
        this.adn = adn;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public void setEdType(int edType) {
        this.edType = edType;
    }

    public void setClickType(int clickType) {
        this.clickType = clickType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
