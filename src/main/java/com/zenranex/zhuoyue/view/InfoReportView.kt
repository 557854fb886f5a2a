/*
 * Callback that hands an implementing screen the response of an info-report request.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.BaseResponse

interface InfoReportView {
    fun onInfoReportResponse(response: BaseResponse)
}
