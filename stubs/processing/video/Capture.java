// Stand-in for the camera of Processing's video library (processing.video.Capture).
// The frame is the picture file named by the system property capture.image,
// scaled to the capture size; with no readable file it stays white.
package processing.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import processing.core.PApplet;
import processing.core.PImage;

public class Capture extends PImage {

	private long loaded;

	public Capture(PApplet parent, int w, int h) {
		super(w, h);
		java.util.Arrays.fill(pixels, 0xFFFFFFFF);
	}

	// loads the picture afresh when its file has changed
	public void read() {
		String name = System.getProperty("capture.image");
		File file = new File(name == null ? "" : name);
		if (file.lastModified() == loaded) {
			return;
		}
		loaded = file.lastModified();
		try {
			BufferedImage picture = ImageIO.read(file);
			if (picture != null) {
				BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				frame.getGraphics().drawImage(picture, 0, 0, width, height, null);
				frame.getRGB(0, 0, width, height, pixels, 0, width);
				updatePixels();
			}
		} catch (IOException e) {
			// no readable picture: the frame stays as it was
		}
	}

	public void stop() {
		// nothing to release
	}
}
