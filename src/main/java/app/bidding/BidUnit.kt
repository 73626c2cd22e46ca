/*
 * Runs a header bid for one placement and unit, then builds the agent that loads the winning ad.
 * bid() sends the request with an optional floor. The SDK answers through onSuccessed or onFailed,
 * and both post processing through CASHandler. There a valid price and token become the cached
 * bid, and the raw response is kept for the win or loss notice. initAgent then hands the bid token
 * to the agent that matches the ad type. bidPending, set in bid() and cleared by sendWinNotice,
 * lets at most one win notice go out per bid.
 */
package app.bidding

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.mbbid.out.BidListennning
import com.mbridge.msdk.mbbid.out.BidLossCode
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.mbbid.out.CommonBidRequestParams
import org.json.JSONObject

class BidUnit(
    type: Int,
    data: MediationInfo,
    placementId: String,
    unitId: Int,
    size: AdSize?
) : BiddingUnit(type, data, false), BidListennning {

    // Ad types: 1 banner, 2 interstitial, 4 rewarded
    private val requestParams: CommonBidRequestParams = when (type) {
        1 -> {
            if (size != null) {
                BannerBidRequestParams(
                    placementId, unitId.toString(), size.width, size.height
                )
            } else {
                // A banner unit cannot be built without a size; a null size throws while the
                // object is being constructed.
                throw Error("Banner have no Ad Size")
            }
        }
        else -> CommonBidRequestParams(placementId, unitId.toString())
    }
    /**
     * Holds the application context from the last bid call, for the win and loss notices. It is
     * null until bid runs.
     */
    private var context: Context? = null
    private var bidResponse: BidResponsed? = null
    private var bidPending = false

    /**
     * An ad counts as cached only while the base class has one and the SDK response is still held;
     * resetBid clears the response.
     */
    override val isAdCached: Boolean
        get() = super.isAdCached && bidResponse != null

    public override fun bid(context: Context, priority: Int, adSettings: AdsSettings, floor: String) {
        this.context = context.applicationContext
        bidPending = true
        // The floor is compared as a string: exactly "0.0" sends no floor, while "0.5", "0" or
        // "0.00" are passed through as floors.
        if (floor == "0.0") {
            requestParams.setmFloorPrice(null)
        } else {
            requestParams.setmFloorPrice(floor)
        }
        // Each call builds a new BidManager, with this unit as the listener for its result.
        val bidMgr = BidManager(requestParams)
        bidMgr.setBidListener(this)
        bidMgr.bid()
    }

    override fun initAgent(): MediationAgent {
        // A bid must already have been set by processBidResponse; a null markup throws here.
        val markup = adMarkup!!
        return when (type) {
            // The cast holds because type 1 always builds BannerBidRequestParams in the
            // initializer.
            1 -> BannerBidAgent(requestParams as BannerBidRequestParams, markup)
            2 -> InterstitialVideoBidAgent(requestParams, markup)
            4 -> RewardVideoBidAgent(requestParams, markup)
            else -> throw Error("Not supported type $type")
        }
    }

    override fun resetBid() {
        super.resetBid()
        bidResponse = null
    }

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        // bidPending is cleared first, so a second call, or a call with no stored response, fails
        // with "Bid is null".
        if (bidPending) {
            bidPending = false
            val response = bidResponse
            if (response != null) {
                response.sendWinNotice(context)
                listener.onBidResponse(JSONObject())
                return
            }
        }
        listener.onBidRequestFailed(BiddingError("Bid is null"))
    }

    override fun sendLossNotice(reason: Int, price: Double) {
        // A loss is sent and the bid cleared only when isExpired() is true; otherwise the call
        // does nothing.
        if (isExpired()) {
            // Reason 2 is reported as a timeout
            val code = if (reason == 2) {
                BidLossCode.bidTimeOut()
            } else {
                BidLossCode.bidPriceNotHighest()
            }
            bidResponse?.sendLossNotice(context, code)
            resetBid()
        }
    }

    override fun onSuccessed(bidResponsed: BidResponsed?) {
        // A null response in a success callback is handled like a failure with the message "Loaded
        // empty bid".
        postBidResult(bidResponsed, "Loaded empty bid")
    }

    override fun onFailed(error: String?) {
        postBidResult(null, error)
    }

    private fun postBidResult(bidResponsed: BidResponsed?, error: String?) {
        // Processing is posted through CASHandler rather than run inside the SDK callback.
        CASHandler.post {
            processBidResponse(bidResponsed, error)
        }
    }

    private fun processBidResponse(bidResponsed: BidResponsed?, error: String?) {
        if (bidResponsed == null) {
            // The failure carries code 204 and the SDK's error, or "No Fill" when that error is
            // null too.
            onBidRequestFailed(BiddingError(204, error ?: "No Fill"))
            return
        }
        // The price arrives as a string. "1.25" gives 1.25, while "" or "abc" give null, so the
        // SDK gets a loss notice and the bid fails with code 406.
        val price = bidResponsed.price.toDoubleOrNull()
        if (price == null) {
            bidResponsed.sendLossNotice(context, BidLossCode.bidPriceNotHighest())
            onBidRequestFailed(BiddingError(406, "Price is empty or not Double: ${bidResponsed.price}"))
            return
        }
        val adm = bidResponsed.bidToken
        if (adm == null) {
            bidResponsed.sendLossNotice(context, BidLossCode.bidPriceNotHighest())
            onBidRequestFailed(BiddingError(406, "AdMarkup is empty with price: $price"))
            return
        }
        // The bid is recorded for the auction and the raw response kept for later notices. Expiry
        // starts before success is reported.
        setBid(BidResponse(null, "", bidResponsed.bidId, bidResponsed.cur, price, adm))
        this.bidResponse = bidResponsed
        setExpiredDelay()
        onRequestSuccess()
    }
}
