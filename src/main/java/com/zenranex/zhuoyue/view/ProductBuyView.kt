/*
 * A one-method callback handing a screen the parsed ProductBuyRps reply.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.ProductBuyRps

/**
 * Receives the server reply to a product purchase.
 */
interface ProductBuyView {
    fun onProductBuyResponse(productBuyRps: ProductBuyRps)
}
