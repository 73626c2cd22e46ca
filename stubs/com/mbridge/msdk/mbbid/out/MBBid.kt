// Stand-in for the ad network SDK's com.mbridge.msdk.mbbid.out package: only what the adapter calls,
// and the bid server's table, which the host's side fills.
package com.mbridge.msdk.mbbid.out

import android.content.Context

interface BidListennning {
    fun onSuccessed(bidResponsed: BidResponsed?)
    fun onFailed(error: String?)
}

object BidLossCode {
    fun bidTimeOut() = "timeout"

    fun bidPriceNotHighest() = "price not highest"
}

class BidResponsed(val price: String, val bidToken: String?, val bidId: String, val cur: String) {
    /** The notice last sent for this bid. */
    var notice: String? = null
        private set

    fun sendWinNotice(context: Context?) {
        notice = "win"
    }

    fun sendLossNotice(context: Context?, code: String) {
        notice = "loss $code"
    }
}

open class CommonBidRequestParams(private val placementId: String, private val unitId: String) {
    var floorPrice: String? = null
        private set

    fun getmPlacementId() = placementId

    fun getmUnitId() = unitId

    fun setmFloorPrice(price: String?) {
        floorPrice = price
    }
}

class BannerBidRequestParams(placementId: String, unitId: String, val width: Int, val height: Int) :
    CommonBidRequestParams(placementId, unitId)

class BidManager(private val params: CommonBidRequestParams) {
    private var listener: BidListennning? = null

    fun setBidListener(listener: BidListennning) {
        this.listener = listener
    }

    /**
     * Answers at once from the in-memory bids table by unit id; MBridge's BidManager requests the
     * bid over the network and calls the listener later.
     */
    fun bid() {
        val bid = bids[params.getmUnitId()]
        val price = bid?.price?.toDoubleOrNull()
        val floor = params.floorPrice?.toDoubleOrNull()
        when {
            bid == null -> listener?.onFailed("No bid for unit ${params.getmUnitId()}")
            price != null && floor != null && price < floor -> listener?.onFailed("Bid under the floor")
            else -> listener?.onSuccessed(bid)
        }
    }

    companion object {
        /** The bid server's table: the bid it answers for each unit id. */
        val bids = HashMap<String, BidResponsed>()

        internal fun serves(token: String) = bids.values.any { it.bidToken == token }
    }
}
