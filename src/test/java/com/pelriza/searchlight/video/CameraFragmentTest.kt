/*
 * Runs CameraFragment against servers from the example config, from being placed in a container to
 * a frame arriving. The servers start with each test instance and stop in @After. selectCes picks
 * the CES for "operator" before the fragment exists. The test then waits in stages: first for the
 * fragment to be resumed, then for the view model to reach Playing, then for a frame on the
 * Connected state's relay.
 */
package com.pelriza.searchlight.video

import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.R
import com.pelriza.searchlight.dvr
import com.pelriza.searchlight.exampleConfig
import com.pelriza.searchlight.idleUntil
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.toDomain
import com.pelriza.searchlight.selectCes
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import servers.StandIns

// The newer stack behind FeatureFlag.NewDataSource, placed as SearchlightFragment.setupSingleVideo
// places it when the flag is on. MNApplication: CameraViewModel builds its repository from it.
@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class)
class CameraFragmentTest {
    private val running = StandIns.start(exampleConfig())

    @After
    fun stop() = running.shutdown()

    @Test
    fun cameraFragmentConnectsToTheRecorderAndFramesFlow() {
        selectCes(RuntimeEnvironment.getApplication(), running, "operator")
        val cameraDevice = CameraDevice(channelId = "1", cameraLabel = "Entrance", dvr = dvr(running, "1001"))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The container gets R.id.gridContainer, the id the transaction below replaces into.
        activity.setContentView(FrameLayout(activity).apply { id = R.id.gridContainer })

        val recorder = cameraDevice.dvr!!.toDomain()
        val channelId = cameraDevice.channelId
        // The fragment gets the recorder as a domain object, plus the camera's channel id and
        // label.
        val fragment = CameraFragment.newInstance(recorder, CameraInfo(channelId, cameraDevice.cameraLabel))
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.gridContainer, fragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commit()

        idleUntil("the fragment started") { fragment.isResumed }
        // Read only after the fragment is resumed, from the fragment's own ViewModel store.
        val viewModel = ViewModelProvider(fragment)[CameraViewModel::class.java]
        idleUntil("playing") { viewModel.stateFlow.value is CameraViewModel.State.Connected.Playing }
        // A CopyOnWriteArrayList, so frames added on the relay's thread are safely visible to
        // idleUntil's checks.
        val frames = CopyOnWriteArrayList<ByteArray>()
        (viewModel.stateFlow.value as CameraViewModel.State.Connected).frameRelay.subscribe { frames += it }
        idleUntil("a frame") { frames.isNotEmpty() }
    }
}
