package interfaces;

/**
 * The controls an autopilot sets on its drone. Inclinations are in radians.
 */
public interface AutopilotOutputs {
	/**
	 * The testbed holds thrust between zero and getMaxThrust and uses NaN as zero.
	 */
	public float getThrust();
	public float getLeftWingInclination();
	public float getRightWingInclination();
	public float getHorStabInclination();
	public float getVerStabInclination();
}
