/*
 * Checks Model: that its rotations, scaling, moving and adding put corners where hand-written
 * rotation matrices and CustomMath put them, and that a valued cube keeps one hue and saturation
 * with one value for each face.
 */
package testbed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static shared.CustomMath.vector;

import Jama.Matrix;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import shared.CustomMath;

class ModelTest {
	private static final float[] grey = { 0.5f, 0.5f, 0.5f, 1 };

	@Test
	void transformsPutTheCornersWhereCustomMathDoes() {
		// Both colours are grey, so only the geometry is under test.
		Model model = Model.createGradientBox(1, 2, 3, grey, grey);
		// A copy of the list, so the later replaceAll calls leave these corners unchanged.
		ArrayList<Matrix> corners = new ArrayList<>(model.vertices);
		double t = 0.3;
		Matrix quaternion = CustomMath.axisAngleToQuaternion(vector(0.1, -0.2, 0.4));
		model.rotate(t, 0, 0);
		model.rotate(0, t, 0);
		model.rotate(quaternion);
		model.scale(2);
		model.move(1, 2, 3);
		model.add(Model.createUniformCube(1, grey));
		// Six faces of four corners make 24 vertices for each box, 48 in all.
		assertEquals(48, model.vertices.size());
		assertEquals(48, model.colors.size());
		// Only the first 24 vertices, those of the gradient box, went through every transform.
		for (int i = 0; i < corners.size(); i++) {
			double x = corners.get(i).get(0, 0), y = corners.get(i).get(1, 0), z = corners.get(i).get(2, 0);
			// Right-handed about x: rotate(t, 0, 0) turns (0, 0, -1) into (0, sin t, -cos t).
			Matrix p = vector(x, y * Math.cos(t) - z * Math.sin(t), y * Math.sin(t) + z * Math.cos(t));
			// Right-handed about y: rotate(0, t, 0) turns (0, 0, -1) into (-sin t, 0, -cos t).
			p = vector(p.get(0, 0) * Math.cos(t) + p.get(2, 0) * Math.sin(t), p.get(1, 0), -p.get(0, 0) * Math.sin(t) + p.get(2, 0) * Math.cos(t));
			// Same order as the model: quaternion, scale by 2, then move by (1, 2, 3).
			p = CustomMath.rotate(p, quaternion).times(2).plus(vector(1, 2, 3));
			assertEquals(0, p.minus(model.vertices.get(i)).norm2(), 1e-9);
		}
	}

	@Test
	void valuedCubeFacesShareHueAndSaturationWithSixValues() {
		Model cube = Model.createValuedCube(0.5, 0.25, 0.8);
		HashSet<Float> values = new HashSet<>();
		for (float[] color : cube.colors) {
			// The colour is rounded to 0 to 255 integers for RGBtoHSB; the tolerance of 0.01
			// absorbs that rounding.
			float[] hsb = Color.RGBtoHSB(Math.round(color[0] * 255), Math.round(color[1] * 255), Math.round(color[2] * 255), null);
			assertEquals(0.25, hsb[0], 0.01);
			assertEquals(0.8, hsb[1], 0.01);
			values.add(hsb[2]);
		}
		// Faces 0 to 5 have values 1.0, 0.9 down to 0.5, and a face's four corners share one, so
		// 24 colours give 6 values.
		assertEquals(6, values.size());
	}
}
