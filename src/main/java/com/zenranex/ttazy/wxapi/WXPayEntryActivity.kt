package com.zenranex.ttazy.wxapi

import com.zenranex.zhuoyue.view.activity.WXPayActivity

/**
 * 卓越流量Sdk对接微信支付回调类
 * */
class WXPayEntryActivity : WXPayActivity()
