/*
 * Checks how many pages InnerGridPagerFragment makes from ten cells for each grid type, reading
 * the item count from its ViewPager2's adapter.
 */
package com.pelriza.searchlight.video_access.pager

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.R
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.video_access.grid.GridTypeEnum
import com.pelriza.searchlight.video_access.grid.VideoGridCell
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class)
class InnerGridPagerFragmentTest {

    @Test
    fun tenCamerasArePagedByEachGridsSize() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Ten cells, each with one camera whose channelId is the cell's index.
        val cells = Array(10) { VideoGridCell(0, devices = arrayOf(CameraDevice(channelId = "$it"))) }
        fun pages(type: GridTypeEnum): Int {
            // The same array is passed as both cell arguments. Each call replaces the previous
            // fragment, and commitNow makes the view exist before it is read.
            val fragment = InnerGridPagerFragment(0, cells, cells, type)
            activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
            return fragment.requireView().requireViewById<ViewPager2>(R.id.inner_grid_pager).adapter!!.itemCount
        }
        // Pages of 8, 4 and 3 cells, the last page holding the rest.
        assertEquals(listOf(2, 3, 4), listOf(GridTypeEnum.FIRST, GridTypeEnum.SECOND, GridTypeEnum.THIRD).map { pages(it) })
    }
}
