/*
 * Callback that hands an implementing screen a recharge response as MockRechargeRps.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.MockRechargeRps

interface MockRechargeView {

    fun onRechargeResponse(rechargeRps: MockRechargeRps)
}
