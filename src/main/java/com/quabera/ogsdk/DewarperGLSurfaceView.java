package com.quabera.ogsdk;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.quabera.ogsdk.util.FisheyeConfig;
import com.quabera.ogsdk.util.GridMesh;
import com.quabera.ogsdk.util.ProjectionMatrix;
import com.quabera.ogsdk.util.TechProtect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DewarperGLSurfaceView extends GLSurfaceView 
{
	// Debugging
	private final boolean verbose = false;
	private final String TAG = "DewarperGLSurfaceView";
	
	// Pan, tilt, zoom, and roll set the view
	// parameters of the graphics.
	// The remaining values give us info about
	// the state of the graphics display.
	public boolean		ready = false;
	public double		pan = 0.0;
	public double		tilt = 0.0;
	public double		zoom = 180.0f;
	public double		roll = 0.0f;
	public double		wallAngle = 0.0f;
	public double		textureScale = 1.0f;
	public OG_CameraMount		cameraMount = OG_CameraMount.eOGMount_Ceiling;
	
	// TechProtect is the class used to verify image data.
	private TechProtect techProtect = new TechProtect();
	
	//	The renderer is what actually does the heavy lifting.
	private DewarperRenderer mDewarperRenderer;

	//	Pixel formats of the incoming image data.
	public enum OG_PixelFormat
	{
		OG_PIX_FMT_NONE,
		OG_PIX_FMT_YUV420P,			///< YUV420P
		OG_PIX_FMT_YUYV422,			///< YUYV
		OG_PIX_FMT_RGB24,			///< RGB
		OG_PIX_FMT_BGR24,			///< BGR
		OG_PIX_FMT_YUV422P,			///< YUV422P
		OG_PIX_FMT_YUV444P,			///< YUV444P
		OG_PIX_FMT_YUV410P,			///< YUV410P
		OG_PIX_FMT_YUV411P			///< YUV411P
	};
	
	//	Enum that tells the dewarper which way the camera
	//	is mounted.
	//	Wall and inverted wall mounts use "wallAngle" as an
	//	additional fixed rotation.
	public enum OG_CameraMount
	{
		eOGMount_Ceiling,
		eOGMount_Wall,
		eOGMount_WallInverted,
		eOGMount_Table
	};
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	VERSION INFO
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public String versionString()
	{
		return "" + versionMajor() + "." + versionMinor() + "." + versionRevision();
	}

	public int versionMajor()
	{
		return 1;
	}

	public int versionMinor()
	{
		return 1;
	}

	public int versionRevision()
	{
		return 0;
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	CONSTRUCTOR AND INITIALIZATION
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public DewarperGLSurfaceView( Context context )
	{
		// The order matters: the client version and config chooser must be set before setRenderer,
		// and setRenderMode only after it.
		super( context );
		
		// Set debug flags to check GL errors
		setDebugFlags( DEBUG_CHECK_GL_ERROR );
		
		// Create an OpenGL ES 2.0 context.
		setEGLContextClientVersion( 2 );
		
		// Set the dewarper renderer as the backend of this view.
		mDewarperRenderer = new DewarperRenderer();
		
		// Min RGBA bits: 8 8 8 8, min depth bits: 16
		setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
		
		// From here on, the renderer callbacks run on the GL thread created by GLSurfaceView.
		setRenderer( mDewarperRenderer );
		
		// Set the renderer to only draw when we ask it to,
		// by calling DewarperGLSurfaceView.requestRender
		setRenderMode( RENDERMODE_WHEN_DIRTY );
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	RENDERER
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	This is a private class within the public GLSurfaceView, above.
	//	This is because the only contact about the dewarper should be
	//	through this class' methods.
	private class DewarperRenderer implements GLSurfaceView.Renderer
	{
		private final String TAG = "DewarperRenderer";
		
		//	Draw wireframe mesh: useful for debugging.
		private boolean mDrawWireframe = false;
		
		//	Maximum texture size supported by the device,
		//	queried from OpenGL ES.
		private int maxTextureSize = -1;
		
		//	Shader programs: we have a dewarper shader, ... that is about it.
		//	Other variable handles are used to send data into the shader.
		private int mProgram;
		
		//	Handles into the shader variables
		private int u_mvpHandle;									//	Matrix transform to align coordinates
		private int u_dewarperTextureHandle;						//	The texture we'll be reading from
		private int u_dewarperYTextureHandle;						//	The Y texture for yuv420p images
		private int u_dewarperUTextureHandle;						//	The U texture
		private int u_dewarperVTextureHandle;						//	The V texture
		private int u_usingYUVHandle;								//	Whether we're using the YUV textures
		private int u_yTextureScaleAdjustmentHandle;				//	Y texture is independently sized
		private int u_uTextureScaleAdjustmentHandle;				//	U texture is separately sized
		private int u_vTextureScaleAdjustmentHandle;				//	V texture is separately sized
		private int u_aspectRatioHandle;							//	Aspect ratio of image
		private int u_textureScaleHandle;							//	Texture scale
		private int u_verticalOffset;								//	Vertical offset added in the vertex shader.
		
		//	Variable handles into the shader--this is how the shader
		//	gets the vertices for the current mesh, and the texture coordinates.
		private int a_positionHandle;								//	Vertex x,y,z
		private int a_textureCoordsHandle;							//	this is the "s", "t" for OpenGL--or u, v for Ye Olde Graphics code
		
		//	Buffer that stores the actual geometry of the mesh,
		//	and its associated texture coordinates.
		private FloatBuffer		mVertices;
		private FloatBuffer		mTextureCoords;
		private int				mNumTriangles;
		
		//	Texture names
		final int cRGBTexture = 0; 
		final int cYTexture = 1;
		final int cUTexture = 2;
		final int cVTexture = 3;
		private int [] dewarperTextureName = { -1, -1, -1, -1 };

		//	Color renderbuffer for the view.
		private int [] viewRenderbufferName = new int[1];

		//	Size of the color renderbuffer, read back from GL.
		private int backingWidth;
		private int backingHeight;

		//	We don't know if we're going to be rendering with the
		//	YUV or RGBA texture.
		boolean usingYUVTexture = false;

		//	The aspect ratio is used to
		//	correct for the image distortion
		//	that results from rendering to
		//	a display that isn't the same as
		//	the image size.
		private double  aspectRatio;
	
		//	Used to adjust YUV texture size:
		//	YUV textures have independent sizes
		//	depending on the span of the
		//	U and V components, so they
		//	can be half the Y component size,
		//	but come in the buffer a different
		//	size entirely.
		private double yTextureScaleAdjustment = 1.0;
		private double uTextureScaleAdjustment = 1.0;
		private double vTextureScaleAdjustment = 1.0;
		
		//	Grid size used when generating the mesh.
		//	Our texture coordinates range from
		//	0 to 1, so it doesn't matter
		//	the size of the texture--we don't
		//	use pixel coordinates in the texture.
		final int cFisheyeGridSize = 1024;
		
		/**
		 * This must run on the GL thread with a current context: onSurfaceCreated calls it. It
		 * compiles and links the program, fixes the sampler units, binds the mesh attributes,
		 * reads the max texture size, and resets the view.
		 */
		private void initializeDewarper()
		{
			// Shaders associate a pixel with the texture coordinates:
			// this does the gruntwork for all the equations
			// that express the texture mapping.
			final String sDewarperVertexShader =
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

			// The dewarper fragment shader adjusts texture scale,
			// converts and selects between RGB and YUV textures
			// before final display.
			final String sDewarperFragmentShader =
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
			"\t\tyTextureCoords.x = (yTextureCoords.x - yCenter) / xScale + yCenter;\n" +
			"\t\tyTextureCoords.y = (yTextureCoords.y - 0.5) / yScale + 0.5;\n" +
			"\n" +
			"\t\tuTextureCoords.x = (uTextureCoords.x - uCenter) / xScale + uCenter;\n" +
			"\t\tuTextureCoords.y = (uTextureCoords.y - 0.5) / yScale + 0.5;\n" +
			"\n" +
			"\t\tvTextureCoords.x = (vTextureCoords.x - vCenter) / xScale + vCenter;\n" +
			"\t\tvTextureCoords.y = (vTextureCoords.y - 0.5) / yScale + 0.5;\n" +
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
			"\t\telse\n" +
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
			"\t\trgbTextureCoords.x = (v_textureCoords.x - center) / xScale + center;\n" +
			"\t\trgbTextureCoords.y = (v_textureCoords.y - center) / yScale + center;\n" +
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
			"\t\telse\n" +
			"\t\t{\n" +
			"\t\t\tgl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n" +
			"\t\t}\n" +
			"\t}\n" +
			"\t\n" +
			"\t// Texture debugging:\n" +
			"\t//\tgl_FragColor = vec4( v_textureCoords.x, v_textureCoords.y, 0.0, 1.0 );\n" +
			"}";
	
			//	Each shader must be individually compiled and linked.
			int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, sDewarperVertexShader);
			int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, sDewarperFragmentShader);
			
			mProgram = GLES20.glCreateProgram();
			GLES20.glAttachShader(mProgram, vertexShader);
			GLES20.glAttachShader(mProgram, fragmentShader);
			GLES20.glLinkProgram(mProgram);
			// The program stays current for the life of the context. Later glUniform calls assume
			// it is still in use.
			GLES20.glUseProgram(mProgram);
			
			loadShaderVariableLocations();

			//	Assign a texture unit to the RGB texture sampler.
			GLES20.glUniform1i(u_dewarperTextureHandle, cRGBTexture);
			checkOpenGLError();

			//	Set up the sampler uniforms for each texture:
			//	we don't change them later.
			GLES20.glUniform1i(u_dewarperYTextureHandle, cYTexture);
			checkOpenGLError();

			GLES20.glUniform1i(u_dewarperUTextureHandle, cUTexture);
			checkOpenGLError();
			
			GLES20.glUniform1i(u_dewarperVTextureHandle, cVTexture);
			checkOpenGLError();
			
			//	Assign the vertices and texture coordinates to
			//	the variables that can be passed to the shader.
			generateVertices();
	
			// Vertices that are sent to the
			// GPU are represented by 4 bytes
			// per number.
			// Stride is number of bytes between
			// each vertex: 3 floats (x, y, z)
			// of 4 bytes each, resulting in a stride of
			//	aStride = 3 * 4 = 12 bytes
			GLES20.glVertexAttribPointer(a_positionHandle, 3, GLES20.GL_FLOAT, false,
				3 * 4, mVertices);
			checkOpenGLError();

			GLES20.glEnableVertexAttribArray(a_positionHandle);
			checkOpenGLError();

			// Texture coordinates are (s,t):
			// 2 floats of 4 bytes each,
			// resulting in a stride of
			//	aStride = 2 * 4 = 8 bytes
			GLES20.glVertexAttribPointer(a_textureCoordsHandle, 2, GLES20.GL_FLOAT, false,
				2 * 4, mTextureCoords);
			checkOpenGLError();

			GLES20.glEnableVertexAttribArray(a_textureCoordsHandle);
			checkOpenGLError();

			//////////////////////
			//	Get the maximum
			//	texture size for
			//	this device.
			//////////////////////
			int temp_int_array[] = new int[1];
			
			// On a failed query the value stays 0, and then every texture upload is rejected by
			// the size checks.
			GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_SIZE, temp_int_array, 0 );

			maxTextureSize = temp_int_array[0];

			checkOpenGLError();
			
			//	After the shader has been set up,
			//	go to the default position for the
			//	given mounting orientation.
			goToDefaultPosition();
		}
		
		/**
		 * Logs and returns false on the first pending error. Callers ignore the result.
		 */
		private boolean checkOpenGLError()
		{
			int glError = GLES20.glGetError();
			if (GLES20.GL_NO_ERROR != glError)
			{
				Log.v(TAG, "OpenGLError: " + glError);
				return false;
			}
			return true;
		}

		/**
		 * Creates four texture objects, one per unit: RGB, Y, U, V.
		 */
		private void createTextureObjects()
		{
			// If this is a wireframe, the texture doesn't matter:
			if (mDrawWireframe)
				return;

			//	Create the textures
			GLES20.glGenTextures(4, dewarperTextureName, 0);
			checkOpenGLError();

			//	Texture quality parameters.
			final int cLinear = GLES20.GL_LINEAR;
			final int cClamp2Edge = GLES20.GL_CLAMP_TO_EDGE;

			final int cBlankPixelBufferSize = 256;
			// A heap buffer of 256 bytes holds exactly 8 x 8 RGBA pixels for the placeholder
			// image.
			ByteBuffer pixels = ByteBuffer.allocate(cBlankPixelBufferSize);

			// Set up all four texture objects.
			for (int i = 0; i < 4; i++)
			{
				// Using our pre-declared texture names,
				//	make this the active texture.
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
				checkOpenGLError();

				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[i]);
				checkOpenGLError();

				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, cClamp2Edge);
				checkOpenGLError();

				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, cClamp2Edge);
				checkOpenGLError();
				
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, cLinear);
				checkOpenGLError();

				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, cLinear);
				checkOpenGLError();

				// Blending: source replaces destination.
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
				checkOpenGLError();
				
				GLES20.glEnable(GLES20.GL_BLEND);
				checkOpenGLError();
				
				// Allocate a very small memory block; every frame after that
				// will replace the contents of this texture object
				if (GLES20.GL_FRAMEBUFFER_COMPLETE != GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER))
				{
					Log.v(TAG, "Failed to set up texture object " + i + " with error "
							+ GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER));
				}
				else
				{
					pixels.position(0);
					
					GLES20.glTexImage2D(
						GLES20.GL_TEXTURE_2D,
						0,
						GLES20.GL_RGBA,
						8, 8, 0,
						GLES20.GL_RGBA,
						GLES20.GL_UNSIGNED_BYTE,
						pixels);
				}
			}
		}

		// Create the color renderbuffer sized for the view and
		// read back its actual dimensions.
		private boolean createFramebufferObjects()
		{
			float width = getWidth();
			float height = getHeight();
			
			// Allocate color buffer backing based on the GLSurfaceView's dimensions
			GLES20.glGenRenderbuffers(1, viewRenderbufferName, 0);

			// Select the default framebuffer (0)
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, viewRenderbufferName[0]);

			// Allocate storage sized for the view.
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_RGB565, (int)width, (int)height);

			// This function queries values of the currently bound render buffer
			int[] temp = new int[2];
			GLES20.glGetRenderbufferParameteriv(GLES20.GL_RENDERBUFFER, GLES20.GL_RENDERBUFFER_WIDTH, temp, 0);
			GLES20.glGetRenderbufferParameteriv(GLES20.GL_RENDERBUFFER, GLES20.GL_RENDERBUFFER_HEIGHT, temp, 1);
			backingWidth = temp[0];
			backingHeight = temp[1];

			if (GLES20.GL_FRAMEBUFFER_COMPLETE != GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER))
			{
				return false;
			}
			return true;
		}

		private void deleteFramebufferObjects()
		{
			//	Delete the color renderbuffer
			GLES20.glDeleteRenderbuffers(1, viewRenderbufferName, 0);
			viewRenderbufferName[0] = -1;

			checkOpenGLError();
		}

		/**
		 * Returns the shader handle even if compilation fails. A failure only shows up in the log
		 * and at link time.
		 */
		private int loadShader(int type, String shaderCode)
		{
			int shader = GLES20.glCreateShader(type);

			GLES20.glShaderSource(shader, shaderCode);
			GLES20.glCompileShader(shader);
			
			//	Check for errors
			int[] compiled = new int[1];
			
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			
			if (compiled[0] == 0)
			{
				Log.e(TAG, "Could not compile shader");
			}
			return shader;
		}
		
		/**
		 * Names must match the shader source exactly. A missing name gives -1, and GL ignores
		 * uniform calls made with -1.
		 */
		private void loadShaderVariableLocations()
		{
			a_positionHandle = GLES20.glGetAttribLocation(mProgram, "a_position");
			checkOpenGLError();
			
			a_textureCoordsHandle = GLES20.glGetAttribLocation(mProgram, "a_textureCoords");
			checkOpenGLError();
			
			u_mvpHandle = GLES20.glGetUniformLocation(mProgram, "u_mvpMatrix");
			checkOpenGLError();
		
			u_verticalOffset = GLES20.glGetUniformLocation(mProgram, "u_verticalOffset");
			checkOpenGLError();
		
			u_dewarperTextureHandle = GLES20.glGetUniformLocation(mProgram, "u_dewarperTexture");
			checkOpenGLError();

			u_dewarperYTextureHandle = GLES20.glGetUniformLocation(mProgram, "u_dewarperYTexture");
			checkOpenGLError();

			u_dewarperUTextureHandle = GLES20.glGetUniformLocation(mProgram, "u_dewarperUTexture");
			checkOpenGLError();

			u_dewarperVTextureHandle = GLES20.glGetUniformLocation(mProgram, "u_dewarperVTexture");
			checkOpenGLError();

			u_usingYUVHandle = GLES20.glGetUniformLocation(mProgram, "u_usingYUV");
			checkOpenGLError();

			u_yTextureScaleAdjustmentHandle = GLES20.glGetUniformLocation(mProgram, "u_yTextureScaleAdjustment");
			checkOpenGLError();

			u_uTextureScaleAdjustmentHandle = GLES20.glGetUniformLocation(mProgram, "u_uTextureScaleAdjustment");
			checkOpenGLError();

			u_vTextureScaleAdjustmentHandle = GLES20.glGetUniformLocation(mProgram, "u_vTextureScaleAdjustment");
			checkOpenGLError();

			u_aspectRatioHandle = GLES20.glGetUniformLocation(mProgram, "u_aspectRatio");
			checkOpenGLError();

			u_textureScaleHandle = GLES20.glGetUniformLocation(mProgram, "u_textureScale");
			checkOpenGLError();
		}
		
		/**
		 * The mesh is built once, using fixed fisheye settings: 512 x 512 with 170 degree fields
		 * and a 512 radius. The grid is 1024 x 1024. It does not depend on the incoming image
		 * size.
		 */
		private void	generateVertices()
		{
			//	Fisheye parameters
			FisheyeConfig fishConfig = new FisheyeConfig(512,512, 170.0, 170.0, 512.0);
			
			// The 25.6 value and the mesh flags are passed as they stand to GridMesh.
			final double radius = 25.6;
			
			//	Make the vertex grid
			GridMesh gridMesh = new GridMesh();

			boolean doPlateCarre = false;
			boolean doRawMerc = true;
					
			gridMesh.GenerateMesh(radius, fishConfig, cFisheyeGridSize, cFisheyeGridSize, 1024, 1024, 
					doPlateCarre, doRawMerc);

			mNumTriangles = gridMesh.GetTriangleCount();

			double[] inTriangles = gridMesh.GetTriangles();

			// Both arrays are sized from the same triangle count, so the two attribute streams
			// stay one-to-one per vertex.
			float[] vertices = new float[mNumTriangles * 3 * 3];        // 3 vertices per triangle, 3 values per vertex
			float[] textureCoordinates = new float[mNumTriangles * 3 * 2];  // 3 vertices per triangle, 2 values per vertex

			int vertexIndex = 0;
			int textureIndex = 0;

			//	Texture coordinates are quantized to this grid.
			double textureSize = 1024.0;
					
			//	Generate vertices for each triangle
			for (int i = 0; i < mNumTriangles; i++)
			{
				// Each triangle takes 15 doubles from GridMesh: three vertices of x, y, z, u, v.
				// Triangle 2 starts at index 30.
				int vertexDataBase = i * ((3 + 2) * 3);

				//	Retrieve data for this triangle
				// Each triangle has three vertices.
				double v1X = inTriangles[vertexDataBase];
				double v1Y = inTriangles[vertexDataBase + 1];
				double v1Z = inTriangles[vertexDataBase + 2];
				double t1U = inTriangles[vertexDataBase + 3];
				double t1V = inTriangles[vertexDataBase + 4];

				vertexDataBase += 5;
				double v2X = inTriangles[vertexDataBase];
				double v2Y = inTriangles[vertexDataBase + 1];
				double v2Z = inTriangles[vertexDataBase + 2];
				double t2U = inTriangles[vertexDataBase + 3];
				double t2V = inTriangles[vertexDataBase + 4];

				vertexDataBase += 5;
				double v3X = inTriangles[vertexDataBase];
				double v3Y = inTriangles[vertexDataBase + 1];
				double v3Z = inTriangles[vertexDataBase + 2];
				double t3U = inTriangles[vertexDataBase + 3];
				double t3V = inTriangles[vertexDataBase + 4];

				//	Quantize the texture coordinates to the texture grid.
				t1U = ((int) (textureSize * t1U)) / textureSize;
				t1V = ((int) (textureSize * t1V)) / textureSize;
				t2U = ((int) (textureSize * t2U)) / textureSize;
				t2V = ((int) (textureSize * t2V)) / textureSize;
				t3U = ((int) (textureSize * t3U)) / textureSize;
				t3V = ((int) (textureSize * t3V)) / textureSize;

				vertices[vertexIndex + 0] = (float) v1X;
				vertices[vertexIndex + 1] = (float) v1Y;
				vertices[vertexIndex + 2] = (float) v1Z;

				textureCoordinates[textureIndex + 0] = (float) t1U;
				textureCoordinates[textureIndex + 1] = (float) t1V;

				//	Store the second and third vertices in reverse order.
				vertices[vertexIndex + 3] = (float) v3X;
				vertices[vertexIndex + 4] = (float) v3Y;
				vertices[vertexIndex + 5] = (float) v3Z;

				textureCoordinates[textureIndex + 2] = (float) t3U;
				textureCoordinates[textureIndex + 3] = (float) t3V;

				vertices[vertexIndex + 6] = (float) v2X;
				vertices[vertexIndex + 7] = (float) v2Y;
				vertices[vertexIndex + 8] = (float) v2Z;

				textureCoordinates[textureIndex + 4] = (float) t2U;
				textureCoordinates[textureIndex + 5] = (float) t2V;
				
				vertexIndex += 9;
				textureIndex += 6;
			}

			//	Send the vertices to the buffer objects used
			//	for rendering on screen with OpenGL ES.

			// 4 bytes per float, 3 floats per vertex;
			ByteBuffer bb = ByteBuffer.allocateDirect(4 * (mNumTriangles * 3 * 3));
			bb.order(ByteOrder.nativeOrder());
			mVertices = bb.asFloatBuffer();
			mVertices.put(vertices);
			// Rewinding to 0 matters because glVertexAttribPointer reads from the buffer's current
			// position.
			mVertices.position(0);

			//	Texture coordinates for the shader.
			bb = ByteBuffer.allocateDirect(4 * (mNumTriangles * 3 * 2)); //4 bytes per float, 2 floats per vertex
			
			bb.order(ByteOrder.nativeOrder());
			mTextureCoords = bb.asFloatBuffer();
			mTextureCoords.put(textureCoordinates);
			mTextureCoords.position(0);

		}

		/**
		 * Runs on the GL thread whenever a new EGL context is created, so all GL objects are built
		 * again here.
		 */
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			String glExtensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);

			if (verbose)
				Log.v(TAG, "GL Extensions: " + glExtensions);
			
			//	Set up the vertex and fragment shaders
			//	to associate each pixel with texture coords
			initializeDewarper();

			//	Set up the color renderbuffer.
			createFramebufferObjects();

			//	Create the texture objects
			createTextureObjects();
			
			if (verbose)
				Log.v(TAG, "Initialized dewarper");
			
			// ready only reports that setup has finished. The upload methods do not check it.
			ready = true;
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			// Recreates the color renderbuffer after a size change, then sets the viewport to the
			// new size.
			deleteFramebufferObjects();
			createFramebufferObjects();

			GLES20.glViewport(0, 0, width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl)
		{
			// clear() only resets position and limit back to 0 and capacity. The GPU keeps reading
			// the same data from the start each frame.
			mVertices.clear();
			mTextureCoords.clear();

			//	Select back faces for culling
			//	(culling itself is not enabled here).
			GLES20.glCullFace(GLES20.GL_BACK);
			checkOpenGLError();

			float backgroundColor = 0.0f;
			if (mDrawWireframe)
				backgroundColor = 0.5f;

			//	Clear the background color
			GLES20.glClearColor(backgroundColor, backgroundColor, backgroundColor, 1.0f);
			checkOpenGLError();

			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			checkOpenGLError();

			// These uniforms are sent every frame, so a switch between RGB and YUV input takes
			// effect on the next draw. When RGB is used, the YUV scale adjustments are forced to
			// 1.
			GLES20.glUniform1f(u_usingYUVHandle, usingYUVTexture ? 1.0f : 0.0f);
			checkOpenGLError();

			GLES20.glUniform1f(u_yTextureScaleAdjustmentHandle, usingYUVTexture ? (float) yTextureScaleAdjustment : 1.0f);
			checkOpenGLError();

			GLES20.glUniform1f(u_uTextureScaleAdjustmentHandle, usingYUVTexture ? (float) uTextureScaleAdjustment : 1.0f);
			checkOpenGLError();

			GLES20.glUniform1f(u_vTextureScaleAdjustmentHandle, usingYUVTexture ? (float) vTextureScaleAdjustment : 1.0f);
			checkOpenGLError();

			GLES20.glUniform1f(u_aspectRatioHandle, (float) aspectRatio);
			checkOpenGLError();

			GLES20.glUniform1f(u_textureScaleHandle, (float) textureScale);
			checkOpenGLError();

			//	Create a projection matrix and render the 3D view.
			ProjectionMatrix projMatrix = new ProjectionMatrix();

			//	Rotations depend on the camera mount.
			//	To change the directions, adjust the signs until the
			//	UI matches the matrix math.
			switch (cameraMount)
			{
				// Any mount value not listed falls back to the ceiling rotations.
				default:
				case eOGMount_Ceiling:
					projMatrix.rotateZAxis(roll);
					projMatrix.rotateZAxis(90.0 - pan);
					// Only the ceiling mount negates tilt. The other mounts pass it unchanged.
					projMatrix.rotateXAxis(-tilt);
					break;

				case eOGMount_Wall:
					projMatrix.rotateZAxis(roll);
					// Wall mounts first tip the sphere by wallAngle - 90. With wallAngle 0 this is
					// a -90 degree turn about X before pan and tilt apply.
					projMatrix.rotateXAxis((wallAngle)-90);
					projMatrix.rotateZAxis(90.0 - pan);
					projMatrix.rotateXAxis(tilt);
					break;

				case eOGMount_WallInverted:
					// The inverted wall differs from the wall case only by an extra 180 degrees of
					// roll.
					projMatrix.rotateZAxis(roll - 180);
					projMatrix.rotateXAxis((wallAngle) - 90);
					projMatrix.rotateZAxis(90.0 - pan);
					projMatrix.rotateXAxis(tilt);
					break;

				case eOGMount_Table:
					projMatrix.rotateZAxis(roll);
					projMatrix.rotateZAxis(90.0 - pan);
					projMatrix.rotateXAxis(tilt);
					break;
			}

			// Flip the z axis.
			projMatrix.scale(1.0, 1.0, -1.0);

			// Offset the view point along the negative z-axis.
			projMatrix.translate(0, 0, -1);

			double nearClippingPlane = .1f;
			double farClippingPlane = 30f;
			double fieldOfView = zoom;

			// zoom is used directly as the field of view. drawView clamps it to 5..90, but
			// goToDefaultPosition sets 180 without clamping.
			projMatrix.frustrum(fieldOfView, nearClippingPlane, farClippingPlane, backingWidth, backingHeight);
			double[] matrix = projMatrix.get();

			ByteBuffer projectionByteBuffer = ByteBuffer.allocateDirect(4 * 16); // four bytes per float
			projectionByteBuffer.order(ByteOrder.nativeOrder());
			FloatBuffer projectionFloatBuffer = projectionByteBuffer.asFloatBuffer();

			for (int i = 0; i < 16; i++)
				projectionFloatBuffer.put((float) matrix[i]);

			// clear() rewinds the 16 floats just written, so glUniformMatrix4fv reads from index
			// 0.
			projectionFloatBuffer.clear();
			GLES20.glUniformMatrix4fv(u_mvpHandle, 1, false, projectionFloatBuffer);
			checkOpenGLError();

			//	No vertical offset is applied.
			float verticalOffset = 0.0f;
			
			GLES20.glUniform1f(u_verticalOffset, verticalOffset);
			checkOpenGLError();

			if (mDrawWireframe)
			{
				// A line strip through the triangle list also joins the last vertex of one
				// triangle to the first of the next. It is only a debug view.
				GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, 3 * mNumTriangles);
				checkOpenGLError();
			}
			else
			{
				// We draw using independent triangles
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3 * mNumTriangles);
				checkOpenGLError();
			}
		}

		public int getMaxTextureSize()
		{
			return maxTextureSize;
		}

		/**
		 * Uploads an RGBA frame to unit 0. Widths over the GPU limit are center-cropped, and
		 * heights over it are rejected.
		 */
		public void setNewRGBTextureBuffer(ByteBuffer pixelBuffer, int width, int height)
		{
			//	Check to make sure the buffer holds
			//	exactly width * height RGBA pixels.
			int expectedBufferLength = width * height * 4;

			// capacity, not remaining, is compared. The buffer must be exactly width * height * 4
			// bytes, or the frame is dropped and the previous texture stays in place.
			if (pixelBuffer.capacity() != expectedBufferLength)
			{
				Log.e(TAG, "Error: buffer length / expected length: " + pixelBuffer.capacity() + " / " + expectedBufferLength);
				return;
			}

			// This is set before the height check. An oversized frame still switches the shader to
			// the RGB path, which samples the last RGB texture.
			usingYUVTexture = false;

			// maxTextureSize is -1 until initializeDewarper has run on the GL thread. Before then
			// every frame is rejected here.
			if (height > maxTextureSize)
			{
				Log.e(TAG, "Height (" + height + ") exceeds the maximum allowed texture size (" + maxTextureSize + ")");
				return;
			}

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + cRGBTexture);
			checkOpenGLError();

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[cRGBTexture]);
			checkOpenGLError();

			if (width > maxTextureSize)
			{
				// Keeps the middle maxTextureSize pixels of each row. For example, width 5000 with
				// max 4096 skips 452 pixels (1808 bytes) at the start of each row.
				int centering_adjustment = (width - maxTextureSize) / 2;
				int row_length = width * 4; // (rgba)

				// The aspect ratio is taken from the cropped width, not the source width.
				aspectRatio = (double) maxTextureSize / height;
				// The texture is allocated empty at the cropped size, then filled one row at a
				// time.
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, maxTextureSize, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
				checkOpenGLError();

				//	Crop the center of each row to fit
				//	the maximum texture size.
				for (int i = 0; i < height; i++)
				{
					// slice() starts at the current position, so each row upload begins at the
					// cropped column of row i.
					pixelBuffer.position(row_length * i + centering_adjustment * 4);

					GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D,
							0, 0, i, maxTextureSize, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
							pixelBuffer.slice());
				}
				checkOpenGLError();
			}
			else
			{
				aspectRatio = (double) width / height;
				
				pixelBuffer.position(0);
				
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
				checkOpenGLError();
			}
		}

		/**
		 * Uploads Y, U and V planes to units 1..3. Each bytes-per-row value is the row span of its
		 * plane.
		 */
		public void setNewYUVTextureBufferWithType(OG_PixelFormat type, int width, int height,
				ByteBuffer yBuffer, int yBytesPerRow,
				ByteBuffer uBuffer, int uBytesPerRow,
				ByteBuffer vBuffer, int vBytesPerRow)
		{
			// This flag is set before any check, so a rejected frame still switches the shader to
			// the YUV textures.
			usingYUVTexture = true;

			//	Check to make sure the dimensions are OK
			//	in terms of what the GPU can support.
			if (height > maxTextureSize)
			{
				Log.e(TAG, "Height (" + height + ") exceeds the maximum allowed texture size (" + maxTextureSize + ")");
				return;
			}

			//	Right now, we only have one pixel buffer formatting type available
			switch (type)
			{
				case OG_PIX_FMT_YUV420P:
					break;

				default:
					Log.e(TAG, "Invalid pixel format for YUYV data.");
					return;
			}

			//	The Y plane is full size; the U and V planes are
			//	half the width and half the height.
			if (width > maxTextureSize || yBytesPerRow > maxTextureSize 
					|| uBytesPerRow > maxTextureSize || vBytesPerRow > maxTextureSize)
			{
				//	Crop the center of each row to fit the maximum texture size.
				int centering_adjustment = Math.max(0, (width - maxTextureSize) / 2);

				// The cropped upload is exactly maxTextureSize wide. A width that fits while a span
				// does not leaves the span's padding at the right, which the correction leaves out.
				yTextureScaleAdjustment = uTextureScaleAdjustment = vTextureScaleAdjustment = (double) Math.min(width, maxTextureSize) / maxTextureSize;

				aspectRatio = (float) Math.min(width, maxTextureSize) / height;
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + cYTexture);
				checkOpenGLError();
				
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[cYTexture]);
				checkOpenGLError();
				
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, maxTextureSize, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
				checkOpenGLError();

				for (int i = 0; i < height; i++)
				{
					int row_length = yBytesPerRow;

					yBuffer.position(centering_adjustment + row_length * i);
					
					GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D,
							0, 0, i, maxTextureSize, 1, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
							yBuffer.slice());
				}
				checkOpenGLError();

				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + cUTexture);
				checkOpenGLError();
				
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[cUTexture]);
				checkOpenGLError();
				
				// U, V are half the width and height of the Y plane.
				final int u_texture_max_width = maxTextureSize / 2;
				final int u_texture_max_height = height / 2;
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, u_texture_max_width, u_texture_max_height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
				checkOpenGLError();

				// For example, a luma offset of 452 gives a chroma offset of 226.
				int u_centered_adjustment = (int) (centering_adjustment / 2.0);
				for (int i = 0; i < u_texture_max_height; i++)
				{
					int row_length = uBytesPerRow;

					uBuffer.position(u_centered_adjustment + row_length * i);

					GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D,
							0, 0, i, u_texture_max_width, 1, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
							uBuffer.slice());
				}
				checkOpenGLError();

				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + cVTexture);
				checkOpenGLError();
				
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[cVTexture]);
				checkOpenGLError();
				
				// V texture has the same size as the U texture.
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, u_texture_max_width, u_texture_max_height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
				checkOpenGLError();
				for (int i = 0; i < u_texture_max_height; i++)
				{
					int row_length = vBytesPerRow;

					vBuffer.position(u_centered_adjustment + row_length * i);

					GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D,
							0, 0, i, u_texture_max_width, 1, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
							vBuffer.slice());
				}
				checkOpenGLError();
			}
			else
			{
				// Fit without cropping.
				//	The chroma planes have half as many columns as the luma plane.
				yTextureScaleAdjustment = (double) width / yBytesPerRow;
				// A chroma row covers twice as many luma pixels. For example, width 1280 with U
				// span 768 gives 1280 / 1536 = 0.8333.
				uTextureScaleAdjustment = (double) width / (uBytesPerRow * 2.0);
				vTextureScaleAdjustment = (double) width / (vBytesPerRow * 2.0);

				aspectRatio = (float) width / height;

				//	Y texture
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + cYTexture);
				checkOpenGLError();
				
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[cYTexture]);
				checkOpenGLError();
				
				yBuffer.position(0);
				// yBuffer must hold at least yBytesPerRow * height bytes from position 0.
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, yBytesPerRow, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yBuffer);
				checkOpenGLError();

				//	U texture
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + cUTexture);
				checkOpenGLError();
				
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[cUTexture]);
				checkOpenGLError();
				
				uBuffer.position(0);
				// The chroma texture has uBytesPerRow columns and height / 2 rows, so the buffer
				// must hold at least that many bytes.
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, uBytesPerRow, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, uBuffer);
				checkOpenGLError();
				
				//	V texture
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + cVTexture);
				checkOpenGLError();
				
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[cVTexture]);
				checkOpenGLError();
				
				vBuffer.position(0);

				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, vBytesPerRow, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, vBuffer);
				checkOpenGLError();
			}
		}

	}	//	End of the private DewarperRenderer class

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Pass through members of the type-safe Dewarper Renderer to the public GLSurfaceView object
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public int getMaxTextureSize()
	{
		return mDewarperRenderer.getMaxTextureSize();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	PAN, TILT, ZOOM
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void drawView()
	{
		switch (cameraMount)
		{
		case eOGMount_Table:
		case eOGMount_Ceiling:
			// Ceiling and table views limit tilt to 0..85 degrees. Wall mounts allow 0..180. Zoom
			// is 5..90 for every mount.
			tilt = pinToRange(tilt, 0, 85);
			zoom = pinToRange(zoom, 5, 90);
			break;

		case eOGMount_Wall:
		case eOGMount_WallInverted:
			tilt = pinToRange(tilt, 0, 180);	//	On walls, lets us swing the view anywhere
			zoom = pinToRange(zoom, 5, 90);
			break;
		}

		// RENDERMODE_WHEN_DIRTY means nothing is redrawn after a change to pan, tilt, zoom or roll
		// until this requests a frame.
		requestRender();
	}
	
	/**
	 * This sets values without clamping or requesting a render. The table tilt of -90 and zoom of
	 * 180 stay outside the drawView ranges until drawView is called.
	 */
	public void goToDefaultPosition()
	{
		pan = 90.0;
		zoom = 180.0;

		switch (cameraMount)
		{
		case eOGMount_Wall:
		case eOGMount_WallInverted:
			tilt = 90.0;
			break;

		case eOGMount_Table:
			tilt = -90;
			break;

		case eOGMount_Ceiling:
		default:
			tilt = 0;
			break;
		}
	}
	
	/**
	 * Inclusive clamp: a value equal to either limit is returned unchanged. A NaN fails both
	 * comparisons and passes through.
	 */
	private double pinToRange(double value, double range_lower_limit, double range_upper_limit)
	{
		double return_value = value;
		
		if (value < range_lower_limit)
			return_value = range_lower_limit;
		else if (value > range_upper_limit)
			return_value = range_upper_limit;
		
		return return_value;
	}

	/**
	 * Validates the frame, hands it to the renderer, and asks for a redraw.
	 */
	public void setNewRGBTextureBuffer(ByteBuffer pixelBuffer, int width, int height)
	{
		//	Check to validate the frame data before passing it to the renderer
		TechProtect.Result tpResult = this.techProtect.testTechProtectImageData(TechProtect.PixelFormat.eRGBA,
																				pixelBuffer, 
																				width * 4, 
																				width, 
																				height);
		// Only an Invalid result stops the frame. Any other result is passed on to the renderer.
		if ( tpResult == TechProtect.Result.Invalid )
		{
			Log.e( TAG, "Invalid RGBA frame" );

			// Don't pass the frame to the renderer if the data is invalid
			return; 
		}
		
		// The upload runs later on the GL thread, which has the context, so the buffer must stay
		// unchanged until then. The redraw is asked for now and follows the upload.
		queueEvent(() -> mDewarperRenderer.setNewRGBTextureBuffer(pixelBuffer, width, height));
		this.requestRender();
	}
	
	public void setNewYUVTextureBufferWithType(OG_PixelFormat type, int width, int height, ByteBuffer yBuffer, int yBytesPerRow, ByteBuffer uBuffer, int uBytesPerRow, ByteBuffer vBuffer, int vBytesPerRow)
	{
		//	Check to validate the frame data before passing it to the renderer
		TechProtect.Result tpResult = techProtect.testTechProtectImageData(TechProtect.PixelFormat.eYUV,
																               	yBuffer,
																               	yBytesPerRow,
																               	width,
																               	height);
		if ( tpResult == TechProtect.Result.Invalid )
		{
			Log.e( TAG, "Invalid YUV frame" );
			
			// Don't pass the frame to the renderer if the data is invalid
			return; 
		}
		
		// Unlike the RGB path, no render is requested here. The new frame shows up on the next
		// requested draw.
		mDewarperRenderer.setNewYUVTextureBufferWithType(type, width, height, yBuffer, yBytesPerRow, uBuffer, uBytesPerRow, vBuffer, vBytesPerRow);
	}

}	//	End of the public DewarperGLSurfaceView class
