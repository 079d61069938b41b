/*
 * Hosts MusicService in Robolectric and reaches it through a MediaBrowserCompat, as Android Auto
 * would. The constructor starts the shared RedisApi server and sets the FirebaseAuth user. It then
 * creates the service, writes the user's data, binds the service's binder to its component name
 * and waits on the main looper until the browser connects. Tests then browse with children, send
 * session commands with command, and watch session events with recordSessionEvents. close
 * disconnects the browser, destroys the service and signs out.
 */
package it.lannono.common.media

import android.content.ComponentName
import android.content.Intent
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.MediaSession
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import androidx.media.MediaBrowserServiceCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import it.lannono.common.media.library.Data
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import redisapi.RedisApi

/** Plays Android Auto's part for tests: binds MusicService through a MediaBrowserCompat. */
class AutoHost(signedInUser: String? = null, userData: Map<String, Any> = emptyMap()) {
    companion object {
        /**
         * Started once, on first use, and shared by every host in the JVM.
         */
        val api: RedisApi by lazy { RedisApi.start() }

        /**
         * The user's node in the Realtime Database of the FirebaseApp named standard, under the
         * group and radio ids from Data.
         */
        fun userNode(uid: String) = FirebaseDatabase.getInstance(FirebaseApp.getInstance("standard"))
            .getReference("groups/${Data.groupId}/radios/${Data.radioId}/logs/users/$uid")

        fun idleUntil(what: String, done: () -> Boolean) {
            // Idles the main looper every 5 ms until done holds, failing with an
            // IllegalStateException after 20 seconds.
            val end = java.lang.System.currentTimeMillis() + 20_000
            while (!done()) {
                check(java.lang.System.currentTimeMillis() < end) { "timed out waiting for $what" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildService(MusicService::class.java)
    val service: MusicService
    val browser: MediaBrowserCompat

    init {
        api
        // Signing out first keeps the user of an earlier host from carrying over.
        FirebaseAuth.getInstance().signOut()
        signedInUser?.let { FirebaseAuth.getInstance().signIn(it) }
        service = controller.create().get()
        // The catalog loads once the main looper runs: the user's logs are written before.
        if (signedInUser != null) userNode(signedInUser).updateChildren(userData)
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
        val component = ComponentName(app, MusicService::class.java)
        // Makes bindService for this component return this service instance's binder, so the
        // browser talks to the same service the test reads.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(intent))
        var connected = false
        browser = MediaBrowserCompat(app, component, object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() { connected = true }
        }, null)
        browser.connect()
        // No failure callback is set, so a browser that cannot connect ends in the 20 second
        // timeout.
        idleUntil("connection") { connected }
    }

    /**
     * The platform MediaSession inside the compat session. command and recordSessionEvents reach
     * its private fields by reflection.
     */
    private val framework get() = service.mediaSession.mediaSession as MediaSession

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    /** Sends a command into the session as the system does for a controller (Android Auto). */
    fun command(send: ISessionCallback.() -> Unit) {
        (field(MediaSession::class.java, "mCbStub").get(framework) as ISessionCallback).send()
        // Idling runs the handlers that the command posted, so the player state is current when
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Records the session events that the session hands the system for its controllers. */
    fun recordSessionEvents(): List<String> {
        val events = mutableListOf<String>()
        val binder = field(MediaSession::class.java, "mBinder")
        val system = binder.get(framework)
        // Swaps the session's binder for a proxy that records the event name of each sendEvent and
        // passes every call on to the original binder.
        binder.set(framework, Proxy.newProxyInstance(ISession::class.java.classLoader, arrayOf(ISession::class.java)) { _, method, args ->
            if (method.name == "sendEvent") events += args[0] as String
            method.invoke(system, *(args ?: emptyArray()))
        })
        // The list is live: it fills as events are sent after this call, and events sent before
        // the call are not in it.
        return events
    }

    /** The children Android Auto gets for a node; null when the service sends none. */
    fun children(id: String): List<MediaItem>? {
        var done = false
        var items: List<MediaItem>? = null
        browser.subscribe(id, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: List<MediaItem>) { items = children; done = true }
            // An error leaves items null, which the caller sees as no answer.
            override fun onError(parentId: String) { done = true }
        })
        idleUntil("children of $id") { done }
        browser.unsubscribe(id)
        return items
    }

    fun close() {
        browser.disconnect()
        controller.destroy()
        FirebaseAuth.getInstance().signOut()
    }
}
