/*
 * Callback with a single write method that receives one boolean value.
 */
package testbed.gui;

public interface CheckBoxWriter {
	public void write(boolean val);
}
