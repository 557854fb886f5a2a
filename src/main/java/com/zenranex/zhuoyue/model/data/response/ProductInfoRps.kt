/*
 * Product reply that can travel in an Intent. It is written to a Parcel and read back in the same
 * field order: code, message, productid, productname, productdesc, productprice. The constructor
 * does not take code and message, so createFromParcel reads them first and sets them on the new
 * object. A null string read back becomes "", except productprice, which becomes "0". Changing the
 * order in either method alone would shift every field.
 */
package com.zenranex.zhuoyue.model.data.response

import android.os.Parcel
import android.os.Parcelable

/**
 * 商品信息。productname and productdesc arrive Base64 encoded and are decoded by the presenter;
 * productprice is in 卓越币. Parcelable, as it travels to RechargeActivity in the intent.
 */
class ProductInfoRps(
    val productid: String = "",
    var productname: String = "",
    var productdesc: String = "",
    val productprice: String = "0"
) : BaseResponse(), Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeString(message)
        dest.writeString(productid)
        dest.writeString(productname)
        dest.writeString(productdesc)
        dest.writeString(productprice)
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    override fun describeContents(): Int = 0

    companion object {
        fun create(): ProductInfoRps {
            return ProductInfoRps()
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ProductInfoRps> {
            override fun createFromParcel(source: Parcel): ProductInfoRps {
                // Read in the order writeToParcel wrote.
                val code = source.readString() ?: ""
                val message = source.readString() ?: ""
                return ProductInfoRps(
                    source.readString() ?: "",
                    source.readString() ?: "",
                    source.readString() ?: "",
                    source.readString() ?: "0"
                ).also {
                    it.code = code
                    it.message = message
                }
            }

            // Used by Android to size typed arrays of this class.
            override fun newArray(size: Int): Array<ProductInfoRps?> = arrayOfNulls(size)
        }
    }
}
