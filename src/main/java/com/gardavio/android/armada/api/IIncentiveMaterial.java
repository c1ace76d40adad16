/*
 * A rewarded material that is shown with a Context; its listener hears of the reward and of the
 * dismissal.
 */
package com.gardavio.android.armada.api;

import android.content.Context;

/**
 * A rewarded material.
 */
public interface IIncentiveMaterial extends IMaterial {
    boolean show(Context context);

    void setIncentiveMaterialListener(IIncentiveMaterialListener listener);
}
