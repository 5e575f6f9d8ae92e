/*
 * Advances the world on each tick, then brings the GUI in line. A selected cube that is no longer
 * in the world is deselected, every registered updating component refreshes, and the autopilot
 * view shows the drone's current image when a drone exists.
 */
package testbed.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;

import testbed.TestbedGUI;
import testbed.World;

public class WorldTimerListener implements ActionListener{
	
	private final TestbedGUI gui;

	/**
	 * Listener that updates the state of the world on each timer tick
	 * @param _gui {@link TestbedGUI}
	 */
	public WorldTimerListener(TestbedGUI _gui) {
		gui = _gui;
	}

	private World getWorld() {
		return gui.world;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		getWorld().generateUpdates();
		
		// Clearing the selection before the components refresh keeps them, and any drag, from
		// still pointing at a removed cube.
		if (getWorld().selectedCube != null &&
				!getWorld().cubes.contains(getWorld().selectedCube)) {
			getWorld().selectedCube = null;
		}
		
		for (UpdatingComponent component : gui.worldUpdatingComponents) {
			component.update();
		}
		
		if (getWorld().drone != null) {
			gui.autopilotView.setIcon(new ImageIcon(TestbedGUI.arrayToBufferedImage(
					getWorld().drone.getImage(), getWorld().getNbColumns(), true)));
		}
	}
}
