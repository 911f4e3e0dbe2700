/*
 * Given a FragmentManager, lays out the stored cells on the fragment as the THIRD grid type. It
 * then saves THIRD's value as the last opened grid and has the contract force portrait orientation
 * rather than follow the video mode.
 */
package com.pelriza.searchlight.searchlight.archiver

import androidx.fragment.app.FragmentManager
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.grid.GridTypeEnum
import com.pelriza.searchlight.video_access.grid.VideoGridCell

internal class SearchlightFragmentSetupGridSwitcher131(
    fragment: SearchlightFragment,
    cells: Array<VideoGridCell>
) : Function1<FragmentManager, Unit> {
    val fragment = fragment
    val cells = cells
    override fun invoke(fragmentManager: FragmentManager) {
        fragment.setupGrid(cells, fragmentManager, GridTypeEnum.THIRD)
        UserPreferencesHelper.persistLastOpenedGrid(GridTypeEnum.THIRD.value, fragment.context)
        // Skipped without error when contract is null.
        fragment.contract?.forcePortraitOrientation()
    }
}
