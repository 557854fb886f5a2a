/*
 * Callback that hands an implementing screen the response of a password-change request.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.BaseResponse

interface ModifyPwdView {
    fun onModifyPwdResponse(response: BaseResponse)
}
