/*
 * Subclasses TextureView without adding behaviour, handing its context straight to the parent.
 */
package com.pelriza.searchlight.video_access.grid

import android.content.Context
import android.view.TextureView

class GridSurfaceView(context: Context) : TextureView(context)
