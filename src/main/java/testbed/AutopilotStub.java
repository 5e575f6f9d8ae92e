/*
 * Implements Autopilot by forwarding each call over a socket to a remote process in a binary,
 * big-endian protocol. Each request starts with a one-byte opcode: 0 starts with config then
 * inputs, 1 is a time step with inputs, and 2 ends the run. Start and step then block until five
 * floats come back as the outputs. One pair of buffered streams, made in the constructor, serves
 * every call, so calls must not overlap. An IOException is printed and the call returns null.
 */
package testbed;

import interfaces.Autopilot;
import interfaces.AutopilotConfig;
import interfaces.AutopilotInputs;
import interfaces.AutopilotOutputs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class AutopilotStub implements Autopilot {

	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	public AutopilotStub(Socket socket) {
		this.socket = socket;
		try {
			// A read blocking over 10 s throws SocketTimeoutException, an IOException, so the call
			// returns null.
			this.socket.setSoTimeout(10000);
			this.in = new DataInputStream(new BufferedInputStream(this.socket.getInputStream(), 200000));
			this.out = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream(), 200000));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public AutopilotOutputs simulationStarted(AutopilotConfig config, final AutopilotInputs inputs) {
		try {
			this.out.writeByte(0);
			writeConfig(config);
			writeInputs(inputs);
			// Without the flush the request stays in the 200000-byte buffer, and both sides wait
			// until the timeout.
			this.out.flush();
			return readOutputs();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public AutopilotOutputs timePassed(AutopilotInputs inputs) {
		try {
			this.out.writeByte(1);
			writeInputs(inputs);
			this.out.flush();
			return readOutputs();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void simulationEnded() {
		try {
			// Opcode 2 carries no payload. The streams and socket are then closed, so the stub
			// cannot be reused.
			this.out.writeByte(2);
			this.out.flush();
			this.in.close();
			this.out.close();
			this.socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void writeByteArray(byte[] array) throws IOException {
		//length-prefixed byte array
		this.out.writeInt(array.length);
		this.out.write(array);
	}

	/**
	 * Writes thirteen floats then two ints in fixed order, with no field tags, so the peer must
	 * read exactly this sequence.
	 */
	private void writeConfig(AutopilotConfig config) throws IOException {
		this.out.writeFloat(config.getGravity());
		this.out.writeFloat(config.getWingX());
		this.out.writeFloat(config.getTailSize());
		this.out.writeFloat(config.getEngineMass());
		this.out.writeFloat(config.getWingMass());
		this.out.writeFloat(config.getTailMass());
		this.out.writeFloat(config.getMaxThrust());
		this.out.writeFloat(config.getMaxAOA());
		this.out.writeFloat(config.getWingLiftSlope());
		this.out.writeFloat(config.getHorStabLiftSlope());
		this.out.writeFloat(config.getVerStabLiftSlope());
		this.out.writeFloat(config.getHorizontalAngleOfView());
		this.out.writeFloat(config.getVerticalAngleOfView());
		this.out.writeInt(config.getNbColumns());
		this.out.writeInt(config.getNbRows());
	}

	/**
	 * Sends the length-prefixed image first, then seven floats.
	 */
	private void writeInputs(AutopilotInputs inputs) throws IOException {
		writeByteArray(inputs.getImage());
		this.out.writeFloat(inputs.getX());
		this.out.writeFloat(inputs.getY());
		this.out.writeFloat(inputs.getZ());
		this.out.writeFloat(inputs.getHeading());
		this.out.writeFloat(inputs.getPitch());
		this.out.writeFloat(inputs.getRoll());
		this.out.writeFloat(inputs.getElapsedTime());
	}

	private AutopilotOutputs readOutputs() throws IOException {
		// Reads exactly five floats. The anonymous result captures these final locals, so each
		// returned object is a fixed snapshot.
		final float thrust, leftWingInclination, rightWingInclination, horStabInclination, verStabInclination;
		thrust = this.in.readFloat();
		leftWingInclination = this.in.readFloat();
		rightWingInclination = this.in.readFloat();
		horStabInclination = this.in.readFloat();
		verStabInclination = this.in.readFloat();
		return new AutopilotOutputs() {
			@Override
			public float getThrust() {
				return thrust;
			}

			@Override
			public float getLeftWingInclination() {
				return leftWingInclination;
			}

			@Override
			public float getRightWingInclination() {
				return rightWingInclination;
			}

			@Override
			public float getHorStabInclination() {
				return horStabInclination;
			}

			@Override
			public float getVerStabInclination() {
				return verStabInclination;
			}
		};
	}
}
