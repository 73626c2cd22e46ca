// Stand-in for the mediation host's com.cleversolutions.ads.bidding package: only what the adapter
// calls, and the listener through which the host hears of a bid.
package com.cleversolutions.ads.bidding

import android.content.Context
import android.os.SystemClock
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject

class BidResponse(
    val auctionId: String?,
    val impressionId: String,
    val bidId: String,
    val currency: String,
    val price: Double,
    val adMarkup: String
)

class BiddingError(val code: Int, val message: String) {
    constructor(message: String) : this(0, message)
}

interface BiddingResponseListener {
    fun onBidResponse(response: JSONObject)
    fun onBidRequestFailed(error: BiddingError)
}

abstract class BiddingUnit(val type: Int, data: MediationInfo, flag: Boolean) {
    /** Set by the host: hears null when a bid is kept, else the error. */
    var listener: ((BiddingError?) -> Unit)? = null

    /** The bid given to setBid, kept until resetBid. */
    var currentBid: BidResponse? = null
        private set
    private var expiresAt = Long.MAX_VALUE

    open val isAdCached: Boolean
        get() = currentBid != null

    val adMarkup: String?
        get() = currentBid?.adMarkup

    protected abstract fun bid(context: Context, priority: Int, adSettings: AdsSettings, floor: String)

    abstract fun initAgent(): MediationAgent

    abstract fun sendWinNotice(price: Double, listener: BiddingResponseListener)

    abstract fun sendLossNotice(reason: Int, price: Double)

    fun setBid(bid: BidResponse) {
        currentBid = bid
    }

    open fun resetBid() {
        currentBid = null
    }

    fun setExpiredDelay() {
        expiresAt = SystemClock.elapsedRealtime() + EXPIRY_MILLIS
    }

    fun isExpired() = SystemClock.elapsedRealtime() >= expiresAt

    fun onRequestSuccess() {
        listener?.invoke(null)
    }

    fun onBidRequestFailed(error: BiddingError) {
        listener?.invoke(error)
    }

    companion object {
        const val EXPIRY_MILLIS = 5 * 60_000L
    }
}
