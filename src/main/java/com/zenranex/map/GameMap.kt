/*
 * Keys the game uses in the pay parameter map.
 */
package com.zenranex.map

/*
 * 游戏传入支付参数的键
 * */
object GameMap {
    const val PRODUCT_ID = "productId"
    const val ORDER_ID = "orderId"
}
