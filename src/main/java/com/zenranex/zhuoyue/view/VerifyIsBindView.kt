/*
 * A one-method callback handing a screen the parsed VerifyIsBindRps reply.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.VerifyIsBindRps

/**
 * Receives whether an account has a bound mobile.
 */
interface VerifyIsBindView {
    fun onVerifyResponse(response: VerifyIsBindRps)
}
