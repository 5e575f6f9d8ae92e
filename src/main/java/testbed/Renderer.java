package testbed;

import Jama.Matrix;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;

import java.nio.ByteBuffer;

import shared.CustomMath;

/**
 * Draws the world with OpenGL from a camera, either offscreen as the drone's camera image or on a
 * canvas of the window.
 */
public class Renderer implements GLEventListener {
	/**
	 * What a renderer shows.
	 */
	public enum RendererType {
		/**
		 * The drone's camera, drawn offscreen for the autopilot. The drone itself is not drawn.
		 */
		AUTOPILOT,
		/**
		 * The free camera, moved by the user.
		 */
		CUSTOM,
		/**
		 * A camera fixed behind the drone.
		 */
		CHASE,
		/**
		 * A camera far above the drone, with the drone scaled up.
		 */
		TOP,
		/**
		 * A camera far to the right of the drone, with the drone scaled up.
		 */
		SIDE
	}

	/**
	 * Clipping planes: only what lies between 0.1 and 5000 along the view direction is drawn.
	 */
	private static final double near = 0.1;
	private static final double far = 5000;
	// The distance of the TOP and SIDE cameras from the drone.
	private static final double farViewDistance = 30;

	private final RendererType type;
	/**
	 * The drawable this renderer draws on.
	 */
	private final GLAutoDrawable drawable;
	/**
	 * The offscreen drawable of an {@link RendererType#AUTOPILOT} renderer, {@code null} for the
	 * other types.
	 */
	public GLOffscreenAutoDrawable cameraDrawable = null;
	private World world;
	/**
	 * The vertical angle of view, in degrees.
	 */
	private float verticalAngle = 70;
	/**
	 * The free camera starts 10 behind and 2 above the origin, looking slightly down. up need not
	 * be perpendicular to direction, because getAxes rebuilds it.
	 */
	private Matrix eye = CustomMath.vector(0, 2, 10);
	private Matrix direction = CustomMath.normalize(CustomMath.vector(0, -0.1, -1));
	private Matrix up = CustomMath.vector(0, 1, 0);
	/**
	 * The image drawn by the last call of {@link #takeImage(Matrix, Matrix, Matrix)}.
	 */
	private byte[] image = new byte[0];

	/**
	 * Creates a renderer.
	 *
	 * @param _type
	 *            What the renderer shows
	 * @param _drawable
	 *            The canvas to draw on; {@code null} for {@link RendererType#AUTOPILOT}, which
	 *            draws offscreen
	 */
	public Renderer(RendererType _type, GLAutoDrawable _drawable) {
		type = _type;
		if (type == RendererType.AUTOPILOT) {
			GLCapabilities capabilities = new GLCapabilities(GLProfile.get(GLProfile.GL2));
			capabilities.setOnscreen(false);
			// A 1x1 surface until setWorld resizes it to the camera's columns and rows.
			cameraDrawable = GLDrawableFactory.getFactory(capabilities.getGLProfile())
					.createOffscreenAutoDrawable(null, capabilities, null, 1, 1);
			drawable = cameraDrawable;
		} else {
			drawable = _drawable;
		}
		// Registering here makes every display() of the drawable call display(GLAutoDrawable)
		// below.
		drawable.addGLEventListener(this);
	}

	public void setWorld(World _world) {
		world = _world;
		if (type == RendererType.AUTOPILOT) {
			setCanvas(world.getNbColumns(), world.getNbRows(), world.getVerticalAngleOfView());
		}
	}

	/**
	 * Sets the size and the angle of view of the drone's camera image.
	 *
	 * @param _verticalAngle
	 *            The vertical angle of view, in degrees
	 */
	public void setCanvas(int width, int height, float _verticalAngle) {
		// Only for AUTOPILOT renderers. cameraDrawable is null for every other type.
		cameraDrawable.setSurfaceSize(width, height);
		verticalAngle = _verticalAngle;
	}

	/**
	 * Renders the cubes from the given camera.
	 *
	 * @return The image, 3 bytes (R, G, B) a pixel, bottom row first
	 */
	public byte[] takeImage(Matrix _eye, Matrix _direction, Matrix _up) {
		eye = _eye;
		direction = _direction;
		up = _up;
		// This draws through display(GLAutoDrawable), which refills image with the new pixels.
		cameraDrawable.display();
		return image;
	}

	public Matrix getEye() {
		return eye;
	}

	public Matrix getDirection() {
		return direction;
	}

	public void setDirection(Matrix _direction) {
		direction = _direction;
	}

	public void setUp(Matrix _up) {
		up = _up;
	}

	public void moveCamera(Matrix delta) {
		eye = eye.plus(delta);
	}

	/**
	 * @return The camera's right, up and forward unit vectors
	 */
	private Matrix[] getAxes() {
		Matrix forward = CustomMath.normalize(direction);
		// If up is parallel to direction, the cross product is zero and the axes are undefined.
		// The up axis returned is rebuilt to be perpendicular.
		Matrix right = CustomMath.normalize(CustomMath.cross(forward, up));
		return new Matrix[] { right, CustomMath.cross(right, forward), forward };
	}

	/**
	 * The number of pixels that one unit spans at distance 1 from the eye.
	 */
	private double getFocalLength() {
		// With a height of 600 and an angle of 90 degrees, this is 300 / tan 45° = 300 pixels.
		return drawable.getSurfaceHeight() / 2.0 / Math.tan(Math.toRadians(verticalAngle) / 2);
	}

	/**
	 * @return The point's x and y in canvas pixels (y downward) and its depth along the view
	 */
	public Matrix worldToOnScreen(Matrix point) {
		Matrix[] axes = getAxes();
		Matrix relative = point.minus(eye);
		double depth = CustomMath.dot(relative, axes[2]);
		// A point behind the eye has a negative depth and lands mirrored. At depth 0 the scale is
		// infinite.
		double scale = getFocalLength() / depth;
		return CustomMath.vector(drawable.getSurfaceWidth() / 2.0 + CustomMath.dot(relative, axes[0]) * scale,
				drawable.getSurfaceHeight() / 2.0 - CustomMath.dot(relative, axes[1]) * scale, depth);
	}

	/**
	 * The inverse of {@link #worldToOnScreen(Matrix)}.
	 *
	 * @return The vector from the eye to the point
	 */
	public Matrix onScreenToWorld(double x, double y, double depth) {
		Matrix[] axes = getAxes();
		// At depth 1 this gives a ray direction whose forward component is 1. Used that way by
		// selectClickedCube.
		double scale = depth / getFocalLength();
		return axes[0].times((x - drawable.getSurfaceWidth() / 2.0) * scale)
				.plus(axes[1].times((drawable.getSurfaceHeight() / 2.0 - y) * scale))
				.plus(axes[2].times(depth));
	}

	/**
	 * Places the camera of a view that follows the drone, or its starting point if there is none.
	 */
	private void followDrone() {
		Drone drone = world.drone;
		// With no drone, the views sit at the origin and toGlobal leaves vectors in world axes.
		Matrix pos = drone == null ? CustomMath.vector(0, 0, 0) : drone.pos;
		switch (type) {
			case CHASE:
				// 1 up and 6 behind in the drone's own frame, looking along its -z.
				eye = pos.plus(toGlobal(drone, CustomMath.vector(0, 1, 6)));
				direction = toGlobal(drone, CustomMath.vector(0, 0, -1));
				up = toGlobal(drone, CustomMath.vector(0, 1, 0));
				break;
			case TOP:
				eye = pos.plus(CustomMath.vector(0, farViewDistance, 0));
				direction = CustomMath.vector(0, -1, 0);
				// The world's -z points up on screen in the top view.
				up = CustomMath.vector(0, 0, -1);
				break;
			case SIDE:
				eye = pos.plus(CustomMath.vector(farViewDistance, 0, 0));
				direction = CustomMath.vector(-1, 0, 0);
				up = CustomMath.vector(0, 1, 0);
				break;
			default:
				break;
		}
	}

	private static Matrix toGlobal(Drone drone, Matrix v) {
		return drone == null ? v : drone.rotateToGlobal(v);
	}

	@Override
	public void init(GLAutoDrawable _drawable) {
		GL2 gl = _drawable.getGL().getGL2();
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glClearColor(1, 1, 1, 1);
	}

	@Override
	public void dispose(GLAutoDrawable _drawable) {}

	@Override
	public void reshape(GLAutoDrawable _drawable, int x, int y, int width, int height) {}

	@Override
	public void display(GLAutoDrawable _drawable) {
		GL2 gl = _drawable.getGL().getGL2();
		int width = _drawable.getSurfaceWidth();
		int height = _drawable.getSurfaceHeight();
		// This must come before the view matrix is built, since it sets eye, direction and up.
		followDrone();
		gl.glViewport(0, 0, width, height);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// Half the frustum's height at the near plane: at 90 degrees it is 0.1. The horizontal
		// extent follows from the aspect ratio.
		double top = near * Math.tan(Math.toRadians(verticalAngle) / 2);
		gl.glFrustum(-top * width / height, top * width / height, -top, top, near, far);

		// The view matrix, column by column: its rows are the camera's right, up and backward
		// axes.
		Matrix[] axes = getAxes();
		double[] view = new double[16];
		for (int i = 0; i < 3; i++) {
			view[4 * i] = axes[0].get(i, 0);
			view[4 * i + 1] = axes[1].get(i, 0);
			view[4 * i + 2] = -axes[2].get(i, 0);
		}
		// The translation is minus the rotated eye. The backward row is -forward, so its entry
		// keeps a plus sign.
		view[12] = -CustomMath.dot(axes[0], eye);
		view[13] = -CustomMath.dot(axes[1], eye);
		view[14] = CustomMath.dot(axes[2], eye);
		view[15] = 1;
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadMatrixd(view, 0);

		for (Cube cube : world.cubes) {
			draw(gl, cube.model, cube.pos);
		}
		if (type == RendererType.AUTOPILOT) {
			// Pack alignment 1 keeps rows unpadded, so the array is exactly width * height * 3
			// bytes even when width * 3 is not a multiple of 4.
			ByteBuffer pixels = Buffers.newDirectByteBuffer(width * height * 3);
			gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);
			gl.glReadPixels(0, 0, width, height, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, pixels);
			image = new byte[width * height * 3];
			pixels.get(image);
			// Returns before the drone and the overlay are drawn, so the camera image never shows
			// them.
			return;
		}
		if (world.drone != null) {
			// TOP and SIDE ask for the scaled-up model.
			draw(gl, world.drone.getModel(type == RendererType.TOP || type == RendererType.SIDE), world.drone.pos);
		}
		// The translucent overlay is drawn last and leaves the depth buffer alone, so that what
		// lies behind it shows through.
		if (world.selectedCube != null) {
			gl.glDepthMask(false);
			draw(gl, Cube.selectedOverlay, world.selectedCube.pos);
			// glClear leaves the depth buffer untouched while depth writes are off, so they must
			// be turned back on for the next frame.
			gl.glDepthMask(true);
		}
	}

	/**
	 * Draws a model at a position.
	 */
	private static void draw(GL2 gl, Model model, Matrix pos) {
		// Push and pop keep each model's translation from adding up across models.
		gl.glPushMatrix();
		gl.glTranslated(pos.get(0, 0), pos.get(1, 0), pos.get(2, 0));
		// Every four vertices form one quad, so the vertex count must be a multiple of 4.
		gl.glBegin(GL2.GL_QUADS);
		for (int i = 0; i < model.vertices.size(); i++) {
			Matrix vertex = model.vertices.get(i);
			gl.glColor4fv(model.colors.get(i), 0);
			gl.glVertex3d(vertex.get(0, 0), vertex.get(1, 0), vertex.get(2, 0));
		}
		gl.glEnd();
		gl.glPopMatrix();
	}
}
