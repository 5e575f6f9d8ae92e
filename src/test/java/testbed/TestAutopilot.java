package testbed;

import interfaces.Autopilot;
import interfaces.AutopilotConfig;
import interfaces.AutopilotInputs;
import interfaces.AutopilotOutputs;

/**
 * An autopilot of the tests' own: it answers with the outputs it is given and records the calls.
 */
class TestAutopilot implements Autopilot, AutopilotOutputs {
	float thrust, leftWing, rightWing, horStab, verStab;
	boolean started, ended;
	int steps;
	/**
	 * Whether timePassed was called before simulationStarted.
	 */
	boolean steppedBeforeStart;

	/**
	 * Both wings start at the same inclination; the stabilizers stay at zero unless set.
	 */
	TestAutopilot(float _thrust, float _wings) {
		thrust = _thrust;
		leftWing = _wings;
		rightWing = _wings;
	}

	@Override
	public AutopilotOutputs simulationStarted(AutopilotConfig config, AutopilotInputs inputs) {
		started = true;
		// It is its own outputs, so a field changed between calls shows in the next read.
		return this;
	}

	@Override
	public AutopilotOutputs timePassed(AutopilotInputs inputs) {
		// Once set, the flag stays set even after a later start.
		steppedBeforeStart |= !started;
		steps++;
		return this;
	}

	@Override
	public void simulationEnded() {
		ended = true;
	}

	@Override
	public float getThrust() {
		return thrust;
	}

	@Override
	public float getLeftWingInclination() {
		return leftWing;
	}

	@Override
	public float getRightWingInclination() {
		return rightWing;
	}

	@Override
	public float getHorStabInclination() {
		return horStab;
	}

	@Override
	public float getVerStabInclination() {
		return verStab;
	}
}
