/*
 * Names six loader events. Each event takes its table name and provider path from its own constant
 * name, so FastClick gives fastclick and /fastclick.
 */
package com.gardavio.android.armada.sdk.policy

/**
 * The loader events the policies count; each has its own table and provider path.
 */
enum class PolicyEvent {
    Request,
    Fill,
    NoFill,
    Impression,
    Click,
    FastClick;

    val tableName: String
        get() = name.lowercase()

    /** The path of the table's URIs at [PolicyProvider]. */
    val policyPath: String
        get() = "/$tableName"
}
