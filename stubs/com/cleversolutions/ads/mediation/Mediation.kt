// Stand-in for the mediation host's com.cleversolutions.ads.mediation package: only what the adapter
// calls, and the listener through which the host hears what an agent does.
package com.cleversolutions.ads.mediation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.basement.CASHandler

class MediationInfo

abstract class MediationAgent {
    lateinit var context: Context
    lateinit var adSettings: AdsSettings

    /** Set by the host: hears each event by name, as "loaded" or "show failed: reason". */
    var listener: ((String) -> Unit)? = null
    private var loaded = false

    open fun getVersionInfo() = ""

    open fun isShowWithoutNetwork() = true

    open fun isAdReady() = loaded

    open fun isAdCached() = loaded

    abstract fun requestAd()

    abstract fun onRequestMainThread()

    open fun showAd() = Unit

    open fun disposeAd() {
        loaded = false
    }

    open fun onDestroyMainThread(ad: Any) = Unit

    fun requestMainThread() = CASHandler.post { onRequestMainThread() }

    fun destroyMainThread(ad: Any?) {
        if (ad != null) CASHandler.post { onDestroyMainThread(ad) }
    }

    fun onAdLoaded() {
        loaded = true
        tell("loaded")
    }

    fun onAdFailedToLoad(message: String?) {
        loaded = false
        tell("failed to load: $message")
    }

    fun onAdShown() = tell("shown")

    fun showFailed(message: String) = tell("show failed: $message")

    fun onAdClicked() = tell("clicked")

    fun onAdCompleted() = tell("completed")

    fun onAdClosed() = tell("closed")

    private fun tell(event: String) {
        listener?.invoke(event)
    }
}

abstract class MediationBannerAgent : MediationAgent() {
    /** Whether the host's refresh timer is paused. */
    var refreshPaused = false
        private set

    abstract fun getView(): View?

    fun createLayoutParams() = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

    fun setRefreshTimerPause(paused: Boolean) {
        refreshPaused = paused
    }
}
