/*
 * Drives the camera on each renderer timer tick. It turns the mouse offsets gathered by MouseState
 * into yaw and pitch, sets the renderer's direction and up vectors, moves the camera from the keys
 * held in KeyboardState, keeps a dragged cube following, and repaints the canvases of the selected
 * view tab.
 */
package testbed.gui;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static shared.CustomMath.vector;

import Jama.Matrix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import testbed.TestbedGUI;

public class RendererTimerListener implements ActionListener{
	private final TestbedGUI gui;
	private final KeyboardState keys;
	private final MouseState mouse;
	
	/**
	 * Yaw of camera, between {@code -2*pi} and {@code 2*pi}
	 */
	public double yaw;
	/**
	 * Pitch of camera, between {@code -pi/2} and {@code pi/2}
	 */
	public double pitch;
	
	/**
	 * Default camera speed
	 */
	public final static double defaultSpeed = 5;
	
	/**
	 * Default angular speed, in rad/pixel
	 */
	public final static double defaultAngularSpeed = Math.toRadians(0.18);
	
	/**
	 * Current camera speed
	 */
	protected double speed;
	
	/**
	 * Current angular speed, in rad/pixel
	 */
	protected double angularSpeed;
	
	public RendererTimerListener(TestbedGUI _gui, KeyboardState _keys, MouseState _mouse) {
		gui = _gui;
		keys = _keys;
		mouse = _mouse;
		initializeDirection();
		
		speed = defaultSpeed;
		angularSpeed = defaultAngularSpeed;
	}
	
	/**
	 * Inverts the direction formula used in actionPerformed, yaw = atan2(x, z) and pitch =
	 * atan2(y, horizontal length); the constructor calls it so the first tick keeps the renderer's
	 * current view.
	 */
	public void initializeDirection() {
		Matrix dir = gui.getCustomRenderer().getDirection();
		yaw = Math.atan2(dir.get(0, 0), dir.get(2, 0));
	    pitch = Math.atan2(dir.get(1, 0), Math.sqrt(Math.pow(dir.get(0, 0), 2) + Math.pow(dir.get(2, 0), 2)));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// With the default 0.18 degrees per pixel, 100 pixels turn the camera 18 degrees. Java's
		// remainder keeps the sign, so yaw stays between -2pi and 2pi, and resetting the counters
		// below makes each pixel count once.
		yaw = (yaw - mouse.horPixelsMoved * angularSpeed) % (2*Math.PI);
		pitch = Math.max(-Math.PI/2, Math.min(Math.PI/2, pitch - mouse.verPixelsMoved * angularSpeed));
		mouse.horPixelsMoved = 0;
		mouse.verPixelsMoved = 0;
		Matrix dir = vector(cos(pitch)*sin(yaw), sin(pitch), cos(pitch)*cos(yaw));
		gui.getCustomRenderer().setDirection(dir.copy());
		// Up is the view direction tilted a further quarter turn in pitch, which keeps it
		// perpendicular to the view.
		double upPitch = pitch + Math.PI/2;
		gui.getCustomRenderer().setUp(vector(cos(upPitch)*sin(yaw), sin(upPitch), cos(upPitch)*cos(yaw)));
		Matrix movement = vector(0, 0, 0);
		// Zeroing the vertical part and renormalising makes forward motion horizontal at any
		// pitch; the strafe vectors are this direction turned a quarter turn about the vertical
		// axis.
		dir.set(1, 0, 0);
		dir = dir.times(1/dir.norm2());
		if (keys.w || keys.z) {
			movement = movement.plus(dir);
		}
		if (keys.a || keys.q) {
			movement = movement.plus(vector(dir.get(2, 0), 0.0, -dir.get(0, 0)));
		}
		if (keys.s) {
			movement = movement.minus(dir);
		}
		if (keys.d) {
			movement = movement.plus(vector(-dir.get(2, 0), 0.0, dir.get(0, 0)));
		}
		if (keys.space) {
			movement = movement.plus(vector(0, 1, 0));
		}
		if (keys.shift) {
			movement = movement.plus(vector(0, -1, 0));
		}
		// While delete is held, the selected cube is removed on each tick.
		if (keys.delete) {
			gui.removeSelectedCube();
		}
		// Normalising keeps combined keys from moving faster, since forward plus right would
		// otherwise be about 1.41 long; the result is then scaled to speed/60 per tick, 5/60 ≈
		// 0.083 at the default speed.
		if (movement.norm2() > 0) {
			movement = movement.times(1/movement.norm2());
		}
		movement = movement.times(speed / 60);
		gui.getCustomRenderer().moveCamera(movement);
		
		// Runs after the camera has moved, so the dragged cube is placed relative to the new eye.
		if (mouse.state == MouseState.State.DRAGGING) {
			mouse.updateDrag();
		}
		
		// Only the visible tab is repainted; tab 2 repaints canvases 2 and 3 together, and any
		// other index repaints nothing.
		switch (gui.viewTabs.getSelectedIndex()) {
			case 0:
				gui.canvases.get(0).repaint();
				break;
			case 1:
				gui.canvases.get(1).repaint();
				break;
			case 2:
				gui.canvases.get(2).repaint();
				gui.canvases.get(3).repaint();
				break;
		}
	}

	public void setSpeed(double _speed) {
		speed = _speed;
	}
	
	public void setAngularSpeed(double _angularSpeed) {
		angularSpeed = _angularSpeed;
	}
	
	

}
