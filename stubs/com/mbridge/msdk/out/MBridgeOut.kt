// Stand-in for the ad network SDK's com.mbridge.msdk.out package: only what the adapter calls. An ad
// loads when its token is one the stand-in bid server (BidManager.bids) holds.
package com.mbridge.msdk.out

import android.content.Context
import android.widget.FrameLayout
import com.mbridge.msdk.mbbid.out.BidManager

class MBridgeIds

class BannerSize(val type: Int, val width: Int, val height: Int)

class RewardInfo(val isCompleteView: Boolean)

interface BannerAdListener {
    fun onLoadSuccessed(ids: MBridgeIds?)
    fun onLoadFailed(ids: MBridgeIds?, reason: String?)
    fun onLogImpression(ids: MBridgeIds?)
    fun onClick(ids: MBridgeIds?)
    fun onLeaveApp(ids: MBridgeIds?)
    fun showFullScreen(ids: MBridgeIds?)
    fun closeFullScreen(ids: MBridgeIds?)
    fun onCloseBanner(ids: MBridgeIds?)
}

interface RewardVideoListener {
    fun onLoadSuccess(ids: MBridgeIds?)
    fun onVideoLoadSuccess(ids: MBridgeIds?)
    fun onVideoLoadFail(ids: MBridgeIds?, error: String?)
    fun onAdShow(ids: MBridgeIds?)
    fun onShowFail(ids: MBridgeIds?, error: String?)
    fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo)
    fun onVideoAdClicked(ids: MBridgeIds?)
    fun onVideoComplete(ids: MBridgeIds?)
    fun onEndcardShow(ids: MBridgeIds?)
}

class MBBannerView(context: Context) : FrameLayout(context) {
    private var listener: BannerAdListener? = null

    /**
     * Only sets the minimum size and ignores both ids, which MBridge's banner uses to bind its ad
     * unit.
     */
    fun init(size: BannerSize, placementId: String, unitId: String) {
        minimumWidth = size.width
        minimumHeight = size.height
    }

    fun setBannerAdListener(listener: BannerAdListener?) {
        this.listener = listener
    }

    fun loadFromBid(token: String) {
        if (BidManager.serves(token)) {
            listener?.onLoadSuccessed(MBridgeIds())
        } else {
            listener?.onLoadFailed(MBridgeIds(), "No bid holds token $token")
        }
    }

    fun release() {
        listener = null
    }
}

/** What both bid video handlers share: an ad loads when the bid server holds its token. */
abstract class BidVideoHandler {
    private var muteMode = 0
    var isBidReady = false
        private set

    fun playVideoMute(mode: Int) {
        muteMode = mode
    }

    /**
     * Loads at once when BidManager.bids holds the token; MBridge's handlers fetch the ad over the
     * network and report later.
     */
    fun loadFromBid(token: String) {
        isBidReady = BidManager.serves(token)
        if (isBidReady) loaded() else loadFailed("No bid holds token $token")
    }

    fun showFromBid() {
        if (isBidReady) {
            isBidReady = false
            played()
        } else {
            showFailed("No ad is ready")
        }
    }

    protected abstract fun loaded()

    protected abstract fun loadFailed(reason: String)

    protected abstract fun played()

    protected abstract fun showFailed(reason: String)
}

class MBBidRewardVideoHandler(placementId: String, unitId: String) : BidVideoHandler() {
    private var listener: RewardVideoListener? = null
    private val ids = MBridgeIds()

    fun setRewardVideoListener(listener: RewardVideoListener?) {
        this.listener = listener
    }

    override fun loaded() {
        listener?.onLoadSuccess(ids)
        listener?.onVideoLoadSuccess(ids)
    }

    override fun loadFailed(reason: String) {
        listener?.onVideoLoadFail(ids, reason)
    }

    override fun played() {
        listener?.onAdShow(ids)
        listener?.onVideoComplete(ids)
        listener?.onAdClose(ids, RewardInfo(true))
    }

    override fun showFailed(reason: String) {
        listener?.onShowFail(ids, reason)
    }
}
