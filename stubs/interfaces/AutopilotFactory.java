// A stand-in for the autopilot, which is built apart from the testbed: it only flies the drone
// straight ahead at its starting altitude, so that the testbed can be run and tried out.
package interfaces;

/**
 * Creates the autopilots that fly the testbed's drones.
 */
public class AutopilotFactory {
	/**
	 * Returns a new autopilot that keeps its drone flying level and straight ahead.
	 */
	public static Autopilot createAutopilot() {
		return new LevelFlight();
	}

	/**
	 * The outputs of an autopilot, as one value.
	 */
	private record Outputs(float getThrust, float getLeftWingInclination, float getRightWingInclination,
			float getHorStabInclination, float getVerStabInclination) implements AutopilotOutputs {}

	/**
	 * Holds the starting altitude and a cruise speed. The wings sit at the centre of mass, so the
	 * tail keeps the nose on the flight path and a wing's angle of attack is about its inclination:
	 * the wings' inclination sets the lift needed for the wanted vertical acceleration (less the
	 * angle between nose and flight path while the tail turns the nose), their difference rights the
	 * roll (and banks back toward the starting heading), and the thrust balances the lift-induced
	 * drag and holds the speed. The stabilizers stay at zero.
	 */
	private static class LevelFlight implements Autopilot {
		/**
		 * The fraction of the maximum angle of attack that the wings may be inclined by, and the one
		 * they are inclined by at cruise speed.
		 */
		private static final double maxAOAUse = 0.75, cruiseAOAUse = 1.0 / 3;
		/**
		 * The squared natural frequency (1/s²) and damping rate (1/s) of the altitude hold and of
		 * the roll hold, the rate (1/s) of the speed hold, and the bank (rad) per radian of heading.
		 */
		private static final double altitudeK = 1, altitudeD = 1.5, rollK = 25, rollD = 10, speedK = 1,
				headingK = 0.5;

		private AutopilotConfig config;
		private double mass, startY, cruiseSpeed;
		/**
		 * The position, roll and time of the last inputs, copied since the inputs may be the drone
		 * itself and change.
		 */
		private double lastX, lastY, lastZ, lastRoll, lastTime = Double.NaN;
		/**
		 * The velocity and the roll rate, estimated from the last two inputs.
		 */
		private double vx, vy, vz, rollRate;

		@Override
		public AutopilotOutputs simulationStarted(AutopilotConfig _config, AutopilotInputs inputs) {
			config = _config;
			mass = config.getEngineMass() + 2 * config.getWingMass() + config.getTailMass();
			startY = inputs.getY();
			// The speed at which level flight needs the wings at cruiseAOAUse of the maximum AOA.
			cruiseSpeed = Math.sqrt(mass * config.getGravity()
					/ (2 * config.getWingLiftSlope() * cruiseAOAUse * config.getMaxAOA()));
			return timePassed(inputs);
		}

		@Override
		public AutopilotOutputs timePassed(AutopilotInputs inputs) {
			// Until time has passed the speed is unknown and taken as zero, which asks for the
			// largest allowed inclination and full thrust.
			double dt = inputs.getElapsedTime() - lastTime;
			if (dt > 0) {
				vx = (inputs.getX() - lastX) / dt;
				vy = (inputs.getY() - lastY) / dt;
				vz = (inputs.getZ() - lastZ) / dt;
				rollRate = Math.IEEEremainder(inputs.getRoll() - lastRoll, 2 * Math.PI) / dt;
			}
			lastX = inputs.getX();
			lastY = inputs.getY();
			lastZ = inputs.getZ();
			lastRoll = inputs.getRoll();
			lastTime = inputs.getElapsedTime();
			double g = config.getGravity(), slope = config.getWingLiftSlope();
			double limit = maxAOAUse * config.getMaxAOA();
			double speedSquared = Math.max(vx * vx + vy * vy + vz * vz, 1e-6);

			// The lift the two wings need for the wanted vertical acceleration, so their inclination;
			// a wing's force is normal to it, so only its cosine lifts.
			double accel = clamp(altitudeK * (startY - inputs.getY()) - altitudeD * vy, g / 2);
			double lift = mass * (g + accel) / Math.max(Math.cos(inputs.getRoll()), 0.5);
			double inclination = clamp(lift / (2 * slope * speedSquared), limit);
			inclination = clamp(inclination / Math.cos(inclination), limit);
			// While the tail turns the nose onto a new flight path, the wings meet the air at the
			// angle between the two as well.
			double bodyAOA = inputs.getPitch() - Math.atan2(vy, Math.hypot(vx, vz));
			inclination = clamp(inclination - bodyAOA, limit);

			// A difference between the wings (more lift on the left one lowers the right one) that
			// gives the wanted roll acceleration. The roll aimed at banks back toward heading 0: a
			// positive heading turns left, a positive roll lifts the right wing.
			double rollError = inputs.getRoll() + clamp(headingK * inputs.getHeading(), limit / 2);
			double wingX = config.getWingX(), rollInertia = 2 * config.getWingMass() * wingX * wingX;
			double difference = clamp(rollInertia * (rollK * rollError + rollD * rollRate)
					/ (2 * wingX * slope * speedSquared), limit / 4);

			// The thrust cancels the backward part of the lift and pulls toward the cruise speed.
			double thrust = lift * Math.tan(Math.abs(inclination))
					+ mass * speedK * (cruiseSpeed - Math.sqrt(speedSquared));
			thrust = Math.max(0, Math.min(config.getMaxThrust(), thrust));
			return new Outputs((float) thrust, (float) clamp(inclination + difference, limit),
					(float) clamp(inclination - difference, limit), 0, 0);
		}

		@Override
		public void simulationEnded() {
		}

		/**
		 * Returns the value limited to [-bound, bound].
		 */
		private static double clamp(double value, double bound) {
			return Math.max(-bound, Math.min(bound, value));
		}
	}
}
