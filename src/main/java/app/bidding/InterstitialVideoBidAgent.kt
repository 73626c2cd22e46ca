/*
 * Loads a bid-won interstitial video from the stored bid token and shows it, forwarding the SDK's
 * callbacks to the mediation base class. onRequestMainThread builds the handler on the main
 * thread, and showAd needs that handler to exist. disposeAd detaches the listener and drops the
 * handler. The ad counts as ready only when the handler also reports its bid ready.
 */
package app.bidding

import com.cleversolutions.ads.mediation.MediationAgent
import com.mbridge.msdk.interstitialvideo.out.InterstitialVideoListener
import com.mbridge.msdk.interstitialvideo.out.MBBidInterstitialVideoHandler
import com.mbridge.msdk.mbbid.out.CommonBidRequestParams
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

class InterstitialVideoBidAgent(
    private val bidParams: CommonBidRequestParams,
    private val token: String
) : MediationAgent(), InterstitialVideoListener {

    private var handler: MBBidInterstitialVideoHandler? = null

    override fun getVersionInfo() = "MAL_16.0.11"

    override fun requestAd() {
        requestMainThread()
    }

    /**
     * The listener is set before loadFromBid so that load callbacks reach this agent.
     */
    override fun onRequestMainThread() {
        val handler = MBBidInterstitialVideoHandler(bidParams.getmPlacementId(), bidParams.getmUnitId())
        handler.setInterstitialVideoListener(this)
        this.handler = handler
        handler.loadFromBid(token)
    }

    override fun isShowWithoutNetwork() = false

    /**
     * This is true only when the base class is ready and the handler exists and reports its bid
     * ready; with a null handler it is false.
     */
    override fun isAdReady() = super.isAdReady() && handler?.isBidReady == true

    override fun isAdCached() = super.isAdCached() && handler != null

    override fun showAd() {
        // Throws if called before a load or after disposeAd, because the handler is null then.
        val handler = handler!!
        // Mute is applied at show time, just before showFromBid, when the settings ask for muted
        // sound.
        if (adSettings.mutedAdSounds) {
            handler.playVideoMute(1)
        }
        handler.showFromBid()
    }

    override fun disposeAd() {
        super.disposeAd()
        // The listener is detached so that late SDK callbacks no longer reach this agent.
        handler?.setInterstitialVideoListener(null)
        handler = null
    }

    /**
     * Only onVideoLoadSuccess marks the ad as loaded; this callback is ignored.
     */
    override fun onLoadSuccess(ids: MBridgeIds?) = Unit

    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        onAdLoaded()
    }

    override fun onVideoLoadFail(ids: MBridgeIds?, error: String) {
        onAdFailedToLoad(error)
    }

    override fun onAdShow(ids: MBridgeIds?) {
        onAdShown()
    }

    override fun onShowFail(ids: MBridgeIds?, error: String) {
        showFailed(error)
    }

    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
        onAdClosed()
    }

    override fun onVideoAdClicked(ids: MBridgeIds?) {
        onAdClicked()
    }

    override fun onVideoComplete(ids: MBridgeIds?) = Unit

    override fun onAdCloseWithIVReward(ids: MBridgeIds?, info: RewardInfo?) = Unit

    override fun onEndcardShow(ids: MBridgeIds?) = Unit
}
