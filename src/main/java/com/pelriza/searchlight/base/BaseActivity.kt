/*
 * Base activity that sets up shared screen behaviour: it switches to fullscreen, picks the
 * requested orientation from the system auto-rotate setting, and moves the dashboard toolbar and
 * header around the status bar and display cutout on each configuration change. onResume registers
 * a cellular network callback, the presenter's error subscription and an auto-rotate settings
 * observer, and onPause undoes each one, so they are active only between those two calls.
 * Orientation changes are published on OrientationEventBus after the layout has been adjusted.
 * Touches outside a focused text field clear its focus and hide the keyboard.
 */
package com.pelriza.searchlight.base

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.view.DisplayCutout
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import com.pelriza.searchlight.R
import com.pelriza.searchlight.dashboard.DashboardActivity
import com.pelriza.searchlight.dialog.LoaderDialog
import com.pelriza.searchlight.error_handling.ErrorEventBus
import com.pelriza.searchlight.extensions.isTablet
import com.pelriza.searchlight.relays.OrientationEventBus
import com.pelriza.searchlight.searchlight.archiver.SearchlightFragment
import com.pelriza.searchlight.userprefs.UserPreferencesHelper

import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

open class BaseActivity : AppCompatActivity(), BaseViewInterface {

    /**
     * Created in onCreate; onResume, onPause and onDestroy all use it, so none of them can run
     * before onCreate.
     */
    private lateinit var presenter: BasePresenter

    companion object {
        /**
         * Held in the companion, so every instance shares it and a cutout found by one activity is
         * still used by the next; it stays null until adjustToolbarHeightAndPaddingPerOrientation
         * reads one.
         */
        var cutout: DisplayCutout? = null
    }

    /**
     * Fires when the system auto-rotate setting changes and recomputes the requested orientation.
     * While a fragment is shown, its video mode is passed in so adjustOrientation can allow
     * rotation for modes outside its portrait list.
     */
    private val rotationObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            val fragment = (activity() as DashboardActivity).fragment
            requestedOrientation =
                if (fragment != null) {
                    adjustOrientation((fragment as SearchlightFragment).videoMode)
                } else {
                    adjustOrientation()
                }
        }
    }
    private val wasPaused: AtomicBoolean = AtomicBoolean(false)

    private var networkCallbackRegistered = false

    /**
     * Runs when a network matching the cellular request becomes available, but it checks the
     * active network rather than the one passed in. The warning goes to ErrorEventBus only when
     * that network is metered and the user has neither opted out nor already seen the warning.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val isActiveNetworkMetered = cm.isActiveNetworkMetered

            val dontBotherMeteredConnection = UserPreferencesHelper.retrieveDontBotherMeteredConnection(applicationContext)
            val meteredConnWarningShown = UserPreferencesHelper.retrieveMeteredConnWarningShown(applicationContext)

            if (isActiveNetworkMetered && !dontBotherMeteredConnection && !meteredConnWarningShown) {
                ErrorEventBus.INSTANCE.onNext(Throwable(applicationContext.getString(R.string.metered_connection_warning)))
            }
        }
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Timber.d("Connected to Background Auth Service.")
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Timber.d("Disconnected from Background Auth Service.")
        }
    }

    /**
     * The initial orientation uses the NO_VIDEO default, and the presenter is created before init
     * applies the fullscreen flags.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        requestedOrientation = adjustOrientation()
        presenter = BasePresenter(this)

        init()
    }

    override fun onResume() {
        super.onResume()
        // Below Android 11, each resume resets systemUiVisibility to 0, which clears any flags set
        // elsewhere.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Timber.d("Below android 11, forcing System UI visibility.")
            window.decorView.systemUiVisibility = 0
        }
        Timber.d("Setting up orientation to: " + resources.configuration.orientation)
        // Gives OrientationEventBus listeners a starting value before any configuration change is
        // published.
        OrientationEventBus.lastOrientation = resources.configuration.orientation

        // Registration is recorded so the unregister in onPause pairs with it even if the
        // preference changes while resumed.
        if (!UserPreferencesHelper.retrieveDontBotherMeteredConnection(this)) {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // Only cellular transports are requested, so a Wi-Fi connection never triggers the
            // metered check.
            val builder = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback)
            networkCallbackRegistered = true
        }
        presenter.subscribeErrorEventBus()
        // Paired with unregisterAccelerometerRotationObserver in onPause.
        registerAccelerometerRotationObserver()
    }

    /**
     * Acts only on a finger-down while an EditText has focus. A touch outside the field's
     * on-screen rectangle clears focus and hides the keyboard, and a touch inside shows it. The
     * event always continues to the normal dispatch.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view is EditText) {
                val outRect = Rect()
                view.getGlobalVisibleRect(outRect)
                // rawX and rawY are screen coordinates, which matches the global visible
                // rectangle.
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    view.clearFocus()
                    hideKeyboard(view)
                } else {
                    showKeyboard(view)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The layout is adjusted first and the orientation is published from the completion
        // callback, so subscribers see the toolbar already resized.
        adjustToolbarHeightAndPaddingPerOrientation(newConfig.orientation) {
                Timber.d("Setting up new configuration, orientation is: " + newConfig.orientation)
                OrientationEventBus.lastOrientation = newConfig.orientation
                OrientationEventBus.instance.onNext(newConfig.orientation)
        }
    }

    override fun context(): Context {
        return this
    }

    override fun hideLoader() {
        LoaderDialog.dismissDialog()
    }

    override fun activity(): FragmentActivity {
        return this
    }

    override fun showLoader() {
        LoaderDialog.showDialog(supportFragmentManager)
    }

    fun registerAccelerometerRotationObserver() {
        contentResolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
            true, rotationObserver)
    }

    fun unregisterAccelerometerRotationObserver() {
        contentResolver.unregisterContentObserver(rotationObserver)
    }

    /**
     * Only a DashboardActivity has its toolbar and header changed; any other subclass just
     * refreshes the cutout. onCompleted is called synchronously at the end in every case.
     */
    fun adjustToolbarHeightAndPaddingPerOrientation(orientation: Int, onCompleted: ()-> Unit) {
        var currentVersionSupported = false

        // True on Android 11 (API 30) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            currentVersionSupported = true
        }

        // A previously found cutout is kept when the insets report none.
        window.decorView.rootWindowInsets.displayCutout?.let {
            cutout = it
            Timber.d("Cutout present $cutout")
        } ?: Timber.d("Cutout access unavailable: $cutout or not above or equal A11 $currentVersionSupported")


        if (this is DashboardActivity) {
            val activity: DashboardActivity = this

            // In landscape the toolbar height wraps its content and the status bar height is taken
            // from the visible frame's top. On Android 11 and above, the top padding equals that
            // height unless the device is a tablet with a known cutout; below Android 11 the
            // padding is always zero.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val windowFrame = Rect(0, 0, 0, 0)
                activity.window?.decorView?.getWindowVisibleDisplayFrame(windowFrame)

                val toolbar = activity.toolbar()
                toolbar?.let {
                    val mainDivider = toolbar.layoutParams
                    mainDivider.height = ViewGroup.LayoutParams.WRAP_CONTENT

                    val statusBar = windowFrame.top

                    if (cutout == null && currentVersionSupported) {
                        it.setPadding(0, statusBar, 0, 0)
                    } else if (!isTablet() && currentVersionSupported) {
                        it.setPadding(0, statusBar, 0, 0)
                    } else it.setPadding(0, 0, 0, 0)

                    toolbar.layoutParams = mainDivider

                    // On a phone with a known cutout, the header is pushed down by the same top
                    // inset.
                    activity.header()?.let { divider ->
                        if (cutout != null && !isTablet()) {
                            divider.layoutParams =
                                (divider.layoutParams as ViewGroup.MarginLayoutParams).apply {
                                    topMargin = windowFrame.top
                                }
                        }
                    }
                }
            } else {
                val windowFrame = Rect(0, 0, 0, 0)
                activity.window?.decorView?.getWindowVisibleDisplayFrame(windowFrame)
                val toolbar = activity.toolbar()

                toolbar?.let {
                    val params = toolbar.layoutParams as ViewGroup.MarginLayoutParams
                    var statusBar: Int

                    // On Android 11 and above with no known cutout, the toolbar is padded by the
                    // frame top and its height grows by the same amount. For example, a
                    // toolbar_height of 56px with a 24px frame top gives a height of 80 and a top
                    // padding of 24. Otherwise the height is just toolbar_height with no padding;
                    // the first statusBar value only feeds the padding.
                    if (cutout == null && currentVersionSupported) {
                        statusBar = windowFrame.top
                        it.setPadding(0, statusBar, 0, 0)
                        statusBar =
                            activity.resources.getDimension(R.dimen.toolbar_height)
                                .toInt() + windowFrame.top
                    } else {
                        statusBar = activity.resources.getDimension(R.dimen.toolbar_height)
                            .toInt()
                        it.setPadding(0, 0, 0, 0)
                    }
                    params.height = statusBar
                    it.layoutParams = params

                    // When a cutout is known, any top margin set in landscape is cleared.
                    activity.header()?.let { divider ->
                        if (cutout != null) {
                            divider.layoutParams =
                                (divider.layoutParams as ViewGroup.MarginLayoutParams).apply {
                                    topMargin = 0
                                }
                        }
                    }
                }
            }
        }
        onCompleted()
    }

    private fun hideKeyboard(view: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun showKeyboard(view: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, 0)
    }

    /**
     * The flag and mask are the same value, so only the fullscreen bit is changed.
     */
    private fun init() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Returns a value for requestedOrientation without applying it. With auto-rotate off (any
     * value other than 1, and 0 if the setting is missing) it returns LOCKED. With auto-rotate on,
     * tablets get SENSOR, while phones get SENSOR only for a video mode other than GRID_VIDEO,
     * NO_VIDEO and SEARCHLIGHT_VIDEO, and PORTRAIT otherwise. For example, a phone with
     * auto-rotate on and the default NO_VIDEO gets PORTRAIT.
     */
    fun adjustOrientation(videoMode: SearchlightFragment.VideoMode = SearchlightFragment.VideoMode.NO_VIDEO): Int {
        val autoRotate : Int = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        val requestedOrientation: Int

        if (autoRotate == 1) {
            Timber.i("Adjusting device orientation.")
            requestedOrientation = if (isTablet() || (videoMode != SearchlightFragment.VideoMode.GRID_VIDEO
                    && videoMode != SearchlightFragment.VideoMode.NO_VIDEO
                    && videoMode != SearchlightFragment.VideoMode.SEARCHLIGHT_VIDEO)) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } else {
            Timber.w("Blocking device orientation.")
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }

        return requestedOrientation
    }

    override fun onPause() {
        wasPaused.set(true)
        // The flag check avoids unregistering a callback that was never registered, which
        // ConnectivityManager rejects with an exception.
        if (networkCallbackRegistered) {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(networkCallback)
            networkCallbackRegistered = false
        }
        presenter.clearErrorDisposable()
        unregisterAccelerometerRotationObserver()

        super.onPause()
    }

    override fun onDestroy() {
        presenter.clear()
        super.onDestroy()
    }
}
