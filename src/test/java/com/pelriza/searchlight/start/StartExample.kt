/*
 * Drives the whole app once from outside. It starts servers from a config, starts
 * DashboardActivity as a launcher would, then feeds a scripted list of messages into the React
 * side's Message module. Between steps, settle pumps the main looper and HostSurfaces. Afterwards
 * it prints the React page, visible texts, the drawer header, shown dialogs, each grid cell's
 * camera and frame count, and the events emitted to React, then renders the decor view to a PNG.
 * The servers are shut down in finally, whether or not a step fails.
 */
package com.pelriza.searchlight.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.ReactApplication
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.R
import com.pelriza.searchlight.dashboard.DashboardActivity
import com.pelriza.searchlight.native_modules.Message
import com.pelriza.searchlight.view.grid.VideoGridView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import servers.StandInConfig
import servers.StandIns
import timber.log.Timber
import java.io.File

/**
 * The start: does the host's part and no more. Starts the stand-in servers, launches DashboardActivity as the
 * launcher, plays the React side's messages from a file through the app's Message module, lets the app's
 * background work finish after each, prints what the screen shows and saves a screenshot.
 *
 * mvn -B test -Dtest=StartExample [-Dmessages=start/example-messages.json] [-Dstandins=stubs/servers/example-config.json] [-Dverbose]
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class, shadows = [HostTextureView::class, HostSurfaceView::class, HostGLSurfaceView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test
    fun start() {
        // -Dverbose sends Robolectric's log and Timber's debug output to standard out.
        if (System.getProperty("verbose") != null) {
            ShadowLog.stream = System.out
            Timber.plant(Timber.DebugTree())
        }
        val running = StandIns.start(StandInConfig.load(File(System.getProperty("standins", "stubs/servers/example-config.json"))))
        // Installed before the activity is built, so the decoder is listed for any lookup from
        // launch onward.
        installHostDecoder()
        try {
            // Storing the activity in the field lets settle update its surfaces. Before this, the
            // field is null and settle only runs the looper.
            val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get().also { this.activity = it }
            settle(2000)
            val react = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager
            // currentReactContext is read with !! right after this call, so the context must exist
            // once the call returns.
            react.createReactContextInBackground()
            val message = react.currentReactContext!!.getNativeModule("Message") as Message

            val file = File(System.getProperty("messages", "start/example-messages.json"))
            val messages = JsonParser.parseString(file.readText()) as JsonArray
            // Each entry has a type, an optional message and an optional wait in milliseconds
            // (1500 by default). A string message is used as is; any other JSON is used as its
            // text.
            messages.map { it.asJsonObject }.forEach { entry ->
                val body = entry.get("message")?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
                    ?.replace("{{ces}}", running.cesUrl)
                    ?.replace("{{ces port}}", running.cesUrl.substringAfterLast(':'))
                    ?.replace(Regex("\\{\\{recorder (\\w+)}}")) { running.recorderUrls.getValue(it.groupValues[1]).substringAfter("://") }
                    ?.replace(Regex("\\{\\{now-(\\d+)h (ms|s)}}")) {
                        // For {{now-3h ms}} this is the current time less 10,800,000 ms; with s
                        // instead of ms, the result is in whole seconds.
                        val time = System.currentTimeMillis() - it.groupValues[1].toLong() * 3_600_000
                        (if (it.groupValues[2] == "s") time / 1000 else time).toString()
                    }
                val type = entry.get("type").asString
                println("> $type ${body?.take(120) ?: ""}")
                // The type goes in as a small JSON object. body is null when the entry has no
                // message.
                message.reactMessage("""{"type":"$type"}""", body)
                settle(entry.get("wait")?.asLong ?: 1500)
            }

            println("Page: ${activity.fragment?.reactPageName}")
            println("Screen:")
            texts(activity.window.decorView).forEach { println("  $it") }
            // requireViewById throws if any of the three drawer header views is missing.
            println("Drawer: " + listOf(R.id.headerServerName, R.id.headerServerAddress, R.id.headerUserName)
                .joinToString(" | ") { activity.requireViewById<TextView>(it).text })
            // Only dialogs that are still showing are printed, each as its visible texts joined.
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
                println("Dialog: " + texts(dialog.window!!.decorView).joinToString(" | "))
            }
            println("Cells:")
            activity.window.decorView.descendants().filterIsInstance<VideoGridView>().forEach { cell ->
                val frames = cell.descendants().filterIsInstance<TextureView>().sumOf { Shadow.extract<HostTextureView>(it).frames }
                // A cell with no camera device prints nothing.
                cell.cameraDevice?.let { println("  ${it.cameraLabel} on ${it.dvr?.address}:${it.dvr?.port}: ${it.cameraState}, $frames frames drawn") }
            }
            println("Events to the React side:")
            react.currentReactContext!!.emittedEvents.forEach { println("  ${it.first} ${it.second}") }
            // The decor view draws into a bitmap of its own size. TextureViews and SurfaceViews in
            // it draw their last posted frame through the host shadows.
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            // -Dscreenshot sets the output file.
            val png = File(System.getProperty("screenshot", "target/start-screenshot.png"))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        } finally {
            running.shutdown()
        }
    }

    /** Lets the main looper and the app's background threads run for the given time. */
    private fun settle(millis: Long) {
        // Uses wall-clock time because the app's background threads run in real time. Each 50 ms
        // round runs the due main-looper tasks and hands out or takes back surfaces.
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            runMainLooper()
            activity?.let { surfaces.update(it.window.decorView) }
            Thread.sleep(50)
        }
        // A last run after the deadline handles tasks that became due during the final sleep.
        runMainLooper()
    }

    private var activity: DashboardActivity? = null
    private val surfaces = HostSurfaces()

    /**
     * Hidden views and their children contribute nothing, and blank TextView text is dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
