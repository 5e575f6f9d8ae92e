package testbed;

import Jama.Matrix;

import interfaces.Autopilot;
import interfaces.AutopilotInputs;
import interfaces.AutopilotOutputs;

import java.util.Arrays;

import shared.CustomMath;

/**
 * A drone in the testing environment. Used to solve the dynamics caused by
 * its movement and to provide the inputs for the autopilot.
 */
public class Drone implements AutopilotInputs {

	/**
	 * Exception to indicate that the AOA of an airfoil went too high
	 */
	protected class AOAExceededException extends RuntimeException {
		private static final long serialVersionUID = 7259679018845589454L;
	}

	/**
	 * The parameters and associated physical constants.
	 */
	private World world;

	/**
	 * The autopilot that controls the drone.
	 */
	protected final Autopilot autopilot;

	/**
	 * The model that represents this drone in the simulation. This is not the
	 * autopilot's approximation of the drone's physical model.
	 */
	protected Model model;

	/**
	 * The currently rendered image.
	 */
	private byte[] image = new byte[0];

	/**
	 * The position of the drone.
	 */
	protected Matrix pos = CustomMath.vector(0, 0, 0);

	/**
	 * The velocity vector of the drone, in global coordinates. This vector
	 * represents the total velocity, not the change in velocity compared to the
	 * initial velocity.
	 */
	protected Matrix v;

	/**
	 * The orientation. This is where the local coordinate system points (and
	 * rotates) in the global coordinate system, using quaternions.
	 */
	private Matrix Ro = new Matrix(new double[] { 1, 0, 0, 0 }, 4);

	/**
	 * The angular velocity.
	 */
	protected Matrix angularV = CustomMath.vector(0, 0, 0);

	/**
	 * The euler angle describing the heading of the drone.
	 */
	protected float heading = 0;

	/**
	 * The euler angle describing the pitch of the drone.
	 */
	protected float pitch = 0;

	/**
	 * The euler angle describing the roll of the drone.
	 */
	protected float roll = 0;

	/**
	 * The angular momentum.
	 */
	protected Matrix angularMomentum = CustomMath.vector(0, 0, 0);

	/**
	 * The total force on the body of the drone.
	 */
	protected Matrix totalForce = CustomMath.vector(0, 0, 0);

	/**
	 * The total torque on the body of the drone.
	 */
	protected Matrix totalTorque = CustomMath.vector(0, 0, 0);

	/**
	 * The maximum errors in approximating [position, orientation, velocity,
	 * angular velocity]
	 */
	private double[] maxErrors = {0,0,0,0};

	/**
	 * The current thrust produced by the drone.
	 */
	private float thrust = 0;

	/**
	 * The current inclination of the left wing.
	 */
	private float leftWingInclination = 0;

	/**
	 * The current inclination of the right wing.
	 */
	private float rightWingInclination = 0;

	/**
	 * The inclination of the horizontal stabilizer.
	 */
	private float horStabInclination = 0;

	/**
	 * The inclination of the vertical stabilizer.
	 */
	private float verStabInclination = 0;

	/**
	 * Creates a new drone.
	 * 
	 * @param world
	 *            The world this drone is in
	 * @param autopilot
	 *            The autopilot controlling the drone
	 */
	public Drone(World world, Autopilot autopilot) {
		this.world = world;
		this.autopilot = autopilot;
		// The velocity must be set before any force evaluation, since advanceTime hands this.v to
		// calculateForceAndTorque.
		setInitialV(this.world.initialV);
		// angularV starts at zero, so the initial momentum is zero, but Ro must already be set for
		// the rotation.
		updateAngularMomentum();
		updateEulerAngles();
	}

	/**
	 * Update the local variables to match the new outputs requested by the
	 * autopilot. If an output is set to NaN or infinite, it will be set to 0.
	 * The thrust is sanitized to be between 0 and the maximum possible thrust.
	 * 
	 * @param outputs
	 *            The outputs set by the autopilot
	 */
	protected void updateOutputs(AutopilotOutputs outputs) {
		// Sanitizing first means NaN thrust becomes 0 before clamping; the result always lies in
		// [0, maxThrust].
		thrust = Math.max(0, Math.min(world.getMaxThrust(),
				sanitizeOutput(outputs.getThrust(), "Thrust")));
		leftWingInclination = sanitizeOutput(
				outputs.getLeftWingInclination(), "Left wing inclination");
		rightWingInclination = sanitizeOutput(
				outputs.getRightWingInclination(), "Right wing inclination");
		horStabInclination = sanitizeOutput(outputs.getHorStabInclination(),
				"Horizontal stabilizer inclination");
		verStabInclination = sanitizeOutput(outputs.getVerStabInclination(),
				"Vertical stabilizer inclination");
	}

	/**
	 * Sanitize an output. If the supplied output is NaN or infinite, 0 will be
	 * returned, otherwise, the output will be returned.
	 */
	private static float sanitizeOutput(float output, String name) {
		// The float is widened to double; NaN and infinity survive the widening, so the checks are
		// exact.
		if (Double.isNaN(output) || Double.isInfinite(output)) {
			System.out.println(name + " was set to illegal value of " + output
					+ "! Using 0 as actual value.");
			output = 0;
		}
		return output;
	}

	/**
	 * Advance the position, velocity, orientation and angular velocity values
	 * to be the predicted values given the current outputs after a time step t.
	 * This is solved using a Runge-Kutta approximation of the time derivatives
	 * of these values.
	 * 
	 * @param timePassed
	 *            The duration of time elapsed since the last update.
	 */
	protected void advanceTime(double timePassed) {
		
		String method = "RK";
		if (method.equals("Euler")) {

			// Find the force and torque
			Matrix[] forceAndTorque = calculateForceAndTorque(Ro, v, angularV);

			// Force and Torque according to parent coordinate system
			totalForce = forceAndTorque[0];
			totalTorque = forceAndTorque[1];

			// The force according to the global coordinate system (only the
			// force is affected by the air resistance)
			totalForce = rotateToGlobal(totalForce);

			// Update the position
			pos = pos.plus(v.times(timePassed));

			// Update the velocity
			v = v.plus(totalForce.times(timePassed / world.droneMass));

			// Update the angular momentum
			angularMomentum = rotateToGlobal(world.inertiaMatrix.times(angularV)
					.plus(totalTorque.times(timePassed)));

			// Update the orientation
			Ro = CustomMath.normalize(CustomMath.quatMul(Ro, CustomMath
					.axisAngleToQuaternion(angularV.times(timePassed))));

			// Update the angular velocity
			angularV = world.inertiaMatrixInv.times(rotateToLocal(angularMomentum));

			// Change the torque to be according to the global coordinate system
			// (torque is calculated locally but not rotated to global before
			// now)
			totalTorque = rotateToGlobal(totalTorque);

			// Update the euler angles to reflect the new orientation
			updateEulerAngles();
		}
		else if(method.equals("RK")){
			
			String RKmethod = "RK4";
			/*
			 * A matrix containing the following data:
			 * pos (0,0) - (2,0)
			 * Ro (3,0) - (6,0)
			 * v (7,0) - (9,0)
			 * angularV (10,0) - (12,0)
			 */
			Matrix state = new Matrix(13,1);
			
			//Build up the matrix
			state.setMatrix(0, 2, 0, 0, pos);
			state.setMatrix(3, 6, 0, 0, Ro);
			state.setMatrix(7, 9, 0, 0, v);
			state.setMatrix(10, 12, 0, 0, angularV);
			
			
			/*
			 * Calculate the new state using Runge-Kutta 4
			 */
			if(RKmethod.equals("RK4")){
				state = calculateRK4(state, timePassed);
			}
			/*
			 * Calculate the new state using Runge-Kutta 3/4
			 */
			else if(RKmethod.equals("RK34")){
				state = calculateRK34(state, timePassed);
			}
			
			
			/*
			 * Extract the different part of the state matrix
			 */
			 pos = state.getMatrix(0, 2, 0, 0);
			 Ro = state.getMatrix(3, 6, 0, 0);
			 
			 //Normalize Ro
			 Ro = CustomMath.normalize(Ro);
			 
			 //Extract the last parts of the state matrix) 
			 v = state.getMatrix(7, 9, 0, 0);
			 angularV = state.getMatrix(10, 12, 0, 0);
			 
			 //Calculate the global force and torque
			 Matrix[] forceAndTorque = calculateForceAndTorque(Ro, v, angularV);
			 
			 /*
			  * Calculate the additional states (angular momentum) and the Euler angles of the new orientation
			  */
			 updateAngularMomentum();
			 
			 //The total force and the total torque
			 totalForce = rotateToGlobal(forceAndTorque[0]);
			 totalTorque = rotateToGlobal(forceAndTorque[1]);
			 
			 //Update the Euler angles to reflect the new orientation
			 updateEulerAngles();
		}
	}

	/**
	 * Calculate the new state using Runge-Kutta 4
	 * 
	 * @param state
	 *            The old state
	 * @param timePassed
	 *            the time since the last step
	 * @return A matrix containing the new state of the drone
	 */
	private Matrix calculateRK4(Matrix state, double timePassed) {
		Matrix k1 = differentiate(state);
		// Each stage evaluates the derivative at an intermediate state; the weights 1, 2, 2, 1
		// over 6 give fourth-order accuracy in timePassed.
		Matrix k2 = differentiate(state.plus(k1.times(timePassed / 2.0)));
		Matrix k3 = differentiate(state.plus(k2.times(timePassed / 2.0)));
		Matrix k4 = differentiate(state.plus(k3.times(timePassed)));
		return state.plus(k1.plus(k2.times(2)).plus(k3.times(2))
				.plus(k4).times(timePassed / 6.0));
	}

	/**
	 * Calculate the new state using Runge-Kutta 3/4
	 */
	private Matrix calculateRK34(Matrix state, double timePassed) {
		Matrix k1 = differentiate(state);
		Matrix k2 = differentiate(state.plus(k1.times(timePassed / 2.0)));
		Matrix k3 = differentiate(state.plus(k2.times(timePassed * (3.0 / 4.0))));
		
		// Third-order weights 2/9, 1/3, 4/9 sum to 1, so a constant derivative still advances by
		// derivative * timePassed.
		Matrix newState = state.plus(k1.times((timePassed * 2.0) / 9.0)).plus(k2.times(timePassed / 3.0)).plus(k3.times((timePassed * 4.0) / 9.0));
		
		// The estimate compares against a plain Euler step, so it measures the difference from a
		// first-order result rather than from the fourth-order one.
		Matrix error = newState.minus(state.plus(k1.times(timePassed)));
		
		// Get the error for each of the following: [ the position, orientation, velocity, angular velocity] 
		double[] errorNorms = new double[] { error.getMatrix(0, 2, 0, 0).norm2(), error.getMatrix(3, 6, 0, 0).norm2(), error.getMatrix(7, 9, 0, 0).norm2(), error.getMatrix(10, 12, 0, 0).norm2()}; 
		System.out.println("Maximal errors:");
		
		// Set the maximal error if this error is the largest error yet
		for(int i = 0; i < maxErrors.length; i++){
			// The maxima are kept across all steps of this drone and never reset.
			maxErrors[i] = Math.max(maxErrors[i], errorNorms[i]);
			System.out.println(maxErrors[i]);
		}
		
		return newState;
	}

	private Matrix differentiate(Matrix state) {
		// Create a new matrix to hold the derivatives
		Matrix derivatives = new Matrix(13, 1);
		
		// Extract state components other than position
		Matrix Ro = state.getMatrix(3, 6, 0, 0);
		Matrix v = state.getMatrix(7, 9, 0, 0);
		Matrix wV = state.getMatrix(10, 12, 0, 0);
		
		derivatives.setMatrix(0, 2, 0, 0, v);
		// Quaternion derivative: q' = q * (0, w/2), with w the local angular velocity; this
		// component is added unnormalized, so the length of Ro drifts within a step.
		derivatives.setMatrix(3, 6, 0, 0, CustomMath.quatMul(Ro, CustomMath.vectorToQuaternion(wV.times(0.5))));

		// Find force and torque
		Matrix[] forceAndTorque = calculateForceAndTorque(Ro, v, wV);
		
		// Update the velocity differential
		derivatives.setMatrix(7, 9, 0, 0, CustomMath.rotate(forceAndTorque[0], Ro).times(1.0 / world.droneMass));
		
		// Update the angular velocity differential
		derivatives.setMatrix(10, 12, 0, 0, world.inertiaMatrixInv.times(CustomMath.cross(world.inertiaMatrix.times(wV), wV).plus(forceAndTorque[1])));
		
		return derivatives;
	}

	/**
	 * Calculate the net force and net torque on the drone given the components
	 * in the state according to the local coordinate system.
	 * 
	 * @param Ro
	 *            The orientation
	 * @param v
	 *            The velocity
	 * @param wV
	 *            The angular velocity
	 * @return A matrix array containing the total force and the total torque
	 * respectively
	 */
	private Matrix[] calculateForceAndTorque(Matrix Ro, Matrix v, Matrix wV) {
		// The total force, initialized to gravity and thrust
		Matrix totalForce = CustomMath.rotate(CustomMath.vector(0, -world.droneMass * world.getGravity(), 0), CustomMath.quatInv(Ro))
				.plus(CustomMath.vector(0, 0, -thrust));
		
		// The total torque, initialized to zero
		Matrix totalTorque = CustomMath.vector(0, 0, 0);

		// Find the torque caused by the wind resistance of each of these airfoils and add to total
		Matrix[] relAirfoilPositions = {
				CustomMath.vector(-world.getWingX(), 0, 0),
				CustomMath.vector(world.getWingX(), 0, 0),
				CustomMath.vector(0, 0, world.getTailSize()),
				CustomMath.vector(0, 0, world.getTailSize())
		};

		Matrix[] axes = {
				CustomMath.vector(1, 0, 0),
				CustomMath.vector(1, 0, 0),
				CustomMath.vector(1, 0, 0),
				CustomMath.vector(0, 1, 0) };

		// At zero inclination every attack vector is (0, 0, -1), pointing forward; the vertical
		// stabilizer tilts about the y axis instead of x.
		Matrix[] attackVectors = {
				CustomMath.vector(0, Math.sin(leftWingInclination),
						-Math.cos(leftWingInclination)),
				CustomMath.vector(0, Math.sin(rightWingInclination),
						-Math.cos(rightWingInclination)),
				CustomMath.vector(0, Math.sin(horStabInclination),
						-Math.cos(horStabInclination)),
				CustomMath.vector(-Math.sin(verStabInclination), 0,
						-Math.cos(verStabInclination)) };

		float[] liftSlopes = {world.getWingLiftSlope(), world.getWingLiftSlope(),
				world.getHorStabLiftSlope(), world.getVerStabLiftSlope()};
		
		// Accumulate force and torque for each airfoil
		for (int i = 0; i < relAirfoilPositions.length; i++) {
			// The relative position of the airfoil from the drone's center of
			// mass
			Matrix relPos = relAirfoilPositions[i];

			// The axis is a vector along the extension of the wing,
			// perpendicular to the attack vector
			Matrix axis = axes[i];

			// The attack vector
			Matrix attackVector = attackVectors[i];

			// The lift slope (lift coefficient per angle of attack (radian))
			float liftSlope = liftSlopes[i];
			
			// The lift force axis (extension of axis, but perpendicular to both
			// the attack vector and the
			// axis)
			Matrix N = CustomMath.cross(axis, attackVector);

			// Find the relative local airspeed (perpendicular to axis)
			Matrix S = CustomMath.orthogonalize(CustomMath.cross(wV, relPos)
					.plus(CustomMath.rotate(v, CustomMath.quatInv(Ro))), axis);

			// With zero airspeed the AOA is undefined, so the airfoil contributes no force or
			// torque instead of dividing by zero.
			if (!CustomMath.isZero(S)) {
				// The angle of attack (between attack vector and velocity)
				double AOA = -Math.atan2(CustomMath.dot(S, N),
						CustomMath.dot(S, attackVector));

				// If AOA is too large, the autopilot failed to follow the
				// safety instructions
				if (Math.abs(AOA) > world.getMaxAOA()) {
					System.out.println("Warning: airfoil at local coordinate "
							+ CustomMath.vectorToString(relPos, 2)
							+ " and with axis "
							+ CustomMath.vectorToString(axis, 2)
							+ " underwent AOA of "
							+ Math.round(Math.toDegrees(AOA * 100) / 100)
							+ " degrees! Removed drone.");
					// Thrown mid-step, so the state fields keep their values from before this
					// step; the caller decides what to do with the drone.
					throw new AOAExceededException();
				}

				// The force from the airfoil
				Matrix force = N.times(liftSlope * AOA * Math.pow(S.norm2(), 2));

				// Add force to total force
				totalForce = totalForce.plus(force);

				// Add torque to total torque
				totalTorque = totalTorque.plus(CustomMath.cross(relPos, force));
			}
		}
		
		
		return new Matrix[] { totalForce, totalTorque };
	}

	/**
	 * Update the Euler angles given the orientation (Ro). The world's
	 * useNewEulerAngles setting selects which of the two calculations is used.
	 */
	protected void updateEulerAngles() {

		if (world.useNewEulerAngles) {
			/*
			 * Find the Euler angles (Z-X-Y)
			 */
			/*
			 * Let H "point" the horizontal direction the drone is facing (i.e.
			 * heading, relative to global coordinates).
			 * 
			 * Let F point to the absolute direction the drone is facing
			 * (relative to itself).
			 * 
			 * Let R point in the "right" direction relative to the drone
			 * 
			 * Let R0 be the "right" direction at zero roll, the cross product
			 * of H and the global up vector.
			 */
			Matrix H = rotateToGlobal(CustomMath.vector(0, 0, -1));
			Matrix F = H.copy();
			// Dropping the vertical component projects the forward direction onto the horizontal
			// plane; F keeps the unprojected copy.
			H.set(1, 0, 0); // No y component
			// Normalizing makes R0 a unit vector, so the roll atan2 compares projections of equal
			// scale; this fails when the drone points straight up or down and H becomes zero.
			H = CustomMath.normalize(H);
			Matrix R = rotateToGlobal(CustomMath.vector(1, 0, 0));
			Matrix R0 = CustomMath.cross(H, CustomMath.vector(0, 1, 0));

			// Heading is zero when facing global -Z, and measured about the vertical axis.
			heading = (float) Math.atan2(-H.get(0, 0), -H.get(2, 0));
			// dot(F, H) is the horizontal length of F, so pitch is the elevation of the nose above
			// the horizontal.
			pitch = (float) Math.atan2(F.get(1, 0), CustomMath.dot(F, H));
			// Roll is the angle from the zero-roll right vector R0 to R, signed about the forward
			// direction F.
			roll = (float) Math.atan2(CustomMath.dot(R, CustomMath.cross(R0, F)), CustomMath.dot(R, R0));

		} else {
			/*
			 * Find the Euler angles (Z-X-Y)
			 */
			/*
			 * Let H "point" the horizontal direction the drone is facing (i.e.
			 * heading, relative to global coordinates).
			 * 
			 * Let F point to the absolute direction the drone is facing
			 * (relative to itself).
			 * 
			 * Let R point in the "right" direction relative to the drone
			 */
			Matrix H = rotateToGlobal(CustomMath.vector(0, 0, -1));
			Matrix F = H.copy();
			H.set(1, 0, 0); // No y component
			Matrix R = rotateToGlobal(CustomMath.vector(1, 0, 0));

			heading = (float) Math.atan2(-H.get(0, 0), -H.get(2, 0));
			pitch = (float) Math.atan2(F.get(1, 0), CustomMath.dot(F, H));
			// Here H is not normalized, so the second atan2 argument is scaled by the horizontal
			// length of F.
			roll = (float) Math.atan2(R.get(1, 0), CustomMath.dot(R, CustomMath.cross(H, CustomMath.vector(0, 1, 0))));

		}
	}

	/**
	 * Update angular momentum given orientation.
	 */
	protected void updateAngularMomentum() {
		/*
		 * Angular momentum (according to global coordinate system), from the
		 * inertia matrix and the angular velocity.
		 */
		angularMomentum = rotateToGlobal(world.inertiaMatrix.times(angularV));
	}

	/**
	 * Rotate the specified local vector to a global one using the drone's
	 * current orientation, Ro.
	 * 
	 * @param v
	 *            A local vector
	 * @return The global representation of the specified vector
	 */
	public Matrix rotateToGlobal(Matrix v) {
		return CustomMath.rotate(v, Ro);
	}

	/**
	 * Rotate the specified global vector to a local one using the drone's
	 * current orientation, Ro.
	 * 
	 * @param v
	 *            A global vector
	 * @return The local representation of the specified vector
	 */
	public Matrix rotateToLocal(Matrix v) {
		return CustomMath.rotate(v, CustomMath.quatInv(Ro));
	}

	/**
	 * Create the 3D model that represents this drone.
	 * 
	 * @param scale
	 *            Scale the model up to wingX = 2 if wingX is smaller
	 * @return The model
	 */
	protected Model getModel(boolean scale) {

		// Body
		double bodySide = 0.1;
		Model model = getBox(bodySide, bodySide, (world.getTailSize() + world.getEngineZ()) / 2.0);
		// Shifts the body so it spans from engineZ in front to tailSize behind the center of mass.
		model.move(0, 0, (world.getTailSize() - world.getEngineZ()) / 2.0);

		// Wings
		double wingLength = bodySide;
		double wingHeight = bodySide / 4;
		Model leftWing = getBox(world.getWingX() / 2, wingHeight, wingLength);
		leftWing.move(-world.getWingX() / 2, 0, wingLength / 2);
		// The wings are inclined after moving, so they rotate about the body's x axis rather than
		// their own center.
		leftWing.rotate(leftWingInclination, 0, 0);
		model.add(leftWing);

		Model rightWing = getBox(world.getWingX() / 2, wingHeight, wingLength);
		rightWing.move(world.getWingX() / 2, 0, wingLength / 2);
		rightWing.rotate(rightWingInclination, 0, 0);
		model.add(rightWing);

		// Stabilizers
		double stabilizerWidth = 1.5 * bodySide;
		double stabilizerLength = 1.5 * wingLength / 2;
		double stabilizerHeight = wingHeight;

		Model horizontalStabilizer = getBox(stabilizerWidth, stabilizerHeight,
				stabilizerLength);
		// Stabilizers are rotated about a hinge at their front edge before being moved to the
		// tail.
		horizontalStabilizer.move(0.0, -stabilizerHeight, stabilizerLength);
		horizontalStabilizer.rotate(horStabInclination, 0, 0);
		horizontalStabilizer.move(0, 0, world.getTailSize());
		model.add(horizontalStabilizer);

		Model verticalStabilizer = getBox(stabilizerHeight, stabilizerWidth,
				stabilizerLength);
		verticalStabilizer.move(0.0, stabilizerWidth, stabilizerLength);
		verticalStabilizer.rotate(0, verStabInclination, 0);
		verticalStabilizer.move(0, 0, world.getTailSize());
		model.add(verticalStabilizer);

		// Rotate the model to the actual orientation
		model.rotate(Ro);

		// Scale the model
		if (scale && world.getWingX() < 2) {
			// For wingX 0.5 the factor is 4, bringing the wingspan to 2.
			model.scale(2 / world.getWingX());
		}

		return model;
	}

	/**
	 * Get a test model box with a gradient from one corner to its extremity.
	 * 
	 * @param rx
	 *            The radius along x
	 * @param ry
	 *            The radius along y
	 * @param rz
	 *            The radius along z
	 * @return A box model
	 */
	private Model getBox(double rx, double ry, double rz) {
		float[] color1 = { 0.35f, 0.35f, 0.35f, 1.0f };
		float[] color2 = { 0.65f, 0.65f, 0.65f, 1.0f };
		return Model.createGradientBox(rx, ry, rz, color1, color2);
	}

	/**
	 * Render an image and save in a local variable.
	 */
	protected void updateImage() {
		// Camera looks along local -Z with local +Y as up, matching the forward direction used
		// elsewhere.
		image = world.renderer.takeImage(pos,
				rotateToGlobal(CustomMath.vector(0, 0, -1)),
				rotateToGlobal(CustomMath.vector(0, 1, 0)));
	}

	/**
	 * Set the initial velocity, v, of the drone moving forward in the direction
	 * it's facing.
	 * 
	 * @param v
	 *            The initial velocity
	 */
	protected void setInitialV(double v) {
		// Forward is local -Z; with the identity orientation this is also global -Z.
		this.v = CustomMath.vector(0, 0, -v);
	}

	// //////////////////////
	// //AUTOPILOT INPUTS//
	// //////////////////////

	@Override
	public float getX() {
		return (float) pos.get(0, 0);
	}

	@Override
	public float getY() {
		return (float) pos.get(1, 0);
	}

	@Override
	public float getZ() {
		return (float) pos.get(2, 0);
	}

	@Override
	public float getHeading() {
		return heading;
	}

	@Override
	public float getPitch() {
		return pitch;
	}

	@Override
	public float getRoll() {
		return roll;
	}

	@Override
	public float getElapsedTime() {
		return (float) world.time;
	}

	@Override
	public byte[] getImage() {
		// A copy, so callers cannot alter the stored image.
		return Arrays.copyOf(image, image.length);
	}

	protected void setWorld(World world) {
		this.world = world;
	}
}
