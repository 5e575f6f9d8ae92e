/*
 * Checks how a World reads config.txt from the working directory, the camera angles and the image
 * size that follows from them, the two cube generators and loadCubes. Each config test writes the
 * file through worldWithConfig and then builds the World, which picks up the values, and the file
 * is deleted after each test so a later World keeps its defaults.
 */
package testbed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static shared.CustomMath.vector;

import Jama.Matrix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WorldTest {
	/**
	 * A relative path, so the file lives in the directory the tests run in.
	 */
	private static final Path config = Paths.get("config.txt");

	@AfterEach
	void removeConfig() throws IOException {
		Files.deleteIfExists(config);
	}

	private static World worldWithConfig(String... lines) throws IOException {
		// Lines are joined with newlines and no trailing one.
		Files.write(config, String.join("\n", lines).getBytes());
		return new World();
	}

	@Test
	void configValuesAreReadInTheirOrder() throws IOException {
		// Fifteen values, one to a line, in the order of the getters read below.
		World world = worldWithConfig("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "90", "60", "301");
		float[] read = { world.getGravity(), world.getMaxThrust(), world.getMaxAOA(), world.getWingLiftSlope(),
				world.getHorStabLiftSlope(), world.getVerStabLiftSlope(), (float) world.initialV, world.getWingX(),
				world.getTailSize(), world.getEngineMass(), world.getWingMass(), world.getTailMass(),
				world.getHorizontalAngleOfView(), world.getVerticalAngleOfView(), world.getNbColumns() };
		// Only the third value, the maximum angle of attack, is given in degrees and read back in
		// radians.
		float[] expected = { 1, 2, (float) Math.toRadians(3), 4, 5, 6, 7, 8, 9, 10, 11, 12, 90, 60, 301 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], read[i], 1e-5, "value " + i);
		}
		// The camera angles are in degrees: tan(30°) / tan(45°) of the columns.
		assertEquals(174, world.getNbRows());
		// Worked: 301 × tan(30°) / tan(45°) ≈ 173.8, which gives the 174 rows checked above, and
		// the image then has 301 × 174 × 3 bytes.
		assertEquals(world.getNbColumns() * world.getNbRows() * 3,
				world.renderer.takeImage(vector(0, 0, 0), vector(0, 0, -1), vector(0, 1, 0)).length);
	}

	@Test
	void configValuesThatAreNotPositiveOrFiniteBecomeOne() throws IOException {
		// Zero, a negative value, NaN and Infinity are each replaced by 1.
		World world = worldWithConfig("0", "-5", "NaN", "Infinity", "5", "6", "7", "8", "9", "10", "11", "12", "90", "60", "301");
		assertEquals(1, world.getGravity());
		assertEquals(1, world.getMaxThrust());
		// The replacement 1 is read as one degree.
		assertEquals(Math.toRadians(1), world.getMaxAOA(), 1e-6);
		assertEquals(1, world.getWingLiftSlope());
	}

	@Test
	void withoutConfigTheDefaultsStay() throws IOException {
		World world = new World();
		// Defaults: gravity 9.81, a 30° maximum angle of attack, a drone mass of 0.875 and 200
		// rows.
		assertEquals(9.81f, world.getGravity());
		assertEquals(Math.toRadians(30), world.getMaxAOA(), 1e-6);
		assertEquals(0.875, world.droneMass, 1e-9);
		assertEquals(200, world.getNbRows());
		// A short file sets the values it has; the others keep their defaults.
		World shortConfig = worldWithConfig("3", "4");
		assertEquals(3, shortConfig.getGravity());
		assertEquals(4, shortConfig.getMaxThrust());
		assertEquals(0.875, shortConfig.droneMass, 1e-9);
		assertEquals(200, shortConfig.getNbRows());
	}

	@Test
	void cameraAnglesAreSetInDegrees() {
		World world = new World();
		world.setCameraHorAngle(60);
		// tan(60°) / tan(30°) = 3.
		assertEquals(600, world.getNbRows());
		assertEquals(200 * 600 * 3, world.renderer.takeImage(vector(0, 0, 0), vector(0, 0, -1), vector(0, 1, 0)).length);
		// A smaller horizontal angle is raised to where the rows reach 1000.
		world.setCameraHorAngle(1);
		assertEquals(1000, world.getNbRows());
	}

	@Test
	void cubesAreGeneratedInASphereAndInTheCylinder() {
		World world = new World();
		Matrix center = vector(5, 0, -30);
		// Thirty cubes within radius 6 of the centre.
		world.generateCubesInSphere(center, 6, 30, true);
		assertEquals(30, world.cubes.size());
		HashSet<String> ids = new HashSet<>();
		for (Cube cube : world.cubes) {
			assertTrue(cube.pos.minus(center).norm2() <= 6 + 1e-9);
			ids.add(cube.id);
			for (Cube other : world.cubes) {
				Matrix distance = cube.pos.minus(other.pos);
				if (cube != other) {
					// No two cubes are closer than 1 along every axis at once.
					assertTrue(distance.normInf() >= 1);
				}
			}
		}
		// Every generated cube has its own id.
		assertEquals(30, ids.size());
		// Each cube gets the next hue: 1, 1/2, 1/4, 3/4, 1/8, ...
		double[] hues = { 1, 0.5, 0.25, 0.75, 0.125 };
		for (int i = 0; i < hues.length; i++) {
			assertEquals(hues[i], world.cubes.get(i).hue);
		}

		world.cubes.clear();
		world.generateCubesInCylinder();
		// Five cubes, 40 apart along -z from -40 to -200, each within 10 of the z axis.
		assertEquals(5, world.cubes.size());
		for (int i = 0; i < 5; i++) {
			Matrix pos = world.cubes.get(i).pos;
			assertEquals(-40 * (i + 1), pos.get(2, 0));
			assertTrue(Math.hypot(pos.get(0, 0), pos.get(1, 0)) <= 10);
		}
	}

	@Test
	void loadingTakesTheFirstThreeNumbersOfALine() throws IOException {
		World world = new World();
		// The middle line has only two numbers and gives no cube; the fourth number of the last
		// line is ignored.
		Files.write(Paths.get("some-cubes.txt"), "1 2 3\n4 5\n6 7 8 9\n".getBytes());
		world.loadCubes("some-cubes.txt");
		// A missing file adds nothing and does not throw.
		world.loadCubes("no-such-file.txt");
		Files.delete(Paths.get("some-cubes.txt"));
		assertEquals(2, world.cubes.size());
		assertEquals(0, world.cubes.get(1).pos.minus(vector(6, 7, 8)).norm2());
		// Each loaded cube gets a hue of its own.
		assertNotEquals(world.cubes.get(0).hue, world.cubes.get(1).hue);
	}
}
