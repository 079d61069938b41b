package it.lannono

import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.webkit.JsPromptResult
import android.webkit.WebView
import it.lannono.common.media.AutoHost
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.ExposedJsApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric (README: `mvn -B -q test -Dtest=AppStart`), not part of the test run:
 * launches MainActivity and calls the plugin's initialize as the web app does, then starts the station's
 * API stand-in, connects a MediaBrowserCompat to MusicService as Android Auto does, and prints the answers.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private fun show(items: List<MediaItem>?) = items.orEmpty().joinToString("\n") {
        "  ${it.mediaId} | ${it.description.title} | ${if (it.isPlayable) "playable" else "browsable"}"
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val appView = CordovaActivity::class.java.getDeclaredField("appView")
            .apply { isAccessible = true }.get(activity.get()) as CordovaWebView
        val web = appView.view as WebView
        val bridge = shadowOf(web).getJavascriptInterface("_cordovaNative") as ExposedJsApi
        val secret = JsPromptResult {}.also {
            shadowOf(web).webChromeClient.onJsPrompt(web, "https://localhost/index.html", "", "gap_init:0", it)
        }.stringResult.toInt()
        // Cordova's encoded answer: length, then S (success), keep-callback 1, status 1 (OK), callback id, payload.
        println("ExoPlayer plugin, initialize: " + bridge.exec(secret, "ExoPlayer", "initialize", "cb1", """[{"title":"Onda Viva"}]"""))

        val auto = AutoHost()
        println("Android Auto root /:\n" + show(auto.children("/")))
        println("Home:\n" + show(auto.children("__HOME__")))
        println("Programs:\n" + show(auto.children("__PODCASTS__")))
        auto.close()
        activity.destroy()
    }
}
