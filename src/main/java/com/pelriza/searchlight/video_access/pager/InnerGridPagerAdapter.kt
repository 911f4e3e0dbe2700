/*
 * Supplies ViewPager2 with one grid fragment per page, choosing among three fragment classes by
 * the gridType fixed at construction. createFragment builds each page's fragment and records it,
 * keyed by position, in the map for that grid type. notifyChildDataSetChanged later walks that
 * same map to tell each recorded fragment to refresh. The page count comes from the landscape cell
 * array only on a tablet in landscape, and from the portrait array otherwise.
 */
package com.pelriza.searchlight.video_access.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.pelriza.searchlight.extensions.isTablet
import com.pelriza.searchlight.relays.OrientationEventBus
import com.pelriza.searchlight.searchlight.archiver.SearchlightGridContract
import com.pelriza.searchlight.video_access.grid.FirstGridFragment
import com.pelriza.searchlight.video_access.grid.GridTypeEnum
import com.pelriza.searchlight.video_access.grid.SecondGridFragment
import com.pelriza.searchlight.video_access.grid.ThirdGridFragment
import com.pelriza.searchlight.video_access.grid.VideoGridCell

class InnerGridPagerAdapter(
    private val fa: FragmentActivity,
    private val gridType: GridTypeEnum,
    private val cells: Array<Array<VideoGridCell>>,
    private val cellsLandscape: Array<Array<VideoGridCell>>,
    private val uiHeight: Int,
    var searchlightGridContract: SearchlightGridContract? = null
) : FragmentStateAdapter(fa) {

    /**
     * createFragment writes only to the map that matches gridType, and a repeated position
     * replaces the earlier entry, so each key holds the most recent fragment built for that page.
     */
    var firstGridFragmentMap: HashMap<Int, FirstGridFragment> = hashMapOf()
    var secondGridFragmentMap: HashMap<Int, SecondGridFragment> = hashMapOf()
    var thirdGridFragmentMap: HashMap<Int, ThirdGridFragment> = hashMapOf()

    fun notifyChildDataSetChanged() {
        when (gridType) {
            GridTypeEnum.FIRST -> {
                firstGridFragmentMap.values.forEach { fragment ->
                    fragment.notifyDatasetChanged()
                }
            }
            GridTypeEnum.SECOND -> {
                secondGridFragmentMap.values.forEach { fragment ->
                    fragment.notifyDatasetChanged()
                }
            }
            GridTypeEnum.THIRD -> {
                thirdGridFragmentMap.values.forEach { fragment ->
                    fragment.notifyDatasetChanged()
                }
            }
        }
    }

    final override fun getItemCount(): Int {
        // The count is recomputed on every call, so it follows the current orientation. For
        // example, with 2 landscape pages and 3 portrait pages, a tablet in landscape gets 2 and a
        // phone in landscape gets 3.
        return when (fa.isTablet() && OrientationEventBus.isLandscape()) {
            true -> cellsLandscape.size
            else -> cells.size
        }
    }

    final override fun createFragment(position: Int): Fragment {
        return when (gridType) {
            GridTypeEnum.FIRST -> {
                // The fragment receives the contract reference that is current at creation time,
                // so assigning searchlightGridContract later does not reach fragments that were
                // already built.
                FirstGridFragment(uiHeight, position, searchlightGridContract).also {
                    firstGridFragmentMap[position] = it
                }
            }
            GridTypeEnum.SECOND -> {
                SecondGridFragment(uiHeight, position, searchlightGridContract).also {
                    secondGridFragmentMap[position] = it
                }
            }
            GridTypeEnum.THIRD -> {
                ThirdGridFragment(uiHeight, position, searchlightGridContract).also {
                    thirdGridFragmentMap[position] = it
                }
            }
        }
    }
}
