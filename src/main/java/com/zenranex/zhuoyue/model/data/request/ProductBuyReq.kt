package com.zenranex.zhuoyue.model.data.request

/**
 * @Description: 请求购买商品
 */
data class ProductBuyReq(
        val token:String,	//用户在登陆后服务器返回的唯一标识符
        val productid: String,//	商品id
        val order: String,//	cp方的订单号
        val self:String//	cp透传信息
):BaseRequest()
