// Stand-in for the ad network SDK's com.mbridge.msdk.interstitialvideo.out package: only what the
// adapter calls.
package com.mbridge.msdk.interstitialvideo.out

import com.mbridge.msdk.out.BidVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

interface InterstitialVideoListener {
    fun onLoadSuccess(ids: MBridgeIds?)
    fun onVideoLoadSuccess(ids: MBridgeIds?)
    fun onVideoLoadFail(ids: MBridgeIds?, error: String)
    fun onAdShow(ids: MBridgeIds?)
    fun onShowFail(ids: MBridgeIds?, error: String)
    fun onAdClose(ids: MBridgeIds?, info: RewardInfo?)
    fun onVideoAdClicked(ids: MBridgeIds?)
    fun onVideoComplete(ids: MBridgeIds?)
    fun onAdCloseWithIVReward(ids: MBridgeIds?, info: RewardInfo?)
    fun onEndcardShow(ids: MBridgeIds?)
}

class MBBidInterstitialVideoHandler(placementId: String, unitId: String) : BidVideoHandler() {
    private var listener: InterstitialVideoListener? = null
    private val ids = MBridgeIds()

    fun setInterstitialVideoListener(listener: InterstitialVideoListener?) {
        this.listener = listener
    }

    override fun loaded() {
        listener?.onLoadSuccess(ids)
        listener?.onVideoLoadSuccess(ids)
    }

    override fun loadFailed(reason: String) {
        listener?.onVideoLoadFail(ids, reason)
    }

    /**
     * Fires show, completion and close at once, always with a complete view; MBridge instead opens
     * a full-screen player and reports these as they happen.
     */
    override fun played() {
        listener?.onAdShow(ids)
        listener?.onVideoComplete(ids)
        listener?.onAdClose(ids, RewardInfo(true))
    }

    override fun showFailed(reason: String) {
        listener?.onShowFail(ids, reason)
    }
}
