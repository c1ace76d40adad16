// Stands in for the counter data points of the maker's libraries. The tree counts nothing through
// the recorder: its start has nothing to set up.
package com.gardavio.android.counter_dp;

import android.content.Context;

public final class CounterDPRecorder {

    public static void init(Context context, CounterDPAssist assist) {
    }
}
