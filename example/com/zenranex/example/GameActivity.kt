/*
 * Acts as a minimal game screen: it creates the connector with a listener that prints callbacks,
 * starts init, and forwards resume and pause to the connector.
 */
package com.zenranex.example

import android.app.Activity
import android.os.Bundle
import com.zenranex.connector.ZenranexConnector
import com.zenranex.connector.base.ConnectorListener

/**
 * The example host: the game's part and no more. It creates the connector with a listener that
 * prints each callback, and hands its lifecycle on.
 */
class GameActivity : Activity() {
    /**
     * Set in onCreate. Reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var connector: ZenranexConnector
    /**
     * Created with the activity, so it exists before the connector is given it.
     */
    val listener = PrintingListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android calls onCreate before onResume, so the connector exists and is initialised
        // before onResume forwards to it.
        connector = ZenranexConnector(this, listener)
        connector.init()
    }

    override fun onResume() {
        super.onResume()
        connector.onResume()
    }

    override fun onPause() {
        super.onPause()
        connector.onPause()
    }
}

/** Prints each callback the game receives and keeps it, in order. */
class PrintingListener : ConnectorListener {
    /**
     * Callbacks are kept in arrival order, and the test polls this list's size.
     */
    val received = mutableListOf<String>()

    private fun print(line: String) {
        received.add(line)
        println("game received: $line")
    }

    override fun onInitSuccess(channelId: String) = print("onInitSuccess $channelId")

    /**
     * extra is not printed.
     */
    override fun onLoginSuccess(channelId: String, userId: String, sessionId: String, extra: Map<String, String>?) =
        print("onLoginSuccess $channelId $userId $sessionId")

    override fun onPaySuccess(orderId: String) = print("onPaySuccess $orderId")

    override fun onPayFailed(orderId: String) = print("onPayFailed $orderId")

    override fun onLogoutSuccess() = print("onLogoutSuccess")
}
