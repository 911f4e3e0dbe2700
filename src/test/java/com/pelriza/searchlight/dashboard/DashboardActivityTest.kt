/*
 * Launches DashboardActivity and waits up to five seconds until a TextView under the fragment
 * container reads the LoginPage placeholder.
 */
package com.pelriza.searchlight.dashboard

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class)
class DashboardActivityTest {

    @Test
    fun launchShowsTheStartPagePlaceholder() {
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val container = activity.requireViewById<ViewGroup>(R.id.fragmentContainer)
        // The presenter measures the space 500 ms after the start, off the main thread.
        val deadline = System.currentTimeMillis() + 5000
        // Each pass sleeps so the background measuring can finish, then idles the main looper to
        // run what it posted.
        while (texts(container).none { it == "ReactCMP: LoginPage" } && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // On failure the message lists every text found in the container.
        assertTrue(texts(container).toString(), texts(container).contains("ReactCMP: LoginPage"))
    }

    /**
     * Collects text depth-first from TextViews; other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
