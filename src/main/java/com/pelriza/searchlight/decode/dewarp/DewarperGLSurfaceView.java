/*
 * Renders a dewarped view of a fisheye camera frame with OpenGL ES 2.0. The renderer builds a
 * fixed triangle mesh once, takes each incoming frame as either one RGBA texture or three
 * luminance planes, and draws the mesh through a matrix built from the view's pan, tilt, zoom,
 * roll and mount. The outer view keeps the view state in public fields that onDrawFrame reads on
 * each frame. drawView clamps those fields for the current mount and orientation, then requests a
 * render, because frames are drawn only on demand. onSurfaceCreated must run before any texture
 * upload, since it compiles the program, fills the mesh buffers and reads the texture size limit
 * that uploads are checked against.
 */
package com.pelriza.searchlight.decode.dewarp;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.quabera.ogsdk.util.FisheyeConfig;
import com.quabera.ogsdk.util.GridMesh;
import com.quabera.ogsdk.util.ProjectionMatrix;
import com.quabera.ogsdk.util.TechProtect;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import timber.log.Timber;

/**
 * Public fields are written by callers and read by the renderer's onDrawFrame on the GL thread. A
 * change appears only after a render is requested, which drawView does.
 */
public class DewarperGLSurfaceView extends GLSurfaceView
{
	/**
	 * Selects both the rotation sequence in onDrawFrame and the tilt and zoom ranges in drawView.
	 * Its ordinal is also tested in goToDefaultPosition.
	 */
	public OG_CameraMount cameraMount = OG_CameraMount.eOGMount_Ceiling;
	
	/**
	 * Set to true at the end of onSurfaceCreated, once the program, mesh, renderbuffer and texture
	 * objects exist.
	 */
	public boolean	ready	= false;
	
	/**
	 * Receives the Y plane, stride and size of each YUV frame before the frame is forwarded to the
	 * renderer.
	 */
	private final TechProtect techProtect;
	
	/**
	 * Angles in degrees, passed to the rotate calls in onDrawFrame. zoom goes straight into
	 * frustrum. drawView pins tilt and zoom but leaves pan unpinned.
	 */
	public double pan		= 0.0;
	public double tilt		= 0.0;
	public double zoom		= 180.0;
	
	/**
	 * Stored view that goToDefaultPosition copies from or into. The default zoom of 180 is above
	 * every limit drawView uses (85, 110, 130 or 90), so the first drawView pulls it down, for
	 * example to 85 for a ceiling mount when orientation is neither 2 nor 3.
	 */
	public double defaultPan	= 0.0;
	public double defaultTilt	= 0.0;
	public double defaultZoom	= 180.0;
	
	/**
	 * Roll is the first rotation for all three mounts. wallAngle is used only for the wall mount,
	 * where the X rotation is wallAngle - 90, so a wallAngle of 90 turns that step into a zero
	 * rotation.
	 */
	public double roll		= 0.0;
	public double wallAngle = 0.0;
	/**
	 * Sent to u_textureScale. The shader divides each coordinate's offset from the centre by it,
	 * so at 0.5 a vertical coordinate of 0.75 maps to (0.25 / 0.5) + 0.5 = 1.0, the image edge.
	 * The picture therefore shows at half size with black around it.
	 */
	public double textureScale = 1.0;

	private final DewarperRenderer mDewarperRenderer;
	
	/**
	 * Supplies orientation() to drawView. Only the third constructor sets it, so with the other
	 * two it must be assigned before drawView runs.
	 */
	public DewarperOrientationContract dewarperOrientationContract;
	
	/**
	 * Chooses the direction of goToDefaultPosition(true). When true, the current view is copied
	 * into the defaults; when false, the defaults are copied into the current view.
	 */
	public boolean isSavedView = false;
	
	/**
	 * Holds all GL state and runs its callbacks on the GL thread. Its upload methods issue GL
	 * calls directly, so they need the view's GL context to be current, for example by running
	 * inside queueEvent.
	 */
	private class DewarperRenderer implements GLSurfaceView.Renderer {
        // Projection data
        private FloatBuffer 	mVertices;
        /**
         * Direct native-order buffers filled once by generateVertices. Positions use 3 floats per
         * vertex and texture coordinates use 2, with 3 vertices per triangle in both.
         */
        private FloatBuffer     mTextureCoords;
        /**
         * Triangle count from the mesh. The draw call uses 3 times this many vertices, so 2000
         * triangles draw 6000 vertices.
         */
        private int             mNumTriangles;
        /**
         * Fixed at false, so the clear colour is black, drawing uses GL_TRIANGLES and
         * createTextureObjects always builds its textures.
         */
        private final boolean 	mDrawWireframe = false;
        
        /**
         * Stays -1 until initializeDewarper reads GL_MAX_TEXTURE_SIZE. While it is -1, any
         * non-negative height fails the height test, so every upload returns early.
         */
        private int             maxTextureSize = -1;
        
        // Rendering data
        private int 			mProgram;
        
        /**
         * Width and height reported by the renderbuffer that was allocated at the view's size.
         * frustrum receives them on each frame.
         */
        private int             backingWidth;
        private int             backingHeight;
        
        // Location of shader attributes & uniforms
        private int             a_positionHandle;
        private int				a_textureCoordsHandle;
        private int				u_mvpHandle;
        private int				u_verticalOffset;
        private int				u_dewarperTextureHandle;
        private int             u_dewarperYTextureHandle;
        private int             u_dewarperUTextureHandle;
        private int             u_dewarperVTextureHandle;
        private int             u_usingYUVHandle;
        private int             u_yTextureScaleAdjustmentHandle;
        private int             u_uTextureScaleAdjustmentHandle;
        private int             u_vTextureScaleAdjustmentHandle;
        private int             u_aspectRatioHandle;
        private int             u_textureScaleHandle;

		/**
		 * Texture names for units 0 to 3, in the order RGBA, Y, U, V, matching the sampler units
		 * set in initializeDewarper. Each is -1 until glGenTextures fills the array.
		 */
		private final int[]		dewarperTextureName = new int[]{ -1, -1, -1, -1 };
        /**
         * Current renderbuffer name. deleteFramebufferObjects sets it to -1 after deleting the
         * renderbuffer.
         */
        private final int[]		viewRenderbufferName = new int[1];
        
        /**
         * Chooses the shader branch on each frame and is set by the upload method that ran last.
         * The YUV method sets it even when it then rejects the frame.
         */
        boolean usingYUVTexture = false;
        
        /**
         * Width over height of the uploaded region, so 1920 by 1080 gives 1.777. The shader
         * multiplies textureScale by this value for x, so a wide picture keeps its proportions on
         * the mesh's square texture coordinates.
         */
        private double			aspectRatio;
        /**
         * Fraction of each YUV texture's width that holds picture data. For example, a 1280-pixel
         * width in 1536-byte Y rows gives 0.8333. The shader scales x by this value and paints
         * anything beyond it black.
         */
        private double			yTextureScaleAdjustment = 1.0;
        private double			uTextureScaleAdjustment = 1.0;
        private double			vTextureScaleAdjustment = 1.0;
        
        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig eglConfig) {
            GLES20.glGetString(GLES20.GL_EXTENSIONS);
            
            // Order matters here. initializeDewarper binds the program and reads the texture
            // limit, and createFramebufferObjects binds framebuffer 0, which createTextureObjects
            // checks before it uploads its placeholder images.
            initializeDewarper();
            createFramebufferObjects();
            createTextureObjects();
            
            ready = true;
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
        	// Replaces the renderbuffer so that backingWidth and backingHeight follow the new
        	// size. That size is read from the view's getWidth and getHeight.
        	deleteFramebufferObjects();
        	createFramebufferObjects();
        	
        	// Set the viewport to match the resized surface.
            GLES20.glViewport(0, 0, width, height);
        }
       
        @Override
        public void onDrawFrame(GL10 unused) {
            
            // Reset the buffers
            ((Buffer) mVertices).clear();
            ((Buffer) mTextureCoords).clear();
            
            GLES20.glCullFace( GLES20.GL_BACK );
            checkOpenGLError();
            
	        // With wireframe off, the frame is cleared to opaque black.
	        float clearColor = (mDrawWireframe ? 0.5f : 0.0f);
	        GLES20.glClearColor( clearColor, clearColor, clearColor, 1.0f );
	        checkOpenGLError();
	        
	        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
	        checkOpenGLError();
	        
	        // On the RGB path the three adjustment uniforms are sent as 1.0; the shader's RGB
	        // branch does not read them.
	        GLES20.glUniform1f(u_usingYUVHandle, (usingYUVTexture ? 1.0f : 0.0f));
            checkOpenGLError();
            
            GLES20.glUniform1f(u_yTextureScaleAdjustmentHandle, (usingYUVTexture ? (float)yTextureScaleAdjustment : 1.0f));
            checkOpenGLError();
            GLES20.glUniform1f(u_uTextureScaleAdjustmentHandle, (usingYUVTexture ? (float)uTextureScaleAdjustment : 1.0f));
            checkOpenGLError();
            GLES20.glUniform1f(u_vTextureScaleAdjustmentHandle, (usingYUVTexture ? (float)vTextureScaleAdjustment : 1.0f));
            checkOpenGLError();
            
            GLES20.glUniform1f(u_aspectRatioHandle, (float)aspectRatio);
            checkOpenGLError();
            GLES20.glUniform1f(u_textureScaleHandle, (float)textureScale);
            checkOpenGLError();
            
            // Set the scene center plane pitch, yaw, and roll
            ProjectionMatrix projection = new ProjectionMatrix();

            // The rotations apply in order, roll first and tilt last, so reordering them changes
            // the view. The ceiling mount takes the default branch, which negates tilt.
            switch (cameraMount) {
                // The wall mount inserts an X rotation of wallAngle - 90 between roll and pan.
                // With a wallAngle of 0, the scene tips by -90 degrees about X before it is
                // panned.
                case eOGMount_Wall:
                    projection.rotateZAxis(roll);
                    projection.rotateXAxis(wallAngle - 90.0);
                    projection.rotateZAxis(90.0 - pan);
                    projection.rotateXAxis(tilt);
                    break;
                // Same sequence as the ceiling mount, except that tilt keeps its sign.
                case eOGMount_Table:
                    projection.rotateZAxis(roll);
                    projection.rotateZAxis(90.0 - pan);
                    projection.rotateXAxis(tilt);
                    break;
                default:
                    projection.rotateZAxis(roll);
                    projection.rotateZAxis(90.0 - pan);
                    projection.rotateXAxis(-tilt);
                    break;
            }

            // Scale by -1 in the Z direction so that the left is left and up is up.
			// In this application, we're always talking about a
			// scene from the user perspective. The scene does
			// not change. Therefore, the invert matrix is constant.
			projection.scale(1.0, 1.0, -1.0);
			
			// Move the scene down the negative Z axis so that
			// the sphere is a reasonable distance away from the camera.
			// If it's at Z = 0, the camera is inside the sphere,
			// which makes the image very large and close to the user.  
			projection.translate(0.0, 0.0, -1.0);
			
			// Set the zoom and projection planes.
			projection.frustrum(zoom, 0.1f, 30.0, backingWidth, backingHeight);
            
            // Create a floatbuffer from a doublebuffer. OpenGL ES 2.0 does not support doubles.
            double[] matrix = projection.get();
            // Allocates 16 floats of 4 bytes each, in direct native-order storage. The loop copies
            // the values in the order get() returns them, and transpose is false, so that order
            // reaches the shader unchanged. clear() rewinds the buffer to position 0 before the
            // upload.
            ByteBuffer mvpByteBuffer = ByteBuffer.allocateDirect(16 * 4);
            mvpByteBuffer.order(ByteOrder.nativeOrder());
            FloatBuffer mvpFloatBuffer = mvpByteBuffer.asFloatBuffer();
            for (int i = 0; i < 16; i++) {
                mvpFloatBuffer.put((float) matrix[i]);
            }
            ((Buffer) mvpFloatBuffer).clear();
            
            // Set the projection matrix
            GLES20.glUniformMatrix4fv( u_mvpHandle, 1, false, mvpFloatBuffer );
            checkOpenGLError();

            // The offset is 0 on every frame, so the vertex shader's vertical shift changes
            // nothing.
            GLES20.glUniform1f( u_verticalOffset, 0.0f );
            checkOpenGLError();
            
            // Draw the geometry
			if (mDrawWireframe)
			{
	            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, 3 * mNumTriangles);
	            checkOpenGLError();
			}
            else
            {
            	// Draws the whole mesh as separate triangles of 3 vertices each, reading the
            	// attribute arrays that initializeDewarper bound once.
            	GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3 * mNumTriangles);
                checkOpenGLError();
            }
        }

        
        /**
         * Requires a capacity of exactly width × height × 4 bytes; a 1920 by 1080 frame needs
         * 8294400. The height must fit the texture limit. A width over the limit is cropped
         * equally on the left and right.
         */
        public void setNewRGBTextureBuffer(ByteBuffer pRGBFrameBuffer, int nTextureWidth, int nTextureHeight)
        {
        	if (pRGBFrameBuffer.capacity() != nTextureWidth * nTextureHeight * 4)
        	{
        		Timber.tag("DewarperRenderer").e("Error: buffer length / expected length: " + pRGBFrameBuffer.capacity() + " / " + (nTextureWidth * nTextureHeight * 4));
        		return;
        	}
        	
        	// Set only after the size check passes, so a rejected buffer leaves the previous mode
        	// unchanged.
        	usingYUVTexture = false;
        	
        	if (nTextureHeight > maxTextureSize)
        	{
        		Timber.tag("DewarperRenderer").e("Height (" + nTextureHeight + ") exceeds the maximum allowed texture size (" + maxTextureSize + ")");
				return;
        	}
			
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            checkOpenGLError();
		    // Bound on unit 0, which is the unit the u_dewarperTexture sampler reads.
		    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[0]);
		    checkOpenGLError();
	        
	        // Example with a width of 5000 and a limit of 4096: nDeadSpace is 452 pixels and each
	        // row is 20000 bytes. Row r is read from byte r × 20000 + 1808 for 4096 pixels, and
	        // aspectRatio becomes 4096 / height.
	        if (nTextureWidth > maxTextureSize)
	        {
	        	// Texture is too big, we need to crop it.
				int nDeadSpace = (nTextureWidth - maxTextureSize) / 2;
				int lineLengthInBytes = 4 * nTextureWidth;
				
				// Crop the texture image
				aspectRatio = (double)maxTextureSize / nTextureHeight;
				// Passing null data only allocates storage at the cropped size; the row loop then
				// fills it one row at a time.
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, maxTextureSize, nTextureHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
				checkOpenGLError();
				for (int nHeightIndex = 0; nHeightIndex < nTextureHeight; nHeightIndex++)
				{
					((Buffer) pRGBFrameBuffer).position(nHeightIndex * lineLengthInBytes + 4 * nDeadSpace);
					// slice() starts a new buffer at the current position, so each row upload
					// begins at that row's first kept pixel.
					GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, nHeightIndex, maxTextureSize, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pRGBFrameBuffer.slice());
				}
	            checkOpenGLError();
	        }
	        else
	        {
				// The whole buffer is uploaded from position 0, so the texture takes the frame's
				// own size.
				aspectRatio = (double)nTextureWidth / nTextureHeight;
				((Buffer) pRGBFrameBuffer).position(0);
	            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, nTextureWidth, nTextureHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pRGBFrameBuffer);
	            checkOpenGLError();
	        }
        }
        
        /**
         * Puts the Y plane on unit 1 at full size, and U and V on units 2 and 3 at half height. If
         * the width or any of the three strides exceeds the texture limit, the cropped path is
         * used.
         */
        public void setNewYUVTextureBufferWithType(OG_PixelFormat nPixelFormatType,
        										   int nTextureWidth, int nTextureHeight,
		                                           ByteBuffer pYFrameBuffer, int nYStride,
												   ByteBuffer pUFrameBuffer, int nUVStride,
												   ByteBuffer pVFrameBuffer, int nVStride)
		{
        	// Set before the height check, so a rejected frame still switches the shader to its
        	// YUV branch.
        	usingYUVTexture = true;
        	
        	if (nTextureHeight > maxTextureSize)
        	{
        		Timber.tag("DewarperRenderer").e("Height (" + nTextureHeight + ") exceeds the maximum allowed texture size (" + maxTextureSize + ")");
				return;
        	}
			
			boolean croppedTexture = false;
			
			// Any one of the width or the three strides being over the limit selects cropping. The
			// height was already checked above.
			if (nTextureWidth > maxTextureSize || nYStride > maxTextureSize || nUVStride > maxTextureSize || nVStride > maxTextureSize)
			{
				// Crop the picture to fit within maxTextureSize, or we won't be able to load it into the texture.
				croppedTexture = true;
        	}
			
			int nDeadSpace = 0;
			
			if (!croppedTexture)
			{
				// Uncropped textures are as wide as their strides, so the adjustments mark the
				// real picture. For example, a width of 1280 with a Y stride of 1536 gives 0.8333,
				// and a UV stride of 768 gives 1280 / 1536 = 0.8333.
				yTextureScaleAdjustment = (double)nTextureWidth / nYStride;
				uTextureScaleAdjustment = (double)nTextureWidth / (nUVStride * 2.0);
				vTextureScaleAdjustment = (double)nTextureWidth / (nVStride * 2.0);
				
				aspectRatio = (float)nTextureWidth / nTextureHeight;
			}
			else
			{
				// Texture is too big, we need to crop it.
				nDeadSpace = Math.max(0, (nTextureWidth - maxTextureSize) / 2);
				// Cropped textures are exactly maxTextureSize wide. A width that fits while a stride
				// does not leaves the stride's padding at the right, which the adjustment leaves out.
				yTextureScaleAdjustment = (double)Math.min(nTextureWidth, maxTextureSize) / maxTextureSize;
				// U and V share Y's value because their cropped textures are exactly half of
				// maxTextureSize wide. With a width of 5000, a stride of 5120 and a limit of 4096,
				// the dead space is 452 and the adjustment is 1.0. With a width of 3000 and a
				// stride of 4160, Math.max keeps the dead space at 0 and the adjustment is 3000 /
				// 4096 ≈ 0.732.
				uTextureScaleAdjustment = yTextureScaleAdjustment;
				vTextureScaleAdjustment = yTextureScaleAdjustment;
				
				aspectRatio = (float)Math.min(nTextureWidth, maxTextureSize) / nTextureHeight;
			}
			
			// Y Texture
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            checkOpenGLError();
		    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[1]);
		    checkOpenGLError();
		    
		    if (!croppedTexture)
		    {
		    	((Buffer) pYFrameBuffer).position(0);
			    // The uncropped Y texture is nYStride wide, so each plane row, padding included,
			    // becomes one texture row.
			    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, nYStride, nTextureHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, pYFrameBuffer);
			    checkOpenGLError();
		    }
		    else
		    {
		    	GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, maxTextureSize, nTextureHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
				checkOpenGLError();
				// Each row is read from row × nYStride + nDeadSpace. With the 5120-stride example,
				// row r starts at byte r × 5120 + 452.
				for (int nHeightIndex = 0; nHeightIndex < nTextureHeight; nHeightIndex++)
				{
					((Buffer) pYFrameBuffer).position(nHeightIndex * nYStride + nDeadSpace);
					GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, nHeightIndex, maxTextureSize, 1, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, pYFrameBuffer.slice());
				}
				checkOpenGLError();
		    }
		    
		    // U Texture
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            checkOpenGLError();
		    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[2]);
		    checkOpenGLError();
		    
		    if (!croppedTexture)
		    {
		    	((Buffer) pUFrameBuffer).position(0);
		    	// The chroma plane has half as many rows, so a height of 720 gives a 360-row
		    	// texture.
		    	GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, nUVStride, nTextureHeight / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, pUFrameBuffer);
			    checkOpenGLError();
		    }
		    else
		    {
		    	GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, maxTextureSize/2, nTextureHeight/2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
				checkOpenGLError();
				// Chroma rows start half the luma dead space in, for example 226 for 452, and copy
				// maxTextureSize/2 samples each.
				for (int nHeightIndex = 0; nHeightIndex < nTextureHeight / 2; nHeightIndex++)
				{
					((Buffer) pUFrameBuffer).position(nHeightIndex * nUVStride + (int)(nDeadSpace / 2.0));
					GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, nHeightIndex, maxTextureSize/2, 1, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, pUFrameBuffer.slice());
				}
				checkOpenGLError();
		    }
		    
		    // V Texture
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            checkOpenGLError();
		    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[3]);
		    checkOpenGLError();
		    
		    if (!croppedTexture)
		    {
		    	((Buffer) pVFrameBuffer).position(0);
			    // The V plane on unit 3 follows the same steps as U.
			    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, nVStride, nTextureHeight / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, pVFrameBuffer);
			    checkOpenGLError();
		    }
		    else
		    {
		    	GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, maxTextureSize/2, nTextureHeight/2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
				checkOpenGLError();
				for (int nHeightIndex = 0; nHeightIndex < nTextureHeight / 2; nHeightIndex++)
				{
					((Buffer) pVFrameBuffer).position(nHeightIndex * nUVStride + (int)(nDeadSpace / 2.0));
					GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, nHeightIndex, maxTextureSize/2, 1, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, pVFrameBuffer.slice());
				}
				checkOpenGLError();
		    }
		}
        
        /**
         * Compiles, links and binds the program, fetches variable locations, sets sampler units 0
         * to 3 and builds the mesh. It then binds the attribute arrays once; no other method
         * rebinds them, so every frame reuses them. Finally it reads the texture limit and applies
         * goToDefaultPosition(true).
         */
        private void initializeDewarper()
        {
            // The vertex shader sets v_valid to 0 for vertices whose clip-space z is below 0, then
            // flattens z to 0 so depth plays no part. The fragment shader discards only where the
            // interpolated v_valid is exactly 0, which happens across a triangle only when all
            // three of its vertices were invalid.
            String vertexShader =
                "////////////////////////////////\n" +
                "//\tTEXTURED VERTEX SHADER\n" +
                "////////////////////////////////\n" +
                "uniform mat4\t\tu_mvpMatrix;\n" +
                "uniform highp float\tu_verticalOffset;\n" +
                "attribute vec3\t\ta_position;\n" +
                "vec4\t\t\t\ta_position4;\n" +
                "attribute vec2\t\ta_textureCoords;\n" +
                "varying highp vec2\tv_textureCoords;\n" +
                "varying highp float\tv_valid;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "\t// Multiply each vertex by the projection matrix.\n" +
				"\ta_position4 = vec4(a_position, 1.0);\n" +
				"\tgl_Position = u_mvpMatrix * a_position4;\n" +
                "\t\n" +
                "\t// Vertical adjustment for centering.\n" +
				"\tgl_Position.y += u_verticalOffset;\n" +
                "\t\n" +
                "\t// If this vertex is behind the camera, throw it out.\n" +
                "\tv_valid = (gl_Position.z < 0.0 ? 0.0 : 1.0);\n" +
   				"\n" +
				"\tgl_Position.z = 0.0;\n" +
                "\tv_textureCoords = a_textureCoords;\n" +
                "}";
                
            // Both branches remap coordinates around a centre by textureScale and aspect ratio,
            // and paint black outside the image. With a textureScale of 1 and an aspect of 1.777,
            // a mesh x of 1.0 maps to 0.5 / 1.777 + 0.5 ≈ 0.781, so the mesh spans the central
            // part of a wide frame.
            String fragmentShader =
                "////////////////////////////////\n" +
                "//\tTEXTURED FRAGMENT SHADER\n" +
                "////////////////////////////////\n" +
                "varying highp vec2\tv_textureCoords;\n" +
                "uniform sampler2D\tu_dewarperTexture;\n" +
				"uniform sampler2D\tu_dewarperYTexture;\n" +
				"uniform sampler2D\tu_dewarperUTexture;\n" +
				"uniform sampler2D\tu_dewarperVTexture;\n" +
				"highp vec2 s_textureCoords;\n" +
				"varying highp float\tv_valid;\n" +
				"uniform bool\t\tu_usingYUV;\n" +
				"\n" +
                "//\tYUV textures come in with their spans\n" +
                "//\tdifferent from the texture width,\n" +
                "//\tso we need an adjustment to align\n" +
                "//\tthe texture just right.\n" +
				"uniform highp float\tu_yTextureScaleAdjustment;\n" +
				"uniform highp float\tu_uTextureScaleAdjustment;\n" +
				"uniform highp float\tu_vTextureScaleAdjustment;\n" +
				"\n" +
				"// Aspect ratio of source texture image.\n" +
				"// Helps us make things look normal again.\n" +
				"uniform highp float\tu_aspectRatio;\n" +
				"\n" +
                "// Texture scale lets us shrink the texture\n" +
                "// so that we can see image circles that extend\n" +
                "// beyond the image bounds.\n" +
                "uniform highp float u_textureScale;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "\t//\tDon't show invalid fragments\n" +
                "\tif (v_valid == 0.0)\n" +
                "\t\tdiscard;\n" +
				"\t\n" +
				"\tif (u_usingYUV)\n" +
				"\t{\n" +
	                "\t\t// Convert YUV from three different\n" +
	                "\t\t// texture units into RGB for output.\n" +
					"\t\thighp float r, g, b, y, u, v;\n" +
					"\t\t\n" +
					"\t\thighp vec2 yTextureCoords = v_textureCoords;\n" +
					"\t\thighp vec2 uTextureCoords = v_textureCoords;\n" +
					"\t\thighp vec2 vTextureCoords = v_textureCoords;\n" +
					"\t\t\n" +
					"\t\tyTextureCoords.x *= u_yTextureScaleAdjustment;\n" +
					"\t\tuTextureCoords.x *= u_uTextureScaleAdjustment;\n" +
					"\t\tvTextureCoords.x *= u_vTextureScaleAdjustment;\n" +
					"\n" +
					"\t\t// Scale the texture image down via the scale parameters\n" +
	                "\t\t// because the image circle is different from\n" +
	                "\t\thighp float\tyCenter = 0.5 * u_yTextureScaleAdjustment;\n" +
	                "\t\t// the height of the texture itself.\n" +
	                "\t\thighp float\tuCenter = 0.5 * u_uTextureScaleAdjustment;\n" +
	                "\t\thighp float\tvCenter = 0.5 * u_vTextureScaleAdjustment;\n" +
	                "\t\thighp float xScale = u_textureScale * u_aspectRatio;\n" +
	                "\t\thighp float yScale = u_textureScale;\n" +
					"\t\t\n" +
					"\t\tyTextureCoords.x = (yTextureCoords.x - yCenter) / xScale + yCenter;\n"+
					"\t\tyTextureCoords.y = (yTextureCoords.y - 0.5) / yScale + 0.5;\n"+
					"\n" +
					"\t\tuTextureCoords.x = (uTextureCoords.x - uCenter) / xScale + uCenter;\n"+
					"\t\tuTextureCoords.y = (uTextureCoords.y - 0.5) / yScale + 0.5;\n"+
					"\n" +
					"\t\tvTextureCoords.x = (vTextureCoords.x - vCenter) / xScale + vCenter;\n"+
					"\t\tvTextureCoords.y = (vTextureCoords.y - 0.5) / yScale + 0.5;\n"+
					"\n" +
					"\t\t// Any textures outside the normal bounds\n" +
					"\t\t// should be explicitly set to black.\n" +
					"\t\t// We have to do this because we use clamp-to-edge textures,\n" +
					"\t\t// which are required if you want to use NPOT sizes.\n" +
					"\t\tif ((yTextureCoords.x > 0.0)\n" +
					"\t\t\t&& (yTextureCoords.y > 0.0)\n" +
					"\t\t\t&& (yTextureCoords.x < u_yTextureScaleAdjustment)\n" +
					"\t\t\t&& (yTextureCoords.y < 1.0))\n" +
					"\t\t{\n" +
					"\t\t\ty = texture2D(u_dewarperYTexture, yTextureCoords).r;\n" +
					"\t\t\tu = texture2D(u_dewarperUTexture, uTextureCoords).r;\n" +
					"\t\t\tv = texture2D(u_dewarperVTexture, vTextureCoords).r;\n" +
					"\t\t\t\n" +
					"\t\t\ty = 1.1643 * (y - 0.0625);\n" +
					"\t\t\tu = u - 0.5;\n" +
					"\t\t\tv = v - 0.5;\n" +
					"\t\t\t\n" +
					"\t\t\tr = y + 1.5958 * v;\n" +
					"\t\t\tg = y - 0.39173 * u - 0.81290 * v;\n" +
					"\t\t\tb = y + 2.017 * u;\n" +
					"\t\t\t\n" +
					"\t\t\tgl_FragColor = vec4(r, g, b, 1.0);\n" +
					"\t\t}\n" +
					"\t\telse\n"+
					"\t\t{\n" +
					"\t\t\tgl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n" +
					"\t\t}\n" +
					"\t}\n" +
					"\telse\n" +
					"\t{\n" +
						"\t\t// Already in RGB: read texture directly.\n" +
						"\t\thighp vec2 rgbTextureCoords;\n" +
						"\n" +
						"\t\t// Scale the texture image down.\n" +
						"\t\t// Also adjust aspect ratio.\n" +
						"\t\thighp float\tcenter = 0.5;\n" +
						"\t\thighp float xScale = u_textureScale * u_aspectRatio;\n" +
						"\t\thighp float yScale = u_textureScale;\n" +
						"\n" +
						"\t\trgbTextureCoords.x = (v_textureCoords.x - center) / xScale + center;\n"+
						"\t\trgbTextureCoords.y = (v_textureCoords.y - center) / yScale + center;\n"+
						"\t\t\n" +
						"\t\t// Any textures outside the normal bounds\n" +
						"\t\t// should be explicitly set to black.\n" +
						"\t\t// We have to do this because we use clamp-to-edge textures,\n" +
						"\t\t// which are required if you want to use NPOT sizes.\n" +
						"\t\tif ((rgbTextureCoords.x > 0.0)\n" +
						"\t\t\t&& (rgbTextureCoords.y > 0.0)\n" +
						"\t\t\t&& (rgbTextureCoords.x < 1.0)\n" +
						"\t\t\t&& (rgbTextureCoords.y < 1.0))\n" +
						"\t\t{\n" +
						"\t\t\tgl_FragColor = texture2D(u_dewarperTexture, rgbTextureCoords);\n" +
						"\t\t}\n" +
						"\t\telse\n"+
						"\t\t{\n" +
                    	"\t\t\tgl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n" +
						"\t\t}\n" +
					"\t}\n" +
					"\t\n" +
					"\t// Texture debugging:\n" +
					"\t//\tgl_FragColor = vec4( v_textureCoords.x, v_textureCoords.y, 0.0, 1.0 );\n" +
					"}";
                
            // Each shader is compiled on its own. The program linked here is made current, and no
            // other program is bound in this renderer, so it stays in use for all draws.
            int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
            int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, vs);
            GLES20.glAttachShader(mProgram, fs);
            GLES20.glLinkProgram(mProgram);
            GLES20.glUseProgram(mProgram);
            
            //Get locations of shader attributes and uniforms
            loadShaderVariableLocations();

			// The dewarper texture will always be at texture unit 0
			GLES20.glUniform1i(u_dewarperTextureHandle, 0);
            checkOpenGLError();
            // These sampler units must match the glActiveTexture units that the upload methods
            // use: 1 for Y, 2 for U and 3 for V.
            GLES20.glUniform1i(u_dewarperYTextureHandle, 1);
            checkOpenGLError();
            GLES20.glUniform1i(u_dewarperUTextureHandle, 2);
            checkOpenGLError();
            GLES20.glUniform1i(u_dewarperVTextureHandle, 3);
            checkOpenGLError();
            
            // Must run before the attribute pointers are set, because it creates the buffers they
            // point at.
            generateVertices();
            
            // Prepare the mesh coordinate data
            GLES20.glVertexAttribPointer(a_positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, mVertices);
            checkOpenGLError();
            // A stride of 12 bytes is 3 floats per position. The texture coordinates below use 8
            // bytes, which is 2 floats.
            GLES20.glEnableVertexAttribArray(a_positionHandle);
            checkOpenGLError();
          
            // Load the texture coordinate data for dewarping
            GLES20.glVertexAttribPointer(a_textureCoordsHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, mTextureCoords);
            checkOpenGLError();
            GLES20.glEnableVertexAttribArray(a_textureCoordsHandle);
            checkOpenGLError();
            
            // Find out what our max texture size is so we can resize the buffered images to fit.
            int[] maxTextureSizeBuffer = new int[1];
            // Read after program setup. The upload methods compare heights, widths and strides
            // against this value.
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSizeBuffer, 0);
            maxTextureSize = maxTextureSizeBuffer[0];
            checkOpenGLError();
            
            // Runs on the GL thread. With isSavedView set it captures the current view as the
            // default; otherwise it restores the defaults.
            goToDefaultPosition(true);
        }
        
		/**
		 * glGetError returns and clears one recorded error code. This method logs the code at
		 * verbose level and returns false; the callers here use it only for the log.
		 */
		private boolean checkOpenGLError()
		{
			int nError = GLES20.glGetError();
			if (nError != GLES20.GL_NO_ERROR)
			{
				Timber.tag("DewarperRenderer").v("OpenGLError: %s", nError);
				return false;
			}

			return true;
		}
		
		/**
		 * Creates four textures on units 0 to 3, with clamp-to-edge wrapping and linear filtering.
		 * The blend function ONE/ZERO makes each source colour replace the destination. The blend
		 * settings are reapplied on each pass of the loop.
		 */
		private void createTextureObjects() 
		{
			if (mDrawWireframe == false)
			{
				// Generate texture objects
				GLES20.glGenTextures(4, dewarperTextureName, 0);
			    checkOpenGLError();
			    
			    // A zero-filled 256-byte heap buffer, used as an 8 by 8 RGBA image so that each
			    // texture has storage before the first frame arrives.
			    ByteBuffer luminanceTextureBuffer = ByteBuffer.allocate(8 * 8 * 4);
	        
			    for( int textureIndex = 0; textureIndex < 4; ++textureIndex )
			    {
			        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + textureIndex );
			        checkOpenGLError();
			        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, dewarperTextureName[textureIndex] );
			        checkOpenGLError();
			        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
			        checkOpenGLError();
			        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
			        checkOpenGLError();
			        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
			        checkOpenGLError();
			        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
			        checkOpenGLError();
			        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
			        checkOpenGLError();
			        GLES20.glEnable(GLES20.GL_BLEND);
			        checkOpenGLError();
			        
			        // Only upload the initial 8x8 image when the framebuffer is complete; otherwise just log the status.
			        if( GLES20.glCheckFramebufferStatus( GLES20.GL_FRAMEBUFFER ) != GLES20.GL_FRAMEBUFFER_COMPLETE )
			        {
			            // Logs the framebuffer status and leaves that texture without storage
			            // until a frame is uploaded.
			            Timber.tag("DewarperRenderer").v("Failed to set up texture object " + textureIndex + " with error " + GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) );
			        }
			        else
			        {
			            ((Buffer) luminanceTextureBuffer).position(0);
			            GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 8, 8, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, luminanceTextureBuffer );
			        }
			    }
		    }
		}
		
		/**
		 * Drawing goes to the default framebuffer 0, which is bound here. The renderbuffer is not
		 * attached to any framebuffer in this class; its reported width and height become
		 * backingWidth and backingHeight. Returns false when framebuffer 0 is incomplete.
		 */
		private boolean createFramebufferObjects() 
		{
			// Before layout the view size can be 0, which gives zero backing dimensions.
			float nSurfaceWidth = DewarperGLSurfaceView.this.getWidth();
			float nSurfaceHeight = DewarperGLSurfaceView.this.getHeight();
			
			int[] nViewRenderbufferData = new int[2];

	        // Create the frame buffer object
	        GLES20.glGenRenderbuffers( 1, viewRenderbufferName, 0 );
	        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0 );
	        GLES20.glBindRenderbuffer( GLES20.GL_RENDERBUFFER, viewRenderbufferName[0]);
	        GLES20.glRenderbufferStorage( GLES20.GL_RENDERBUFFER,  GLES20.GL_RGB565, (int)nSurfaceWidth, (int)nSurfaceHeight);
		    
		    // Ask for backing store sizes
		    GLES20.glGetRenderbufferParameteriv( GLES20.GL_RENDERBUFFER, GLES20.GL_RENDERBUFFER_WIDTH, nViewRenderbufferData, 0 );
	        GLES20.glGetRenderbufferParameteriv( GLES20.GL_RENDERBUFFER, GLES20.GL_RENDERBUFFER_HEIGHT, nViewRenderbufferData, 1 );
	        
	        backingWidth = nViewRenderbufferData[0];
	        backingHeight = nViewRenderbufferData[1];
	        
	        if( GLES20.glCheckFramebufferStatus( GLES20.GL_FRAMEBUFFER ) != GLES20.GL_FRAMEBUFFER_COMPLETE )
	        {
	        	return false;
	        }

			return true;
		}
		
		/**
		 * After the delete, -1 marks that no renderbuffer is held.
		 */
		private void deleteFramebufferObjects() 
		{
			GLES20.glDeleteRenderbuffers(1, viewRenderbufferName, 0);
			viewRenderbufferName[0] = -1;
			checkOpenGLError();
		}

		/**
		 * If compilation fails, the method logs and still returns the shader handle, so attaching
		 * and linking go ahead.
		 */
		private int loadShader(int type, String shaderCode) {
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, shaderCode);
			GLES20.glCompileShader(shader);
			int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
			if (compileStatus[0] == 0) {
				Timber.tag("DewarperRenderer").e("Could not compile shader");
			}
			return shader;
		}

		/**
		 * These names must match the shader declarations. GL returns -1 for a name that is not an
		 * active variable, and uniform calls on -1 are ignored, so renaming a shader variable
		 * silently stops updates to it.
		 */
		private void loadShaderVariableLocations()
		{
	        a_positionHandle = GLES20.glGetAttribLocation(mProgram, "a_position" );
	        checkOpenGLError();
	        a_textureCoordsHandle = GLES20.glGetAttribLocation(mProgram, "a_textureCoords" );
	        checkOpenGLError();
	        u_mvpHandle = GLES20.glGetUniformLocation( mProgram, "u_mvpMatrix" );
	        checkOpenGLError();
	        u_verticalOffset = GLES20.glGetUniformLocation( mProgram, "u_verticalOffset" );
	        checkOpenGLError();
	        u_dewarperTextureHandle = GLES20.glGetUniformLocation( mProgram, "u_dewarperTexture" );
	        checkOpenGLError();
	        u_dewarperYTextureHandle = GLES20.glGetUniformLocation( mProgram, "u_dewarperYTexture" );
			checkOpenGLError();
	        u_dewarperUTextureHandle = GLES20.glGetUniformLocation( mProgram, "u_dewarperUTexture" );
			checkOpenGLError();
			u_dewarperVTextureHandle = GLES20.glGetUniformLocation( mProgram, "u_dewarperVTexture" );
			checkOpenGLError();
			u_usingYUVHandle = GLES20.glGetUniformLocation( mProgram, "u_usingYUV" );
			checkOpenGLError();
			u_yTextureScaleAdjustmentHandle = GLES20.glGetUniformLocation( mProgram, "u_yTextureScaleAdjustment" );
			checkOpenGLError();
			u_uTextureScaleAdjustmentHandle = GLES20.glGetUniformLocation( mProgram, "u_uTextureScaleAdjustment" );
			checkOpenGLError();
			u_vTextureScaleAdjustmentHandle = GLES20.glGetUniformLocation( mProgram, "u_vTextureScaleAdjustment" );
			checkOpenGLError();
			u_aspectRatioHandle = GLES20.glGetUniformLocation( mProgram, "u_aspectRatio" );
			checkOpenGLError();
	        u_textureScaleHandle = GLES20.glGetUniformLocation( mProgram, "u_textureScale" );
	        checkOpenGLError();
		}
		
		/**
		 * Builds the mesh from GridMesh with fixed parameters. Each source triangle is 15 doubles,
		 * 5 per vertex: x, y, z and two texture coordinates. Every texture coordinate is truncated
		 * down to a multiple of 1/1024.
		 */
		private void generateVertices()
		{
            FisheyeConfig fisheyeConfig = new FisheyeConfig(
                512,
                512,
                170.0,
                170.0,
                512.0
            );
            
            GridMesh gridMesh = new GridMesh();
            gridMesh.GenerateMesh(
                25.6,
                fisheyeConfig,
                1024,
                1024,
                1024,
                1024,
                false,
                true
            );
            
            mNumTriangles = gridMesh.GetTriangleCount();
            double rawTextureCoords[] = gridMesh.GetTriangles();
            
            float rawVertices[] = new float[3 * 3 * mNumTriangles];  // 3 vertices per triangle, 3 coordinates per vertex.
            float rawTextureCoordinates[] = new float[2 * 3 * mNumTriangles]; // 2 texture coordinates per vertex, 3 vertices per triangle.
            
            for( int nTriangleIndex = 0; nTriangleIndex < mNumTriangles; ++nTriangleIndex)
            {
                // Triangle 2, for example, reads source values 30 to 44.
                int nVertexDataIndex = nTriangleIndex * 15; // This many pieces of coordinate information from the source data.
                // Truncation example: 0.50049 × 1024 = 512.5, which is cut to 512, giving 0.5.
                int nRawTextureIndex1X = (int)(rawTextureCoords[nVertexDataIndex + 3] * 1024.0);
                int nRawTextureIndex1Y = (int)(rawTextureCoords[nVertexDataIndex + 4] * 1024.0);
                double nRawTextureIndex2X = (int)(rawTextureCoords[nVertexDataIndex + 5 + 3] * 1024.0);
                double nRawTextureIndex2Y = rawTextureCoords[nVertexDataIndex + 5 + 4];
                double nRawTextureIndex3X = rawTextureCoords[nVertexDataIndex + 10 + 3];
                double nRawTextureIndex3Y = rawTextureCoords[nVertexDataIndex + 10 + 4];
                
                nRawTextureIndex2Y *= 1024.0;
                nRawTextureIndex2Y = ((int)nRawTextureIndex2Y) / 1024.0;
                nRawTextureIndex2X /= 1024.0;
                
                int nStartVertexIndex = nTriangleIndex * 3;
                int nStartTextureIndex = nTriangleIndex * 3;
                
                // Output slot 0 takes source vertex 1, slot 1 takes source vertex 3 at offset 10,
                // and slot 2 takes source vertex 2 at offset 5, so the second and third vertices
                // swap places.
                rawTextureCoordinates[2 * nStartTextureIndex + 0] = (float)(nRawTextureIndex1X / 1024.0);
                rawTextureCoordinates[2 * nStartTextureIndex + 1] = (float)(nRawTextureIndex1Y / 1024.0);
                rawVertices[nStartVertexIndex * 3 + 0] = (float)rawTextureCoords[nVertexDataIndex];
                rawVertices[nStartVertexIndex * 3 + 1] = (float)rawTextureCoords[nVertexDataIndex + 1];
                rawVertices[nStartVertexIndex * 3 + 2] = (float)rawTextureCoords[nVertexDataIndex + 2];
                
                rawTextureCoordinates[2 * nStartTextureIndex + 2 + 0] = (float)((int)(nRawTextureIndex3X * 1024.0) / 1024.0);
                rawTextureCoordinates[2 * nStartTextureIndex + 2 + 1] = (float)((int)(nRawTextureIndex3Y * 1024.0) / 1024.0);
                rawVertices[nStartVertexIndex * 3 + 3] = (float)rawTextureCoords[nVertexDataIndex + 10];
                rawVertices[nStartVertexIndex * 3 + 4] = (float)rawTextureCoords[nVertexDataIndex + 10 + 1];
                rawVertices[nStartVertexIndex * 3 + 5] = (float)rawTextureCoords[nVertexDataIndex + 10 + 2];
                
                rawTextureCoordinates[2 * nStartTextureIndex + 4] = (float)nRawTextureIndex2X;
                rawTextureCoordinates[2 * nStartTextureIndex + 5] = (float)nRawTextureIndex2Y;
                rawVertices[nStartVertexIndex * 3 + 6] = (float)rawTextureCoords[nVertexDataIndex + 5];
                rawVertices[nStartVertexIndex * 3 + 7] = (float)rawTextureCoords[nVertexDataIndex + 5 + 1];
                rawVertices[nStartVertexIndex * 3 + 8] = (float)rawTextureCoords[nVertexDataIndex + 5 + 2];
            }
            
            // Direct native-order buffers, reset to position 0 so that glVertexAttribPointer reads
            // them from the start.
            ByteBuffer vb1 = ByteBuffer.allocateDirect( 4 * rawVertices.length );
            vb1.order( ByteOrder.nativeOrder() );
            mVertices = vb1.asFloatBuffer();
            mVertices.put( rawVertices );
            ((Buffer) mVertices).position( 0 );
            
            ByteBuffer vb2 = ByteBuffer.allocateDirect( 4 * rawTextureCoordinates.length );
            vb2.order( ByteOrder.nativeOrder() );
            mTextureCoords = vb2.asFloatBuffer();
            mTextureCoords.put( rawTextureCoordinates );
            ((Buffer) mTextureCoords).position( 0 );
		}
    }
	
	/**
	 * GLSurfaceView requires the context version and config chooser to be set before setRenderer.
	 * The config asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil.
	 */
	public DewarperGLSurfaceView(Context context) {
    	super(context);
    	
    	techProtect = new TechProtect();
    	
    	setDebugFlags(DEBUG_CHECK_GL_ERROR);

        // Create an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);

        // 8 bits per RGBA component and a 16-bit depth buffer.
        mDewarperRenderer = new DewarperRenderer();
        setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
        setRenderer( mDewarperRenderer );

        // Render the view only when there is a change in the drawing data
        setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
	}

	/**
	 * Constructor used for layout inflation, with the same GL setup. The orientation contract is
	 * left null.
	 */
	public DewarperGLSurfaceView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
    	techProtect = new TechProtect();
    	
    	setDebugFlags(DEBUG_CHECK_GL_ERROR);

        // Create an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);

        // 8 bits per RGBA component and a 16-bit depth buffer.
        mDewarperRenderer = new DewarperRenderer();
        setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
        setRenderer( mDewarperRenderer );

        // Render the view only when there is a change in the drawing data
        setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );

    }
	
	/**
	 * Also stores the orientation contract that drawView requires.
	 */
	public DewarperGLSurfaceView(Context context, DewarperOrientationContract orientationContract) {
		super(context);

		this.dewarperOrientationContract = orientationContract;

		techProtect = new TechProtect();

		setDebugFlags(DEBUG_CHECK_GL_ERROR);

		// Create an OpenGL ES 2.0 context
		setEGLContextClientVersion(2);

		// 8 bits per RGBA component and a 16-bit depth buffer.
		mDewarperRenderer = new DewarperRenderer();
		setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
		setRenderer( mDewarperRenderer );

		// Render the view only when there is a change in the drawing data
		setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );

	}
	
	/**
	 * Orientation 2 sets a zoom limit of 130, orientation 3 sets 110, and any other value keeps
	 * 85. setZoom raises zoom to the new limit only when zoom sits exactly at 85. For example, a
	 * ceiling zoom of 100 is pinned to 85; if the orientation later becomes 2, that 85 becomes
	 * 130.
	 */
	public void drawView()
	{
		double zoomLimit = 85.0;

		if (dewarperOrientationContract.orientation() == 2) {

			zoomLimit = 130.0;
			setZoom(130.0);

		} else if (dewarperOrientationContract.orientation() == 3) {
			zoomLimit = 110.0;
			setZoom(110.0);
		}

		switch (cameraMount)
		{
        	// Wall and ceiling mounts share the same ranges: tilt 0 to 85 and zoom 0.5 to the
        	// orientation limit.
        	case eOGMount_Wall:    
	        case eOGMount_Ceiling:
	        {
                tilt = pinToRange(tilt, 0.0, 85.0);
                zoom = pinToRangeZoom(zoom, 0.5, zoomLimit);
                break;
	        }
	        
	        // The table mount ignores the orientation limit and allows tilt 0 to 180 and zoom 0.5
	        // to 90.
	        case eOGMount_Table:
	        {
                tilt = pinToRange(tilt, 0.0, 180.0);
                zoom = pinToRangeZoom(zoom, 0.5, 90.0);
                
	            break;
	        }
	        
	        default:break;
		}
		
		// Queues a single frame, because the view renders only on demand.
		requestRender();
	}

    /**
     * Replaces zoom only when it equals exactly 85; any other zoom value is left as it is.
     */
    private void setZoom(double zoomWidth) {
		if (this.zoom == 85.0)
		this.zoom = zoomWidth;
	}

    /**
     * Copies the defaults into the current view, or, with reset and isSavedView both set, copies
     * the current view into the defaults. Afterwards, the exact view pan 90, tilt 0, zoom 0
     * becomes zoom 180 with a tilt based on the mount: the table mount, at ordinal 2, gets 90, and
     * ceiling and wall get 0.
     */
    public void goToDefaultPosition(boolean reset) {
    	if (reset)
    	{
    		if (isSavedView)
    		{
    			defaultPan	= pan;
                defaultTilt = tilt;
                defaultZoom = zoom;
    		}
    		else
    		{
    			pan = defaultPan;
                tilt = defaultTilt;
                zoom = defaultZoom;
    		}
    	}
    	else
    	{
    		pan = defaultPan;
            tilt = defaultTilt;
            zoom = defaultZoom;
    	}

        if (pan == 90 && tilt == 0 && zoom == 0) {
            zoom = 180;

            switch (cameraMount.ordinal()) {
                case 2:
                case 3: {
                    tilt = 90;
                    break;
                }

                case 4: {
                    tilt = -90;
                    break;
                }

                default:
                    tilt = 0;
                    break;
            }
        }
    }
	
	public void setNewYUVTextureBufferWithType(OG_PixelFormat nPixelFormatType,
			   								   int nTextureWidth, int nTextureHeight,
			                                   ByteBuffer pYFrameBuffer, int nYStride,
											   ByteBuffer pUFrameBuffer, int nUVStride,
											   ByteBuffer pVFrameBuffer, int nVStride)
	{
		// Hands the Y plane to techProtect first, then forwards all arguments unchanged to the
		// renderer. The call must run where the view's GL context is current.
		techProtect.testTechProtectImageData(TechProtect.PixelFormat.eYUV, pYFrameBuffer, nYStride, nTextureWidth, nTextureHeight);
		
		mDewarperRenderer.setNewYUVTextureBufferWithType(nPixelFormatType, nTextureWidth, nTextureHeight, pYFrameBuffer, nYStride, pUFrameBuffer, nUVStride, pVFrameBuffer, nVStride);
	}
    
    /**
     * Passing false always restores the stored defaults, whatever isSavedView holds, then clamps
     * the view and requests a frame.
     */
    public void resetImage() {
        goToDefaultPosition(false);
        drawView();
    }
   
    /**
     * Clamps the value into min..max, so 95 with a range of 0 to 85 gives 85. A NaN value fails
     * both comparisons and is returned unchanged.
     */
    private double pinToRange(double value, double min, double max) {
        double pinnedValue = value;

        if (value < min)
            pinnedValue = min;

        else if (value > max)
            pinnedValue = max;

        return pinnedValue;
    }

    /**
     * Same clamping as pinToRange; drawView uses it for zoom.
     */
    private double pinToRangeZoom(double value, double min, double max) {
        double pinnedValue = value;

        if (value < min)
            pinnedValue = min;

        else if (value > max)
            pinnedValue = max;

        return pinnedValue;
    }
    
    public enum OG_PixelFormat
	{
		OG_PIX_FMT_YUV420P,
	}
    
    /**
     * goToDefaultPosition reads the ordinals (ceiling 0, wall 1, table 2), so reordering these
     * constants changes which mount gets the tilt of 90.
     */
    public enum OG_CameraMount
	{
		eOGMount_Ceiling,
		eOGMount_Wall,
		eOGMount_Table,
	}
}
