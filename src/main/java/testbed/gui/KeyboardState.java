package testbed.gui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Makes it accessible whether keys are pressed or not
 *
 */
public class KeyboardState implements KeyListener{
	/**
	 * Whether the {@code w} key is pressed
	 */
	public boolean w;
	/**
	 * Whether the {@code a} key is pressed
	 */
	public boolean a;
	/**
	 * Whether the {@code s} key is pressed
	 */
	public boolean s;
	/**
	 * Whether the {@code d} key is pressed
	 */
	public boolean d;
	/**
	 * Whether the {@code q} key is pressed
	 */
	public boolean q;
	/**
	 * Whether the {@code z} key is pressed
	 */
	public boolean z;
	/**
	 * Whether the space key is pressed
	 */
	public boolean space;
	/**
	 * Whether either shift key is pressed
	 */
	public boolean shift;
	/**
	 * Whether the delete key is pressed
	 */
	public boolean delete;
	
	/**
	 * Only keys with a flag below are tracked; all others are ignored.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {
			case KeyEvent.VK_W:
				w = true;
				break;
			case KeyEvent.VK_A:
				a = true;
				break;
			case KeyEvent.VK_S:
				s = true;
				break;
			case KeyEvent.VK_D:
				d = true;
				break;
			case KeyEvent.VK_Q:
				q = true;
				break;
			case KeyEvent.VK_Z:
				z = true;
				break;
			case KeyEvent.VK_SPACE:
				space = true;
				break;
			case KeyEvent.VK_SHIFT:
				shift = true;
				break;
			case KeyEvent.VK_DELETE:
				delete = true;
				break;
		}
	}

	/**
	 * Releasing a key clears its flag, so a release missed while the component lacked focus leaves
	 * the flag set.
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		switch (e.getKeyCode()) {
			case KeyEvent.VK_W:
				w = false;
				break;
			case KeyEvent.VK_A:
				a = false;
				break;
			case KeyEvent.VK_S:
				s = false;
				break;
			case KeyEvent.VK_D:
				d = false;
				break;
			case KeyEvent.VK_Q:
				q = false;
				break;
			case KeyEvent.VK_Z:
				z = false;
				break;
			case KeyEvent.VK_SPACE:
				space = false;
				break;
			case KeyEvent.VK_SHIFT:
				shift = false;
				break;
			case KeyEvent.VK_DELETE:
				delete = false;
				break;
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {}
	
}
