/*
 * Text field for a double that filters keystrokes down to digits, at most one decimal point and,
 * when allowed, a leading minus sign. Pressing Enter parses the text and passes the value to the
 * DoubleFieldWriter given at construction, and text that does not parse is ignored.
 */
package testbed.gui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

public class DoubleField extends JTextField{
	private static final long serialVersionUID = 3973539469639631085L;
	
	private final DoubleFieldWriter writer;
	
	public DoubleField(double defaultValue, boolean allowNegative, DoubleFieldWriter _writer) {
		super(valueToString(defaultValue));
		writer = _writer;
		addKeyListener(new DoubleFieldKeyListener(this, allowNegative));
	}
	
	private static String valueToString(double value) {
		String valueString = String.valueOf(value);
		// A value in exponent notation, e.g. 1.0E10, is kept whole.
		if (valueString.indexOf('E') >= 0) {
			return valueString;
		}
		// Cuts the decimal form to 10 characters, then strips trailing zeros while more than one
		// digit follows the point, e.g. 0.30000000000000004 becomes 0.30000000 and then 0.3, while
		// 5.0 stays 5.0.
		valueString = valueString.substring(0, Math.min(valueString.length(), 10));
		while(valueString.length() - valueString.indexOf('.') > 2 && valueString.charAt(valueString.length() - 1) == '0')
			valueString = valueString.substring(0, valueString.length() - 1);
		return valueString;
	}

	private class DoubleFieldKeyListener implements KeyListener{
		private final DoubleField field;
		private final char[] numbers = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
		private boolean allowNegative;
		
		private DoubleFieldKeyListener(DoubleField _field, boolean _allowNegative) {
			field = _field;
			allowNegative = _allowNegative;
		}
		
		@Override
		public void keyPressed(KeyEvent e) {}

		@Override
		public void keyReleased(KeyEvent e) {}

		@Override
		public void keyTyped(KeyEvent e) {
			// Only a second decimal point is rejected; the first one passes.
			if (e.getKeyChar() == '.') {
				if (field.getText().indexOf('.') >= 0) {
					e.consume();
				}
				return;
			}
			
			for (char character : numbers) {
				if (character == e.getKeyChar()) {
					return;
				}
			}
			
			// Enter commits the current text and is then consumed by the fall-through below.
			if (KeyEvent.getExtendedKeyCodeForChar(e.getKeyChar()) == KeyEvent.VK_ENTER) {
				field.write();
			}
			
			// A minus sign passes only at the very start of the text and only when negatives are
			// allowed.
			if (allowNegative &&
					e.getKeyChar() == '-' && field.getCaretPosition() == 0) {
				return;
			}
			
			e.consume();
		}
		
	}

	private void write() {
		double value;
		try {
			value = Double.parseDouble(getText());
		} catch (Exception e) {
			// Unparsable text, such as an empty field, a lone minus or a lone point, leaves the
			// writer uncalled.
			return;
		}
		writer.write(value);
	}
}
