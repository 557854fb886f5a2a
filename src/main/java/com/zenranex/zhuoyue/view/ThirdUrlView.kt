/*
 * A one-method callback through which a screen gets the ThirdUrlRps reply.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.ThirdUrlRps

/**
 * Receives the third-party login page address.
 */
interface ThirdUrlView {
    fun onThirdUrlResponse(response: ThirdUrlRps)
}
