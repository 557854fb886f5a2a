package com.zenranex.zhuoyue.model.data.request

/**
 * 游戏中获取商品ID对应的商品名称
 */
data class ProductInfoReq(
        val token:String,
        val productid:String //商品Id
):BaseRequest()
