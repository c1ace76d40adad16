// Stands in for the counter data points of the maker's libraries: the app's side, which the app
// subclasses and hands to CounterDPRecorder.init. The tree counts nothing through the recorder,
// so the recorder asks nothing of it.
package com.gardavio.android.counter_dp;

public abstract class CounterDPAssist {
}
