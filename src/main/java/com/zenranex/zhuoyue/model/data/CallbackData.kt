package com.zenranex.zhuoyue.model.data

import com.zenranex.zhuoyue.presenter.ZyPresenterImpl

/**
 * 保存 zyCallback 和 string
 */
internal data class CallbackData(val zyCallback: ZyPresenterImpl.ZyCallback, val string: String)
