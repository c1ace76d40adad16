/*
 * Collects a slot id and an ad unit id through chained setters and hands out independent copies
 * for the global listeners. Each setter returns the same object, so calls can chain.
 */
package com.gardavio.android.armada.sdk;

/**
 * What the global ready/load/show listeners learn of a material.
 */
public class ArmadaInfo {

    private String slotId;
    private int adUnitId;

    public ArmadaInfo setSlotId(String slotId) {
        this.slotId = slotId;
        return this;
    }

    public ArmadaInfo setAdUnitId(int adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    /** A copy that later changes of this builder do not touch. */
    public ArmadaInfo build() {
        return new ArmadaInfo().setSlotId(slotId).setAdUnitId(adUnitId);
    }

    public String getSlotId() {
        return slotId;
    }

    public int getAdUnitId() {
        return adUnitId;
    }
}
