/*
 * JUnit tests that build a World, give it a drone steered by a TestAutopilot with fixed outputs,
 * by the world's own autopilot or by a RemoteAutopilot run on another thread over a local port,
 * then call update repeatedly and check where the drone ends up, whether it was removed and
 * whether its autopilot was started. Other tests drive a drone's advanceTime directly to compare
 * step lengths.
 */
package testbed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static shared.CustomMath.vector;

import Jama.Matrix;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import autopilot.RemoteAutopilot;

class FlightTest {
	/**
	 * Sets the drone directly, bypassing addDrone.
	 */
	private static World worldWithDrone(TestAutopilot autopilot) {
		World world = new World();
		world.drone = new Drone(world, autopilot);
		return world;
	}

	/**
	 * The drone's position after some updates with an autopilot of fixed outputs.
	 */
	private static Matrix flownPosition(float thrust, float wings) {
		World world = worldWithDrone(new TestAutopilot(thrust, wings));
		// The tests compare positions from separate runs with an exact distance of 0, which needs
		// updates with equal outputs to give equal results.
		for (int i = 0; i < 30; i++) {
			world.update();
		}
		return world.drone.pos;
	}

	@Test
	void inProcessAutopilotFliesTheDrone() {
		World world = new World();
		world.addDrone(false, 0);
		for (int i = 0; i < 300; i++) {
			world.update();
		}
		assertNotNull(world.drone);
		assertTrue(world.drone.getZ() < -25, "z " + world.drone.getZ());
		assertTrue(Math.abs(world.drone.getY()) < 3, "y " + world.drone.getY());
	}

	@Test
	void remoteAutopilotFliesTheDroneUntilItIsRemoved() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed at once so RemoteAutopilot
		// can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String[] args = { String.valueOf(port) };
		// RemoteAutopilot.main blocks while serving, so it runs on its own thread; checked
		// exceptions are wrapped.
		Thread remote = new Thread(() -> {
			try {
				RemoteAutopilot.main(args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		remote.start();
		World world = new World();
		world.addDrone(true, port);
		for (int i = 0; i < 100; i++) {
			world.update();
		}
		assertTrue(world.drone.getZ() < -8, "z " + world.drone.getZ());
		// Removing the drone must end the remote session so that main returns; join waits at most
		// 5 seconds.
		world.removeDrone();
		remote.join(5000);
		assertFalse(remote.isAlive());
	}

	@Test
	void angleOfAttackPastTheMaximumRemovesTheDrone() {
		TestAutopilot autopilot = new TestAutopilot(0, 1);
		World world = worldWithDrone(autopilot);
		world.update();
		assertNull(world.drone);
		// The autopilot must have been told the simulation ended when its drone was removed.
		assertTrue(autopilot.ended);
	}

	@Test
	void outputsAreSanitized() {
		// NaN is used as 0; thrust is held within [0, max thrust].
		assertEquals(0, flownPosition(Float.NaN, Float.NaN).minus(flownPosition(0, 0)).norm2());
		assertEquals(0, flownPosition(100, 0).minus(flownPosition(5, 0)).norm2());
		assertEquals(0, flownPosition(-3, 0).minus(flownPosition(0, 0)).norm2());
		assertTrue(flownPosition(5, 0).minus(flownPosition(0, 0)).norm2() > 1e-6);
	}

	/**
	 * The drone's position after a second of flight with fixed outputs, in steps of the given length.
	 */
	private static Matrix positionAfterOneSecond(double step) {
		// No autopilot: outputs are set once by updateOutputs, then advanceTime runs without
		// world.update.
		World world = worldWithDrone(null);
		world.drone.updateOutputs(new TestAutopilot(2, 0.1f));
		// Rounding turns 1 / 0.01 and 1 / 0.001 into exactly 100 and 1000 steps.
		for (int i = 0; i < Math.round(1 / step); i++) {
			world.drone.advanceTime(step);
		}
		return world.drone.pos;
	}

	@Test
	void rungeKuttaStepsConvergeAsTheyShorten() {
		// Each stage's forces follow that stage's own velocity, so steps of 0.01 s land where
		// steps of 0.001 s do.
		assertEquals(0, positionAfterOneSecond(0.01).minus(positionAfterOneSecond(0.001)).norm2(), 1e-6);
	}

	@Test
	void cubeNearTheDroneIsRemoved() {
		World world = worldWithDrone(new TestAutopilot(0, 0));
		// One update removes the cube 3 units ahead and keeps the one 30 units ahead.
		world.addCube(vector(0, 0, -3));
		world.addCube(vector(0, 0, -30));
		world.update();
		assertEquals(1, world.cubes.size());
		assertEquals(-30, world.cubes.get(0).pos.get(2, 0));
	}

	@Test
	void eachNewDroneStartsItsAutopilot() {
		World world = worldWithDrone(new TestAutopilot(0, 0));
		for (int i = 0; i < 10; i++) {
			world.update();
		}
		world.removeDrone();
		TestAutopilot second = new TestAutopilot(0, 0);
		// A second drone in the same world must get simulationStarted before any timePassed.
		world.drone = new Drone(world, second);
		world.update();
		assertTrue(second.started);
		assertFalse(second.steppedBeforeStart);
	}
}
