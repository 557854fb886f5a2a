/*
 * Two callbacks a dialog's owner implements, one per button of the dialog.
 */
package com.zenranex.zhuoyue.view

/**
 * Receives the confirm and cancel buttons of a confirm dialog.
 */
interface OnConfirmListener {
    fun dialogConfirm()
    fun dialogCancel()
}
