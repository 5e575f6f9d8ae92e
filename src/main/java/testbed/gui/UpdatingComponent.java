/*
 * Contract for components refreshed by update, which WorldTimerListener calls on each registered
 * one every world tick.
 */
package testbed.gui;

public interface UpdatingComponent {
	public void update();
}
