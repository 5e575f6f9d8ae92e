/*
 * Turns mouse input on the 3D canvas into camera rotation and cube dragging through a three-state
 * machine. A right click starts rotation: the cursor is hidden and warped back to the canvas
 * centre after each move, and the offsets add up in horPixelsMoved and verPixelsMoved, which
 * RendererTimerListener reads and resets on each tick. A left press selects the cube under the
 * cursor and, if a cube is selected, starts a 100 ms timer. Dragging begins only if the timer
 * fires before a release or exit stops it, so a quick click just selects. While dragging, the cube
 * follows the cursor at a depth that the wheel changes.
 */
package testbed.gui;

import Jama.Matrix;

import com.jogamp.opengl.awt.GLCanvas;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

import javax.swing.Timer;

import testbed.Cube;
import testbed.TestbedGUI;

/**
 * Handles mouse input on the canvas: rotating the camera with the right button
 * and dragging the selected cube with the left button
 *
 */
public class MouseState implements MouseListener, MouseMotionListener, MouseWheelListener{
	
	private TestbedGUI gui;
	private GLCanvas canvas;
	private final Cursor transparentCursor;
	private Robot robot;
	
	protected enum State{
		NEUTRAL,
		ROTATING,
		DRAGGING
	}
	
	/**
	 * Current state
	 */
	protected State state = State.NEUTRAL;
	
	/**
	 * One-shot delay between a left press on a cube and the start of dragging; its listener stops
	 * it when it fires.
	 */
	private Timer dragTimer;
	
	/**
	 * Location of the mouse on the canvas
	 */
	private int x;
	/**
	 * During rotation x and y hold the canvas centre the cursor was warped to; during dragging
	 * they hold the last cursor position.
	 */
	private int y;
	
	/**
	 * Location of the mouse when rotation started
	 */
	private int startX;
	private int startY;
	
	/**
	 * Amount of pixels the mouse moved horizontally since the last update of the renderer
	 */
	public int horPixelsMoved = 0;
	/**
	 * Amount of pixels the mouse moved vertically since the last update of the renderer
	 */
	public int verPixelsMoved = 0;
	
	/**
	 * Offset of cube from mouse position
	 */
	private double initialOffsetX;
	private double initialOffsetY;
	
	/**
	 * Depth of cube during dragging
	 */
	private double depth;
	
	private static final double depthStep = 1.0;
	
	public MouseState(TestbedGUI _gui, GLCanvas _canvas) {
		gui = _gui;
		canvas = _canvas;
		// A new 1x1 ARGB image is fully transparent, so this cursor hides the pointer while
		// rotating.
		transparentCursor = Toolkit.getDefaultToolkit()
	        .createCustomCursor(
	            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB),
	    		new Point(0, 0),
	    		"transparent cursor");
		try {
			robot = new Robot();
		} catch (AWTException e) {
			System.out.println("Unable to make robot to grab mouse focus!");
		}
		dragTimer = new Timer(100, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dragTimer.stop();
				startDrag();
			}
		});
	}
	
	/**
	 * Converts canvas coordinates to screen coordinates by adding the canvas's screen origin,
	 * found from the event's screen and canvas positions.
	 */
	private void mouseMove(MouseEvent e, int x, int y) {
		robot.mouseMove(
    			e.getXOnScreen() - e.getX() + x, 
    			e.getYOnScreen() - e.getY() + y);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {
		// Leaving the canvas cancels a pending drag and ends any rotation or drag, so no mode
		// outlives the cursor's exit.
		dragTimer.stop();
		if (state == State.ROTATING) {
			endRotation(e);
		}
		if (state == State.DRAGGING) {
			endDrag();
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		switch (e.getButton()) {
			case MouseEvent.BUTTON1:
				if (state == State.NEUTRAL) {
					// Selection happens on every left press in NEUTRAL; a drag is prepared only
					// when the press left a cube selected.
					gui.selectClickedCube(e.getX(), e.getY());
					if (getSelectedCube() != null) {
						initializeDrag(e);
					}
				}
				break;
			case MouseEvent.BUTTON3:
				if (state == State.NEUTRAL) {
					startRotation(e);
				} else if (state == State.ROTATING) {
					// A second right click ends the rotation
					endRotation(e);
				}
			break;
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		switch (e.getButton()) {
			case MouseEvent.BUTTON1:
				// Releasing before the timer fires cancels the pending drag, leaving only the
				// selection.
				dragTimer.stop();
				if (state == State.DRAGGING) {
					endDrag();
				}
				break;
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// Motion is handled with or without a button held, because a rotation continues after the
		// right button is released and ends only on a second right press.
		if (state == State.ROTATING) {
			updateRotation(e);
		}
		if (state == State.DRAGGING) {
			updateDrag(e);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (state == State.ROTATING) {
			updateRotation(e);
		}
		if (state == State.DRAGGING) {
			updateDrag(e);
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (state == State.DRAGGING) {
			// Each wheel notch changes depth by depthStep, floored at 0, e.g. depth 3 with
			// rotation 2 gives 1, and with rotation -1 gives 4.
			depth = Math.max(0, depth - depthStep * e.getWheelRotation());
		}
	}
	
	private void startRotation(MouseEvent e) {
		state = State.ROTATING;
		canvas.setCursor(transparentCursor);
		startX = e.getX();
		startY = e.getY();
		// Warping to the centre leaves room to move in every direction; startX and startY keep the
		// spot to return to afterwards.
		mouseMove(e, 
    			canvas.getSurfaceWidth()/2, 
    			canvas.getSurfaceHeight()/2);
		x = canvas.getSurfaceWidth()/2;
		y = canvas.getSurfaceHeight()/2;
		// Stops a drag still pending from a left press from starting during the rotation.
		dragTimer.stop();
	}

	private void updateRotation(MouseEvent e) {
		int newX = e.getX();
		int newY = e.getY();
		// The counters are added to rather than set, so all events between renderer ticks count,
		// e.g. moves of 4 and 6 pixels right give 10.
		horPixelsMoved += newX - x;
		verPixelsMoved += newY - y;
		mouseMove(e, 
    			canvas.getSurfaceWidth()/2, 
    			canvas.getSurfaceHeight()/2);
		x = canvas.getSurfaceWidth()/2;
		y = canvas.getSurfaceHeight()/2;
	}

	private void endRotation(MouseEvent e) {
		state = State.NEUTRAL;
		canvas.setCursor(Cursor.getDefaultCursor());
		mouseMove(e, startX, startY);
	}
	
	private void initializeDrag(MouseEvent e) {
		// Rows 0 and 1 are the cube's canvas position and row 2 is kept as its depth; keeping the
		// cube-to-cursor offset stops the cube from jumping onto the cursor when the drag starts.
		Matrix onScreenPos = gui.getCustomRenderer().worldToOnScreen(getSelectedCube().pos);
		x = e.getX();
		y = e.getY();
		initialOffsetX = onScreenPos.get(0, 0) - x;
		initialOffsetY = onScreenPos.get(1, 0) - y;
		depth = onScreenPos.get(2, 0);
		// restart begins the delay afresh even if an earlier press left it running.
		dragTimer.restart();
	}
	
	private void startDrag() {
		// The selection can change during the delay, so the cube is checked again.
		if (getSelectedCube() != null) {
			state = State.DRAGGING;
			getSelectedCube().setDragging(true);
		}
	}

	private void updateDrag(MouseEvent e) {
		x = e.getX();
		y = e.getY();
		updateDrag();
	}
	
	/**
	 * RendererTimerListener also calls this on every tick, so the cube keeps its place in view
	 * while the camera moves and the mouse is still. The new position is the eye plus the vector
	 * that onScreenToWorld gives for the offset cursor and the depth.
	 */
	protected void updateDrag() {
		if (getSelectedCube() == null) {
			// The selection can be cleared meanwhile, e.g. by WorldTimerListener after the cube
			// leaves the world, which ends the drag.
			endDrag();
		} else {
			getSelectedCube().setPos(gui.getCustomRenderer().getEye()
					.plus(gui.getCustomRenderer().onScreenToWorld(
							x + initialOffsetX, 
							y + initialOffsetY,
							depth)));
		}
	}

	private void endDrag() {
		state = State.NEUTRAL;
		if (getSelectedCube() != null) {
			getSelectedCube().setDragging(false);
		}
	}
	
	private Cube getSelectedCube() {
		return gui.world.selectedCube;
	}
}
