/*
 * Supplies the surface lifecycle and drawing that a hardware window would give TextureView and
 * SurfaceView, since Robolectric draws in software. PostedFrames is the shared store: a lock makes
 * a fresh bitmap canvas of the view's size, a post makes that bitmap the frame the view draws, and
 * count tracks posts. HostSurfaces walks the view tree on each update, handing surfaces to newly
 * shown views and taking them back from views that have left. runMainLooper and descendants are
 * helpers for the loop that drives these updates.
 */
package com.pelriza.searchlight.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowView

/**
 * The host's renderer for TextureView. Robolectric draws in software, where a TextureView has no surface to lock;
 * this hands out a canvas over a bitmap of the view's size, keeps what is posted and draws it with the view.
 */
@Implements(TextureView::class)
class HostTextureView : ShadowView() {
    /**
     * Built on first use, once realView is set on the shadow.
     */
    private val posted by lazy { PostedFrames(realView) }

    /** Frames posted so far. */
    val frames get() = posted.count

    /**
     * Both lock overloads ignore the dirty rectangle and return a new whole-view canvas, or null
     * while the view has no size.
     */
    @Implementation
    protected fun lockCanvas(): Canvas? = posted.lock()

    @Implementation
    protected fun lockCanvas(dirty: Rect?): Canvas? = posted.lock()

    @Implementation
    protected fun unlockCanvasAndPost(canvas: Canvas) = posted.post()

    @Implementation
    override fun draw(canvas: Canvas) = posted.draw(canvas)
}

/** A view's frames as the host's renderer keeps them: a canvas over a bitmap of the view's size, the last posted. */
class PostedFrames(private val view: View) {
    /**
     * drawing is the bitmap from the latest lock. posted is the last one posted, and it is what
     * draw shows.
     */
    private var drawing: Bitmap? = null
    private var posted: Bitmap? = null

    var count = 0
        private set

    fun lock(): Canvas? {
        // A view with zero width or height gets null, the way a surface that cannot be locked
        // does, and callers must handle that.
        if (view.width == 0 || view.height == 0) return null
        return Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { drawing = it })
    }

    fun post() {
        // count rises on every post, even one with no lock since the last post, which posts the
        // same bitmap again.
        posted = drawing
        count++
    }

    fun draw(canvas: Canvas) {
        // Drawn at the origin without scaling. Nothing is drawn before the first post, and a
        // bitmap made before a resize keeps its old size.
        posted?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }
}

/**
 * The other half of the host's renderer: a hardware-drawn window hands each shown, laid-out TextureView and
 * SurfaceView a surface and takes it back when the view leaves; Robolectric draws in software and never does.
 * A TextureView's surface goes the moment the view detaches, even when it is added back in the same layout pass,
 * as a RecyclerView does with the views of recycled holders.
 */
class HostSurfaces {
    /**
     * given maps each TextureView to the SurfaceTexture handed to it. created holds the
     * SurfaceViews whose callbacks have been told of a surface.
     */
    private val given = mutableMapOf<TextureView, SurfaceTexture>()
    private val created = mutableSetOf<SurfaceView>()
    /**
     * One listener is shared by all TextureViews and removes itself on detach, so a view that is
     * added back gets a new surface on the next update.
     */
    private val detached = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {}

        override fun onViewDetachedFromWindow(view: View) {
            view.removeOnAttachStateChangeListener(this)
            given.remove(view)?.let { (view as TextureView).surfaceTextureListener?.onSurfaceTextureDestroyed(it) }
        }
    }

    /**
     * SurfaceViews that are no longer attached lose their surfaces first, then shown views get
     * theirs. For example, a TextureView detached and reattached in one pass loses its surface in
     * the listener at once, and if it is still shown, gets a new SurfaceTexture here.
     */
    fun update(root: View) {
        created.filter { !it.isAttachedToWindow }.forEach { view ->
            created.remove(view)
            callbacks(view).forEach { it.surfaceDestroyed(view.holder) }
        }
        // isShown requires the view and all its ancestors to be visible and attached. width > 0
        // skips views not yet laid out, but height is not checked.
        val shown = root.descendants().filter { it.isShown && it.width > 0 }
        shown.filterIsInstance<TextureView>().filter { it !in given }.forEach { view ->
            val surface = SurfaceTexture(0).also { given[view] = it }
            view.addOnAttachStateChangeListener(detached)
            view.surfaceTextureListener?.onSurfaceTextureAvailable(surface, view.width, view.height)
        }
        // created.add returns false for a view already in the set, so this filter both picks out
        // new SurfaceViews and records them. GLSurfaceView is left out.
        shown.filterIsInstance<SurfaceView>().filter { it !is GLSurfaceView && created.add(it) }.forEach { view ->
            callbacks(view).forEach {
                it.surfaceCreated(view.holder)
                // Each callback gets surfaceCreated and then surfaceChanged, with RGBA_8888 and
                // the view's size.
                it.surfaceChanged(view.holder, PixelFormat.RGBA_8888, view.width, view.height)
            }
        }
    }

    /** The window goes: every surface handed out is taken back. */
    fun release() {
        // Listeners are told before the collections are cleared. The detach listener stays on each
        // TextureView and finds nothing in given if the view detaches later.
        given.forEach { (view, surface) -> view.surfaceTextureListener?.onSurfaceTextureDestroyed(surface) }
        created.forEach { view -> callbacks(view).forEach { it.surfaceDestroyed(view.holder) } }
        given.clear()
        created.clear()
    }

    /**
     * Copied into a list, so a callback that adds or removes callbacks while being called does not
     * change the iteration.
     */
    private fun callbacks(view: SurfaceView) = Shadow.extract<ShadowSurfaceView>(view).fakeSurfaceHolder.callbacks.toList()
}

/**
 * Runs the main looper's due tasks, at most a thousand: an asynchronous decoder takes its input buffers back as soon
 * as it hands them out, on a device on the codec's own thread, here on the main looper, which would never be idle.
 */
fun runMainLooper() {
    // isIdle is checked before each task, and the cap of a thousand tasks ends the loop even when
    // tasks keep coming.
    val looper = shadowOf(Looper.getMainLooper())
    var tasks = 0
    while (!looper.isIdle && tasks++ < 1000) looper.runOneTask()
}

/**
 * Depth-first: the view itself comes first, then each child's subtree in child order.
 */
fun View.descendants(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).descendants() } else emptyList()
