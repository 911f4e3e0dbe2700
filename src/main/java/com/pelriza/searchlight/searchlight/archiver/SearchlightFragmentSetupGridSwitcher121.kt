/*
 * Given a FragmentManager, lays out the stored cells on the fragment as the SECOND grid type. It
 * then saves SECOND's value as the last opened grid and asks the fragment's contract to match
 * orientation to its video mode.
 */
package com.pelriza.searchlight.searchlight.archiver

import androidx.fragment.app.FragmentManager
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.grid.GridTypeEnum
import com.pelriza.searchlight.video_access.grid.VideoGridCell

internal class SearchlightFragmentSetupGridSwitcher121(
    fragment: SearchlightFragment,
    cells: Array<VideoGridCell>
) : Function1<FragmentManager, Unit> {
    val fragment = fragment
    val cells = cells
    override fun invoke(fragmentManager: FragmentManager) {
        fragment.setupGrid(cells, fragmentManager, GridTypeEnum.SECOND)
        UserPreferencesHelper.persistLastOpenedGrid(GridTypeEnum.SECOND.value, fragment.context)
        // Skipped without error when contract is null.
        fragment.contract?.adjustOrientationToVideoMode(fragment.videoMode)
    }
}
