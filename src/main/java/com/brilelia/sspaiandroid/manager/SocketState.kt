/*
 * Lifecycle states of the WebSocket connection, whose desc text sendMessage reports to its
 * callback.
 */
package com.brilelia.sspaiandroid.manager

/**
 * WebSocket 服务状态
 */

enum class SocketState(val state : Int,
                       val desc : String) {
    OPEN(1, "open"),
    CONNECTING(2, "connecting"),
    CLOSED(3, "closed"),
    CLOSING(4, "closing"),
    FAILED(5, "failed")

}
