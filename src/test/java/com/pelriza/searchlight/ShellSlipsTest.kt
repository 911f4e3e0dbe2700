/*
 * Robolectric checks of single app behaviours: decoding of encoded characters, marking one
 * recorder as WebRTC-capable in the stored list, the label order of the video fit spinner and the
 * timed dismissal of the notification banner. Each runs against the real application and its
 * stored preferences, so what one call writes is read back by the next.
 */
package com.pelriza.searchlight

import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.pelriza.searchlight.adapters.CameraControlsSpinnerAdapter
import com.pelriza.searchlight.dialog.notifications.NotificationDialog
import com.pelriza.searchlight.enums.VideoFitType
import com.pelriza.searchlight.extensions.replaceEncodedChars
import com.pelriza.searchlight.model.react.Data
import com.pelriza.searchlight.model.react.Notification
import com.pelriza.searchlight.model.react.NotificationMessage
import com.pelriza.searchlight.model.react.PushNotificationInfo
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.CommandUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

// MNApplication: UserPreferencesHelper reads its preferences through MNApplication.applicationContext.
@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class)
class ShellSlipsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun encodedNewlineAfterEqualsGoesWithIt() {
        // The expected value shows each %3D decoded to an equals sign and the encoded newline %0A
        // that follows one dropped entirely.
        assertEquals("a=b=", "a%3D%0Ab%3D".replaceEncodedChars())
    }

    @Test
    fun onlyTheGivenDvrIsMarkedInTheGlobalList() {
        val first = DVR("1")
        val last = DVR("2")
        UserPreferencesHelper.persistWebRTCCapable(true, context)
        // The current global DVR is set to the second recorder, so the recorder being marked is
        // not the current one.
        UserPreferencesHelper.persistGlobalDVR(last, context)
        UserPreferencesHelper.persistGlobalDVRs(arrayOf(first, last), context)

        CommandUtils().markDVRAsWebRTCCapable(first, context)

        // Only the first entry of the stored list may flip to true; the second keeps false.
        assertEquals(listOf(true, false), UserPreferencesHelper.retrieveGlobalDVRs(context).map { it.isWebRTC })
    }

    @Test
    fun fitTypesAreLabelledInTheirOwnOrder() {
        val adapter = CameraControlsSpinnerAdapter(context, VideoFitType.values(),
                CameraControlsSpinnerAdapter.MediaControlsType.VIDEO_FIT)
        // Each position's view is built with a fresh FrameLayout parent and its label read back,
        // so the list follows the adapter's order of the enum values.
        val labels = VideoFitType.values().indices.map {
            adapter.getView(it, null, FrameLayout(context)).findViewById<TextView>(R.id.item_menu_spinner_name)!!.text.toString()
        }
        assertEquals(listOf("Stretched", "Original", "Crop"), labels)
    }

    @Test
    fun notificationBannerIsDismissedOnTheMainThreadAfterTenSeconds() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val data = Data("", "", "", "", "", "", "", "")
        val msg = NotificationMessage("", PushNotificationInfo(Notification("", "body", "title"), data, "", "", 0, ""), 0)

        NotificationDialog(msg, null).showDialog(activity.supportFragmentManager)
        // Idling runs the pending fragment transaction, so the banner is attached under
        // NOTIFICATION_TAG.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("NOTIFICATION_TAG"))

        // Moving the main looper clock on by ten seconds runs the delayed dismissal posted there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertNull(activity.supportFragmentManager.findFragmentByTag("NOTIFICATION_TAG"))
    }
}
