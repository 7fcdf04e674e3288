import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// One sketch for all tests, run as a user would: its camera sees the picture
// that show() writes, keys and mouse go through Processing's event queue.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AR_pendulumTest {

	static AR_pendulum sketch;
	static final float l = AR_pendulum.l;

	@BeforeClass
	public static void start() throws Exception {
		sketch = new AR_pendulum();
		PApplet.runSketch(new String[] { "--bgcolor=#FFFFFF", "AR_pendulum" }, sketch);
		// Waits until draw has run more than once, so every test starts on a drawn sketch.
		await(() -> sketch.frameCount > 1);
	}

	// running again, in marker and string mode
	@After
	public void restore() {
		// Space, m and s each toggle a mode, so each is sent only when its mode is off; a test may
		// leave any of them changed.
		if (sketch.bStop) {
			key(' ');
		}
		if (!sketch.camON) {
			key('m');
		}
		if (!sketch.free) {
			key('s');
		}
	}

	// runs first (NAME_ASCENDING): the sketch as started, with no marker in sight
	@Test
	public void afterStartTheBobsHangBelowTheSuspensionPoint() throws Exception {
		// 300 frames give the swing time to die down before the checks at rest.
		await(() -> sketch.frameCount > 300);
		pause();
		// No picture is set yet, so the camera frame stays white and the suspension point keeps
		// its start position.
		assertEquals(AR_pendulum.start_x, sketch.screen_x, 0.5f);
		assertEquals(AR_pendulum.start_y, sketch.screen_y, 0.5f);
		assertEquals(sketch.screen_x, sketch.x, 0.5f);
		assertEquals(sketch.x, sketch.a, 0.5f);
		// stretched a little by the weight, and at rest
		float drop1 = sketch.y - sketch.screen_y, drop2 = sketch.b - sketch.y;
		assertTrue(drop1 + " " + drop2, drop1 > l && drop1 < 1.05f * l && drop2 > l && drop2 < 1.05f * l);
		assertEquals(0, sketch.yy, 10);
		assertEquals(0, sketch.bb, 10);
	}

	@Test
	public void followsTheMarkerAndScalesWithItsDistance() throws Exception {
		show(450, 200, 100);
		await(() -> Math.abs(sketch.screen_x - 450) < 2 && Math.abs(sketch.screen_y - 200) < 2
				&& Math.abs(sketch.screen_z - sketch.mark_z) < 1);
		float z = sketch.screen_z, size = sketch.ex_sz;
		// The stub detector sets z to markerWidth times frame width over box width, so half the
		// side doubles it; 1.5 times allows for screen_z still closing in.
		show(450, 200, 50);
		await(() -> sketch.screen_z > 1.5f * z);
		assertTrue(sketch.ex_sz < size);
	}

	@Test
	public void markerMovesAfterMoreThan20DetectionsAndNotAtOnceOnAJump() throws Exception {
		marker m = sketch.markerthread;
		// Side 0 draws no square, and the count then settles at -10.
		show(0, 0, 0);
		await(() -> m.get_detections() == -10);
		float x0 = m.get_xpos();
		show(200, 300, 60);
		await(() -> m.get_xpos() != x0);
		assertTrue(m.get_detections() > 20);
		// Square at x 200 gives 2 * 199 and at x 400 gives 2 * 399, so xpos moves 2 per picture
		// pixel.
		assertEquals(2 * 199, m.get_xpos(), 0);
		// the count stops at 30 while the square stays in view
		Thread.sleep(500);
		assertEquals(30, m.get_detections());
		show(400, 300, 60);
		// On a jump the count falls while xpos holds.
		await(() -> m.get_detections() < 10);
		assertEquals(2 * 199, m.get_xpos(), 0);
		// followed once the first square is lost
		await(() -> m.get_xpos() == 2 * 399);
	}

	@Test
	public void mouseModeDragsTheSuspensionPointAndBob2() throws Exception {
		pause();
		key('m');
		key('r');
		float x0 = sketch.screen_x + 12, y0 = sketch.screen_y + 6;
		mouse(MouseEvent.PRESS, x0, y0);
		step();
		assertEquals(x0, sketch.mark_x, 1);
		assertEquals(y0, sketch.mark_y, 1);
		mouse(MouseEvent.RELEASE, x0, y0);
		step();
		key('r');
		float a0 = sketch.a + 10, b0 = sketch.b + 5;
		mouse(MouseEvent.PRESS, a0, b0);
		step();
		assertEquals(a0, sketch.a, 1);
		assertEquals(b0, sketch.b, 1);
		mouse(MouseEvent.RELEASE, a0, b0);
	}

	@Test
	public void resetPutsTheBobsUnderTheSuspensionPointAtRest() throws Exception {
		pause();
		sketch.x += 40;
		sketch.b += 40;
		sketch.xx = sketch.bb = 50;
		key('r');
		assertEquals(sketch.screen_x, sketch.x, 0);
		// Exact, because reset places the bobs l apart, without the stretch seen at rest in the
		// first test.
		assertEquals(sketch.screen_y + l, sketch.y, 0);
		assertEquals(sketch.x, sketch.a, 0);
		assertEquals(sketch.y + l, sketch.b, 0);
		assertTrue(sketch.xx == 0 && sketch.yy == 0 && sketch.aa == 0 && sketch.bb == 0);
	}

	@Test
	public void spacePausesFramesAndDetection() throws Exception {
		// A held square stops the count at 30 and no square holds it at -10, so a new position
		// makes it move; pause() already waited for both counts to stop.
		show(450, 200, 80);
		pause();
		key(' ');
		int frames = sketch.frameCount, detections = sketch.markerthread.get_detections();
		await(() -> sketch.frameCount > frames && sketch.markerthread.get_detections() != detections);
	}

	@Test
	public void stringPullsOnlyAndSpringPushesAway() throws Exception {
		pause();
		for (boolean string : new boolean[] { true, false }) {
			// both bobs nearer than l to what holds them
			key('r');
			// After reset y is screen_y + l and b is screen_y + 2l, so each bob ends l / 2 from
			// what holds it.
			sketch.y -= l / 2;
			sketch.b -= l;
			step();
			assertTrue(string ? sketch.ky_el1 == 0 && sketch.ky_el2 == 0 : sketch.ky_el1 > 0 && sketch.ky_el2 > 0);
			// The loop ends in spring mode; restore switches back.
			key('s');
		}
	}

	// pauses with space, then waits for the frames and the detections to hold still
	static void pause() throws Exception {
		key(' ');
		// -1 is never a frame count, so the first sample is never still.
		int[] last = { -1, 0 };
		await(() -> {
			int frames = sketch.frameCount, detections = sketch.markerthread.get_detections();
			// bStop is checked too, because the space key may not be handled yet.
			boolean still = sketch.bStop && frames == last[0] && detections == last[1];
			last[0] = frames;
			last[1] = detections;
			// Equal counts 100 ms apart mean nothing moved in between.
			Thread.sleep(100);
			return still;
		});
	}

	// one frame while paused
	static void step() throws Exception {
		int frames = sketch.frameCount;
		sketch.redraw();
		await(() -> sketch.frameCount > frames);
	}

	static void key(char c) {
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, c, 0));
	}

	// x, y as the sketch has them: the mouse sees the picture mirrored
	static void mouse(int action, float x, float y) {
		// MouseEvent takes whole pixels, hence the rounding and the tolerance of 1 in the tests.
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0,
				Math.round(sketch.w - x), Math.round(y), PConstants.LEFT, 1));
	}

	// what the camera sees: a light ground with a dark square, or none for side 0
	static void show(int x, int y, int side) throws Exception {
		BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics g = picture.getGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.BLACK);
		// With side 0 the rectangle is empty and nothing is drawn.
		g.fillRect(x - side / 2, y - side / 2, side, side);
		File file = File.createTempFile("camera", ".png");
		file.deleteOnExit();
		ImageIO.write(picture, "png", file);
		// The stub camera reads this property on every read(), so later frames show the new
		// picture.
		System.setProperty("capture.image", file.getPath());
	}

	static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 120000;
		while (!condition.call()) {
			// Fails the test after 120 s; the condition is polled every 10 ms.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}
}
