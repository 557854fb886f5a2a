package com.zenranex.zhuoyue.model.data.response

/**
 * 卓越币余额，rate 为 1 元兑换的卓越币数
 */
class CoinRateRps(
    val coin: Int = 0,
    var rate: Int = 0
) : BaseResponse()
