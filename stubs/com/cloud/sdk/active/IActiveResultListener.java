// Stands in for the active report of the maker's cloud SDK: the report's answer.
package com.cloud.sdk.active;

public interface IActiveResultListener {

    /** result: ActiveStatistic.RESULT_*; respData: the server's answer, null when none came. */
    void onActiveResult(int result, String respData);
}
