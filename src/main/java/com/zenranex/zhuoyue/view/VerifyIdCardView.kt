/*
 * A one-method callback through which a screen gets the parsed VerifyIdCardRps reply.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.VerifyIdCardRps

/**
 * Receives the server reply to a real-name verification.
 */
interface VerifyIdCardView {
    fun onVerifyIdCardResponse(response: VerifyIdCardRps)
}
