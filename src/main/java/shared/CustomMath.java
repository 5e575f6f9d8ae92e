/*
 * Static helpers for 3D vector and quaternion math on Jama column matrices, plus number formatting
 * and packed-color utilities. Vectors are 3x1 matrices; quaternions are 4x1 with w in row 0 and x,
 * y, z in rows 1 to 3. The rotation helpers build on each other: rotate conjugates a pure
 * quaternion by q, and axisAngle builds an orthonormal frame and passes it through
 * matrixToQuaternion and quaternionToAxisAngle. The result is a rotation vector whose length is an
 * angle in degrees. The shared epsilon decides when a vector counts as zero.
 */
package shared;

import Jama.Matrix;

public class CustomMath {
	//useful vector functions
	public static final double epsilon = .000001;

	public static Matrix vector(double x, double y, double z) {
		return new Matrix(new double[]{x, y, z}, 3);
	}

	public static boolean isZero(Matrix v) {
		if (v.norm2() < epsilon) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A 1x3 row times a 3x1 column gives a 1x1 matrix, whose single entry is the dot product.
	 */
	public static double dot(Matrix v1, Matrix v2) {
		//v1^T * v2
		return v1.transpose().times(v2).get(0, 0);
	}

	/**
	 * Right-handed: cross((1,0,0), (0,1,0)) gives (0,0,1).
	 */
	public static Matrix cross(Matrix v1, Matrix v2) {
		double x1 = v1.get(0, 0);
		double y1 = v1.get(1, 0);
		double z1 = v1.get(2, 0);
		double x2 = v2.get(0, 0);
		double y2 = v2.get(1, 0);
		double z2 = v2.get(2, 0);
		return vector(y1 * z2 - z1 * y2,
		              z1 * x2 - x1 * z2,
		              x1 * y2 - y1 * x2);
	}

	/**
	 * Returns radians in [0, π]. The clamp keeps rounding just past ±1 from making acos return
	 * NaN, and a zero-length input gives 0 instead of dividing by zero.
	 */
	public static double angle(Matrix v1, Matrix v2) {
		if (isZero(v1) || isZero(v2)) {
			return 0.;
		} else {
			return Math.acos(Math.max(-1, Math.min(1, dot(v1, v2) / (v1.norm2() * v2.norm2()))));
		}
	}

	public static Matrix normalize(Matrix v) {
		// A zero-length input returns a fresh all-zero column of the same height rather than
		// dividing by a near-zero norm.
		if (isZero(v)) {
			return new Matrix(v.getRowDimension(), 1);
		} else {
			return v.times(1. / v.norm2());
		}
	}

	/**
	 * Removes the component of v along ref, for example v=(1,1,0) and ref=(2,0,0) give (0,1,0). A
	 * ref shorter than epsilon is not scaled, so only a tiny amount is subtracted.
	 */
	public static Matrix orthogonalize(Matrix v, Matrix ref) {
		if (ref.norm2() > epsilon) {
			ref = ref.times(1. / ref.norm2());
		}
		return v.minus(ref.times(dot(v, ref)));
	}

	//quaternion functions

	public static Matrix rotationToQuaternion(Matrix v1, Matrix v2) {
		//returns the quaternion such that rotate(v2, q) points along v1
		return CustomMath.axisAngleToQuaternion(CustomMath.normalize(CustomMath.cross(v2, v1)).times(CustomMath.angle(v1, v2)));
	}

	/**
	 * Hamilton product with w first. For example i times j, (0,1,0,0) with (0,0,1,0), gives k,
	 * (0,0,0,1).
	 */
	public static Matrix quatMul(Matrix q1, Matrix q2) {
		double w1 = q1.get(0, 0);
		double x1 = q1.get(1, 0);
		double y1 = q1.get(2, 0);
		double z1 = q1.get(3, 0);
		double w2 = q2.get(0, 0);
		double x2 = q2.get(1, 0);
		double y2 = q2.get(2, 0);
		double z2 = q2.get(3, 0);
		return new Matrix(new double[]{
			w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2,
			w1 * x2 + x1 * w2 + y1 * z2 - z1 * y2,
			w1 * y2 - x1 * z2 + y1 * w2 + z1 * x2,
			w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2
		}, 4);
	}

	/**
	 * Conjugate: negates all four entries, then flips w back. It equals the inverse only for unit
	 * quaternions, so rotate gives a pure rotation only for unit q.
	 */
	public static Matrix quatInv(Matrix q) {
		Matrix res = q.times(-1);
		res.set(0, 0, -res.get(0, 0));
		return res;
	}

	public static Matrix vectorToQuaternion(Matrix vector) {
		Matrix res = new Matrix(4, 1);
		// Copies the 3 vector rows into rows 1 to 3, leaving w at 0 (a pure quaternion).
		res.setMatrix(1, 3, 0, 0, vector);
		return res;
	}

	public static Matrix quaternionToVector(Matrix q) {
		return q.getMatrix(1, 3, 0, 0);
	}

	public static Matrix rotate(Matrix vector, Matrix q) {
		// Computes q·v·q⁻¹. For example q=(cos45°,0,0,sin45°) turns (1,0,0) into (0,1,0), a 90°
		// turn about z.
		return quaternionToVector(quatMul(quatMul(q, vectorToQuaternion(vector)), quatInv(q)));
	}

	public static Matrix axisAngle(Matrix newx, Matrix newz, boolean prioritizeX) {
		// The prioritized axis keeps its direction and the other is made perpendicular to it.
		if (prioritizeX) {
			newz = CustomMath.orthogonalize(newz, newx);
		} else {
			newx = CustomMath.orthogonalize(newx, newz);
		}
		// If parallel or zero input collapsed one axis, it is rebuilt by turning its default
		// direction with the rotation that carries the other default axis onto the kept one.
		if (isZero(newx)) {
			newx = rotate(vector(1, 0, 0),
			              rotationToQuaternion(newz, vector(0, 0, 1)));
		} else if (isZero(newz)) {
			newz = rotate(vector(0, 0, 1),
			              rotationToQuaternion(newx, vector(1, 0, 0)));
		}
		newx = newx.times(1. / newx.norm2());
		newz = newz.times(1. / newz.norm2());
		// cross(z, x) gives y, completing a right-handed frame.
		Matrix newy = CustomMath.cross(newz, newx);
		//matrix from (newx | newy | newz)
		Matrix rot1 = matrixToAxisAngle(newx, newy, newz);
		// The second frame is the first turned 180° about newx. The rotation with the smaller
		// angle (vector length) wins.
		if (prioritizeX) {
			Matrix rot2 = matrixToAxisAngle(newx, newy.times(-1.), newz.times(-1.));
			if (rot2.norm2() < rot1.norm2()) {
				return rot2;
			}
		}
		return rot1;
	}

	public static Matrix matrixToAxisAngle(Matrix newx, Matrix newy, Matrix newz) {
		return CustomMath.quaternionToAxisAngle(CustomMath.matrixToQuaternion(newx, newy, newz));
	}

	/**
	 * The three arguments are the columns of a rotation matrix, with mij meaning row i, column j.
	 * For a unit quaternion, dw = 4w²−1 and dx, dy, dz = 4x²−1, 4y²−1, 4z²−1. Picking the largest
	 * makes the divisor 4·q the largest component, which keeps the division stable.
	 */
	public static Matrix matrixToQuaternion(Matrix newx, Matrix newy, Matrix newz) {
		double m11 = newx.get(0, 0);
		double m21 = newx.get(1, 0);
		double m31 = newx.get(2, 0);
		double m12 = newy.get(0, 0);
		double m22 = newy.get(1, 0);
		double m32 = newy.get(2, 0);
		double m13 = newz.get(0, 0);
		double m23 = newz.get(1, 0);
		double m33 = newz.get(2, 0);
		double dw = m11 + m22 + m33;
		double dx = m11 - m22 - m33;
		double dy = m22 - m33 - m11;
		double dz = m33 - m11 - m22;
		// take the biggest of the four (will take w if ties)
		double mwx = 0;
		int iwx = 0;
		if (dw >= dx) {
			mwx = dw;
			iwx = 0;
		} else {
			mwx = dx;
			iwx = 1;
		}
		double myz = 0;
		int iyz = 2;
		if (dy >= dz) {
			myz = dy;
			iyz = 2;
		} else {
			myz = dz;
			iyz = 3;
		}
		int iwxyz = 0;
		if (mwx >= myz) {
			iwxyz = iwx;
		} else {
			iwxyz = iyz;
		}
		double qw = 0;
		double qx = 0;
		double qy = 0;
		double qz = 0;
		switch (iwxyz) {
			case 0:
				// max(0, …) absorbs rounding that would put a negative under sqrt. For the
				// identity matrix, dw=3, giving qw=1 and x=y=z=0.
				qw = Math.sqrt(Math.max(0, (1 + dw))) / 2.;
				qx = (m32 - m23) / (4. * qw);
				qy = (m13 - m31) / (4. * qw);
				qz = (m21 - m12) / (4. * qw);
				break;
			case 1:
				qx = Math.sqrt(Math.max(0, (1 + dx))) / 2.;
				qw = (m32 - m23) / (4. * qx);
				qy = (m21 + m12) / (4. * qx);
				qz = (m13 + m31) / (4. * qx);
				break;
			case 2:
				qy = Math.sqrt(Math.max(0, (1 + dy))) / 2.;
				qw = (m13 - m31) / (4. * qy);
				qx = (m21 + m12) / (4. * qy);
				qz = (m32 + m23) / (4. * qy);
				break;
			case 3:
				qz = Math.sqrt(Math.max(0, (1 + dz))) / 2.;
				qw = (m21 - m12) / (4. * qz);
				qy = (m32 + m23) / (4. * qz);
				qx = (m13 + m31) / (4. * qz);
				break;
		}
		return new Matrix(new double[]{qw, qx, qy, qz}, 4);
	}

	/**
	 * The input's direction is the axis and its length is the angle in radians. For example
	 * (0,0,π/2) gives (cos π/4, 0, 0, sin π/4).
	 */
	public static Matrix axisAngleToQuaternion(Matrix axisAngle) {
		double angle = axisAngle.norm2();
		if (angle < CustomMath.epsilon) {
			return new Matrix(new double[]{1, 0, 0, 0}, 4);
		}
		// Scaling by sin(a/2)/a turns the length-a vector into a unit axis times sin(a/2).
		Matrix res = vectorToQuaternion(axisAngle).times(Math.sin(angle / 2.) / angle);
		res.set(0, 0, Math.cos(angle / 2.));
		return res;
	}

	public static Matrix quaternionToAxisAngle(Matrix q) {
		// Computes 2·acos(w) in degrees, in [0, 360], then maps it to [−180, 180): 270 becomes
		// (450 % 360) − 180 = −90. A zero vector part gives a zero vector.
		return normalize(quaternionToVector(q)).times(((2. * Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, q.get(0, 0)))))) + 180) % 360 - 180);
	}

	//function to print a vector

	public static String vectorToString(Matrix vector) {
		return vectorToString(vector, 9);
	}

	public static String vectorToString(Matrix vector, int digitsAfterDot) {
		String res = "(";
		for (int i = 0; i < vector.getRowDimension(); i++) {
			if (i > 0) {
				res = res.concat(", ");
			}
			double value = vector.get(i, 0);
			// For 0, log10 gives −infinity, which the int cast turns into Integer.MIN_VALUE, so
			// zero and small values take the plain branch.
			int power = (int) Math.log10(Math.abs(value));
			if (power > 308) {//this doesn't really work
				res = res.concat("NaN");
			} else if (power >= 6) {
				// 1234567 has power 6 and prints as mantissa 1.234567 plus "E6".
				value /= Math.pow(10, power);
				res = res.concat(valueToString(value, digitsAfterDot));
				res = res.concat("E".concat(String.valueOf(power)));
			} else {
				res = res.concat(valueToString(value, digitsAfterDot));
			}
		}
		res = res.concat(")");
		return res;
	}

	public static String valueToString(double value, int digitsAfterDot) {
		if (digitsAfterDot == 0) {
			// The int cast truncates toward zero rather than rounding: 2.7 gives "2".
			return String.valueOf((int) value);
		} else {
			return String.format("%." + digitsAfterDot + "f", value);
		}
	}

	public static int[] getRGBValues(int col) {
		// For non-negative col, red is bits 0 to 7, green 8 to 15 and blue 16 to 23.
		return new int[]{col % 256, (col >> 8) % 256, (col >> 16) % 256};
	}

	public static int getColorValue(int r, int g, int b) {
		int color = b;
		// Inverse of getRGBValues: (r,g,b)=(1,2,3) packs to 0x030201.
		color = (color << 8) + g;
		color = (color << 8) + r;
		return color;
	}

	/**
	 * Returns HSV-style saturation (max−min)/max, which is 0 for black, and value as the raw
	 * maximum channel (0 to 255, unscaled). For example (200,100,50) gives 0.75 and 200.
	 */
	protected static double[] getSaturationAndValue(int color) {
		double[] result = new double[2];
		//r=0, g=1, b=2
		int[] RGB = getRGBValues(color);

		// Start values lie outside 0 to 255, so the first channel replaces both.
		int MAX = -1;
		int MIN = 256;

		for (int channel : RGB) {
			if (channel > MAX) {
				MAX = channel;
			}
			if (channel < MIN) {
				MIN = channel;
			}
		}

		//saturation
		result[0] = MAX == 0 ? 0 : ((double)MAX - MIN) / MAX;

		//value
		result[1] = MAX;

		return result;
	}
}
