/*
 * A one-method callback handing a screen the parsed CheckRemainRps reply.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.CheckRemainRps

/**
 * Receives the remaining online time reply.
 */
interface CheckRemainView {
    fun onCheckRemainResponse(data: CheckRemainRps)
}
