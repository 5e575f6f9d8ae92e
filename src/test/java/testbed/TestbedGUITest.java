/*
 * Drives a TestbedGUI the way a user would, by sending synthetic mouse, key and wheel events to
 * its first GL canvas, typing into fields found through their labels and clicking buttons found by
 * their text, then checks the World the window edits. Each test gets a new window built and shown
 * on the event dispatch thread, waits for the first canvas to be realized, and disposes of the
 * window afterwards. Actions go through invokeAndWait so they are finished before the test thread
 * asserts, and the timer listeners are called directly to run one tick at a time without waiting
 * on timers.
 */
package testbed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static shared.CustomMath.vector;

import Jama.Matrix;

import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testbed.gui.CubeComboBox;
import testbed.gui.DoubleField;
import testbed.gui.UpdatingLabel;
import testbed.gui.WorldTimerListener;

class TestbedGUITest {
	private TestbedGUI gui;
	private World world;

	@BeforeEach
	void open() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			gui = new TestbedGUI(new World());
			gui.setVisible(true);
		});
		world = gui.world;
		// Polls at most 100 times, 50 ms apart, so about 5 s; the test goes ahead even if the
		// canvas never becomes realized.
		for (int i = 0; i < 100 && !gui.canvases.get(0).isRealized(); i++) {
			Thread.sleep(50);
		}
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(gui::dispose);
	}

	/**
	 * Depth-first search through nested containers; returns the first component of the type that
	 * passes the check, or null when none does.
	 */
	private static <T> T find(Container container, Class<T> type, Predicate<T> check) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && check.test(type.cast(component))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, check);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private JButton button(String text) {
		return find(gui.getContentPane(), JButton.class, button -> button.getText().equals(text));
	}

	/**
	 * Types a value in the field of a label and presses Enter.
	 */
	private void enter(String label, String text) {
		// The label's getLabelFor must be a DoubleField, or the cast throws.
		DoubleField field = (DoubleField) find(gui.getContentPane(), JLabel.class, l -> l.getText().equals(label)).getLabelFor();
		field.setText(text);
		// A typed newline acts as Enter, which the tests rely on to commit the value.
		field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
	}

	private void mouse(int id, int x, int y) {
		GLCanvas canvas = gui.canvases.get(0);
		// Only drag events carry the button-1-down mask; every event counts as a single click of
		// button 1 with no modifiers otherwise.
		canvas.dispatchEvent(new MouseEvent(canvas, id, 0, id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0,
				x, y, 1, false, MouseEvent.BUTTON1));
	}

	private void key(int keyCode) {
		GLCanvas canvas = gui.canvases.get(0);
		// A key press with no character, as for Delete or W.
		canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	private static void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	@Test
	void mainOpensTheWindow() throws Exception {
		// main opens a window of its own, so the loop waits up to 100 × 100 ms for a showing
		// TestbedGUI that is not the fixture's.
		TestbedGUI.main(new String[0]);
		TestbedGUI opened = null;
		for (int i = 0; i < 100 && opened == null; i++) {
			Thread.sleep(100);
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof TestbedGUI && frame != gui && frame.isShowing()) {
					opened = (TestbedGUI) frame;
				}
			}
		}
		// Expects three view tabs and four GL canvases.
		assertEquals(3, opened.viewTabs.getTabCount());
		assertEquals(4, opened.canvases.size());
		onEdt(opened::dispose);
	}

	@Test
	void clickSelectsTheNearestCubeUnderThePointerAndSkyClearsIt() throws Exception {
		Matrix near = vector(0, 0, -10);
		Matrix eye = gui.getCustomRenderer().getEye();
		// A second cube on the same line of sight, twice as far from the eye; with the eye at the
		// origin that is (0, 0, -20). It is added first, so list order cannot decide the pick.
		world.addCube(eye.plus(near.minus(eye).times(2)));
		world.addCube(near);
		Matrix onScreen = gui.getCustomRenderer().worldToOnScreen(near);
		onEdt(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, (int) onScreen.get(0, 0), (int) onScreen.get(1, 0));
			mouse(MouseEvent.MOUSE_RELEASED, (int) onScreen.get(0, 0), (int) onScreen.get(1, 0));
		});
		// Index 1 is the nearer cube, which must win over the farther one behind it.
		assertSame(world.cubes.get(1), world.selectedCube);
		onEdt(() -> {
			// The corner at (5, 5) is expected to show only sky, so the click clears the
			// selection.
			mouse(MouseEvent.MOUSE_PRESSED, 5, 5);
			mouse(MouseEvent.MOUSE_RELEASED, 5, 5);
		});
		assertNull(world.selectedCube);
	}

	@Test
	void cubeComboBoxSelectsACube() throws Exception {
		world.addCube(vector(0, 0, -10));
		world.addCube(vector(0, 0, -20));
		onEdt(() -> {
			CubeComboBox box = find(gui.getContentPane(), CubeComboBox.class, b -> true);
			// update refills the box from world.cubes, which gained two cubes after the window was
			// built; without it index 1 would not exist.
			box.update();
			box.setSelectedIndex(1);
		});
		assertSame(world.cubes.get(1), world.selectedCube);
	}

	@Test
	void deleteKeyRemovesTheSelectedCube() throws Exception {
		world.addCube(vector(0, 0, -10));
		gui.setSelectedCube(world.cubes.get(0));
		onEdt(() -> {
			key(KeyEvent.VK_DELETE);
			// One renderer tick applies the key pressed just before it.
			gui.rendererTimerListener.actionPerformed(null);
		});
		assertTrue(world.cubes.isEmpty());
		assertNull(world.selectedCube);
	}

	@Test
	void draggingMovesTheSelectedCubeAndTheWheelItsDepth() throws Exception {
		world.addCube(vector(0, 0, -10));
		Cube cube = world.cubes.get(0);
		Renderer renderer = gui.getCustomRenderer();
		Matrix start = renderer.worldToOnScreen(cube.pos);
		int x = (int) start.get(0, 0);
		int y = (int) start.get(1, 0);
		onEdt(() -> mouse(MouseEvent.MOUSE_PRESSED, x, y));
		// The drag starts 100 ms after the press.
		Thread.sleep(500);
		// A drag 40 pixels to the right; the cube must follow on screen while its on-screen y and
		// its depth stay the same.
		onEdt(() -> mouse(MouseEvent.MOUSE_DRAGGED, x + 40, y));
		Matrix moved = renderer.worldToOnScreen(cube.pos);
		assertEquals(start.get(0, 0) + 40, moved.get(0, 0), 1e-6);
		assertEquals(start.get(1, 0), moved.get(1, 0), 1e-6);
		assertEquals(start.get(2, 0), moved.get(2, 0), 1e-6);
		onEdt(() -> {
			GLCanvas canvas = gui.canvases.get(0);
			// One wheel notch, with scroll amount 1 and rotation 1.
			canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, x + 40, y, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
			mouse(MouseEvent.MOUSE_DRAGGED, x + 40, y);
			mouse(MouseEvent.MOUSE_RELEASED, x + 40, y);
		});
		// The notch brought the cube one unit nearer in depth.
		assertEquals(start.get(2, 0) - 1, renderer.worldToOnScreen(cube.pos).get(2, 0), 1e-6);
		// Releasing the mouse ends the drag.
		assertFalse(cube.dragging);
	}

	@Test
	void keysMoveTheFreeCameraAtItsSetSpeed() throws Exception {
		Renderer renderer = gui.getCustomRenderer();
		Matrix eye = renderer.getEye();
		onEdt(() -> {
			// A speed of 6 a second gives 0.1 in one tick, which matches 60 ticks a second.
			enter("Camera speed", "6");
			key(KeyEvent.VK_W);
			gui.rendererTimerListener.actionPerformed(null);
		});
		Matrix moved = renderer.getEye().minus(eye);
		// Forward, kept level, at 6 / 60 a tick.
		assertEquals(0.1, moved.norm2(), 1e-9);
		// Exactly zero: moving forward never changes the height.
		assertEquals(0, moved.get(1, 0));
		assertTrue(moved.get(2, 0) < -0.09);
	}

	@Test
	void cubesAreSavedAndLoadedBack() throws Exception {
		world.addCube(vector(1.5, -2, -30));
		world.addCube(vector(4, 5.25, -60));
		onEdt(() -> {
			// The file-name field is found by its default text and pointed at another file, so
			// cubes.txt is left untouched.
			find(gui.getContentPane(), JTextField.class, field -> field.getText().equals("cubes.txt")).setText("saved-cubes.txt");
			button("Save cubes").doClick();
			// Emptying the list between saving and loading shows that the cubes come back from the
			// file.
			world.cubes.clear();
			button("Load cubes").doClick();
		});
		// Deleted before the assertions, so the file is gone even when one of them fails.
		Files.delete(Paths.get("saved-cubes.txt"));
		assertEquals(2, world.cubes.size());
		// The positions must come back exactly, without rounding.
		assertEquals(0, world.cubes.get(0).pos.minus(vector(1.5, -2, -30)).norm2());
		assertEquals(0, world.cubes.get(1).pos.minus(vector(4, 5.25, -60)).norm2());
	}

	@Test
	void settingsControlsWriteToTheWorld() throws Exception {
		onEdt(() -> {
			enter("Gravity", "3.5");
			enter("Max AOA (degrees)", "20");
			// A single click is expected to leave useNewEulerAngles false.
			find(gui.getContentPane(), JCheckBox.class, box -> box.getText().equals("New Euler angles")).doClick();
		});
		assertEquals(3.5f, world.getGravity());
		// The angle is typed in degrees and stored in radians.
		assertEquals(Math.toRadians(20), world.getMaxAOA(), 1e-6);
		assertFalse(world.useNewEulerAngles);
	}

	@Test
	void worldTicksAdvanceTheDroneAndShowItsImageAndReadouts() throws Exception {
		// Made by the test rather than taken from a timer, so each tick happens only when called.
		WorldTimerListener ticks = new WorldTimerListener(gui);
		onEdt(() -> {
			button("Add drone").doClick();
			enter("Time rate", "1");
			ticks.actionPerformed(null);
		});
		// Wall-clock time passes between the two ticks; at time rate 1 the world time is expected
		// to move on by more than 0.1.
		Thread.sleep(200);
		onEdt(() -> ticks.actionPerformed(null));
		assertTrue(world.time > 0.1);
		// The autopilot view shows a 200-pixel-high camera image once the drone has been stepped.
		assertEquals(200, ((ImageIcon) gui.autopilotView.getIcon()).getIconHeight());
		UpdatingLabel position = find(gui.getContentPane(), UpdatingLabel.class, label -> label.getText().startsWith("Position"));
		assertEquals("Position: " + UpdatingLabel.vectorToString(world.drone.pos), position.getText());
	}

	@Test
	void droneNotUpdatedYetShowsAnEmptyImage() throws Exception {
		world.drone = new Drone(world, new TestAutopilot(0, 0));
		onEdt(() -> new WorldTimerListener(gui).actionPerformed(null));
		// A 1-pixel-high icon stands for the drone having no image yet.
		assertEquals(1, ((ImageIcon) gui.autopilotView.getIcon()).getIconHeight());
	}

	@Test
	void removeButtonAndClosingTheWindowEndTheDrone() throws Exception {
		TestAutopilot removed = new TestAutopilot(0, 0);
		world.drone = new Drone(world, removed);
		// Removing the drone must call simulationEnded on its autopilot and clear world.drone.
		onEdt(() -> button("Remove drone").doClick());
		assertTrue(removed.ended);
		assertNull(world.drone);

		TestAutopilot closed = new TestAutopilot(0, 0);
		world.drone = new Drone(world, closed);
		onEdt(() -> {
			WindowEvent closing = new WindowEvent(gui, WindowEvent.WINDOW_CLOSING);
			// The listeners are called directly instead of closing the window, so it is still
			// there for the disposal after each test.
			for (WindowListener listener : gui.getWindowListeners()) {
				listener.windowClosing(closing);
			}
		});
		assertTrue(closed.ended);
		assertNull(world.drone);
		// Closing also releases the world camera's offscreen drawable.
		assertFalse(world.renderer.cameraDrawable.isRealized());
	}
}
