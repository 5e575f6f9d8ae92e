package testbed;

import Jama.Matrix;

import interfaces.AutopilotConfig;
import interfaces.AutopilotFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import shared.CustomMath;

/**
 * The class where most of the model is handled. This class contains a drone and stores cubes. This
 * class can also accept a socket connection so that another process can control the drone.
 *
 */
public class World implements AutopilotConfig {
	/**
	 * The renderer of the world that was constructed for this world. Every world has exactly one
	 * renderer, although the renderer can run on a different thread.
	 */
	protected Renderer renderer;
	/**
	 * A counter used to give each cube a new name.
	 */
	private int idCounter = 1;
	/**
	 * The drone in the world. {@code null} if there is no drone.
	 */
	public Drone drone = null;
	/**
	 * The ArrayList of cubes in the world.
	 */
	public ArrayList<Cube> cubes = new ArrayList<>();
	/**
	 * The cube that is currently selected. {@code null} if there is no selected cube.
	 */
	public Cube selectedCube = null;
	// The edge length of a cube.
	protected static final double cubeSize = 1.0;
	private static final int maxCameraHeight = 1000;
	/**
	 * The drone that got simulationStarted. {@code null} if none has.
	 */
	private Drone startedDrone = null;
	/**
	 * Must be >= 0.
	 */
	public double timeRate = 0;
	protected double time = 0;
	/**
	 * Used to calculate {@link #timeUntilUpdate} and the length of the current frame in
	 * {@link #generateUpdates()}.
	 */
	private double realTime = 0;
	/**
	 * If <= 0, the world will update once and add {@link #updatePeriod}.
	 */
	private double timeUntilUpdate;
	// Updates may happen once every {@link #updatePeriod} seconds.
	protected static final double updatePeriod = 0.01;
	private static final int maxPeriodsPerUpdate = 10;
	// A value shown onscreen and updated every second.
	public int displayUPS = -1;
	// The last time {@link #displayUPS} was updated.
	private double displayUPSStart = -1;
	// The number of updates since the previous {@link #displayUPS} update.
	private int displayUPSUpdates = 0;
	// The current granularity of colors.
	private int granularity = 0;
	// The index of the hue of the next color that will be generated, with index within granularity.
	private int hueIndex = 1;


	private double gravity = 9.81;
	private double wingX = 0.5;
	// Z-distance of the tailplane from the COG.
	private double tailSize = 0.5;

	private double engineMass = 0.25;
	private double wingMass = 0.25;
	private double tailMass = 0.125;
	private double maxThrust = 5;
	private double maxAOA = Math.toRadians(30);
	private double wingLiftSlope = 0.1;
	private double horStabLiftSlope = 0.05;
	private double verStabLiftSlope = 0.05;
	private float cameraHorAngle = 120;
	private float cameraVerAngle = 120;
	//The number of pixel columns of the camera image
	private int cameraWidth = 200;
	protected double initialV = 10;
	/**
	 * Whether the drone uses the new Euler angles.
	 */
	protected boolean useNewEulerAngles = true;
	/**
	 * The total mass of the drone.
	 */
	protected double droneMass;
	/**
	 * The inertia matrix of the drone.
	 */
	protected Matrix inertiaMatrix;
	/**
	 * The inverse matrix of {@link #inertiaMatrix}, i.e. {@code inertiaMatrix.inverse()}.
	 */
	protected Matrix inertiaMatrixInv;

	/**
	 * Creates a {@code World} that reads its settings from config.txt and contains a
	 * {@link Renderer}.
	 */
	public World() {
		//config.txt should have the following, separated by a newline:
		//Gravity (m/s^2)
		//Max thrust of engine (N)
		//Max AOA (degrees)
		//Wing liftslope (unitless coefficient)
		//Horstab liftslope
		//Verstab liftslope
		//Startup velocity
		//Wing X
		//Tail size
		//Engine mass
		//Wing mass
		//Tail mass
		//Camera hor angle
		//Camera ver angle
		//Camera width
		try {
			List<String> lines = Files.readAllLines(Paths.get("config.txt"), Charset.defaultCharset());
			double[] values = new double[lines.size()];

			// Each line is parsed as one number. A value that is not positive, NaN or infinite
			// becomes 1. NaN fails the "<= 0" test, so the separate isNaN branch is what catches
			// it.
			for (int i = 0; i < lines.size(); i++) {
				values[i] = Double.parseDouble(lines.get(i));
				if (values[i] <= 0) {
					System.out.println("Config value with index " + i + " is <= 0! Setting to 1.");
					values[i] = 1;
				}
				else if (Double.isNaN(values[i])) {
					System.out.println("Config value with index " + i + " is NaN! Setting to 1.");
					values[i] = 1;
				}
				else if (Double.isInfinite(values[i])) {
					System.out.println("Config value with index " + i + " is infinite! Setting to 1.");
					values[i] = 1;
				}
			}
			// These assignments consume values in the exact order of the list in the comment
			// above, so reordering either one misassigns settings. Lines after the fifteenth are
			// ignored; with fewer lines, the settings after the last one keep their defaults.
			int i = 0;
			gravity = values[i++];
			maxThrust = values[i++];
			maxAOA = Math.toRadians(values[i++]);
			wingLiftSlope = values[i++];
			horStabLiftSlope = values[i++];
			verStabLiftSlope = values[i++];
			initialV = values[i++];
			wingX = values[i++];
			tailSize = values[i++];
			engineMass = values[i++];
			wingMass = values[i++];
			tailMass = values[i++];
			cameraHorAngle = (float) values[i++];
			cameraVerAngle = (float) values[i++];
			// The width is rounded to the nearest integer, e.g. 199.6 becomes 200.
			cameraWidth = (int) Math.round(values[i++]);
		} catch (IOException | NumberFormatException | IndexOutOfBoundsException e) {
			System.out.println("Failed to read configuration file config.txt! Using default settings for the values not read.");
		}
		// The renderer is created only after the configuration is read, so it sees the final
		// settings. updateDroneMass then derives the mass and inertia from the configured part
		// masses.
		renderer = new Renderer(Renderer.RendererType.AUTOPILOT, null);
		renderer.setWorld(this);
		updateDroneMass();
	}

	/**
	 * Does all destructive things this {@code World} must do.
	 */
	public void destroy() {
		removeDrone();
		if (renderer != null && renderer.cameraDrawable != null) {
			renderer.cameraDrawable.destroy();
		}
	}

	/**
	 * Advances the model according to the real time that has passed since the previous call,
	 * multiplied by {@link #timeRate}. The model is updated in steps of fixed length
	 * {@link #updatePeriod}.
	 */
	public void generateUpdates() {
		// If this is the first call:
		if (realTime < CustomMath.epsilon) {
			realTime = System.nanoTime() / 1000000000.0;
			timeUntilUpdate = updatePeriod;
		}

		// Advance world by the amount of time since the previous call of this method.
		double newRealTime = System.nanoTime() / 1000000000.0;
		// Real elapsed seconds are scaled by timeRate, so a timeRate of 0 makes the model time
		// stand still.
		double timeStep = (newRealTime - realTime) * timeRate;
		realTime = newRealTime;
		// If the timeStep was too long, simply cancel the rest of it, if there was any.
		// This has the side effect that the world freezes for at most 0.1 seconds.
		timeUntilUpdate = Math.max(timeUntilUpdate - timeStep, -0.1);

		updateDisplayUPS();
		// Update the world timeStep/updatePeriod times, where timeStep/updatePeriod is not
		// necessarily an integer.
		while (timeUntilUpdate <= 0) {
			// This is called on every fixed step as well, so displayUPS still rolls over during a
			// long catch-up loop.
			updateDisplayUPS();
			displayUPSUpdates++;
			this.update();
			// Leftover time carries into the next call. Example: starting at 0.01 with a 0.025
			// step gives -0.015, then two updates, leaving 0.005.
			timeUntilUpdate += updatePeriod;
		}
	}

	// Updates the display UPS in order for it to reflect the actual UPS of the previous second.
	private void updateDisplayUPS() {
		// If a second has passed since the last {@link #displayUPS} update:
		if (displayUPSStart < 0 || displayUPSStart < System.nanoTime() / 1000000000.0 - 1) {
			displayUPSStart = System.nanoTime() / 1000000000.0;
			displayUPS = displayUPSUpdates;
			displayUPSUpdates = 0;
		}
	}

	/**
	 * Updates the {@code World} by {@link #updatePeriod} seconds. This advances the drone and the
	 * autopilot, gets controls from the autopilot and applies them to the drone, and removes cubes
	 * that the drone hits.
	 */
	public void update() {
		// On a new drone's first update only, the drone gets its initial image and the outputs
		// from simulationStarted, before any time passes for it.
		if (drone != null && drone != startedDrone) {
			startedDrone = drone;
			drone.updateImage();
			drone.updateOutputs(drone.autopilot.simulationStarted(this, drone));
		}
		time += updatePeriod;
		// If the drone was created, update it and its autopilot.
		if (drone != null) {
			try {
				drone.advanceTime(updatePeriod);
			} catch (Drone.AOAExceededException e) {
				// Exceeding the AOA removes the drone, so the block below checks for null again.
				removeDrone();
			}
		}

		if (drone != null) {
			// Handle the drone and anything on or near it
			for (int i = 0; i < cubes.size(); i++) {
				// Cubes within Euclidean distance 4 of the drone are removed.
				if (cubes.get(i).pos.minus(drone.pos).norm2() < 4) {
					removeCube(cubes.get(i));
					// Removal shifts later cubes down by one, so the same index is checked again.
					i--;
				}
			}

			drone.updateImage();
			drone.updateOutputs(drone.autopilot.timePassed(drone));
		}
	}

	/**
	 * Creates a {@code Drone} with an autopilot.
	 *
	 * @param useSocket
	 *            Whether to create an {@link AutopilotStub autopilot stub} that will wait for and use a socket, or a concrete autopilot.
	 * @param port
	 *            If {@code useSocket} is {@code true}, this defines the port that will be used for said socket.
	 */
	protected void addDrone(boolean useSocket, int port) {
		if (useSocket) {
			try {
				ServerSocket serverSocket = new ServerSocket(port);
				// This waits here until one other process connects.
				Socket socket = serverSocket.accept();//At this point, await connection to some other process. This blocks execution.
				// Only one connection is accepted. The listening socket is closed once that
				// connection exists.
				serverSocket.close();
				drone = new Drone(this, new AutopilotStub(socket));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			drone = new Drone(this, AutopilotFactory.createAutopilot());
		}
	}

	/**
	 * Removes the drone and notifies its autopilot that the simulation has ended.
	 */
	protected void removeDrone() {
		if (drone != null) {
			if (drone.autopilot != null) {
				drone.autopilot.simulationEnded();
			}
			drone.setWorld(null);
			drone = null;
		}
	}

	/**
	 * Tries to generate cubes that are spaced {@link #cubeSize} apart.
	 *
	 * @param center
	 *            The vector representing the middle of the sphere (point)
	 * @param radius
	 *            The distance from the center that the sphere will extend
	 * @param amount
	 *            The amount of cubes that will be generated
	 * @param spaceOut
	 *            If true, then no cube will spawn at less than {@link #cubeSize} from another.
	 */
	protected void generateCubesInSphere(Matrix center, double radius, int amount, boolean spaceOut) {
		Random rand = new Random();
		int left = amount;
		// The attempts counter is reset after every placed cube, so the 10000 limit applies to
		// each cube separately, not to the whole batch.
		for (int attempts = 0; attempts++ < 10000 && left > 0;) {
			//Generate a vector from (-0.5, -0.5, -0.5) to (0.5, 0.5, 0.5)
			Matrix pos = CustomMath.vector(0.5 - rand.nextDouble(), 0.5 - rand.nextDouble(), 0.5 - rand.nextDouble());
			//Keep only vectors within a sphere of radius 0.5 around the origin
			if (pos.norm2() > 0.5) {
				// Rejection sampling keeps only points inside the sphere, which spreads positions
				// uniformly over its volume.
				continue;
			}
			//Now scale this vector to radius {@code radius} and put its origin at {@code center}.
			pos = center.plus(pos.times(2 * radius));
			// A point at norm 0.5 scaled by 2 * radius lands exactly at distance radius from
			// center.
			if (spaceOut) {
				boolean valid = true;
				for (Cube cube: cubes) {
					//Find the L-infinity distance between this cube and the one in the set:
					Matrix distance = cube.pos.minus(pos);
					double maxDist = 0;
					for (int i = 0; i < 3; i++) {
						maxDist = Math.max(maxDist, Math.abs(distance.get(i, 0)));
					}
					//If the L-infinity distance is less than the cube size, then we are too close to another cube!
					if (maxDist < cubeSize) {
						// Cubes closer than cubeSize on every axis at once would overlap, because
						// the cubes have edge cubeSize.
						valid = false;
						break;
					}
				}
				if (!valid) {
					continue;
				}
				//Also, check if the drone is too close. Collision distance is 2.
				if (drone != null && pos.minus(drone.pos).norm2() < 4) {
					continue;
				}
			}
			// Resetting attempts gives the next cube its own 10000 tries.
			attempts = 0;
			left--;
			addCube(pos);
		}
		if (left > 0) {
			System.out.println("Could not find a suitable cube position, only generated " + (amount - left) + " cubes.");
		}
	}

	protected void generateCubesInCylinder() {
		Random rand = new Random();
		//Generate one cube per level, 5 levels
		for (int i = 1; i <= 5; i++) {
			double x, y;
			do {
				// Each candidate x and y lies in [-10, 10). The loop retries until the point falls
				// inside the disk of radius 10.
				x = rand.nextDouble() * 20 - 10;
				y = rand.nextDouble() * 20 - 10;
			} while (CustomMath.vector(x, y, 0).norm2() > 10);
			// The five levels sit at z = -40, -80, ..., -200.
			addCube(CustomMath.vector(x, y, i * -40));
		}
	}

	protected void loadCubes(String path) {
		try {
			List<String> lines = Files.readAllLines(Paths.get(path), Charset.defaultCharset());
			for (String line: lines) {
				// Values are split on spaces, empty values skipped. A line with fewer than three
				// numbers, such as an empty line, adds no cube. Values beyond the third are ignored.
				double[] coords = Arrays.stream(line.split(" ")).filter(value -> !value.isEmpty()).mapToDouble(Double::parseDouble).toArray();
				//If a line contains at least three values, then we consider the first three of them the values for a cube's position
				if (coords.length >= 3) {
					addCube(CustomMath.vector(coords[0], coords[1], coords[2]));
				}
			}
		} catch (IOException e) {
			System.out.println("Something went wrong loading file at relative path " + path + "!");
		}
	}

	protected void saveCubes(String path) {
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(path, "UTF-8");
			for (Cube cube: cubes) {
				// Each line holds x, y and z separated by spaces, the same format loadCubes reads.
				writer.println(cube.pos.get(0, 0) + " " + cube.pos.get(1, 0) + " " + cube.pos.get(2, 0));
			}
			writer.close();
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			System.out.println("Something went wrong writing to file at relative path " + path + "!");
		}
		if (writer != null) {
			writer.close();
		}
	}

	protected void addCube(Matrix pos) {
		// Names start at "Cube 1" because the counter is read before it is incremented.
		cubes.add(new Cube(pos, nextColor(), "Cube " + idCounter++));
	}

	protected void removeCube(Cube cube) {
		cubes.remove(cube);
	}

	/**
	 * Each time this is called, it generates a new color by increasing the hue by a certain amount
	 * each call.
	 *
	 * @return The next color.
	 */
	public double[] nextColor() {
		// Use HSV
		double hue;
		boolean valid;
		// At granularity g, hues are multiples of 2^-g. Even indices are skipped because those
		// hues were already produced at a coarser level. The sequence is 1, 0.5, 0.25, 0.75,
		// 0.125, ...
		do {
			// The part of the hues within this level of hue granularity.
			double d = Math.pow(2, -granularity);
			hue = hueIndex * d;
			valid = hueIndex % 2 != 0;
			hueIndex++;
			// If all possible colors within this level of granularity have been generated:
			if (hueIndex > 1 << granularity) {
				hueIndex = 0;
				granularity++;
			}
		} while (!valid);
		return new double[] { hue, 1 };
	}

	/**
	 * Sets the time rate. {@code 0} will stop the game.
	 *
	 * @param timeRate
	 *            The time rate (>= 0)
	 */
	public void setTimeRate(double timeRate) {
		this.timeRate = timeRate;
	}

	private void updateCameraCanvas() {
		renderer.setCanvas(getNbColumns(), getNbRows(), getVerticalAngleOfView());
	}

	protected void setRenderer(Renderer renderer) { this.renderer = renderer; }

	/**
	 * Returns the z-distance between the engine and the COG, chosen so that the engine balances
	 * the tail.
	 */
	protected double getEngineZ() {
		// The engine sits where its moment equals the tail's: engineMass * z = tailMass *
		// tailSize. With the defaults this is 0.125 * 0.5 / 0.25 = 0.25.
		return this.tailMass * this.tailSize / this.engineMass;
	}

	/**
	 * Updates {@link #droneMass} and {@link #inertiaMatrix} based on {@link #engineMass},
	 * {@link #wingMass} and {@link #tailMass}.
	 */
	private void updateDroneMass() {
		// Sum up the mass of all parts.
		droneMass = this.getEngineMass() + 2 * this.getWingMass() + this.getTailMass();
		updateInertiaMatrix();
	}

	/**
	 * Updates {@link #inertiaMatrix} and {@link #inertiaMatrixInv}. Call this after changing the
	 * drone's dimensions or masses.
	 */
	private void updateInertiaMatrix() {
		// All masses are treated as point masses. With the defaults, Ixx = 0.25² * 0.25 + 0.5² *
		// 0.125 = 0.046875, Izz = 2 * 0.5² * 0.25 = 0.125, and Iyy = Ixx + Izz = 0.171875.
		double Ixx = Math.pow(getEngineZ(), 2) * this.getEngineMass() + Math.pow(this.getTailSize(), 2) * this.getTailMass();
		double Izz = 2.0 * Math.pow(this.getWingX(), 2) * this.getWingMass();
		double Iyy = Ixx + Izz;
		inertiaMatrix = new Matrix(new double[][] {
			{Ixx, 0, 0},
			{0, Iyy, 0},
			{0, 0, Izz}
		});
		// The matrix is diagonal, so the inverse is taken element by element. The setters'
		// positive guards keep these divisors away from zero.
		inertiaMatrixInv = new Matrix(new double[][] {
			{1 / Ixx, 0, 0},
			{0, 1 / Iyy, 0},
			{0, 0, 1 / Izz}
		});
		//The drone may not exist yet, e.g. when this is called from the constructor:
		if (drone != null) {
			// When the drone exists, its angular momentum is recomputed from the new inertia.
			drone.updateAngularMomentum();
		}
	}

	protected void setGravity(double newGravity) {
		this.gravity = newGravity;
	}

	protected void setWingX(double newWingX) {
		// Values that are not above 1e-6 are ignored, but the inertia is recomputed either way.
		if (newWingX > CustomMath.epsilon) {
			this.wingX = newWingX;
		}
		updateInertiaMatrix();
	}

	protected void setTailSize(double newTailSize) {
		if (newTailSize > CustomMath.epsilon) {
			this.tailSize = newTailSize;
		}
		updateInertiaMatrix();
	}

	protected void setEngineMass(double newEngineMass) {
		// Values that are not above 1e-6 are ignored. Mass and inertia are still recomputed.
		if (newEngineMass > CustomMath.epsilon) {
			this.engineMass = newEngineMass;
		}
		updateDroneMass();
	}

	protected void setWingMass(double newWingMass) {
		if (newWingMass > CustomMath.epsilon) {
			this.wingMass = newWingMass;
		}
		updateDroneMass();
	}

	protected void setTailMass(double newTailMass) {
		if (newTailMass > CustomMath.epsilon) {
			this.tailMass = newTailMass;
		}
		updateDroneMass();
	}

	protected void setMaxThrust(double newMaxThrust) {
		this.maxThrust = newMaxThrust;
	}
	protected void setMaxAOA(double newMaxAOA) {
		this.maxAOA = newMaxAOA;
	}
	protected void setWingLiftSlope(double newWingLiftSlope) {
		this.wingLiftSlope = newWingLiftSlope;
	}
	protected void setHorStabLiftSlope(double newHorStabLiftSlope) {
		this.horStabLiftSlope = newHorStabLiftSlope;
	}
	protected void setVerStabLiftSlope(double newVerStabLiftSlope) {
		this.verStabLiftSlope = newVerStabLiftSlope;
	}
	protected void setCameraHorAngle(double newCameraHorAngle) {
		// The new value is capped at 179, with a lower bound taken from the column count and the
		// vertical angle. The camera canvas is then resized.
		this.cameraHorAngle = (float) (Math.max(Math.toDegrees(2 * Math.atan(this.getNbColumns() / (double) maxCameraHeight * Math.tan(Math.toRadians(this.getVerticalAngleOfView()) / 2.0))), Math.min(179, newCameraHorAngle)));
		updateCameraCanvas();
	}
	protected void setCameraVerAngle(double newCameraVerAngle) {
		// The new value is kept at or above 1, with an upper bound taken from the column count and
		// the horizontal angle.
		this.cameraVerAngle = (float) (Math.max(1, Math.min(Math.toDegrees(2 * Math.atan((double) maxCameraHeight / this.getNbColumns() * Math.tan(Math.toRadians(this.getHorizontalAngleOfView()) / 2.0))), newCameraVerAngle)));
		updateCameraCanvas();
	}
	protected void setCameraWidth(int newCameraWidth) {
		// The width is kept at least 1 and floored to an integer.
		this.cameraWidth = (int) (Math.floor(Math.max(1, Math.min(maxCameraHeight * Math.tan(Math.toRadians(this.getHorizontalAngleOfView()) / 2.0) / Math.tan(Math.toRadians(this.getVerticalAngleOfView()) / 2.0), newCameraWidth))));
		updateCameraCanvas();
	}

	protected void setUseNewEulerAngles(boolean newUseNewEulerAngles) {
		this.useNewEulerAngles = newUseNewEulerAngles;
		if (drone != null) {
			// When the drone exists, its Euler angles are recomputed under the newly chosen
			// convention.
			drone.updateEulerAngles();
		}
	}

	@Override
	public float getGravity() {
		return (float) gravity;
	}

	@Override
	public float getWingX() {
		return (float) wingX;
	}

	@Override
	public float getTailSize() {
		return (float) tailSize;
	}

	@Override
	public float getEngineMass() {
		return (float) engineMass;
	}

	@Override
	public float getWingMass() {
		return (float) wingMass;
	}

	@Override
	public float getTailMass() {
		return (float) tailMass;
	}

	@Override
	public float getMaxThrust() {
		return (float) maxThrust;
	}
	@Override
	public float getMaxAOA() {
		return (float) maxAOA;
	}
	@Override
	public float getWingLiftSlope() {
		return (float) wingLiftSlope;
	}
	@Override
	public float getHorStabLiftSlope() {
		return (float) horStabLiftSlope;
	}
	@Override
	public float getVerStabLiftSlope() {
		return (float) verStabLiftSlope;
	}
	@Override
	public float getHorizontalAngleOfView() {
		return cameraHorAngle;
	}
	@Override
	public float getVerticalAngleOfView() {
		return cameraVerAngle;
	}
	@Override
	public int getNbColumns() {
		return cameraWidth;
	}

	@Override
	public int getNbRows() {
		// The rows follow from the ratio of the half-angle tangents, with a minimum of 1. With
		// equal angles, rows equal columns, e.g. 200 by 200.
		return (int) Math.max(1, Math.round(this.getNbColumns() * Math.tan(Math.toRadians(this.getVerticalAngleOfView()) / 2.0) / Math.tan(Math.toRadians(this.getHorizontalAngleOfView()) / 2.0)));
	}
}
