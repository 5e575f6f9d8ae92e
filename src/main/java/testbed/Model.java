package testbed;

import Jama.Matrix;

import java.awt.Color;
import java.util.ArrayList;
import java.util.function.BiFunction;

import shared.CustomMath;

/**
 * A 3D model made of coloured quadrilaterals, in the coordinates of the object it represents.
 * Every four consecutive vertices form one quadrilateral.
 */
public class Model {
	/**
	 * The corners of each face of a box. Bit 0 of a corner's index is its x side, bit 1 its y
	 * side and bit 2 its z side.
	 */
	private static final int[][] faces = {
		{0, 2, 6, 4}, {1, 3, 7, 5},
		{0, 1, 5, 4}, {2, 3, 7, 6},
		{0, 1, 3, 2}, {4, 5, 7, 6}
	};

	/**
	 * The vertices of the quadrilaterals.
	 */
	protected final ArrayList<Matrix> vertices = new ArrayList<>();
	/**
	 * The RGBA colour of each vertex.
	 */
	protected final ArrayList<float[]> colors = new ArrayList<>();

	/**
	 * Creates a box around the origin.
	 *
	 * @param color
	 *            Gives the colour of a face's corner from the face's index and the corner's index
	 */
	private static Model createBox(double rx, double ry, double rz, BiFunction<Integer, Integer, float[]> color) {
		Model model = new Model();
		for (int face = 0; face < faces.length; face++) {
			for (int corner : faces[face]) {
				// A clear bit picks the negative half-size and a set bit the positive one: corner
				// 5 (binary 101) becomes (rx, -ry, rz).
				model.vertices.add(CustomMath.vector((corner & 1) == 0 ? -rx : rx, (corner & 2) == 0 ? -ry : ry, (corner & 4) == 0 ? -rz : rz));
				// One colour per vertex, so vertices and colors always stay the same length;
				// drawing indexes both alike.
				model.colors.add(color.apply(face, corner));
			}
		}
		return model;
	}

	/**
	 * Creates a cube of one colour.
	 *
	 * @param radius
	 *            Half the edge length
	 * @param rgba
	 *            The colour, alpha included
	 */
	public static Model createUniformCube(double radius, float[] rgba) {
		return createBox(radius, radius, radius, (face, corner) -> rgba);
	}

	/**
	 * Creates a cube whose faces share a hue and saturation but each have a value of their own,
	 * so that they can be told apart.
	 *
	 * @param radius
	 *            Half the edge length
	 * @param hue
	 *            The hue, from 0 to 1
	 * @param saturation
	 *            The saturation, from 0 to 1
	 */
	public static Model createValuedCube(double radius, double hue, double saturation) {
		// Face 0 gets value 1 and face 5 gets value 0.5, so all six faces differ. getRGBComponents
		// gives four floats, alpha last.
		return createBox(radius, radius, radius,
				(face, corner) -> new Color(Color.HSBtoRGB((float) hue, (float) saturation, 1f - face * 0.1f)).getRGBComponents(null));
	}

	/**
	 * Creates a box coloured from {@code color1} at its corner with the lowest coordinates to
	 * {@code color2} at the opposite corner.
	 */
	public static Model createGradientBox(double rx, double ry, double rz, float[] color1, float[] color2) {
		return createBox(rx, ry, rz, (face, corner) -> {
			// The share of coordinates on the positive side: corner 0 takes color1, corner 7 takes
			// color2, and corner 3 lies two thirds of the way. Both arrays need at least four
			// entries.
			float t = Integer.bitCount(corner) / 3f;
			float[] color = new float[4];
			for (int i = 0; i < 4; i++) {
				color[i] = (1 - t) * color1[i] + t * color2[i];
			}
			return color;
		});
	}

	/**
	 * Moves the model by the given vector.
	 */
	public void move(double x, double y, double z) {
		Matrix offset = CustomMath.vector(x, y, z);
		// plus builds new vectors, so another model holding these same vertex objects is not moved
		// along.
		vertices.replaceAll(vertex -> vertex.plus(offset));
	}

	/**
	 * Rotates the model right-handedly about the x axis, then the y axis, then the z axis.
	 *
	 * @param ax
	 *            The angle about x, in radians
	 * @param ay
	 *            The angle about y, in radians
	 * @param az
	 *            The angle about z, in radians
	 */
	public void rotate(double ax, double ay, double az) {
		// The order matters. Each turn is about a fixed world axis, so x is applied first and z
		// last.
		rotate(CustomMath.axisAngleToQuaternion(CustomMath.vector(ax, 0, 0)));
		rotate(CustomMath.axisAngleToQuaternion(CustomMath.vector(0, ay, 0)));
		rotate(CustomMath.axisAngleToQuaternion(CustomMath.vector(0, 0, az)));
	}

	/**
	 * Rotates the model by a unit quaternion, as {@link CustomMath#rotate(Matrix, Matrix)}.
	 */
	public void rotate(Matrix quaternion) {
		vertices.replaceAll(vertex -> CustomMath.rotate(vertex, quaternion));
	}

	/**
	 * Adds the quadrilaterals of another model to this one.
	 */
	public void add(Model model) {
		// The other model's vertex and colour objects are shared, not copied.
		vertices.addAll(model.vertices);
		colors.addAll(model.colors);
	}

	/**
	 * Scales the model about the origin.
	 */
	public void scale(double factor) {
		vertices.replaceAll(vertex -> vertex.times(factor));
	}
}
