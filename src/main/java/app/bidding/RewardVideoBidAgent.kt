/*
 * Loads a bid-won rewarded video from the stored bid token and shows it, forwarding the SDK's
 * callbacks to the mediation base class. onRequestMainThread builds the handler on the main thread
 * and applies mute before loading. showAd needs that handler, and disposeAd detaches and drops it.
 * On close, completion is reported only for a fully watched view.
 */
package app.bidding

import com.cleversolutions.ads.mediation.MediationAgent
import com.mbridge.msdk.mbbid.out.CommonBidRequestParams
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

class RewardVideoBidAgent(
    private val bidParams: CommonBidRequestParams,
    private val token: String
) : MediationAgent(), RewardVideoListener {

    private var handler: MBBidRewardVideoHandler? = null

    override fun getVersionInfo() = "MAL_16.0.11"

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val handler = MBBidRewardVideoHandler(bidParams.getmPlacementId(), bidParams.getmUnitId())
        handler.setRewardVideoListener(this)
        // Here mute is set at load time, before loadFromBid.
        if (adSettings.mutedAdSounds) {
            handler.playVideoMute(1)
        }
        this.handler = handler
        handler.loadFromBid(token)
    }

    override fun isShowWithoutNetwork() = false

    /**
     * This is true only when the base class is ready and the handler reports its bid ready; with a
     * null handler it is false.
     */
    override fun isAdReady() = super.isAdReady() && handler?.isBidReady == true

    override fun isAdCached() = super.isAdCached() && handler != null

    override fun showAd() {
        // Throws when no handler is held, that is before a load or after disposeAd.
        val handler = handler!!
        handler.showFromBid()
    }

    override fun disposeAd() {
        super.disposeAd()
        // The listener is detached so that late SDK callbacks no longer reach this agent.
        handler?.setRewardVideoListener(null)
        handler = null
    }

    override fun onLoadSuccess(ids: MBridgeIds?) = Unit

    /**
     * Only this callback marks the ad as loaded; onLoadSuccess is ignored.
     */
    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        onAdLoaded()
    }

    override fun onVideoLoadFail(ids: MBridgeIds?, error: String?) {
        onAdFailedToLoad(error)
    }

    override fun onAdShow(ids: MBridgeIds?) {
        onAdShown()
    }

    override fun onShowFail(ids: MBridgeIds?, error: String?) {
        // A null error is reported as "Internal".
        showFailed(error ?: "Internal")
    }

    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo) {
        // Completion is reported before closing, and only for a fully watched view; an early close
        // reports only the close.
        if (rewardInfo.isCompleteView) {
            onAdCompleted()
        }
        onAdClosed()
    }

    override fun onVideoAdClicked(ids: MBridgeIds?) {
        onAdClicked()
    }

    override fun onVideoComplete(ids: MBridgeIds?) = Unit

    override fun onEndcardShow(ids: MBridgeIds?) = Unit
}
