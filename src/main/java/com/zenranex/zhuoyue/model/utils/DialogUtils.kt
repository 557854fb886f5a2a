/*
 * Builds the SDK's dialogs and returns them unshown, so the caller calls show(). The confirm
 * dialog passes its button presses to OnConfirmListener. The progress dialog is only a spinner.
 * The pay dialog fills the account, product, price, coin balance and rate. It compares balance
 * with price to choose between buy and recharge, and it reports clicks and every close to
 * OnPayClickListener.
 */
package com.zenranex.zhuoyue.model.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.ProductInfoRps
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.OnPayClickListener

/**
 * 确认对话框：确定回调 dialogConfirm，showNo 为 true 时有取消按钮回调 dialogCancel。
 * Either button closes the dialog; cancelable decides whether back and an outside tap close it.
 */
fun createZyConfirmDialog(
    context: Context?,
    cancelable: Boolean,
    title: String,
    showNo: Boolean,
    confirmListener: OnConfirmListener
): AlertDialog {
    val builder = AlertDialog.Builder(context)
        .setTitle(title)
        .setCancelable(cancelable)
        .setPositiveButton(R.string.zhuoyue_util_confirm) { _, _ -> confirmListener.dialogConfirm() }
    // Without showNo there is only the confirm button.
    if (showNo) {
        builder.setNegativeButton(R.string.zhuoyue_util_cancel) { _, _ -> confirmListener.dialogCancel() }
    }
    return builder.create()
}

/**
 * 等待对话框。An outside tap does not close it; back does.
 */
fun createProgressDialog(context: Context?): AlertDialog {
    val dialog = AlertDialog.Builder(context).setView(ProgressBar(context)).create()
    dialog.setCanceledOnTouchOutside(false)
    return dialog
}

/**
 * This receives an Activity, not a Context, so its JVM signature differs from the top-level
 * function's and needs no JvmName.
 */
fun Activity.createProgressDialog(): AlertDialog = createProgressDialog(this)

/**
 * 支付对话框：帐号、商品名称与描述、价格、卓越币余额与兑换比例。余额够时按钮为购买，回调
 * payClick(activity, false) 并留着对话框，由调用方在购买成功后关闭；不够时为充值，回调
 * payClick(activity, true) 后关闭。Every close, by the close icon, back or dismiss(), ends in
 * payDismiss, which runs after the click's payClick.
 */
fun createPayDialog(
    activity: Activity,
    account: String,
    coin: Int,
    product: ProductInfoRps,
    payClickListener: OnPayClickListener
): AlertDialog {
    val view = LayoutInflater.from(activity).inflate(R.layout.zhuoyue_util_pay_dialog, null)
    val dialog = AlertDialog.Builder(activity).setView(view).create()
    dialog.setCanceledOnTouchOutside(false)

    val res = activity.resources
    // productprice is parsed as a whole number of coins, and so is compared directly with coin.
    val price = product.productprice.toInt()
    // The rate shown falls back to 100 when no rate has been loaded.
    val rate = ZySDK.coinRate?.rate ?: 100
    view.findViewById<TextView>(R.id.zhuoyue_util_pay_tv_account).text =
        res.getString(R.string.zhuoyue_util_pay_account, account)
    view.findViewById<TextView>(R.id.zhuoyue_util_pay_tv_name).text = product.productname
    view.findViewById<TextView>(R.id.zhuoyue_util_pay_tv_desc).text = product.productdesc
    view.findViewById<TextView>(R.id.zhuoyue_util_pay_tv_price).text =
        res.getString(R.string.zhuoyue_util_pay_price, price)
    view.findViewById<TextView>(R.id.zhuoyue_util_pay_tv_coin).text =
        res.getString(R.string.zhuoyue_util_pay_coin, coin)
    view.findViewById<TextView>(R.id.zhuoyue_util_pay_tv_rate).text =
        res.getString(R.string.zhuoyue_util_pay_rate, rate)

    // 余额不足时去充值
    val recharge = coin < price
    val btnPay = view.findViewById<Button>(R.id.zhuoyue_util_pay_btn)
    btnPay.setText(if (recharge) R.string.zhuoyue_util_pay_recharge else R.string.zhuoyue_util_pay_buy)
    // ClickProxy drops a second tap within 500 ms, so payClick does not run twice from one double
    // tap.
    btnPay.setOnClickListener(ClickProxy {
        payClickListener.payClick(activity, recharge)
        // Dismissing after payClick makes payDismiss run second.
        if (recharge) dialog.dismiss()
    })
    view.findViewById<View>(R.id.zhuoyue_util_pay_iv_close).setOnClickListener { dialog.dismiss() }
    // A dismiss listener also fires after back cancels the dialog, so every way of closing it
    // reaches payDismiss.
    dialog.setOnDismissListener { payClickListener.payDismiss() }
    return dialog
}

/**
 * The extension compiles to the same JVM signature as the top-level function (Activity, String,
 * int, ProductInfoRps, OnPayClickListener), so it needs another JVM name.
 */
@JvmName("createPayDialogExt")
fun Activity.createPayDialog(
    account: String,
    coin: Int,
    product: ProductInfoRps,
    payClickListener: OnPayClickListener
): AlertDialog = createPayDialog(this, account, coin, product, payClickListener)
