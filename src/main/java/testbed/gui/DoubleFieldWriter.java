/*
 * Callback that receives the parsed double each time DoubleField commits its text.
 */
package testbed.gui;

public interface DoubleFieldWriter {
	public void write(double val);
}
