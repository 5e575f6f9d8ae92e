/*
 * Label whose text comes from an UpdatingLabelReader, read once at construction and again on each
 * update; vectorToString formats a vector through CustomMath.vectorToString for readers to use.
 */
package testbed.gui;

import Jama.Matrix;

import javax.swing.JLabel;

import shared.CustomMath;

public class UpdatingLabel extends JLabel implements UpdatingComponent {
	private static final long serialVersionUID = 5122275532207590849L;
	
	private UpdatingLabelReader reader;
	
	public UpdatingLabel(UpdatingLabelReader _reader) {
		reader = _reader;
		update();
	}
	
	@Override
	public void update() {
		setText(reader.read());
	}
	
	public static String vectorToString(Matrix vector) {
		return CustomMath.vectorToString(vector, 2);
	}
}
