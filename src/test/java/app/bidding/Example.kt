/*
 * Walks a banner, an interstitial and a rewarded unit through the host's steps and prints what
 * each step reports. All three bids go into BidManager.bids before any unit bids. For each unit it
 * bids at floor "1.0", drains the looper, sends the win notice, builds the agent, sets the agent's
 * context, settings and listener, requests the ad and drains the looper again. Full-screen agents
 * are then shown, while a banner only has its view printed.
 */
package app.bidding

import android.os.Looper
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.BidResponsed
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The example, not a test: plays the mediation host's part. Run: mvn -B -q test -Dtest=Example */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val looper = shadowOf(Looper.getMainLooper())
        // Types 1, 2 and 4 are those initAgent accepts; each price clears the floor "1.0", so
        // every unit keeps its bid.
        val units = listOf(Triple("banner", 1, "2.40"), Triple("interstitial", 2, "1.75"), Triple("rewarded", 4, "3.10"))
        for ((name, type, price) in units) {
            BidManager.bids["$type"] = BidResponsed(price, "markup-$name", "bid-$name", "USD")
        }
        for ((name, type, _) in units) {
            // Only the banner type gets a size.
            val unit = BidUnit(type, MediationInfo(), "placement-$name", type, if (type == 1) AdSize(320, 50) else null)
            unit.listener = {
                println(if (it == null) "$name: bid ${unit.currentBid?.price}, markup ${unit.adMarkup}" else "$name: ${it.message}")
            }
            unit.bid(context, 0, AdsSettings(), "1.0")
            // The bid answer is posted to the main looper, so it must run before the win notice
            // and the agent use the kept bid.
            looper.idle()
            unit.sendWinNotice(1.0, object : BiddingResponseListener {
                override fun onBidResponse(response: JSONObject) = println("$name: win notice sent")

                override fun onBidRequestFailed(error: BiddingError) = println("$name: ${error.message}")
            })
            val agent = unit.initAgent()
            agent.context = context
            agent.adSettings = AdsSettings()
            agent.listener = { println("$name: $it") }
            agent.requestAd()
            looper.idle()
            println("$name: ready ${agent.isAdReady()}")
            // A banner has no show step; the host places its view instead.
            if (agent is MediationBannerAgent) println("$name: view ${agent.getView()}") else agent.showAd()
        }
    }
}
