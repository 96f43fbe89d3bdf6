/*
 * Holds an online flag, an optional age in seconds and an optional tunnel URL.
 */
package com.quavino.client.data

data class StatusResult(
    val online: Boolean,
    val secondsAgo: Int?,
    val tunnelUrl: String?
)
