/*
 * Runs marker tracking on its own thread: each pass grabs a camera frame, detects the marker and
 * publishes its centre and depth, doubled, through the getters. A new position is published only
 * after a run of consistent detections. The caller must call start(), which builds the detector
 * before the thread runs. The img field is written here and drawn by display() on the drawing
 * thread.
 */
import jp.nyatla.nyar4psg.NyARBoard;

import processing.core.PApplet;
import processing.core.PImage;

public class marker extends Thread{
	
	mycapture _camera;
	NyARBoard mark1;
	
	// thread running flag
	private boolean running;  
	
	// sleep between detections (ms)
	private int wait;  
	
	private int _w;
	private int _h;
	
	private PApplet parent;
	
	float mark_x;
	float mark_y;
	float mark_z;
	
	// how many times the marker is detected
	int detections;
	
	// camera image (PImage-like class)
	PImage img;
  
	boolean paused;
	
	// allowed shift between mark positions
	static float  delta_xy = 150;
	
	// once a marker has been tracked 
	boolean show;
		
	public marker(PApplet pa, mycapture camera, int wa, int w, int h, int startX, int startY, int startZ) {
		parent = pa;
		_camera = camera;
		wait = wa;
		running = false;
		_w = w;
		_h = h;
		// Stored doubled, the same scale run() uses; the sketch halves the getter values, so the
		// start position comes back unchanged.
		mark_x = startX * 2;
		mark_y = startY * 2;
		mark_z = startZ * 2;
		// Starting at -10 means 31 accepted frames in a row (from -10 up to 21) before the first
		// position is published.
		detections = -10;
		img = _camera.get_image();
		paused = false;
		show = false;
	}
  
	public void start () {
	    mark1 = new NyARBoard(parent, _w, _h, "camera_para.dat", "gw_marker.patt", 80);
		mark1.gsThreshold = 80;
		mark1.cfThreshold = 0.4;
	    running = true;
	    super.start();
	}

	public float get_xpos() {
		return mark_x;
	}
	
	public float get_ypos() {
		return mark_y;
	}
	
	public float get_zpos() {
		return mark_z;
	}
	
	public void display(int w, int h ) {
		parent.image(img, 0, 0, w, h );
	}
  
	public void run () {
		while (running) {
			if (!paused) {
				// markers
				img = _camera.get_image() ;			
				
				if (mark1.detect(img)) {
					// Centre is the mean of the four corner points.
					float px = (mark1.pos2d[0][0] + mark1.pos2d[1][0] + mark1.pos2d[2][0] + mark1.pos2d[3][0]) / 4;
					float py = (mark1.pos2d[0][1] + mark1.pos2d[1][1] + mark1.pos2d[2][1] + mark1.pos2d[3][1]) / 4;
					float pz = mark1.trans.z;
					pz *= 2;
					px *= 2;
					py *= 2;
					// A detection counts if it lies within delta_xy of the last published position
					// on both axes, or if nothing is shown yet. Example: last x 600 and new 700
					// gives a difference of 100, which is accepted.
					if ((Math.abs(mark_x - px) < delta_xy && Math.abs(mark_y - py) < delta_xy) || !show ) {
						detections ++;
						if (detections > 20) {
							// The cap at 30 means 41 misses in a row clear show.
							detections = Math.min(detections, 30);
							mark_x = px;
							mark_y = py;
							mark_z = pz;
							show = true;
						}
					} else {
						nodetection();
					}
				} else {
					nodetection();
				}  
			}
			try {
				sleep(wait);
			} catch (Exception e) { }
		}
	}
  
	void nodetection() {
		detections --;
		if (detections < -10) { 
			detections = -10;
			show = false;
		}
	}
  
	public int get_detections() {
		return detections;
	}
  
	public void pause() {
		paused = true;
	}
  
	public void unpause() {
		paused = false;
	}
  
	public void quit() {
		running = false;
		// Interrupting wakes the thread from sleep so the loop sees running is false.
		interrupt();
		try {
		    sleep(100);
		} catch (Exception e) { }
	}

}
