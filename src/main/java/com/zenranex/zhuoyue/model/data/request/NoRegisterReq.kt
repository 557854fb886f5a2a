package com.zenranex.zhuoyue.model.data.request

/**
 * @Description:为未注册用户返回登录游戏所需信息
 */
data class NoRegisterReq(
        val deviceid: String,//设备id
        val newdeviceid: String,//新生成的deviceid
        val mobile:String,//设备型号
) : BaseRequest()
