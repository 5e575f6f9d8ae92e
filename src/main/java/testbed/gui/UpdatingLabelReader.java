/*
 * Supplies the current text that UpdatingLabel shows each time it updates.
 */
package testbed.gui;

public interface UpdatingLabelReader {
	public String read();
}
