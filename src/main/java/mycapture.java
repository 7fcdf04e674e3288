/*
 * Wraps a fixed-size Processing video Capture: get_image reads the latest frame and returns a
 * copy, and stop ends capture.
 */
import processing.core.PApplet;
import processing.core.PImage;
import processing.video.Capture;

public class mycapture {

	private Capture cam;

	private int _w;
	private int _h;

	private PApplet parent;

	// camera image (PImage-like class)
	private PImage _img;


	public mycapture(PApplet pa, int w, int h) {

		_w = w;
		_h = h;
		parent = pa;
		cam = new Capture(parent, _w, _h); 
	}


	public PImage get_image( ) {
		cam.read();
		return cam.get();
	}


	public void stop() {
		cam.stop();
	}

}
