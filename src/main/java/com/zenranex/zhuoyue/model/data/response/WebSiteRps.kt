package com.zenranex.zhuoyue.model.data.response

/**
 * 网站地址查询返回
 */
class WebSiteRps : BaseResponse()
