/*
 * Puts WXLoginActivity unchanged at this package's wxapi.WXEntryActivity path.
 */
package com.zenranex.ttazy.wxapi

import com.zenranex.zhuoyue.view.activity.WXLoginActivity

class WXEntryActivity : WXLoginActivity()
