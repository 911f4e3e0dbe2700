/*
 * Turns ErrorMessageDisplayData into a warning dialog, a plain dialog, a toast or a snack bar, and
 * each one resolves its text through retrieveMessage first. Warning-dialog buttons pass optional
 * action codes to private helpers that write metered-connection flags through
 * UserPreferencesHelper. Both dialogs throw without a context, while toast and snackBar then show
 * nothing.
 */
package com.pelriza.searchlight.error_handling

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.pelriza.searchlight.R
import com.pelriza.searchlight.enums.NegativeActionCode
import com.pelriza.searchlight.enums.NeutralActionCode
import com.pelriza.searchlight.enums.PositiveActionCode
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import timber.log.Timber

/**
 * Helper class for generating simple, regular error messages.
 */
object ErrorDisplay {

    /**
     * Creates warning alert dialog. This can be used by notifiers.
     */
    fun warningDialog(context: Context?, errorData: ErrorMessageDisplayData) {

        // Logs only the negative and positive button labels at debug level, not the message.
        Timber.d("Creating Warning Dialog - Metered connection: ${errorData.negativeText} vs ${errorData.positiveResponse}")

        val message = retrieveMessage(errorData, context)

        // With a null context the builder is skipped and the throw below runs.
        context?.let { ctx ->
            val builder = AlertDialog.Builder(ctx, R.style.MyDialogTheme)
                    .setCancelable(true)
                    .setTitle(message)
                    .setMessage(errorData.errorTitle)
                    .setNeutralButton(errorData.neutralText) { dialog, _ ->
                        errorData.neutralActionCode?.let {
                            // Action codes are optional, and every button dismisses the dialog
                            // whether or not one ran.
                            performNeutralAction(it, ctx)
                        }
                        dialog.dismiss()
                    }
                    .setPositiveButton(errorData.positiveResponse) { dialog, _ ->
                        errorData.positiveActionCode?.let {
                            performPositiveAction(it, ctx)
                        }
                        dialog.dismiss()
                    }
                    .setNegativeButton(errorData.negativeText) { dialog, _ ->
                        errorData.negativeActionCode?.let {
                            performNegativeAction(it, ctx)
                        }
                        dialog.dismiss()
                    }
            // Cancelable, so back or an outside touch closes the dialog without running any action
            // code.
            val alert = builder.create()
            alert.show()
        } ?: run {
            throw IllegalStateException("Activity cannot be null")
        }
    }

    /**
     * Creates standard alert dialog. This can be used by notifiers.
     */
    fun simpleDialog (context: Context?, errorData: ErrorMessageDisplayData) {

        Timber.d("Creating regular Dialog - Metered connection: ${errorData.negativeText} vs ${errorData.positiveResponse}")

        val message = retrieveMessage(errorData, context)

        context?.let { ctx ->
            AlertDialog.Builder(ctx).apply {
                // Back and outside touches cannot close this dialog, so users close it with OK.
                setCancelable(false)
                setTitle(message)
                setMessage(errorData.errorTitle)
                setPositiveButton(ctx.getString(R.string.ok)) { dialog, _ -> dialog.dismiss()
                    // Calls the caller's callback after dismissing; the action code fields are
                    // ignored here.
                    errorData.action()
                }
            }.create().run {
                show()
            }
        } ?: run {
            throw IllegalStateException("Activity cannot be null")
        }
    }

    /**
     * Displays simple toast.
     */
    fun toast(context: Context?, errorData: ErrorMessageDisplayData) {
        val message = retrieveMessage(errorData, context)

        // For a non-null context the message is non-null: Strings pass through and other values
        // resolve to resources.
        context?.let { ctx ->
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Displays simple snack bar.
     */
    fun snackBar(view: View?, errorData: ErrorMessageDisplayData) {
        val message = retrieveMessage(errorData, view?.context)

        view?.let {
            // Skips showing anything when retrieveMessage returned null.
            message?.let {
                Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * errorMessage is a val typed Any, so each branch smart-casts it: "Timeout" is returned as is,
     * an Int id is looked up, and a Long like 5L shows error_unknown. A null context makes both
     * lookups return null.
     */
    private fun retrieveMessage(errorData: ErrorMessageDisplayData, context: Context?) : String? {
        return when (errorData.errorMessage) {
            is String -> errorData.errorMessage
            is Int -> {
                context?.resources?.getString(errorData.errorMessage)
            }
            else -> {
                context?.resources?.getString(R.string.error_unknown)
            }
        }
    }

    private fun performPositiveAction(positiveActionCode: PositiveActionCode, context: Context) {
        when (positiveActionCode) {
            PositiveActionCode.BOTHER_METERED -> {
                // Marks the metered warning as shown and turns the don't-bother flag off.
                UserPreferencesHelper.persistMeteredConnWarningShown(true, context)
                UserPreferencesHelper.persistDontBotherMeteredConnection(false, context)
            }
            else -> {
                // NO ACTION/OK
            }
        }
    }

    /**
     * Neutral and negative DONT_BOTHER both set the don't-bother flag to true; the two enums are
     * separate types, so each has its own handler.
     */
    private fun performNeutralAction(neutralActionCode: NeutralActionCode, context: Context) {
        when(neutralActionCode) {
            NeutralActionCode.DONT_BOTHER -> {
                UserPreferencesHelper.persistDontBotherMeteredConnection(true, context)
            }
        }
    }

    private fun performNegativeAction(negativeActionCode: NegativeActionCode, context: Context) {
        when (negativeActionCode) {
            NegativeActionCode.DONT_BOTHER -> {
                UserPreferencesHelper.persistDontBotherMeteredConnection(true, context)
            }
        }
    }
}
