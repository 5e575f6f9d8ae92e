/*
 * Checks the renderer of a World: its camera image has 3 bytes a pixel at the canvas size,
 * worldToOnScreen and onScreenToWorld agree with each other and with where a cube shows in the
 * image, a cube behind the camera leaves every byte white, and the top and side views centre on
 * the drone. For the far views each type gets its own offscreen drawable, which is given the
 * renderer and a pixel-reading listener, displayed once and then destroyed.
 */
package testbed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static shared.CustomMath.vector;

import Jama.Matrix;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;

import java.awt.Color;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class RendererTest {
	/**
	 * The hue and saturation of a pixel of an image of 3 bytes a pixel.
	 */
	private static float[] hsb(byte[] image, int width, int column, int row) {
		// Pixels are stored row after row, 3 bytes each; with width 200, column 150 and row 80 the
		// red byte is at 3 × (80 × 200 + 150) = 48450.
		int i = 3 * (row * width + column);
		// The mask turns Java's signed bytes into 0 to 255; RGBtoHSB fills a new array of hue,
		// saturation and brightness, each in [0, 1].
		return Color.RGBtoHSB(image[i] & 0xff, image[i + 1] & 0xff, image[i + 2] & 0xff, null);
	}

	@Test
	void droneCameraSeesACubeAheadWhereWorldToOnScreenPutsIt() {
		World world = new World();
		// Ten units ahead of a camera looking along -z, and to the right of and above its axis.
		Matrix pos = vector(2, 1, -10);
		// The colour read back below: hue 0.25 and saturation 1.
		world.cubes.add(new Cube(pos, new double[] { 0.25, 1 }, "ahead"));
		// Camera at the origin looking along -z with y up; the default canvas gives 200 by 200
		// pixels, as the next assertion checks.
		byte[] image = world.renderer.takeImage(vector(0, 0, 0), vector(0, 0, -1), vector(0, 1, 0));
		assertEquals(200 * 200 * 3, image.length);

		Matrix onScreen = world.renderer.worldToOnScreen(pos);
		// The third component is the depth along the view direction, 10 for a point at z = -10
		// seen from the origin.
		assertEquals(10, onScreen.get(2, 0), 1e-9);
		// Positive x puts the cube right of the centre column 100, positive y puts it above the
		// centre, so its on-screen y is below 100.
		assertTrue(onScreen.get(0, 0) > 100 && onScreen.get(1, 0) < 100);
		// The image holds the bottom row first, on-screen y counts downward.
		float[] seen = hsb(image, 200, (int) onScreen.get(0, 0), 199 - (int) onScreen.get(1, 0));
		assertEquals(0.25, seen[0], 0.01);
		assertEquals(1, seen[1], 0.01);
		// onScreenToWorld gives the offset from the eye, so adding the eye must give back the
		// cube's position.
		Matrix back = world.renderer.getEye().plus(world.renderer.onScreenToWorld(onScreen.get(0, 0), onScreen.get(1, 0), onScreen.get(2, 0)));
		assertEquals(0, back.minus(pos).norm2(), 1e-9);
	}

	@Test
	void cubeBehindTheCameraIsNotSeen() {
		World world = new World();
		world.addCube(vector(0, 0, 5));
		for (byte b : world.renderer.takeImage(vector(0, 0, 0), vector(0, 0, -1), vector(0, 1, 0))) {
			// White sky throughout: the cube at z = 5 is behind a camera that looks toward -z.
			assertEquals((byte) 255, b);
		}
	}

	@Test
	void setCanvasChangesTheImageSize() {
		World world = new World();
		world.renderer.setCanvas(40, 30, 60);
		// 40 × 30 pixels at 3 bytes each is 3600 bytes.
		assertEquals(40 * 30 * 3, world.renderer.takeImage(vector(0, 0, 0), vector(0, 0, -1), vector(0, 1, 0)).length);
	}

	@Test
	void farViewsFollowTheDrone() {
		World world = new World();
		world.drone = new Drone(world, new TestAutopilot(0, 0));
		// Away from the origin, so a view that stayed put would miss it.
		world.drone.pos = vector(30, 5, -50);
		for (Renderer.RendererType type : new Renderer.RendererType[] { Renderer.RendererType.TOP, Renderer.RendererType.SIDE }) {
			GLCapabilities capabilities = new GLCapabilities(GLProfile.get(GLProfile.GL2));
			capabilities.setOnscreen(false);
			GLOffscreenAutoDrawable drawable = GLDrawableFactory.getFactory(capabilities.getGLProfile())
					.createOffscreenAutoDrawable(null, capabilities, null, 101, 101);
			new Renderer(type, drawable).setWorld(world);
			ByteBuffer centre = Buffers.newDirectByteBuffer(3);
			drawable.addGLEventListener(new GLEventListener() {
				@Override
				public void display(GLAutoDrawable d) {
					// Runs after drawing and copies the single centre pixel into the direct
					// buffer.
					d.getGL().glReadPixels(50, 50, 1, 1, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, centre);
				}

				@Override
				public void init(GLAutoDrawable d) {}

				@Override
				public void dispose(GLAutoDrawable d) {}

				@Override
				public void reshape(GLAutoDrawable d, int x, int y, int width, int height) {}
			});
			drawable.display();
			// The drone's grey body, not the white sky.
			int red = centre.get(0) & 0xff;
			assertTrue(red > 50 && red < 200, type + " sees " + red);
			// A grey has equal channels, so green must match red.
			assertEquals(red, centre.get(1) & 0xff);
			// Frees the offscreen drawable before the next view type gets its own.
			drawable.destroy();
		}
	}
}
