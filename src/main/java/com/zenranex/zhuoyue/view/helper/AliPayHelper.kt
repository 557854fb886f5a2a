/*
 * Runs an Alipay payV2 request on a background thread and passes the result map back through a
 * Handler bound to the constructing thread's looper, where a success status leads to
 * PaySuccessHelper. Construct it on a thread that has a looper, because myLooper()!! throws
 * otherwise.
 */
package com.zenranex.zhuoyue.view.helper

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.alipay.sdk.app.PayTask
import com.zenranex.zhuoyue.model.data.response.ProductInfoRps
import com.zenranex.zhuoyue.model.utils.zyLog
import kotlin.concurrent.thread

internal class AliPayHelper(
    private val activity: Activity,
    private val orderInfo: String,
    private val payAction: Int,
    private val productOrder: String,
    private val product: ProductInfoRps
) {

    private val handler: Handler =
        Handler(Looper.myLooper()!!, Handler.Callback {
            // Only resultStatus "9000" calls PaySuccessHelper with the stored action, order and
            // product; every other status is only logged.
            val result = it.obj as Map<String, String>
            val resultBundle = result["result"]
            val memo = result["memo"]
            val resultStatus = result["resultStatus"]

            zyLog("alipay resultStatus $resultStatus result $resultBundle memo $memo")
            if (resultStatus == "9000") {  // 支付成功
                PaySuccessHelper(activity, payAction, productOrder, product).paySuccess()
            }

            return@Callback false
        })

    fun pay() {
        thread {
            val alipay = PayTask(activity)
            val result = alipay.payV2(orderInfo, true)
            val msg = Message()
            msg.obj = result
            handler.sendMessage(msg)
        }
    }
}
