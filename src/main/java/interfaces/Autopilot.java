package interfaces;

/**
 * An autopilot that flies a drone: it gets the drone's configuration and inputs and answers with
 * the outputs that steer it.
 */
public interface Autopilot {
	/**
	 * Called on the first update of a drone, before any time passes.
	 */
	public AutopilotOutputs simulationStarted(AutopilotConfig config, AutopilotInputs inputs);

	/**
	 * Called on every later update of the drone.
	 */
	public AutopilotOutputs timePassed(AutopilotInputs inputs);

	/**
	 * Called once the drone is removed.
	 */
	public void simulationEnded();
}
