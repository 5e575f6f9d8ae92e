package interfaces;

/**
 * The physical constants of a drone and of its camera. Angles of view are in degrees, the
 * maximum angle of attack in radians.
 */
public interface AutopilotConfig {
	public float getGravity();
	/**
	 * getWingX, getTailSize and the masses are in the units of the testbed's world; the GUI edits
	 * them as plain numbers.
	 */
	public float getWingX();
	public float getTailSize();
	public float getEngineMass();
	public float getWingMass();
	public float getTailMass();
	public float getMaxThrust();
	public float getMaxAOA();
	public float getWingLiftSlope();
	public float getHorStabLiftSlope();
	public float getVerStabLiftSlope();
	public float getHorizontalAngleOfView();
	public float getVerticalAngleOfView();
	/**
	 * Width and height in pixels of the image getImage returns, which holds 3 bytes per pixel.
	 */
	public int getNbColumns();
	public int getNbRows();
}
