// Stand-in for the FullScreen library (fullscreen.FullScreen): the sketch runs
// windowed, and isFullScreen() tells whether its frame holds the screen.
package fullscreen;

import java.awt.GraphicsEnvironment;

import processing.core.PApplet;

public class FullScreen {

	private PApplet sketch;

	public FullScreen(PApplet sketch) {
		this.sketch = sketch;
	}

	public boolean isFullScreen() {
		return sketch.frame != null && sketch.frame == GraphicsEnvironment
				.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow();
	}
}
