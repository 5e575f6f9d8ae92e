package interfaces;

/**
 * What an autopilot is told of its drone on each update.
 */
public interface AutopilotInputs {
	/**
	 * The drone's camera image: getNbColumns x getNbRows pixels of 3 bytes (R, G, B), bottom row
	 * first.
	 */
	public byte[] getImage();
	/**
	 * The drone's position, then its orientation, as of this update.
	 */
	public float getX();
	public float getY();
	public float getZ();
	public float getHeading();
	public float getPitch();
	public float getRoll();
	public float getElapsedTime();
}
