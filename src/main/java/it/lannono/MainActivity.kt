package it.lannono

import android.os.Bundle
import org.apache.cordova.CordovaActivity

/**
 * The app's start: Cordova's activity, which loads the web app and the plugins of res/xml/config.xml.
 */
class MainActivity : CordovaActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadUrl(launchUrl)
    }
}
