/*
 * Drives the ExoPlayer Cordova plugin from a Robolectric-launched MainActivity the way the web
 * page would. Each action goes through Cordova's exposed JS bridge with the bridge secret, and the
 * results are then drained from the bridge's message queue and decoded. Time advances only through
 * tick, which idles the main looper in 100 ms steps and sleeps briefly so ExoPlayer's own thread
 * can progress. Media are silent MP3 files in a temporary folder, or one served by a local HTTP
 * server. Ads are queued on AdRequestConnection before a setStream.
 */
package co.brironex.cordova.plugin.exoplayer

import android.os.Looper
import android.webkit.JsPromptResult
import android.webkit.WebView
import android.widget.TextView
import com.ad.core.ProxyPlayer
import com.ad.core.ProxyPlayerOutEventListener
import com.ad.core.adBaseManager.AdData
import com.ad.core.adFetcher.AdRequestConnection
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.obleno.common.AdPlayer
import com.obleno.common.MediaPlayerState.PlayerEvent
import com.sun.net.httpserver.HttpServer
import it.lannono.MainActivity
import it.lannono.R
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.ExposedJsApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.time.Duration

/** Runs the plugin as the web app does: through Cordova's JS bridge of the launched MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PluginTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * setup runs create, start and resume, so Cordova loads the web app and its plugins before any
     * test.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * appView is a non-public field of CordovaActivity, so it is read by reflection.
     */
    private val appView = CordovaActivity::class.java.getDeclaredField("appView")
        .apply { isAccessible = true }.get(controller.get()) as CordovaWebView
    private val web = appView.view as WebView
    private val bridge = shadowOf(web).getJavascriptInterface("_cordovaNative") as ExposedJsApi
    /**
     * Cordova's bridge answers a gap_init prompt with its secret. exec and retrieveJsMessages need
     * that secret, and calls without the right one are refused.
     */
    private val secret = JsPromptResult {}.also {
        shadowOf(web).webChromeClient.onJsPrompt(web, "https://localhost/index.html", "", "gap_init:0", it)
    }.stringResult.toInt()
    /**
     * Gives each call its own callback id: cb1, cb2 and so on.
     */
    private var ids = 0
    private val plugin get() = appView.pluginManager.getPlugin("ExoPlayer") as Plugin
    /**
     * Throws until initialize has created the player.
     */
    private val exo: ExoPlayer get() = plugin.player!!.exoPlayer
    /**
     * The URI of the current item as text; with no item it is the string "null".
     */
    private val playing get() = exo.currentMediaItem?.localConfiguration?.uri.toString()

    /**
     * destroyingTheActivityClosesThePlayer destroys the activity itself, and this check avoids
     * destroying it a second time.
     */
    @After fun tearDown() { if (!controller.get().isDestroyed) controller.destroy() }

    /** Silent MP3 of 40 frames per second asked, 128 kbit/s (about 1.04 s each). */
    private fun mp3(name: String, seconds: Int = 2) = tmp.newFile(name).apply {
        // A 2-second file is 417 * 40 * 2 = 33360 bytes. Each 417-byte block starts with the same
        // three bytes, and the rest stays zero.
        writeBytes(ByteArray(417 * 40 * seconds).also { for (i in it.indices step 417) { it[i] = -1; it[i + 1] = -5; it[i + 2] = -112 } })
    }.let { "file://${it.path}" }

    /** A bridge call; returns the results the web app receives, as "<S|F><keep><status> <payload>". */
    private fun exec(action: String, args: String = "[]") = decode(bridge.exec(secret, "ExoPlayer", action, "cb${++ids}", args)) + tick(0)

    /**
     * Runs ms / 100 + 1 steps of 100 ms of looper time, so tick(1000) advances 1100 ms and tick(0)
     * only runs what is already due. The 15 ms real sleeps let ExoPlayer's playback thread catch
     * up.
     */
    private fun tick(ms: Long): List<String> {
        for (i in 0..ms / 100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (ms == 0L) 0 else 100)); Thread.sleep(15) }
        // Drains every message queued for the web app since the last drain.
        return decode(bridge.retrieveJsMessages(secret, false))
    }

    /**
     * Checks up to 101 times with tick(100) in between. It returns without failing, so the
     * assertion that follows reports the timeout.
     */
    private fun until(condition: () -> Boolean) { for (i in 0..100) if (condition()) return else tick(100) }

    private fun decode(encoded: String?): List<String> {
        val out = mutableListOf<String>()
        var rest = encoded ?: ""
        while (rest.isNotEmpty()) {
            val sp = rest.indexOf(' ')
            // Each message is prefixed by its length and a space. So "11 S11 cb1 sOK" yields "S11
            // cb1 sOK", and dropping the callback id leaves "S11 sOK".
            val msg = rest.substring(sp + 1, sp + 1 + rest.substring(0, sp).toInt())
            rest = rest.substring(sp + 1 + msg.length)
            msg.split(" ", limit = 3).let { out += it[0] + " " + it[2] }
        }
        return out
    }

    private fun start(url: String, type: String = "live") {
        assertEquals(listOf("S11 sOK"), exec("initialize", """[{"title":"Radio","subtitle":"Live"}]"""))
        assertEquals(listOf("S11 sOK"), exec("setStream", """[{"url":"$url","type":"$type"}]"""))
        until { exo.isPlaying }
    }

    @Test
    fun initializeCreatesPlayerAndAdParts() {
        assertEquals(listOf("S11 sOK"), exec("initialize", """[{"title":"Radio","subtitle":"Live"}]"""))
        assertEquals("Radio", controller.get().findViewById<TextView>(R.id.exo_title)!!.text.toString())
        // Nothing is loaded yet, so the status is still the initial IDLE.
        assertEquals(AdPlayer.Status.IDLE, plugin.player!!.status())
        assertFalse(dlg.isShowing)
        assertTrue(videoView.listener != null && videoView.playStateListener != null)
    }

    @Test
    fun setStreamWithoutAdsPlaysOnPlayerOrThroughPodcastManager() {
        val live = mp3("live.mp3")
        start(live)
        assertEquals(live, playing)
        val bytes = java.io.File(mp3("p.mp3", 1).removePrefix("file://")).readBytes()
        // Port 0 picks a free port. Only /p.mp3 has a handler, so a request for /none.mp3 is not
        // served.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/p.mp3") { it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { b -> b.write(bytes) } }
            start()
        }
        try {
            val podcast = "http://127.0.0.1:${server.address.port}/p.mp3"
            assertEquals(listOf("S11 sOK"), exec("setStream", """[{"url":"$podcast","type":"podcast"}]"""))
            until { exo.playbackState == ExoPlayer.STATE_ENDED }
            assertEquals(podcast, plugin.player!!.source)
            assertEquals(podcast, ShadowLog.getLogsForTag("LISTENER willstartplayingurl").last().msg)
            assertEquals(podcast, ShadowLog.getLogsForTag("LISTENER didFinishPlayingUrl").last().msg)
            exec("setStream", """[{"url":"http://127.0.0.1:${server.address.port}/none.mp3","type":"podcast"}]""")
            until { ShadowLog.getLogsForTag("LISTENER onError").isNotEmpty() }
            // The failed load sets FAILED through onPlayerError.
            assertEquals(AdPlayer.Status.FAILED, plugin.player!!.status())
        } finally { server.stop(0) }
    }

    @Test
    fun queuedAdPlaysFirstAndSeekWaitsForIt() {
        val stream = mp3("stream.mp3", 12)
        val ad = mp3("ad.mp3", 1)
        start(stream)
        // Queued before the setStream so that the ad plays ahead of the stream.
        AdRequestConnection.queuedAds += AdData("ad1", ad, 1.0, true)
        exec("setStream", """[{"url":"$stream","type":"file"}]""")
        assertTrue(adPlaying && dlg.isShowing)
        assertEquals(ad, playing)
        until { !adPlaying }
        assertEquals(AdManagerState.AllAdsCompleted, adManagerState)
        assertTrue(exo.currentPosition >= 1000)
        assertFalse(dlg.isShowing)
        // The stream loads 300 ms after the ads: a seek made before waits for it.
        assertEquals(ad, playing)
        // 9.0 s becomes 9000 ms. Made while the ad is still the current item, the seek is held
        // until the stream is ready.
        exec("seekTo", "[9.0]")
        until { playing == stream && exo.isPlaying }
        assertTrue(exo.currentPosition >= 9000)
    }

    @Test
    fun noAdOnTheFirstStreamAndAFailingAdGivesWayToTheStream() {
        val stream = mp3("stream.mp3")
        exec("initialize", "[{}]")
        AdRequestConnection.queuedAds += AdData("ad1", mp3("ad.mp3", 1))
        // The first setStream after initialize plays the stream even though an ad is queued.
        exec("setStream", """[{"url":"$stream","type":"file"}]""")
        assertFalse(adPlaying)
        assertEquals(stream, playing)
        AdRequestConnection.queuedAds += AdData("bad", "file:///missing.mp3")
        exec("setStream", """[{"url":"$stream","type":"file"}]""")
        assertTrue(adPlaying)
        // seekTo sends no result to the web app.
        assertEquals(emptyList<String>(), exec("seekTo", "[1.0]"))
        until { !adPlaying }
        assertFalse(dlg.isShowing)
        until { exo.isPlaying }
        assertEquals(stream, playing)
        tick(500)
        // The 1.0 s seek made during the failing ad is applied to the stream.
        assertTrue(exo.currentPosition >= 1000)
    }

    @Test
    fun loadReportsLoadingFirstAndPlayPauseStopClose() {
        val s = mp3("s.mp3")
        exec("initialize", "[{}]")
        val events = mutableListOf<PlayerEvent>()
        ProxyPlayer(plugin.player!!).addListener(object : ProxyPlayerOutEventListener { override fun onEvent(event: PlayerEvent) { events += event } })
        plugin.player!!.load(s); plugin.player!!.play()
        until { exo.isPlaying }
        // load emits Loading itself before prepare, and Buffering and StartPlaying then follow
        // from ExoPlayer callbacks.
        assertEquals(listOf(PlayerEvent.Loading(s), PlayerEvent.Buffering(s), PlayerEvent.StartPlaying(s)), events)
        assertEquals(emptyList<String>(), exec("pause"))
        assertFalse(exo.playWhenReady)
        exec("playPause")
        assertTrue(exo.playWhenReady)
        exec("playPause")
        exec("play")
        assertTrue(exo.playWhenReady)
        // stop leaves the player IDLE, and the next play prepares it again so playback restarts.
        exec("stop")
        assertEquals(ExoPlayer.STATE_IDLE, exo.playbackState)
        exec("play")
        until { exo.isPlaying }
        assertTrue(exo.isPlaying)
        // close answers with keepCallback false, the 0 in S01, and detaches the view.
        assertEquals(listOf("S01 sOK"), exec("close"))
        assertNull(plugin.player!!.view.parent)
    }

    @Test
    fun seeksAndReports() {
        start(mp3("s.mp3"))
        exec("pause")
        exec("seekTo", "[1.0]")
        // The player is paused but READY, so the seek applies at once: 1.0 s becomes 1000 ms.
        assertEquals(1000L, exo.currentPosition)
        // 1000 + 500 = 1500 ms, reported in whole seconds as pos 1.
        assertEquals(listOf("S11 {\"pos\":1}"), exec("seekBy", "[500]"))
        assertEquals(1500L, exo.currentPosition)
        until { exo.playbackState == ExoPlayer.STATE_READY }
        // pos is in whole seconds, while dur keeps the fraction.
        assertEquals(listOf("S11 {\"adPlaying\":false,\"pos\":1,\"dur\":2.085,\"status\":\"PAUSED\"}"), exec("getCurrentPosition"))
        assertEquals(listOf("S11 {\"dur\":2.085}"), exec("getDuration"))
        val state = exec("getState").toMutableList()
        // getState's answer can arrive later than the call, so the loop waits up to 51 more 100 ms
        // ticks for it.
        for (i in 0..50) if (state.isEmpty()) state += tick(100)
        assertEquals(listOf("S11 {\"status\":\"PAUSED\"}"), state)
    }

    @Test
    fun rateSubtitlesAndController() {
        start(mp3("s.mp3"))
        exec("playbackRate", "[1.5]")
        assertEquals(1.5f, exo.playbackParameters.speed)
        exec("subTitleOff")
        assertTrue(C.TRACK_TYPE_TEXT in exo.trackSelectionParameters.disabledTrackTypes)
        assertTrue(plugin.player!!.view.isControllerVisible)
        exec("hideController")
        assertFalse(plugin.player!!.view.isControllerVisible)
    }

    @Test
    fun timerTicksPausesAndResumes() {
        start(mp3("s.mp3", 30))
        // Starting at 4 s sends onStart and a first tick at once.
        assertEquals(listOf("S11 {\"type\":\"onStart\"}", "S11 {\"type\":\"onTick\",\"secondsRemaining\":4}"), exec("timer_start", "[4]"))
        // tick(1000) covers 1100 ms of looper time, which is enough for one more tick.
        assertEquals(listOf("S11 {\"type\":\"onTick\",\"secondsRemaining\":3}"), tick(1000))
        // Pause answers with keep flag 0, and the ticks stop.
        assertEquals(listOf("S01 sOK"), exec("timer_pause"))
        assertEquals(emptyList<String>(), tick(2000))
        // A start with 0 after a pause resumes from the 3 seconds left.
        assertEquals(listOf("S11 {\"type\":\"onStart\"}", "S11 {\"type\":\"onTick\",\"secondsRemaining\":3}"), exec("timer_start", "[0]"))
        assertTrue(exo.playWhenReady)
        // onFinish is the last message and is sent with keep flag 0; the timer then pauses
        // playback.
        assertEquals("S01 {\"type\":\"onFinish\"}", tick(3500).last())
        assertFalse(exo.playWhenReady)
        exec("timer_start", "[5]")
        exec("timer_pause")
        // A nonzero start after a pause replaces the remaining time, giving 3 rather than the 5
        // set before.
        assertEquals(listOf("S11 {\"type\":\"onStart\"}", "S11 {\"type\":\"onTick\",\"secondsRemaining\":3}"), exec("timer_start", "[3]"))
        exec("timer_start", "[6]")
        // stop releases the callback, and no tick follows in the next 6 s.
        assertEquals(listOf("S01 sOK"), exec("timer_stop"))
        assertEquals(emptyList<String>(), tick(6000))
    }

    @Test
    fun rejectsActionsBeforeInitializeUnknownActionsAndStreamWithoutUrl() {
        for (action in listOf("play", "pause", "playPause", "stop", "close", "seekTo", "seekBy", "getCurrentPosition",
                "getDuration", "getState", "setStream", "playbackRate", "subTitleOff", "hideController"))
            // Before initialize, each listed action fails with status 7, invalid action.
            assertEquals(action, listOf("F07 sInvalid action"), exec(action))
        exec("initialize", "[{}]")
        assertEquals(listOf("F07 sInvalid action"), exec("rewind"))
        // A stream without a url fails with status 8, JSON error.
        assertEquals(listOf("F08 sJSON error"), exec("setStream", """[{"type":"live"}]"""))
    }

    @Test
    fun destroyingTheActivityClosesThePlayer() {
        start(mp3("s.mp3"))
        controller.destroy()
        // Destroying the activity stops the player, leaving it IDLE, and removes its view.
        assertEquals(ExoPlayer.STATE_IDLE, exo.playbackState)
        assertNull(plugin.player!!.view.parent)
    }
}
