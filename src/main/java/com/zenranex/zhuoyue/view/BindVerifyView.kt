/*
 * Callback that hands an implementing screen the response of a bind-verification request.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.BaseResponse

interface BindVerifyView {
    fun onBindVerifyResponse(response: BaseResponse)
}
