package com.zenranex.zhuoyue.model.data

import com.zenranex.zhuoyue.presenter.ZyPresenterImpl

/**
 * 保存 hwZyCallback 和 string
 */
internal data class CallbackData(val hwZyCallback: ZyPresenterImpl.ZyCallback, val string: String)
