/*
 * A one-method callback through which a screen is handed the BindInfoRps reply.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.BindInfoRps

/**
 * Receives the bind info reply.
 */
interface BindInfoView {
    fun onBindInfoResponse(response: BindInfoRps)
}
