// Stand-in for NyARToolkit for Processing's marker detector (jp.nyatla.nyar4psg.NyARBoard).
// It reads neither the camera file nor the pattern file: the marker is the
// bounding box of the dark pixels, found when they fill enough of it.
package jp.nyatla.nyar4psg;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class NyARBoard {

	public int gsThreshold = 110;
	public double cfThreshold = 0.4;
	public int[][] pos2d = new int[4][2];
	public PVector trans = new PVector();

	private double markerWidth;

	public NyARBoard(PApplet parent, int width, int height, String cameraFile, String patternFile, double markerWidth) {
		this.markerWidth = markerWidth;
	}

	public boolean detect(PImage img) {
		int left = img.width, top = img.height, right = -1, bottom = -1, dark = 0;
		for (int y = 0; y < img.height; y++) {
			for (int x = 0; x < img.width; x++) {
				int c = img.pixels[y * img.width + x];
				if (((c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF)) / 3 < gsThreshold) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
					dark++;
				}
			}
		}
		int boxWidth = right - left + 1;
		if (dark == 0 || dark <= cfThreshold * boxWidth * (bottom - top + 1)) {
			return false;
		}
		pos2d = new int[][] { { left, top }, { right, top }, { right, bottom }, { left, bottom } };
		trans.z = (float) (markerWidth * img.width / boxWidth);
		return true;
	}
}
