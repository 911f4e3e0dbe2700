/*
 * Works out the height of a single grid cell for a GridViewInterface and holds the RxJava
 * subscriptions its fragment owns. init shows the loader and waits briefly. It then divides the
 * display height left over after uiHeight and the given views by the row count. On the main thread
 * it hides the loader, shows the grid and hands the height to the callback; on error it hides the
 * loader and shows the grid without calling the callback.
 */
package com.pelriza.searchlight.video_access.grid

import android.graphics.Point
import android.view.View
import com.pelriza.searchlight.extensions.isTablet
import com.pelriza.searchlight.relays.OrientationEventBus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Presenter for a grid fragment
 */
class GridPresenter(private val viewInterface: GridViewInterface) {

    /**
     * [CompositeDisposable] holding fragment sub-components
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Add new [Disposable]
     */
    fun add(disposable: Disposable) {
        // Disposables added from outside, such as the fragment's orientation subscription, are
        // disposed by clear together with the presenter's own.
        compositeDisposable.add(disposable)
    }

    /**
     * Shows the loader, calculates grid height and then hides the loader. Appropriate callbacks
     * to setup functionality should be performed in [onNext]
     */
    fun init(onNext: Consumer<Int>, views: Array<View>, uiHeight: Int, rowCount: Int) {
        viewInterface.showLoader()

        viewInterface.ctx().let {
            compositeDisposable.add(
                calculateCellHeightDelayed(views, uiHeight, rowCount)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        viewInterface.hideLoader()
                        viewInterface.showGrid()
                        Timber.i("Fragment - calculated cell height is: $it")
                        onNext.accept(it)
                    },
                        {
                            Timber.e(it, "Failed to setup grid!")
                            viewInterface.hideLoader()
                            viewInterface.showGrid()
                        })
            )
        }
    }

    /**
     * Puts a small delay before calculating the height
     */
    private fun calculateCellHeightDelayed(views: Array<View>, uiHeight: Int, rowCount: Int): Observable<Int> {
        // delay emits on RxJava's computation scheduler by default, so the measurement runs there;
        // init then delivers the result on the main thread.
        return Observable.just(Unit)
            .delay(500, TimeUnit.MILLISECONDS)
            .flatMap { Observable.fromCallable { calculateAvailableArea(views, uiHeight, rowCount) } }
    }

    /**
     * Clears [compositeDisposable]
     */
    fun clear() {
        // clear disposes the current subscriptions but leaves the container open, so later add
        // calls still take effect.
        compositeDisposable.clear()
    }

    private fun calculateAvailableArea(views: Array<View>, uiHeight: Int, rowCount: Int): Int {
        val screenSize = Point()
        // Without an activity, window or display, screenSize stays at 0, 0 and the height becomes
        // (0 - uiHeight - sum) / rowCount.
        viewInterface.act()?.window?.windowManager?.defaultDisplay?.getSize(screenSize)
        Timber.i("Fragment screen size, width: ${screenSize.x}, height: ${screenSize.y}")

        var sum = 0
        for (view in views) {
            sum += view.height
        }
        Timber.i("Views sum height: $sum")

        val rvHeight = screenSize.y - uiHeight - sum

        val isLandscape = viewInterface.ctx()?.isTablet() == true && OrientationEventBus.isLandscape()

        // Integer division: a 1920 px tall screen, uiHeight 200 and no views over 4 rows gives
        // 1720 / 4 = 430. A rowCount of 0 throws, and the exception reaches init's error handler.
        val calculatedUiHeight = rvHeight / rowCount
        Timber.i("Fragment rvHeight: $rvHeight, uiHeight: $calculatedUiHeight")

        return calculatedUiHeight;
    }
}
