/*
 * Drives the adapter's BidUnit and its banner, interstitial and rewarded agents under Robolectric
 * against the bid table in BidManager.bids. Each test fills that table with serve, runs a bid
 * through bid, which drains the main looper so posted callbacks have landed, then checks what the
 * host heard: the nulls and BiddingErrors in errors, and the event names in events. agent chains
 * serve, bid, initAgent and requestAd, and can empty the table between the kept bid and the ad
 * load. The table is a static map shared by every test, so clearServer empties it after each test;
 * otherwise a bid served in one test would answer the next.
 */
package app.bidding

import android.os.Looper
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.out.BidVideoHandler
import com.mbridge.msdk.out.RewardInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BiddingTest {
    /**
     * Everything the unit's host listener heard, in order: null for a kept bid, else the error.
     */
    private val errors = mutableListOf<BiddingError?>()
    private val events = mutableListOf<String>()
    /**
     * The banner view as it stood at each event, so a test can tell whether it was released before
     * the event was told.
     */
    private val bannerViews = mutableListOf<Any?>()

    @After
    fun clearServer() = BidManager.bids.clear()

    /**
     * Runs every task queued on the main looper, including those posted through CASHandler, before
     * the assertions read the results.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Stored under the unit id as a string, which BidManager.bid looks up; for example, serve(7,
     * price = "1.25") stores BidResponsed("1.25", "adm-7", "bid-7", "USD") under "7".
     */
    private fun serve(unitId: Int, price: String = "1.5", token: String? = "adm-$unitId") =
        BidResponsed(price, token, "bid-$unitId", "USD").also { BidManager.bids["$unitId"] = it }

    /**
     * Always passes a 320x50 size, even for the video types; the floor stays a string, which
     * BidManager parses, so price "1.25" clears floor "1.0".
     */
    private fun bid(type: Int, unitId: Int, floor: String = "0.0"): BidUnit {
        val unit = BidUnit(type, MediationInfo(), "placement", unitId, AdSize(320, 50))
        unit.listener = { errors += it }
        unit.bid(RuntimeEnvironment.getApplication(), 0, AdsSettings(), floor)
        idle()
        return unit
    }

    /**
     * The type doubles as the unit id, so serve(type) fills the slot the bid reads; withdrawn
     * empties the table after the bid is kept but before requestAd, so loading by the token fails.
     */
    private fun agent(type: Int, settings: AdsSettings = AdsSettings(), withdrawn: Boolean = false): MediationAgent {
        serve(type)
        val agent = bid(type, type).initAgent()
        if (withdrawn) BidManager.bids.clear()
        // These are lateinit in MediationAgent, so reading them before these assignments throws
        // UninitializedPropertyAccessException.
        agent.context = RuntimeEnvironment.getApplication()
        agent.adSettings = settings
        agent.listener = {
            events += it
            if (agent is BannerBidAgent) bannerViews += agent.getView()
        }
        agent.requestAd()
        idle()
        return agent
    }

    /**
     * getDeclaredField sees only fields declared in that exact class, so a private field of a
     * superclass needs its declaring class passed, as muteMode does.
     */
    private fun field(owner: Any, name: String, type: Class<*> = owner.javaClass) =
        type.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /**
     * Reads the agent's private handler, then the private muteMode declared in BidVideoHandler,
     * which playVideoMute sets.
     */
    private fun muteMode(agent: MediationAgent) = field(field(agent, "handler")!!, "muteMode", BidVideoHandler::class.java)

    /**
     * Price 1.25 is not under floor 1.0, so BidManager calls onSuccessed; the unit must tell the
     * host exactly one null and keep the price and token.
     */
    @Test
    fun bidKeepsTheAnswerAndTellsTheHost() {
        serve(7, price = "1.25")
        val unit = bid(1, 7, floor = "1.0")
        assertEquals(listOf(null), errors)
        assertEquals(1.25, unit.currentBid!!.price, 0.0)
        assertEquals("adm-7", unit.adMarkup)
        assertTrue(unit.isAdCached)
    }

    @Test
    fun bidFailures() {
        // With nothing served, BidManager answers "No bid for unit 1", the first 204; calling
        // onFailed(null) directly is expected to give the second 204, "No Fill".
        bid(2, 1).onFailed(null)
        idle()
        val badPrice = serve(3, price = "n/a")
        bid(4, 3)
        val noToken = serve(4, token = null)
        bid(4, 4)
        assertEquals(listOf(204, 204, 406, 406), errors.map { it!!.code })
        assertEquals(listOf("No bid for unit 1", "No Fill"), errors.take(2).map { it!!.message })
        assertEquals(listOf("loss price not highest", "loss price not highest"), listOf(badPrice.notice, noToken.notice))
        // A banner type with no size must throw Error.
        assertThrows(Error::class.java) { BidUnit(1, MediationInfo(), "placement", 1, null) }
    }

    /**
     * The first notice marks the bid as won and answers onBidResponse; the second must fail with
     * "Bid is null", so the unit drops its bid once the win is sent.
     */
    @Test
    fun winNoticeIsSentOncePerBid() {
        val response = serve(1)
        val unit = bid(2, 1)
        val answers = mutableListOf<String>()
        val listener = object : BiddingResponseListener {
            override fun onBidResponse(response: JSONObject) {
                answers += "response"
            }

            override fun onBidRequestFailed(error: BiddingError) {
                answers += error.message
            }
        }
        unit.sendWinNotice(1.5, listener)
        unit.sendWinNotice(1.5, listener)
        assertEquals(listOf("response", "Bid is null"), answers)
        assertEquals("win", response.notice)
    }

    /**
     * Reason 2 at price 0.0 before expiry must send nothing and keep the bid; once expired, the
     * same call sends the timeout code and drops the cache, while reason 1 sends the
     * price-not-highest code.
     */
    @Test
    fun lossNoticeWaitsForExpiry() {
        val timedOut = serve(1)
        val outbid = serve(2)
        val units = listOf(bid(2, 1), bid(2, 2))
        units.forEach { it.sendLossNotice(2, 0.0) }
        assertNull(timedOut.notice)
        assertTrue(units[0].isAdCached)
        // isExpired compares elapsedRealtime with >=, so moving the clock by exactly EXPIRY_MILLIS
        // is enough.
        ShadowSystemClock.advanceBy(Duration.ofMillis(BiddingUnit.EXPIRY_MILLIS))
        units[0].sendLossNotice(2, 0.0)
        units[1].sendLossNotice(1, 2.0)
        assertEquals("loss timeout", timedOut.notice)
        assertEquals("loss price not highest", outbid.notice)
        assertFalse(units[0].isAdCached)
    }

    /**
     * Types 1, 2 and 4 map to the three agents; type 3 must throw Error "Not supported type 3".
     */
    @Test
    fun initAgentBuildsTheAgentForTheType() {
        listOf(1, 2, 3, 4).forEach { serve(it) }
        assertTrue(bid(1, 1).initAgent() is BannerBidAgent)
        assertTrue(bid(2, 2).initAgent() is InterstitialVideoBidAgent)
        assertTrue(bid(4, 4).initAgent() is RewardVideoBidAgent)
        val error = assertThrows(Error::class.java) { bid(3, 3).initAgent() }
        assertEquals("Not supported type 3", error.message)
    }

    /**
     * showFullScreen must pause the host's refresh timer and closeFullScreen resume it; neither
     * may send an event, so only "loaded" and "clicked" are heard.
     */
    @Test
    fun bannerLoadsClicksPausesAndReleases() {
        val agent = agent(1) as BannerBidAgent
        val view = agent.getView()!!
        agent.onClick(null)
        agent.showFullScreen(null)
        assertTrue(agent.refreshPaused)
        agent.closeFullScreen(null)
        assertFalse(agent.refreshPaused)
        agent.disposeAd()
        // destroyMainThread posts through CASHandler, so the looper must run before the released
        // view is checked.
        idle()
        assertEquals(listOf("loaded", "clicked"), events)
        assertNull(agent.getView())
        assertNull(field(view, "listener"))
    }

    /**
     * The null in bannerViews shows the view was already dropped when the load failure was told.
     */
    @Test
    fun bannerLoadFailureReleasesTheViewFirst() {
        val agent = agent(1, withdrawn = true)
        assertEquals(listOf("failed to load: No bid holds token adm-1"), events)
        assertEquals(listOf(null), bannerViews)
        assertFalse(agent.isAdReady())
    }

    /**
     * Mute is turned on only after the load, so muteMode 1 proves the setting is read at show
     * time.
     */
    @Test
    fun interstitialLoadsShowsMutedAndDisposes() {
        val settings = AdsSettings()
        val agent = agent(2, settings)
        assertTrue(agent.isAdReady())
        settings.mutedAdSounds = true
        agent.showAd()
        assertEquals(1, muteMode(agent))
        assertFalse(agent.isAdReady())
        // The first show cleared isBidReady, so this one is expected to report "No ad is ready".
        agent.showAd()
        (agent as InterstitialVideoBidAgent).onVideoAdClicked(null)
        agent.disposeAd()
        assertThrows(NullPointerException::class.java) { agent.showAd() }
        assertEquals(listOf("loaded", "shown", "closed", "show failed: No ad is ready", "clicked"), events)
    }

    /**
     * Mute is set before the load, so the handler is muted before any show.
     */
    @Test
    fun rewardedCompletesOnlyOnACompleteView() {
        val agent = agent(4, AdsSettings().apply { mutedAdSounds = true }) as RewardVideoBidAgent
        assertEquals(1, muteMode(agent))
        assertTrue(agent.isAdReady())
        agent.showAd()
        // "completed" comes only with a complete view: the played ad reports one, this false close
        // only "closed".
        agent.onAdClose(null, RewardInfo(false))
        // A null error must be reported as "Internal".
        agent.onShowFail(null, null)
        agent.disposeAd()
        assertThrows(NullPointerException::class.java) { agent.showAd() }
        assertEquals(listOf("loaded", "shown", "completed", "closed", "closed", "show failed: Internal"), events)
    }
}
