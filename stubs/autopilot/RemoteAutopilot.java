// A stand-in for the autopilot, which is built apart from the testbed: it flies a drone of the
// testbed over a socket, with the controller of interfaces.AutopilotFactory.
package autopilot;

import interfaces.Autopilot;
import interfaces.AutopilotConfig;
import interfaces.AutopilotFactory;
import interfaces.AutopilotInputs;
import interfaces.AutopilotOutputs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

/**
 * Connects to a testbed that waits for a socket autopilot, and answers its messages (see
 * testbed.AutopilotStub) until the drone is removed.
 */
public class RemoteAutopilot {
	/**
	 * A config as read from the socket.
	 */
	private record Config(float getGravity, float getWingX, float getTailSize, float getEngineMass,
			float getWingMass, float getTailMass, float getMaxThrust, float getMaxAOA,
			float getWingLiftSlope, float getHorStabLiftSlope, float getVerStabLiftSlope,
			float getHorizontalAngleOfView, float getVerticalAngleOfView, int getNbColumns,
			int getNbRows) implements AutopilotConfig {}

	/**
	 * Inputs as read from the socket.
	 */
	private record Inputs(byte[] getImage, float getX, float getY, float getZ, float getHeading,
			float getPitch, float getRoll, float getElapsedTime) implements AutopilotInputs {}

	/**
	 * Connects to the testbed and flies its drone.
	 *
	 * @param args
	 *            The port, and optionally the host (localhost by default)
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		int port = Integer.parseInt(args[0]);
		String host = args.length > 1 ? args[1] : "localhost";
		Socket socket = null;
		// The testbed may not listen yet, so connecting is retried until it accepts.
		while (socket == null) {
			try {
				socket = new Socket(host, port);
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
		try (Socket connection = socket) {
			connection.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
			Autopilot autopilot = AutopilotFactory.createAutopilot();
			while (true) {
				int opcode;
				try {
					opcode = in.readByte();
				} catch (EOFException e) {
					opcode = 2;
				}
				AutopilotOutputs outputs;
				if (opcode == 0) {
					outputs = autopilot.simulationStarted(readConfig(in), readInputs(in));
				} else if (opcode == 1) {
					outputs = autopilot.timePassed(readInputs(in));
				} else {
					autopilot.simulationEnded();
					return;
				}
				out.writeFloat(outputs.getThrust());
				out.writeFloat(outputs.getLeftWingInclination());
				out.writeFloat(outputs.getRightWingInclination());
				out.writeFloat(outputs.getHorStabInclination());
				out.writeFloat(outputs.getVerStabInclination());
				out.flush();
			}
		}
	}

	/**
	 * Reads the config in the order of AutopilotStub.writeConfig: thirteen floats, then two ints.
	 */
	private static AutopilotConfig readConfig(DataInputStream in) throws IOException {
		float[] f = new float[13];
		for (int i = 0; i < f.length; i++) {
			f[i] = in.readFloat();
		}
		return new Config(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11],
				f[12], in.readInt(), in.readInt());
	}

	/**
	 * Reads the inputs: the length of the image and its bytes, then seven floats.
	 */
	private static AutopilotInputs readInputs(DataInputStream in) throws IOException {
		byte[] image = new byte[in.readInt()];
		in.readFully(image);
		return new Inputs(image, in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
				in.readFloat(), in.readFloat(), in.readFloat());
	}
}
