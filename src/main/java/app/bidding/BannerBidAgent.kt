/*
 * Loads a banner won in a bid on the main thread from the stored bid token and forwards the SDK's
 * listener callbacks to the mediation base class. The view is created hidden and stored in
 * bannerView, which getView returns. It is released through destroyMainThread on disposal or on
 * load failure. The full-screen preview callbacks pause and resume the banner refresh timer.
 */
package app.bidding

import android.view.View
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds

class BannerBidAgent(private val bidParams: BannerBidRequestParams, private val token: String) : MediationBannerAgent(), BannerAdListener {

    var bannerView: MBBannerView? = null

    override fun getVersionInfo() = "MAL_16.0.11"

    override fun requestAd() {
        requestMainThread()
    }

    /**
     * Runs after requestMainThread. The listener is registered and the view stored before
     * loadFromBid, so load callbacks reach this agent and getView and disposeAd can find the view.
     */
    override fun onRequestMainThread() {
        val bannerSize = BannerSize(
            5, bidParams.width, bidParams.height
        )
        val banner = MBBannerView(context)
        // The view is created hidden, and this class never changes its visibility again.
        banner.visibility = View.GONE
        banner.init(bannerSize, bidParams.getmPlacementId(), bidParams.getmUnitId())
        banner.setBannerAdListener(this)
        banner.layoutParams = createLayoutParams()
        bannerView = banner
        banner.loadFromBid(token)
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(bannerView)
        bannerView = null
    }

    override fun onDestroyMainThread(ad: Any) {
        super.onDestroyMainThread(ad)
        // Only an MBBannerView is released here; any other object goes to the base class alone.
        if (ad is MBBannerView) {
            ad.release()
        }
    }

    /**
     * 横幅广告加载成功回调
     */
    override fun onLoadSuccessed(ids: MBridgeIds?) {
        onAdLoaded()
    }

    /**
     * 横幅广告加载失败回调
     */
    override fun onLoadFailed(ids: MBridgeIds?, reason: String?) {
        // The view is released and cleared before the failure is reported, so getView returns null
        // afterwards.
        destroyMainThread(bannerView)
        bannerView = null
        onAdFailedToLoad(reason)
    }

    override fun onLogImpression(ids: MBridgeIds?) = Unit

    /**
     * 横幅广告点击回调
     */
    override fun onClick(ids: MBridgeIds?) {
        onAdClicked()
    }

    override fun onLeaveApp(ids: MBridgeIds?) = Unit

    /**
     * 广告预览页打开通知应用接收到此回调
     */
    override fun showFullScreen(ids: MBridgeIds?) {
        // The refresh timer stays paused while the preview page is open; closeFullScreen resumes
        // it.
        setRefreshTimerPause(true)
    }

    /**
     * 广告预览页关闭通知应用接收到此回调
     */
    override fun closeFullScreen(ids: MBridgeIds?) {
        setRefreshTimerPause(false)
    }

    override fun onCloseBanner(ids: MBridgeIds?) = Unit

    override fun getView() = bannerView
}
