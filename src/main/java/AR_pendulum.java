import fullscreen.FullScreen;

import processing.core.PApplet;
import processing.core.PImage;

import quicktime.QTException;
import quicktime.QTSession;

public class AR_pendulum extends PApplet {
	public mycapture cap;
	FullScreen fs;
	PImage logo;
	// origin position (from marker or mouse)
	float mark_x, mark_y, mark_z;
	// marker size
	static float mark_0 = 100 ;
	static float mark_r = (float)8/100 ;   // marker size/marker full width
	// bob positions  and velocities
	float u,v;
	float x=0,y=0,xx=0,yy=0,xxx=0,yyy=0;    // first pendulum
	float a=0,b=0,aa=0,bb=0,aaa=0,bbb=0;    // second pendulum
	// bob-bob distances from origin and between themselves (first and second)
	float d1, d2;
	// origin first bob position at start (screen centre)
	static final int start_x=320, start_y=50, start_z=500;   // start here 
	// elastic 1st element and velocity contributions
	float kx_el1, dkx_el1, ky_el1, dky_el1, b_vx1,b_vy1;
	// elastic 2nd element acting on the 1st bob
	float kx_el12, ky_el12;
	// elastic 2nd element and velocity contributions
	float kx_el2, dkx_el2, ky_el2, dky_el2, b_vx2,b_vy2;
	// real world constants: length, gravity, elasticity, friction
	static final float l = 1.5f * mark_0 ;  // length coefficient  
	/**
	 * Gravity in screen pixels per second squared: 9.81 * 100 / 0.08 * 0.25 = 3065.6.
	 */
	static final float g0 = 9.81f * mark_0 / mark_r * 0.25f ;
	/**
	 * Spring constant per unit mass: 3065.6 / 1.5 = 2043.75, so a hanging bob stretches its wire
	 * by g0 / k = 1.5 px, 1% of l.
	 */
	static final float k = g0 / ( 0.01f * l );    // stretched > 1%
	static final float Q_mec = 20 ;   // mechanical quality factor
	/**
	 * Linear drag: sqrt(3065.6 / 150) / 20 = 4.52 / 20, about 0.23 per second.
	 */
	static final float n = sqrt(g0 / l) / Q_mec ;   // (fake) damping coefficient
	/**
	 * Damping along the wire: sqrt(2043.75) / 4, about 11.3, so length oscillations settle
	 * quickly.
	 */
	static final float f = sqrt(k) / 4;
	/**
	 * Velocity cap in px/s that keeps the stiff explicit integration bounded.
	 */
	static final float maxv = 2500;
	public boolean bStop;
	// marker tracking on at start
	boolean camON = true;
	boolean free = true;  // start with string connection
	boolean[] grab  = new boolean[3];
	// texts
	String txt_m, txt_f;
	String txt;
	// camera screen mapping coordinates
	float screen_x, screen_y, screen_z;
	// perspective mapping (z pos sensible) coefficients
	float xp, yp, ap, bp, z_sc;
	// bob size on screen
	float ex_sz;
	float ey_sz;
	// frame rate and time step in seconds
	float fps = 150;
	float dt;
	float timer;
	// width and height
	int w, h;
	marker markerthread;
	
	public void setup() {
		
		try {
			QTSession.open();
		}
		catch (QTException e) {
			e.printStackTrace();
		}
		size(640,480);
		w = width;
		h = height;
		frameRate(fps);
		
		logo = loadImage("gwoptics_org_logo_80px.png");
		fs = new FullScreen(this) ;
		
		cap = new mycapture( this, w, h );
		markerthread = new marker( this, cap, 10, w, h,start_x,start_y,start_z);
		markerthread.start();
		// start w mouse positions
		u = start_x;
		v = start_y;
		screen_x = u;
		screen_y = v;
		screen_z = start_z;
		x = u ;
		y = v + l ;
		a = x ;
		b = y + l ;		
		timer = millis();
		// Starts at 1/150 s and is replaced by the measured frame time every 2 s.
		dt = 1 / fps;  
		// smooth on
	    smooth();
	}
	public void draw() {
		
		// camera image on
		scale(-1.0f,1.0f);
		translate(- w , 0);
		markerthread.display(w, h );
		bframe() ;
		// The two flips around translate(-w) leave a plain shift by w, so the logo draws
		// unmirrored from the right edge; the next flip mirrors again.
		scale(-1.0f,1.0f);
	    int offset = (fs.isFullScreen() ? 10 : 0) ;
	    image(logo, - logo.height/20, logo.height/20 + offset, - logo.width/3, logo.height/3);
	    scale(-1.0f,1.0f);
	    // camera or mouse position only if left mouse click
	    if (camON) {
	      // The marker thread stores doubled coordinates, so they are halved here.
	      mark_x = 0.5f * markerthread.get_xpos();
	      mark_y = 0.5f * markerthread.get_ypos();
	      mark_z = 0.5f * markerthread.get_zpos();
		} else if ( mousePressed && (mouseButton == LEFT) ) {
			// Only one element can be held at a time. The origin's grab zone is 3 bob sizes and
			// each bob's is 1.5, using last frame's size.
			if ((abs( w - mouseX - screen_x ) < 3 * ex_sz && abs( mouseY - screen_y )  < 3 * ex_sz) && !grab[1] && !grab[2]) {
				mark_x = w - mouseX;
				mark_y = mouseY;
				grab[0] = true;
		    } else if (( abs( w - mouseX - x ) < 1.5f * ex_sz && abs( mouseY - y )  < 1.5f * ex_sz) && !grab[0] && !grab[2]) {
		    	x = w - mouseX;
		    	y = mouseY;
		    	grab[1] = true;
		    } else if (( abs( w - mouseX - a ) < 1.5f * ex_sz && abs( mouseY - b )  < 1.5f * ex_sz) && !grab[0] && !grab[1]) {
		    	a = w - mouseX;
		    	b = mouseY;
		    	grab[2] = true;
		    }
		} else {
			grab[0] = false;
			grab[1] = false;
			grab[2] = false;
		}
		// text cam/mouse and string/spring toggles
		pushMatrix();
		textAlign(RIGHT);
		scale(-1.0f,1.0f);
		int lit = 210; int dim = 120;
		int offy = fs.isFullScreen() ? 15 : 7;
	    if (camON == true) {
	    	fill(lit);
	    	text("marker", - 188 ,  h - offy );
	    	fill(dim);
	    	text("mouse", - 140 , h - offy );
	    } else {
	    	fill(dim);
	    	text("marker", - 188 , h - offy  );
	    	fill(lit);
	    	text("mouse", - 140 , h - offy  );
	    }
	    if (free == true) {
	    	fill(dim);
	    	text("spring", - 65 , h - offy );
	    	fill(lit);
	    	text("string", - 20 , h - offy );
	    } else { 
	    	fill(lit);
	    	text("spring", -  65 , h - offy );
	    	fill(dim);
	    	text("string", - 20 , h - offy );
	    }
	    popMatrix();
	    // smooth camera and mouse setting of origin position
		float easing = 0.2f ;
		// Exponential easing per frame: x moves 20%, y 10% and z 5% toward the target.
		screen_x = (1 - easing ) * screen_x + easing * mark_x ;
		screen_y = (1 - easing /2) * screen_y + easing /2 * mark_y ;
		screen_z = (1 - easing /4) * screen_z + easing /4 * mark_z ;
		// Floor at 200 keeps z_sc at or below 500 / 200 = 2.5 and never divides by zero.
		screen_z = max( screen_z , 200.0f );
		u = screen_x;
		v = screen_y;
	    // Euler discretization
		if (millis() - timer > 2000) {
			timer = millis();
			fps = frameRate;
			dt = 1 / fps;
			println(fps);
		}
		// Positions advance with last frame's velocities; forces then come from the new positions.
		x = x + xx * dt ;
		y = y + yy * dt ;
	    a = a + aa * dt ;
	    b = b + bb * dt ;
	    // distance first and second bob
	    d1 = sqrt((x - u) * (x - u) + (y - v) * (y - v));
	    d2 = sqrt(((x - a) * (x - a) + (y - b) * (y - b)));	
	    // elastic forces from 2nd bob (strings can only 	pull)
	    if (free == true) {
	    	// In string mode (free) a wire only pulls when longer than l; in spring mode it also
	    	// pushes when shorter.
	    	kx_el1 = -k * max ( d1 - l , 0) * (x - u) / d1 ;
	    	ky_el1 = -k * max ( d1 - l , 0) * (y - v) / d1 ;
	    	// The lower wire pulls the first bob with the opposite of the force it puts on the
	    	// second bob.
	    	kx_el12 = k * max ( d2 - l , 0) * (a - x) / d2 ;
	    	ky_el12 = k * max ( d2 - l , 0) * (b - y) / d2 ;
	    } else {
	    	kx_el1 = -k * (d1 - l) * (x - u) / d1 ;
	    	ky_el1 = -k * (d1 - l) * (y - v) / d1 ;
	    	kx_el12 = k * (d2 - l) * (a - x) / d2 ;
	    	ky_el12 = k * (d2 - l) * (b - y) / d2 ;
	    }
	    // velocity corrections
	    dkx_el1 = -f * (xx * (x - u) + yy * (y - v)) * (x - u) / d1 / d1 ;
	    dky_el1 = -f * (xx * (x - u) + yy * (y - v)) * (y - v) / d1 / d1 ;
	    b_vx1 = -n * xx;
	    b_vy1 = -n * yy;
	    xxx = kx_el1 + kx_el12 + b_vx1 + dkx_el1 ;
	    // Screen y grows downward, so gravity is added as a positive term.
	    yyy = g0 + ky_el1 + ky_el12 + b_vy1 + dky_el1 ;
	    // forces on 2nd bob
	    if (free == true) {
	    	kx_el2 = -k * max ( d2 - l , 0) * (a - x) / d2 ;
	    	ky_el2 = -k * max ( d2 - l , 0 ) * (b - y) / d2 ;
	    } else {
	    	kx_el2 = -k * (d2 - l) * (a - x) / d2 ;
	    	ky_el2 = -k * (d2 - l ) * (b - y ) / d2 ;
	    }
	    dkx_el2 =  - f * (aa * (a - x) + bb * (b - y)) * (a - x) / d2 / d2 ;
	    dky_el2 =  - f * (aa * (a - x) + bb * (b - y)) * (b - y) / d2 / d2 ;
	    b_vx2 = -n * aa;
	    b_vy2 = -n * bb;
	    aaa = kx_el2 + b_vx2 + dkx_el2 ;
	    bbb = g0 + ky_el2 + b_vy2 + dky_el2 ;
	    // evolution and limits on velocities
	    xx = min ( max ( xx + xxx * dt , -maxv ) , maxv ) ;
	    yy = min ( max ( yy + yyy * dt , -maxv ) , maxv ) ;
	    aa = min ( max ( aa + aaa * dt , -maxv ) , maxv ) ;
	    bb = min ( max ( bb + bbb * dt , -maxv ) , maxv ) ;
	    // cosmetic: make perspective drop with sensible z scaling  
		z_sc = start_z / screen_z ;
		xp = screen_x + (x - screen_x) * z_sc;
		yp = screen_y + (y - screen_y) * z_sc;
		ap = screen_x + (a - screen_x) * z_sc;
		bp = screen_y + (b - screen_y) * z_sc;
	    // display size
		ex_sz = 30 * z_sc;
		ey_sz = 30 * z_sc;
	    // and enjoy...
		wire( xp, yp, screen_x, screen_y);
		wire( xp, yp, ap, bp);
		bob( screen_x, screen_y, ex_sz);
		bob( xp, yp, ex_sz);
		bob( ap, bp, ex_sz);
	}
	/**
	 * Three passes from thick dark to thin light give a shaded cable.
	 */
	public void wire (float x1, float y1, float x2, float y2) {
		stroke(105,105,105, 255);
		strokeWeight(4 );
		line(x1, y1, x2, y2);
		stroke(150);
		strokeWeight(3 );
		line(x1, y1, x2, y2);
		stroke(240);
		strokeWeight(1 );
		line(x1, y1, x2, y2);
	}
	public void bob(float x, float y, float size){
		stroke(0, 0, 0, 50);
		strokeWeight(size/20);
		fill(255, 255, 255);
		ellipse(x, y, size, size);
		noStroke();
	}
	public void bframe() {		
		noFill();
		stroke(0, 0, 0, 200); 
		strokeWeight(width/200); 
		rect(0, 0, w , h);
		stroke(0, 0, 0, 140); 
		strokeWeight(width/100); 
		rect(0, 0, w , h);
		noStroke();
	}	
	/***********
	 * GUI 
	 ***********/
	public void keyPressed() {
		// Space stops both the draw loop and marker detection.
		if (key == ' ' ) {
			bStop = !bStop;
			if( bStop ) {
				noLoop();
				markerthread.pause();
			} else {
				markerthread.unpause();
				loop();
			} 
		}
		if (key == 'm' ) {
			camON = !camON;
		}
		// string/spring setting
		if (key == 's' ) {
			free = !free;
		}
		// reset positions
		if (key == 'r') {
			// reset
			u = screen_x;
			v = screen_y;
			x = u;
			y = v + l;
			a = x;
			b = y + l;
			xx = 0;
			yy = 0;
			aa = 0;
			bb = 0;
			
		}
	}
	@Override
	public void stop() {
		markerthread.quit();
		// Lets the detection loop leave before the camera it reads from stops.
		delay(2000);
		cap.stop();
		super.stop();
	}

	static public void main(String[] args) { 
		PApplet.main(new String[] { "--bgcolor=#FFFFFF", "AR_pendulum" }); 
	}

}
