/*
 * Paints the whole canvas one colour, white or black, as the last setWhite call chose.
 */
package morse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MyCanvas extends Canvas {
	private boolean white;

	/**
	 * The new colour shows only at the next paint; black until first set.
	 */
	public void setWhite(boolean white) {
		this.white = white;
	}

	protected void paint(Graphics g) {
		g.setColor(white ? 0xFFFFFF : 0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
