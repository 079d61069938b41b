/*
 * Runs OmsdkTask subclasses end to end against two registered objects, built from the ids s1 and
 * s2, and checks which of them receive the JSON that each task carries. A context update is
 * published only when its JSON differs from the last one kept in the context. An impression is
 * published every time.
 */
package com.obleno.omsdk.o

import android.os.Looper
import com.obleno.omsdk.g.p
import com.obleno.omsdk.n.h
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.obleno.omsdk.j.c as Registry

@RunWith(RobolectricTestRunner::class)
class OmsdkTaskTest {
    private val mine = p("s1")
    private val other = p("s2")
    private val context = h()

    /**
     * The registry is shared state, so each test instance empties it and registers just these two
     * objects.
     */
    init {
        Registry.c.a.clear()
        Registry.c.a += listOf(mine, other)
    }

    /**
     * get waits for the task to finish. Idling the main looper then runs anything the task posted
     * there, before the assertions read the results.
     */
    private fun run(task: OmsdkTask) {
        task.execute()
        task.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun contextUpdatePublishesOnlyChangedJsonToItsSessions() {
        run(ContextUpdateTask(context, hashSetOf("s1"), JSONObject("""{"v":1}"""), 5))
        // Sending the same JSON again publishes nothing new.
        run(ContextUpdateTask(context, hashSetOf("s1"), JSONObject("""{"v":1}"""), 5))
        assertEquals(listOf("""{"v":1}"""), mine.e_2.contextUpdates)
        assertEquals(listOf<String>(), other.e_2.contextUpdates)
        // A changed JSON goes to every listed id, including s2, which the first updates did not
        // name.
        run(ContextUpdateTask(context, hashSetOf("s1", "s2"), JSONObject("""{"v":2}"""), 5))
        assertEquals(listOf("""{"v":1}""", """{"v":2}"""), mine.e_2.contextUpdates)
        assertEquals(listOf("""{"v":2}"""), other.e_2.contextUpdates)
        assertEquals("""{"v":2}""", context.a.toString())
    }

    @Test
    fun impressionAlwaysPublishes() {
        repeat(2) { run(ImpressionTask(context, hashSetOf("s2"), JSONObject("""{"v":1}"""), 5)) }
        assertEquals(listOf("""{"v":1}""", """{"v":1}"""), other.e_2.impressions)
        assertEquals(listOf<String>(), mine.e_2.impressions)
    }
}
