package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

/** Fluyt's side of the counter data points; the recorder asks nothing of it here. */
class CounterDPAssist(assist: IFluytAssist, collector: FluytDataCollector) :
    com.gardavio.android.counter_dp.CounterDPAssist()
