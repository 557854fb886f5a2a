/*
 * Callback that hands an implementing screen the response of a mobile-binding request.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.BaseResponse

interface BindMobileView {
    fun onBindMobileResponse(response: BaseResponse)
}
