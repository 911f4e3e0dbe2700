/*
 * Shows a scrollable text overlay with an Edit/Save button that swaps the text for a settings
 * panel with text size, bold, placement and background alpha controls. Each setting is a property
 * whose setter clamps where needed, skips unchanged values and pushes the value to both the text
 * and its control. While the view is attached, it collects the presenter's state flow into those
 * setters. Closing the panel packs the current values into a model and sends it to the presenter
 * as a save intent. Top-level helpers convert between Typeface and Gravity ints and the model's
 * enums, filter seek bar events to user drags, and build the background color.
 */
package com.pelriza.searchlight.ui.view.textoverlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange
import com.pelriza.searchlight.preferences.TextOverlayPreferences
import com.pelriza.searchlight.ui.view.R
import com.pelriza.searchlight.ui.view.databinding.ViewTextOverlayBinding
import com.pelriza.searchlight.ui.view.textoverlay.TextOverlayPreferencesPresenter.ViewIntent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * 屏显文字區。頂欄按鈕用詞：Edit／Save。
 */
class TextOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Inflates with attachToParent true, so the layout's views become children of this
     * FrameLayout.
     */
    private val binding =
        ViewTextOverlayBinding.inflate(LayoutInflater.from(context), this, true)
    private val overlayArea: ScrollView = binding.textOverlayScrollView

    /**
     * Kept across detach, so a later attach resumes observing the same presenter.
     */
    private var preferencesPresenter: TextOverlayPreferencesPresenter? = null
    private var observePreferencesJob: Job? = null
    /**
     * Non-null only between onAttachedToWindow and onDetachedFromWindow.
     */
    private var coroutineScope: CoroutineScope? = null

    private var textSize = 14
        set(value) {
            // Clamped to 6..48 sp, so 60 becomes 48. The equality check means a value equal to the
            // current one, like a flow echoing a just-saved setting, does not re-apply the UI.
            val clamped = value.coerceIn(6, 48)
            if (field != clamped) {
                field = clamped
                applyTextSize()
            }
        }

    /**
     * Holds a Typeface style int. The buttons only set NORMAL or BOLD, but BOLD_ITALIC is still
     * treated as bold when applied and saved.
     */
    private var fontStyle = Typeface.NORMAL
        set(value) {
            if (field != value) {
                field = value
                applyFontStyle()
            }
        }

    private var gravity = Gravity.START
        set(value) {
            if (field != value) {
                field = value
                applyGravity()
            }
        }

    /**
     * Fraction of background opacity, so 1.5 clamps to 1 and -0.2 to 0.
     */
    private var backgroundAlpha = 0.5f
        set(value) {
            val clamped = value.coerceIn(0f, 1f)
            if (field != clamped) {
                field = clamped
                applyBackgroundAlpha()
            }
        }

    init {
        // 預設收合設定欄，只顯示文字
        binding.textOverlayEditSaveButton.isSelected = true
        binding.textOverlaySetting.visibility = View.GONE
        binding.textOverlayValue.visibility = View.VISIBLE
        // Slider range matches the textSize clamp, so its progress maps straight to sp.
        binding.textOverlayTextSizeSlider.min = 6
        binding.textOverlayTextSizeSlider.max = 48

        // The setters only act on a change, so the default values are pushed into the views
        // explicitly before the listeners are wired.
        applyEditSaveButtonLabel()
        applyTextSize()
        applyFontStyle()
        applyGravity()
        applyBackgroundAlpha()

        binding.textOverlayEditSaveButton.setOnClickListener {
            toggleEditMode()
        }
        // User-only listener: applyTextSize also writes the slider progress, and reacting to that
        // would feed back into the setter.
        binding.textOverlayTextSizeSlider.setOnSeekBarChangeByUserListener {
            textSize = it
        }
        binding.textOverlayFontNormal.setOnClickListener {
            fontStyle = Typeface.NORMAL
        }
        binding.textOverlayFontBold.setOnClickListener {
            fontStyle = Typeface.BOLD
        }
        binding.textOverlayPlacementStart.setOnClickListener {
            gravity = Gravity.START
        }
        binding.textOverlayPlacementEnd.setOnClickListener {
            gravity = Gravity.END
        }
        binding.textOverlayAlphaSlider.setOnSeekBarChangeByUserListener {
            // Slider progress is read as a percent, so 50 gives alpha 0.5.
            backgroundAlpha = it / 100f
        }
        binding.textOverlayScrollRoot.setOnClickListener {
            onScrollRootClickCallback?.invoke()
        }
    }

    /**
     * The text is not part of the saved settings; it only passes through to the text view.
     */
    var text: CharSequence
        get() = binding.textOverlayValue.text
        set(value) {
            binding.textOverlayValue.text = value
        }

    /** 宿主可掛接，切換編輯模式時呼叫 */
    var onEditModeChangeCallback: ((inEditMode: Boolean) -> Unit)? = null

    /** 宿主可掛接，點擊捲動區根部時呼叫 */
    var onScrollRootClickCallback: (() -> Unit)? = null

    /**
     * The old collection is cancelled first. A new one starts at once only if the view is
     * attached; otherwise onAttachedToWindow starts it. Passing null just stops observing.
     */
    fun setPreferencesPresenter(presenter: TextOverlayPreferencesPresenter?) {
        this.preferencesPresenter = presenter
        observePreferencesJob?.cancel()
        observePreferencesJob = null

        presenter?.let { presenter ->
            coroutineScope?.let { scope ->
                observePreferencesPresenterState(presenter, scope)
            }
        }
    }

    private fun toggleEditMode() {
        // Edit mode is derived from the panel's visibility rather than a separate flag, so the
        // panel and the text always swap together.
        val opening = binding.textOverlaySetting.visibility != View.VISIBLE
        binding.textOverlaySetting.visibility = if (opening) View.VISIBLE else View.GONE
        binding.textOverlayValue.visibility = if (opening) View.GONE else View.VISIBLE
        applyEditSaveButtonLabel()
        // The host callback runs before the save intent is sent.
        onEditModeChangeCallback?.invoke(opening)
        // Settings are saved only when leaving edit mode. Changes made while editing already show
        // live through the setters.
        if (!opening) {
            preferencesPresenter?.onViewIntent(
                ViewIntent.SavePreferences(
                    TextOverlayPreferences.Model(
                        textSize = textSize,
                        fontStyle = fontStyle.typefaceToFontStyle(),
                        textAreaAlignment = gravity.gravityToAlignment(),
                        backgroundAlpha = backgroundAlpha,
                    )
                )
            )
        }
    }

    /**
     * Reads the panel visibility, so it must run after that visibility is updated.
     */
    private fun applyEditSaveButtonLabel() {
        binding.textOverlayEditSaveButton.setText(
            if (binding.textOverlaySetting.visibility == View.VISIBLE) {
                R.string.button_save
            } else {
                R.string.button_edit
            }
        )
    }

    private fun applyTextSize() {
        // Applied in sp, so the size follows the user's font scale.
        binding.textOverlayValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
        binding.textOverlayTextSizeSlider.progress = textSize
        binding.textOverlayTextSizeValue.text = textSize.formatTextSize()
    }

    private fun applyFontStyle() {
        // The face is always monospace; only the style varies.
        binding.textOverlayValue.setTypeface(Typeface.MONOSPACE, fontStyle)
        val isBold = fontStyle == Typeface.BOLD || fontStyle == Typeface.BOLD_ITALIC
        binding.textOverlayFontNormal.isSelected = !isBold
        binding.textOverlayFontBold.isSelected = isBold
    }

    private fun applyGravity() {
        // The scroll view must be a direct child of a FrameLayout, or this cast throws. The
        // qualified this is needed because a bare gravity inside apply refers to the params' own
        // field.
        overlayArea.layoutParams = (overlayArea.layoutParams as LayoutParams).apply {
            gravity = this@TextOverlayView.gravity
        }
        // The button sits in a LinearLayout, so its own params align it to the same side.
        binding.textOverlayEditSaveButton.layoutParams =
            (binding.textOverlayEditSaveButton.layoutParams as LinearLayout.LayoutParams).apply {
                gravity = this@TextOverlayView.gravity
            }
        // Any gravity other than START or END leaves both placement buttons as they were.
        when (gravity) {
            Gravity.START -> {
                binding.textOverlayPlacementStart.isSelected = true
                binding.textOverlayPlacementEnd.isSelected = false
            }
            Gravity.END -> {
                binding.textOverlayPlacementStart.isSelected = false
                binding.textOverlayPlacementEnd.isSelected = true
            }
        }
    }

    private fun applyBackgroundAlpha() {
        // Black keeps its RGB and takes the fraction as its alpha, so 0 gives fully clear and 1
        // fully opaque.
        val resolvedColor = Color.BLACK.copyIntColor(backgroundAlpha)
        binding.textOverlayScrollView.setBackgroundColor(resolvedColor)
        // Truncates the value, so 0.5 shows as 50.
        val percent = (backgroundAlpha * 100).toInt()
        binding.textOverlayAlphaSlider.progress = percent
        binding.textOverlayAlphaValue.text = percent.formatPercent()
    }

    override fun onAttachedToWindow() {
        // The SupervisorJob keeps one failed child from cancelling the scope. Main.immediate lets
        // collection start without a dispatch when this is already on the main thread.
        coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        preferencesPresenter?.let { presenter ->
            coroutineScope?.let { scope -> observePreferencesPresenterState(presenter, scope) }
        }.also {
            super.onAttachedToWindow()
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling the scope also cancels the collection job, so only the reference needs
        // clearing.
        coroutineScope?.cancel()
        coroutineScope = null
        observePreferencesJob = null
        super.onDetachedFromWindow()
    }

    private fun observePreferencesPresenterState(
        presenter: TextOverlayPreferencesPresenter,
        coroutineScope: CoroutineScope
    ) {
        // A state flow hands its current value to each new collector first, so the view resyncs to
        // the stored settings each time observation starts.
        observePreferencesJob = presenter.stateFlow
            .onEach { model -> applyTextOverlayPreferences(model) }
            .launchIn(coroutineScope)
    }

    private fun applyTextOverlayPreferences(preferences: TextOverlayPreferences.Model) {
        // The setters clamp out-of-range stored values, and an echo of the last save causes no
        // redraw.
        textSize = preferences.textSize
        fontStyle = preferences.fontStyle.fontStyleToTypeface()
        gravity = preferences.textAreaAlignment.alignmentToGravity()
        backgroundAlpha = preferences.backgroundAlpha
    }
}

private const val MinTextSize = 6 // sp
private const val MaxTextSize = 48 // sp
private const val DefaultTextSize = 14 // sp

/**
 * The when is exhaustive over the enum, so a new constant fails to compile until it is mapped
 * here.
 */
fun TextOverlayPreferences.Model.FontStyle.fontStyleToTypeface(): Int =
	when (this) {
		TextOverlayPreferences.Model.FontStyle.Normal -> Typeface.NORMAL
		TextOverlayPreferences.Model.FontStyle.Bold -> Typeface.BOLD
	}

fun TextOverlayPreferences.Model.Alignment.alignmentToGravity(): Int =
	when (this) {
		TextOverlayPreferences.Model.Alignment.Start -> Gravity.START
		TextOverlayPreferences.Model.Alignment.End -> Gravity.END
	}

@SuppressLint("RtlHardcoded")
fun Int.typefaceToFontStyle(): TextOverlayPreferences.Model.FontStyle =
	when (this) {
		// Italic alone, such as Typeface.ITALIC, falls to Normal, so italic is not kept in the
		// saved model.
		Typeface.BOLD,
		Typeface.BOLD_ITALIC -> TextOverlayPreferences.Model.FontStyle.Bold
		else -> TextOverlayPreferences.Model.FontStyle.Normal
	}

@SuppressLint("RtlHardcoded")
fun Int.gravityToAlignment(): TextOverlayPreferences.Model.Alignment =
	when (this) {
		// Only END maps to End; START and any other value, such as Gravity.LEFT, become Start.
		Gravity.END -> TextOverlayPreferences.Model.Alignment.End
		else -> TextOverlayPreferences.Model.Alignment.Start
	}

fun SeekBar.setOnSeekBarChangeByUserListener(
	onProgressChanged: (progress: Int) -> Unit,
) {
	// Sets the bar's single listener, replacing any listener set before.
	setOnSeekBarChangeListener(
		object : SeekBar.OnSeekBarChangeListener {
			override fun onProgressChanged(
				seekBar: SeekBar?,
				progress: Int,
				fromUser: Boolean,
			) {
				// Programmatic progress changes report fromUser false and are dropped.
				if (fromUser) {
					onProgressChanged.invoke(progress)
				}
			}

			override fun onStartTrackingTouch(seekBar: SeekBar?) {}
			override fun onStopTrackingTouch(seekBar: SeekBar) {}
		},
	)
}

/**
 * For example, 50 gives "50%", and below, 14 gives "14sp".
 */
fun Int.formatPercent(): String = "$this%"
fun Int.formatTextSize(): String = "${this}sp"

@ColorInt
fun Int.copyIntColor(
	@FloatRange(from = 0.0, to = 1.0) alpha: Float,
): Int {
	// Keeps the RGB bits and drops the old alpha. For example, Color.BLACK masks to 0, and alpha
	// 0.5 gives 127 (127.5 truncated), which is shifted to 0x7F000000.
	val baseColor = this and 0x00_FF_FF_FF
	val alphaInt = (alpha * 255).toInt()
	val finalColor = baseColor or (alphaInt shl 24)
	return finalColor
}
