/*
 * Callback that hands an implementing screen the response of a verification-code request.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.BaseResponse

interface VerifyCodeView {
    fun onVerifyCodeResponse(response: BaseResponse)
}
