/*
 * Builds the testbed window around one World: four Renderers draw the free, chase, top and side
 * views on GL canvases, labels read values off the world and its drone, and a grid of fields,
 * buttons and check boxes writes into the world or into this window's own settings. The readouts
 * and the cube combo box are gathered in worldUpdatingComponents for refreshing. The free view's
 * KeyboardState and MouseState are handed to the RendererTimerListener, and selectClickedCube
 * picks a cube by casting a ray from the free camera. main starts two Swing timers, one driving a
 * WorldTimerListener and one driving the views.
 */
package testbed;

import Jama.Matrix;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import shared.CustomMath;
import testbed.gui.CheckBoxWriter;
import testbed.gui.CubeComboBox;
import testbed.gui.DoubleField;
import testbed.gui.DoubleFieldWriter;
import testbed.gui.KeyboardState;
import testbed.gui.MouseState;
import testbed.gui.RendererTimerListener;
import testbed.gui.UpdatingComponent;
import testbed.gui.UpdatingLabel;
import testbed.gui.UpdatingLabelReader;
import testbed.gui.WorldTimerListener;

/**
 * The main window of the testbed: views of the world in three tabs, the drone's camera image,
 * readouts of the world and the drone, and the controls of the world.
 */
public class TestbedGUI extends JFrame {
	private static final long serialVersionUID = 4960612640562741437L;

	/**
	 * The world shown and controlled by this window.
	 */
	public final World world;
	/**
	 * The canvases of the views: the free camera (tab 0), the chase camera (tab 1), and the top and
	 * side cameras (tab 2).
	 */
	public final ArrayList<GLCanvas> canvases = new ArrayList<>();
	public final JTabbedPane viewTabs = new JTabbedPane();
	/**
	 * Shows the drone's camera image.
	 */
	public final JLabel autopilotView = new JLabel();
	/**
	 * The components refreshed on each world tick.
	 */
	public final ArrayList<UpdatingComponent> worldUpdatingComponents = new ArrayList<>();
	/**
	 * Moves the free camera and repaints the views on each tick of its timer.
	 */
	protected final RendererTimerListener rendererTimerListener;
	/**
	 * The free camera's renderer, renderers[0]; its eye and axes are also used for picking cubes.
	 */
	private final Renderer customRenderer;

	/**
	 * The centre (x, y, z), radius and amount of the cubes generated in a sphere.
	 */
	private final double[] sphere = { 0, 0, -40, 20, 20 };
	/**
	 * Passed to generateCubesInSphere and written by the "Space out" check box.
	 */
	private boolean spaceOut = true;
	/**
	 * The port used by "Add drone on port"; the Port field changes it.
	 */
	private int port = 8000;

	/**
	 * Creates the window for a world.
	 */
	public TestbedGUI(World _world) {
		super("Drone testbed");
		world = _world;

		// One set of GL2 capabilities is shared by all four canvases.
		GLCapabilities capabilities = new GLCapabilities(GLProfile.get(GLProfile.GL2));
		// The order matters: index 0 must be CUSTOM because customRenderer and the free-camera tab
		// take index 0, index 1 feeds the chase tab, and indexes 2 and 3 fill the shared
		// top-and-side tab.
		Renderer.RendererType[] types = { Renderer.RendererType.CUSTOM, Renderer.RendererType.CHASE,
				Renderer.RendererType.TOP, Renderer.RendererType.SIDE };
		Renderer[] renderers = new Renderer[types.length];
		for (int i = 0; i < types.length; i++) {
			canvases.add(new GLCanvas(capabilities));
			renderers[i] = new Renderer(types[i], canvases.get(i));
			// For these non-AUTOPILOT types setWorld only stores the world; the canvas size comes
			// from the layout, not from the camera settings.
			renderers[i].setWorld(world);
		}
		customRenderer = renderers[0];
		viewTabs.addTab("Free camera", canvases.get(0));
		viewTabs.addTab("Chase", canvases.get(1));
		// The top and side canvases share one tab, side by side in a one-row grid.
		JPanel farViews = new JPanel(new GridLayout(1, 2));
		farViews.add(canvases.get(2));
		farViews.add(canvases.get(3));
		viewTabs.addTab("Top and side", farViews);

		GLCanvas freeCanvas = canvases.get(0);
		// Keys and mouse are only listened to on the free canvas, as only the free camera is moved
		// by the user.
		KeyboardState keys = new KeyboardState();
		MouseState mouse = new MouseState(this, freeCanvas);
		freeCanvas.addKeyListener(keys);
		freeCanvas.addMouseListener(mouse);
		freeCanvas.addMouseMotionListener(mouse);
		freeCanvas.addMouseWheelListener(mouse);
		// A click gives the canvas keyboard focus; AWT delivers key events only to the focused
		// component, so without this KeyboardState would hear nothing.
		freeCanvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				freeCanvas.requestFocusInWindow();
			}
		});
		rendererTimerListener = new RendererTimerListener(this, keys, mouse);

		// One label a row; each readout is computed again on every refresh.
		JPanel readouts = new JPanel(new GridLayout(0, 1));
		addReadout(readouts, "Time", () -> String.format("%.2f s", world.time));
		addReadout(readouts, "UPS", () -> String.valueOf(world.displayUPS));
		addDroneReadout(readouts, "Position", drone -> UpdatingLabel.vectorToString(drone.pos));
		addDroneReadout(readouts, "Velocity", drone -> UpdatingLabel.vectorToString(drone.v));
		// Angles are converted from radians to degrees for display only; the other vectors are
		// shown as stored.
		addDroneReadout(readouts, "Heading, pitch, roll", drone -> UpdatingLabel.vectorToString(CustomMath.vector(
				Math.toDegrees(drone.heading), Math.toDegrees(drone.pitch), Math.toDegrees(drone.roll))));
		addDroneReadout(readouts, "Angular velocity", drone -> UpdatingLabel.vectorToString(drone.angularV));
		addDroneReadout(readouts, "Total force", drone -> UpdatingLabel.vectorToString(drone.totalForce));
		addDroneReadout(readouts, "Total torque", drone -> UpdatingLabel.vectorToString(drone.totalTorque));
		addDroneReadout(readouts, "Angular momentum", drone -> UpdatingLabel.vectorToString(drone.angularMomentum));
		addReadout(readouts, "Selected cube", () -> world.selectedCube == null ? "-" : UpdatingLabel.vectorToString(world.selectedCube.pos));
		JPanel information = new JPanel(new BorderLayout());
		information.add(autopilotView, BorderLayout.NORTH);
		information.add(readouts, BorderLayout.CENTER);
		JPanel informationTop = new JPanel(new BorderLayout());
		informationTop.add(information, BorderLayout.NORTH);
		// The width of 320 is what the WEST slot uses; nesting in the NORTH slot keeps the panel
		// at its own height instead of stretching it to the window.
		informationTop.setPreferredSize(new Dimension(320, 0));

		// Two columns: a field takes a label cell and a field cell, while a button or check box
		// takes one cell, so empty JLabels pad rows to keep later label and field pairs aligned.
		JPanel controls = new JPanel(new GridLayout(0, 2, 4, 2));
		addField(controls, "Time rate", world.timeRate, false, world::setTimeRate);
		addButton(controls, "Add drone", e -> world.addDrone(false, 0));
		addButton(controls, "Remove drone", e -> world.removeDrone());
		// The field's value is truncated to an int, so 8000.7 becomes port 8000.
		addField(controls, "Port", port, false, val -> port = (int) val);
		addButton(controls, "Add drone on port", e -> world.addDrone(true, port));
		// Completes the row after "Add drone on port", which would otherwise push the sphere
		// fields off by one cell.
		controls.add(new JLabel());
		String[] sphereNames = { "Sphere centre x", "Sphere centre y", "Sphere centre z", "Sphere radius", "Cubes in sphere" };
		for (int i = 0; i < sphere.length; i++) {
			// A copy of i, since the lambda needs a variable that does not change.
			int index = i;
			// Only the three centre coordinates accept negative values; radius and count do not.
			addField(controls, sphereNames[i], sphere[i], i < 3, val -> sphere[index] = val);
		}
		addCheckBox(controls, "Space out", spaceOut, val -> spaceOut = val);
		// The sphere settings and spaceOut are read when clicked, so the latest field values are
		// used; the count is truncated to an int.
		addButton(controls, "Generate in sphere", e -> world.generateCubesInSphere(
				CustomMath.vector(sphere[0], sphere[1], sphere[2]), sphere[3], (int) sphere[4], spaceOut));
		addButton(controls, "Generate in cylinder", e -> world.generateCubesInCylinder());
		// Registered with the readouts so its list follows the world's cubes.
		CubeComboBox cubeComboBox = new CubeComboBox(this);
		worldUpdatingComponents.add(cubeComboBox);
		controls.add(cubeComboBox);
		JTextField cubesFile = new JTextField("cubes.txt");
		controls.add(new JLabel("Cubes file"));
		controls.add(cubesFile);
		// The file name is read when the button is clicked, not when the window is built.
		addButton(controls, "Save cubes", e -> world.saveCubes(cubesFile.getText()));
		addButton(controls, "Load cubes", e -> world.loadCubes(cubesFile.getText()));
		addField(controls, "Gravity", world.getGravity(), false, world::setGravity);
		addField(controls, "Wing X", world.getWingX(), false, world::setWingX);
		addField(controls, "Tail size", world.getTailSize(), false, world::setTailSize);
		addField(controls, "Engine mass", world.getEngineMass(), false, world::setEngineMass);
		addField(controls, "Wing mass", world.getWingMass(), false, world::setWingMass);
		addField(controls, "Tail mass", world.getTailMass(), false, world::setTailMass);
		addField(controls, "Max thrust", world.getMaxThrust(), false, world::setMaxThrust);
		// The world keeps the maximum angle of attack in radians; the field shows and takes
		// degrees.
		addField(controls, "Max AOA (degrees)", Math.toDegrees(world.getMaxAOA()), false, val -> world.setMaxAOA(Math.toRadians(val)));
		addField(controls, "Wing lift slope", world.getWingLiftSlope(), false, world::setWingLiftSlope);
		addField(controls, "Hor. stab. lift slope", world.getHorStabLiftSlope(), false, world::setHorStabLiftSlope);
		addField(controls, "Ver. stab. lift slope", world.getVerStabLiftSlope(), false, world::setVerStabLiftSlope);
		addField(controls, "Camera hor. angle", world.getHorizontalAngleOfView(), false, world::setCameraHorAngle);
		addField(controls, "Camera ver. angle", world.getVerticalAngleOfView(), false, world::setCameraVerAngle);
		// Only the width can be set here; the value is truncated to an int.
		addField(controls, "Camera width", world.getNbColumns(), false, val -> world.setCameraWidth((int) val));
		addCheckBox(controls, "New Euler angles", world.useNewEulerAngles, world::setUseNewEulerAngles);
		// Pads the row of the "New Euler angles" check box so the camera speed fields stay
		// aligned.
		controls.add(new JLabel());
		addField(controls, "Camera speed", RendererTimerListener.defaultSpeed, false, rendererTimerListener::setSpeed);
		addField(controls, "Camera angular speed", RendererTimerListener.defaultAngularSpeed, false, rendererTimerListener::setAngularSpeed);
		JPanel controlsTop = new JPanel(new BorderLayout());
		controlsTop.add(controls, BorderLayout.NORTH);

		add(informationTop, BorderLayout.WEST);
		add(viewTabs, BorderLayout.CENTER);
		// The scroll pane lets the long control column fit a short window.
		add(new JScrollPane(controlsTop), BorderLayout.EAST);
		setSize(new Dimension(1500, 900));
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// JFrame runs window listeners before its EXIT_ON_CLOSE handling, so the world is
		// destroyed before the process exits.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				world.destroy();
			}
		});
	}

	private void addReadout(JPanel panel, String name, UpdatingLabelReader reader) {
		// The name prefix is fixed; only reader.read() changes between refreshes.
		UpdatingLabel label = new UpdatingLabel(() -> name + ": " + reader.read());
		worldUpdatingComponents.add(label);
		panel.add(label);
	}

	private void addDroneReadout(JPanel panel, String name, Function<Drone, String> reader) {
		// Shows "-" while there is no drone, so the reader never gets null.
		addReadout(panel, name, () -> world.drone == null ? "-" : reader.apply(world.drone));
	}

	private void addField(JPanel panel, String name, double value, boolean allowNegative, DoubleFieldWriter writer) {
		JLabel label = new JLabel(name);
		// The world holds its settings as floats, so the field shows a float's shortest decimals.
		DoubleField field = new DoubleField(Double.parseDouble(Float.toString((float) value)), allowNegative, writer);
		label.setLabelFor(field);
		panel.add(label);
		panel.add(field);
	}

	private void addCheckBox(JPanel panel, String name, boolean value, CheckBoxWriter writer) {
		JCheckBox checkBox = new JCheckBox(name, value);
		// The writer gets the new state on every change of selection.
		checkBox.addItemListener(e -> writer.write(checkBox.isSelected()));
		panel.add(checkBox);
	}

	private void addButton(JPanel panel, String name, ActionListener action) {
		JButton button = new JButton(name);
		button.addActionListener(action);
		panel.add(button);
	}

	public Renderer getCustomRenderer() {
		return customRenderer;
	}

	public void setSelectedCube(Cube cube) {
		world.selectedCube = cube;
	}

	/**
	 * Selects the nearest cube under a point of the free view, or none if no cube is there.
	 *
	 * @param x
	 *            The point's x in canvas pixels
	 * @param y
	 *            The point's y in canvas pixels, downward
	 */
	public void selectClickedCube(int x, int y) {
		Matrix eye = customRenderer.getEye();
		// The ray is the vector from the eye to the point at depth 1 along the view, so a ray
		// parameter t is a depth, and entry compares cubes by how deep their nearest face lies.
		Matrix ray = customRenderer.onScreenToWorld(x, y, 1);
		Cube nearest = null;
		double nearestDistance = Double.POSITIVE_INFINITY;
		for (Cube cube : world.cubes) {
			// The ray passes through the cube if it is inside the cube's slab on every axis at
			// once, between the latest entry into a slab and the earliest exit.
			double entry = 0;
			double exit = Double.POSITIVE_INFINITY;
			for (int i = 0; i < 3; i++) {
				// With the eye at the origin, a ray of (0, 0, -1) and a cube centred at z = -10
				// with size s, t1 is 10 + s/2 and t2 is 10 - s/2, so that slab is entered at depth
				// 10 - s/2. A zero ray component gives infinities: both of opposite signs when the
				// eye is inside that slab, so the axis limits nothing, or both alike when outside,
				// which rejects the cube.
				double t1 = (cube.pos.get(i, 0) - World.cubeSize / 2 - eye.get(i, 0)) / ray.get(i, 0);
				double t2 = (cube.pos.get(i, 0) + World.cubeSize / 2 - eye.get(i, 0)) / ray.get(i, 0);
				entry = Math.max(entry, Math.min(t1, t2));
				exit = Math.min(exit, Math.max(t1, t2));
			}
			// The strict comparison keeps the first cube found when two are entered at the same
			// depth.
			if (entry <= exit && entry < nearestDistance) {
				nearest = cube;
				nearestDistance = entry;
			}
		}
		setSelectedCube(nearest);
	}

	public void removeSelectedCube() {
		if (world.selectedCube != null) {
			world.removeCube(world.selectedCube);
			setSelectedCube(null);
		}
	}

	/**
	 * Turns an image of 3 bytes (R, G, B) a pixel into a {@code BufferedImage}. An empty image
	 * becomes a blank row.
	 *
	 * @param flip
	 *            Whether the array holds the bottom row first
	 */
	public static BufferedImage arrayToBufferedImage(byte[] rgb, int width, boolean flip) {
		// Width 4 and 24 bytes give 2 rows; an empty array gives 0 rows, so the loop is skipped.
		int height = rgb.length / 3 / width;
		BufferedImage image = new BufferedImage(width, Math.max(1, height), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The array holds the bottom row first while BufferedImage row 0 is the top, so
				// with flip output row y reads array row height - 1 - y.
				int i = 3 * ((flip ? height - 1 - y : y) * width + x);
				// Java bytes are signed, so the mask is needed: byte -1 must become 255, or it
				// would set every upper bit.
				image.setRGB(x, y, (rgb[i] & 0xff) << 16 | (rgb[i + 1] & 0xff) << 8 | rgb[i + 2] & 0xff);
			}
		}
		return image;
	}

	/**
	 * Starts the testbed: the world, read from config.txt, and its window.
	 */
	public static void main(String[] args) {
		// The window and the timers are created on the Swing event thread.
		SwingUtilities.invokeLater(() -> {
			TestbedGUI gui = new TestbedGUI(new World());
			gui.setVisible(true);
			// Swing timers fire on the event thread, so world updates and repaints never run at
			// once. The world ticks every 10 ms; the views every 16 ms, since 1000 / 60 is integer
			// division.
			new Timer(10, new WorldTimerListener(gui)).start();
			new Timer(1000 / 60, gui.rendererTimerListener).start();
		});
	}
}
