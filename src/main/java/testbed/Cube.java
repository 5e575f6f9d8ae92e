/*
 * Holds a cube's position, color, id and drag flag, with a render model built once from hue and
 * saturation.
 */
package testbed;

import Jama.Matrix;

import shared.CustomMath;

public class Cube {

	public Matrix pos = CustomMath.vector(0, 0, 0);
	protected double	hue = 0.5,
			saturation = 0.5;
	public final String id;
	protected final Model model;
	protected boolean dragging = false;

	/**
	 * One translucent model shared by all cubes.
	 */
	protected static final Model selectedOverlay = Model.createUniformCube(.6,
			new float[]{0.5f, 0.5f, 0.5f, 0.25f});

	public Cube(Matrix pos, double[] color, String id) {
		// Copying keeps later changes to the caller's matrix from moving this cube.
		this.pos = pos.copy();
		this.hue = color[0];
		this.saturation = color[1];
		this.id = id;
		this.model = Model.createValuedCube(0.5, this.hue, this.saturation);
	}

	public void setPos(Matrix pos) {
		this.pos = pos.copy();
	}

	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}
}
