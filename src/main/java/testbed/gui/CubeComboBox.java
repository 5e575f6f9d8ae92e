/*
 * Drop-down that mirrors the ids of the world's cubes and keeps its selection in step with the
 * world's selected cube. update rebuilds the items from the world and reselects the current cube,
 * and a choice the user makes flows back to the GUI through write. The editing flag stops the item
 * changes made by update from being read as a user choice.
 */
package testbed.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;

import testbed.Cube;
import testbed.TestbedGUI;

public class CubeComboBox extends JComboBox<String> implements UpdatingComponent {
	private static final long serialVersionUID = -3407514509074105831L;
	
	private final TestbedGUI gui;
	private boolean editing = false;
	
	public CubeComboBox(TestbedGUI _gui) {
		gui = _gui;
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				write();
			}
		});
		update();
	}
	
	@Override
	public void update() {
		editing = true;
		ArrayList<String> options = new ArrayList<String>();
		for (Cube cube : gui.world.cubes) {
			options.add(cube.id);
		}
		// Items are patched in place rather than cleared, so position i must hold the id of
		// world.cubes.get(i), because write maps the selected index straight back into that list.
		for (int i = 0; i < options.size(); i++) {
			if (i >= getItemCount()) {
				addItem(options.get(i));
			} else if (getItemAt(i) != options.get(i)) {
				removeItemAt(i);
				insertItemAt(options.get(i), i);
			}
		}
		// Drops trailing items left over after cubes were removed, e.g. 5 items and 3 cubes
		// removes items 4 and 3.
		while (getItemCount() > options.size()) {
			removeItemAt(getItemCount() - 1);
		}
		if (getSelectedCube() != null) {
			setSelectedItem(getSelectedCube().id);
		} else {
			// Index -1 shows no selection when the world has no selected cube.
			setSelectedIndex(-1);
		}
		editing = false;
	}
	
	private void write() {
		if (!editing) {
			gui.setSelectedCube(getSelectedIndex() == -1 ? null : gui.world.cubes.get(getSelectedIndex()));
		}
	}
	
	private Cube getSelectedCube() {
		return gui.world.selectedCube;
	}
}
