/*
 * A one-method callback through which a screen gets the CoinRateRps reply.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.CoinRateRps

/**
 * Receives the coin balance reply.
 */
interface CoinRateView {
    fun onCoinRateResponse(coinRateRps: CoinRateRps)
}
