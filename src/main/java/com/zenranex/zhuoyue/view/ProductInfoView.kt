/*
 * A one-method callback handing a screen the parsed ProductInfoRps reply.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.ProductInfoRps

/**
 * Receives the product info reply.
 */
interface ProductInfoView {
    fun onProductInfoResponse(productInfoRps: ProductInfoRps)
}
