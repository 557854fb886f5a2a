/*
 * Callback that hands an implementing screen a website response as WebSiteRps.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.WebSiteRps

interface WebSiteView {
    fun onAppWebSiteView(webSiteRps: WebSiteRps)
}
