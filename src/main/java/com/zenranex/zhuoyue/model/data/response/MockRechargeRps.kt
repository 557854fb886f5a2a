package com.zenranex.zhuoyue.model.data.response

/**
 * 模拟充值结果，order 为充值订单号
 */
class MockRechargeRps(val order: String = "") : BaseResponse()
