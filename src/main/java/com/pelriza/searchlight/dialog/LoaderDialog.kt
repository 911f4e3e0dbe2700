/*
 * Shows and hides one loading dialog through static calls, so callers never hold a reference to
 * it. The companion keeps at most one instance: showDialog creates and shows a loader only when
 * none is held, and dismissDialog dismisses it and clears the reference. Calls must therefore pair
 * up, since a second show before a dismiss is ignored. The view is the loader layout on a
 * title-less window with a transparent background.
 */
package com.pelriza.searchlight.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.pelriza.searchlight.R
import timber.log.Timber

class LoaderDialog : DialogFragment() {

    companion object {
        private const val LOADER_DIALOG_TAG = "LOADER_DIALOG_TAG"

        /**
         * Shared by all callers; it is non-null from showDialog until dismissDialog, and while set
         * it blocks further shows.
         */
        private var instance : LoaderDialog? = null

        fun dismissDialog() {
            if(instance != null) {
                Timber.w("Dismissing!")
                try {
                    // An attached or visible dialog takes the normal dismiss; otherwise the
                    // state-loss variant is used, which does not throw after the host has saved
                    // its state.
                    if (instance?.isAdded == true || instance?.isVisible == true) {
                        instance?.dismiss()
                    } else {
                        instance?.dismissAllowingStateLoss()
                    }
                } catch (e: IllegalStateException) {
                    // If the normal dismiss throws, for example after state was saved, it is
                    // retried without committing state.
                    Timber.e(e, "Loader dialog dismiss failed!")
                    instance?.dismissAllowingStateLoss()
                }
                // Cleared even after a failed dismiss, so a later showDialog can create a new
                // loader.
                instance = null
            }else {
                Timber.w("You are trying to dismiss nonexistent loader dialog")
            }
        }

        fun showDialog(fragmentManager: FragmentManager) {
            if(instance == null) {
                Timber.i("Showing!")
                instance = LoaderDialog()
                if ((instance != null && instance?.isAdded == true)
                    || ((instance != null && instance?.isVisible == true))) {
                    Timber.w("Not showing loader - already added!")
                } else {
                    instance?.show(fragmentManager, LOADER_DIALOG_TAG)
                }
            }else {
                Timber.w("Currently other loader dialog is displayed")
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setStyle(STYLE_NO_FRAME, android.R.style.Theme)
        this.isCancelable = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The dialog exists by now because DialogFragment builds it before the view, and a window
        // feature must be requested before content is set.
        val window = dialog?.window
        if(window!=null) {
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return getCustomView(container)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        Timber.d("LoaderDialog canceled!")
    }

    private fun getCustomView(container: ViewGroup?): View {
        // requireActivity throws IllegalStateException when the fragment is not attached to an
        // activity.
        val layoutInflater = requireActivity().layoutInflater
        return layoutInflater.inflate(R.layout.fragment_loader_dialog, container)
    }
}
