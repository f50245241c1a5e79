/*
 * Builds and draws a road view in perspective from a byte-coded track, keeping all of its state in
 * static fields. advanceTrack reads the stream at readPos to keep a ring of 300 rows of height and
 * curve ahead of the player. Through fillBuffer it reads the same stream again at loopPos to queue
 * roadside objects and side-strip obstacles. projectRows turns those rows into screen x, y and
 * width, and render paints the background, road, objects, opponents, the stored ghost, the player
 * and overlay text from those arrays. reset clears everything, and loadSineTable must already have
 * filled the sine and scale tables. Each frame calls advanceTrack before projectRows and render,
 * and render does nothing until advanceTrack has set ready.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TrackRenderer {
	
	protected static boolean running = false;
	
	
	protected static String statusText = null;
	
	
	protected static byte menuOffset = 100;
	
	
	protected static int lapStart = 0;
	protected static int lapEnd = 0;
	protected static boolean lapActive = false;

	public static final Image carImages[] = new Image[4];
	public static final byte shuffleOrder[] = { 1,9,5,7,3,8,10,2,6,4,11,0 };
	public static final String shortCodes[] = { "b","b","b","c","c","c","e","e","e","o","o","o"};
	public static final String longCodes[] = { "bm","bd","bn","cm","cd","cn","em","ed","en","om","od","on"};

	public static final int palette[][] = {
		{ 0xa08060,0x504010,0x706050,0xb06080,0x7080b0 },
		{ 0xa09060,0x405040,0x707060,0x0080e0,0x0080e0 },
		{ 0x707060,0x102010,0x505040,0x203050,0x6060a0 },
		{ 0xa08070,0x504040,0x706060,0xc080b0,0x8090d0 },
		{ 0x908070,0x404030,0x606050,0x0080e0,0x5090e0 },
		{ 0x606050,0x666677,0x778888,0x302030,0x404070 },
		{ 0x808060,0x505030,0x807050,0xb07070,0x6080c0 },
		{ 0x608060,0x304040,0x506050,0x5080f0,0x2090b0 },
		{ 0x507060,0x203020,0x405040,0x404050,0x106090 },
		{ 0xd0a060,0x606050,0x908060,0xd09090,0x7090c0 },
		{ 0xc0b070,0x606050,0x808070,0x60a0f0,0x5080c0 },
		{ 0x707060,0x303020,0x505050,0x304070,0x304070 } 
	}; 

	/**
	 * The two alternating road stripe colors; resetObstacles copies colorLight into every obstacle
	 * color slot, so it must be set before reset runs.
	 */
	public static int colorLight = 0;
	public static int colorDark = 0; 
	/**
	 * Fills the screen from the top down to 44 pixels above the horizon, where the hill image
	 * begins.
	 */
	public static int groundColor = 0; 

	
	/**
	 * Colors painted from the horizon to the bottom of the screen, under the road rows; track
	 * command 32 swaps them, and splitRow holds the projected height of the row where that change
	 * takes effect.
	 */
	protected static int skyColor;
	protected static int previousSkyColor;
	protected static int splitRow = 0; 
	protected static int tickAt = 0; 

	
	/**
	 * Indexed by the operand of track command 32, so that operand must be 0 or 1.
	 */
	protected final static int[] skyPalette = 
		{
			0x808070, 0x0000FF
		};
	
	
	public static GameScreen core = null;

	public static boolean countdown = true;
	public static long lastTime = 0;
	public static String subtitle = null;

	public static boolean raceEnded = false;
	public static boolean paused = false;
	public static boolean gameComplete = false;
	public static boolean gameOver = false;
	public static short countdownTimer = 50;
	public static byte countdownStep = 0;
	public static int checkpoint = 0; 
	
	public static final String[] countdownTexts = new String[4]; 
	public static final String[] results = new String[5]; 

	
	/**
	 * Up to five pending slope commands and the track positions of the segments that follow them;
	 * advanceTrack discards entries once the player has passed them.
	 */
	public static byte markIndex = 0;
	public static byte segmentFlags[] = new byte[5]; 
	public static int markPositions[] = new int[5]; 

	/**
	 * Row-distance bounds for choosing a sprite size, scanned from the last entry: a row h takes
	 * the highest index whose limit is at least h.
	 */
	public final static int[] depthLimits = { 450, 350, 250, 160, 120,80, 54 }; 
	public static int playerCount = 4;
	public static int perspective = 0; 

	public static short spriteFrame = 0;
	public static int spriteY = 0;
	public static int spriteX = 0;

	/**
	 * Per object kind, the number of rows per frame step; loadSineTable turns each value into
	 * stepScale so that kind's frame index grows toward the camera.
	 */
	protected static byte stepSizes[] = { 6,5,5,7,7,8 }; 
	public final static String[] spritePaths = { "/Palm_tree","/dollar","/oil","/dust","/nitrofx","/ghost" }; 
	/**
	 * Indexed [kind][frame], with trackData below holding each frame's width and height as
	 * consecutive pairs; render draws kind 5 at the ghost position.
	 */
	protected static Image[][] trackImages = new Image[6][]; 
	protected final static int[] spriteWidths = { 20,29,39,48,58,67,76 };
	protected final static int[] spriteHeights = { 10,16,21,26,32,37,42 }; 

	protected final static short[][] trackData = new short[6][]; 

	
	protected static Image mountainImage;
	protected static Image hillImage;
	/**
	 * scrollPos is the player's distance, which is also the track position of the nearest row;
	 * outPos is one past the last row generated.
	 */
	protected static int scrollPos = 0; 
	protected static int outPos = 0; 
	/**
	 * readPos and loopPos are independent cursors into trackStream, one for road geometry and one
	 * for object commands.
	 */
	protected static int readPos = 0; 
	protected static int streamEnd = 0; 
	protected static int loopPos = 0; 
	protected static int rowAttr = 0; 
	protected static int rowPos = 0; 
	protected static int command = 0; 
	protected static boolean decoding; 

	/**
	 * Counts frames between ghost samples; a sample is taken when it reaches 12, and reset starts
	 * it at 12 so the first frame samples at once.
	 */
	protected static int phase; 

	
	/**
	 * Distance already reported to ScoreSync, advanced in multiples of 4; nextEdge and prevEdge
	 * are the lateral values that render interpolates between.
	 */
	protected static int segmentBase; 
	protected static int nextEdge; 

	
	/**
	 * The ghost's distance at the last sample and the step to add over the next 12 frames.
	 */
	protected static int segmentAccum; 
	protected static int segmentStep; 

	
	protected static int prevEdge; 

	
	protected static int sectionLength = 0; 
	protected static int roadOffset = 0; 
	protected static int lastPos = 0; 

	
	/**
	 * Rows left in the current segment; when it reaches 0, advanceTrack reads more commands.
	 */
	protected static int segmentRemaining; 
	protected static int curHeight = 0; 
	protected static int curCurve = 0; 
	protected static int curStep = 0; 
	protected static int writeIndex = 0; 
	protected static int curSlopeDelta = 0; 
	protected static int curCurveDelta = 0; 
	protected static int flipFlag = 0; 
	protected static int cameraHeight;

	/**
	 * Holds the whole track as one byte stream; reset zeroes it.
	 */
	protected final static byte[] trackStream = new byte[1250];
	/**
	 * A 16.16 fixed-point frame step per row for each object kind.
	 */
	protected final static int stepScale[] = new int[6]; 
	
	protected static int segmentIndex = 0;
	
	
	protected static int trackX = 0; 
	protected static int prevTrackX = 0;
	
	/**
	 * A ring of 300 rows in which writeIndex is both the next slot to overwrite and the row
	 * nearest the camera.
	 */
	protected final static int rowHeights[] = new int[300]; 
	protected final static short[] curveBuffer = new short[300]; 
	/**
	 * Indexed by distance from the camera (0 is nearest) and rebuilt by projectRows every frame.
	 */
	protected final static short[] screenX = new short[300]; 
	protected final static short[] screenWidth = new short[300]; 
	protected final static short[] screenY = new short[300]; 

	/**
	 * Four slots of three ints each: start position, fill color, and a value whose low two bits
	 * choose the left and/or right side strip; render also uses this value as the strip length in
	 * track units.
	 */
	protected final static int[] obstacleBuffer = new int[12];

	/**
	 * A 35-entry ring queue of roadside objects holding position, lateral offset, kind and a link
	 * to the next nearer entry; head is the oldest entry and queued the count.
	 */
	protected final static int[] rowTimes = new int[35]; 
	protected final static byte[] rowOffsets = new byte[35]; 
	protected final static byte[] rowKinds = new byte[35]; 
	protected final static boolean[] rowActive = new boolean[35]; 
	protected final static byte[] rowLinks = new byte[35]; 
 
	protected static int head = 0;
	protected static int queued = 0; 

	
	/**
	 * The entries still to draw this frame and the farthest of them; render consumes both as it
	 * draws.
	 */
	protected static int pendingCount; 
	protected static int tailIndex; 
	/**
	 * Set by advanceTrack; render returns at once while it is false.
	 */
	protected static boolean ready = false; 
	protected static final byte[][] laneTable = { {54,72}, {10,20}, {37,8},{13,31}, {21,18},{50,43} }; 
	/**
	 * Holds one value per degree; loadSineTable fills it.
	 */
	protected final static short[] sineTable = new short[360]; 

	protected final static void reset() {
		
		running = false;

		resetObstacles();
		lastTime = 0;
		gameOver = false;
		lapStart = 0;
		lapEnd = 0;
		lapActive = false;
		splitRow = 0;
		tickAt = 0; 
		
		countdown = true;
		raceEnded = false;
		paused = false;
		countdownTimer = 40;
		checkpoint = 0;
		
		markIndex = 0;
		segmentFlags = new byte[5];
		markPositions = new int[5];
		
		perspective = 0;
		
		// Racer 0 is the player, whose distance and lateral value drive the camera; render draws
		// racers 1 to 3 as opponents.
		Racer.racers = new Racer[] {
				new Racer((byte) 0, 0),
				new Racer((byte) 1, 1),
				new Racer((byte) 1, 2),
				new Racer((byte) 1, 3),
				};
		
		
		// each race records its ghost into a buffer of its own, so a stored best ghost keeps its path
		ScoreSync.headerBuffer = new char[256];
		ScoreSync.setHeader( GameScreen.nameChars[GameScreen.currentSlot*3],
				GameScreen.nameChars[GameScreen.currentSlot*3+1],
				GameScreen.nameChars[GameScreen.currentSlot*3+2] );
		
		// With phase at 12, the first running frame takes a ghost sample right away, and both
		// edges start at the player's lateral high byte so the ghost does not jump.
		phase = 12;
		segmentBase = 0;
		segmentAccum = 0;
		segmentStep = 0;
		nextEdge = prevEdge = ((Racer.racers[0].lateral & 0xFF00));

		mountainImage = null;
	    hillImage = null;

	    scrollPos = 0; 
		outPos = 0; 
		readPos = 0; 
		streamEnd = 0; 
		loopPos = 0;
		rowAttr = 0; 
		rowPos = 0; 
	    command = 0; 
	    decoding = false; 
		sectionLength = 0;
	    roadOffset = 0; 
		lastPos = 0; 
		
		segmentRemaining = 0;
		curHeight = 0; 
		curCurve = 0; 
		writeIndex = 0;
		curSlopeDelta = 0; 
		curCurveDelta = 0; 
		flipFlag = 0; 
		cameraHeight = 0; 
		
		
		if ( null != trackStream ) { for ( int i=0; i<trackStream.length; i++ ) { trackStream[i] = 0; } }
		segmentIndex = 0;
		trackX = 0;
		prevTrackX = 0;
		for ( int i=0; i<300; i++ ) { rowHeights[i] = 0; curveBuffer[i] = 0; screenX[i] = 0; screenWidth[i] = 0; screenY[i] = 0; }
		// Every queue slot starts active and empty, with head and queued at 0.
		for ( int i=0; i<35; i++ ) { rowActive[i] = true; rowTimes[i] = 0; rowOffsets[i] = 0; rowKinds[i] = 0; rowLinks[i] = 0; }
		head = 0;
		queued = 0; 
		
		pendingCount = 0; 
		tailIndex = 0; 
		ready = false;
	}

	
	/**
	 * Sets the car heights and spans for seven sizes, with index 6 as full size, then loads sheets
	 * c0 to c6 with the matching frame sizes, raising the progress bar from 15 to 55.
	 */
	protected final static void loadCarSprites() {
		try {

			Racer.carHeights[6] = 42;
			Racer.carSpans[6] = 475;
			for (int i = 5; i >= 0; i--) {
				Racer.carSpans[i] = GameScreen.scaleValue((short)475, (short)i,7); 
				Racer.carHeights[i] = GameScreen.scaleValue((short)42, (short)i,7); 
			} 
			GameScreen.setProgress(15);

			Racer.sprites = new Sprite[7];
			Racer.sprites[6] = new Sprite(Image.createImage("/c6.png"), spriteWidths[6], spriteHeights[6]);
			GameScreen.setProgress(25);
			int perc = 25;
			for (int i = 0; i < 6; i++) {
				Racer.sprites[i] = new Sprite(Image.createImage("/c" + i
						+ ".png"), spriteWidths[i], spriteHeights[i]);
				perc += 5;
				GameScreen.setProgress(perc);
			}

		} catch (Exception e) {
			System.out.println("Exception in loadcar  " + e);
		}
	}

	
	/**
	 * Pops entries from the queue head while their position is behind scrollPos; because
	 * fillBuffer keeps positions in nondecreasing order, it can stop at the first entry not yet
	 * passed.
	 */
	protected final static void dropPassed() {
		
		while ((rowTimes[head] < scrollPos) && (queued > 0)) {
			queued--;
			head++;
			if (head == 35) {
				head = 0;
			}
		}
	}

	
	/**
	 * Decodes object commands at loopPos and appends entries after the current tail until the ring
	 * is full, the stream ends or a command ends this call; repeat blocks replay their body
	 * loopCount times.
	 */
	protected final static void fillBuffer() {
		
		int x;
		int p;

		int lastTime;
		int skip;
		int stop;
		int done;
		int inLoop;
		int loopCount = 0;
		int added;
		int loopStart = 0;
		int loopIndex = 0;

		skip = 0;
		stop = 0;
		done = 0;
		inLoop = 0;

		
		if ( queued < 35 && true == decoding ) {
			
			
			// lastTime is the position of the current last entry, 0 when the queue is empty; later
			// entries must not lie before it.
			p = head + queued - 1;
		if (queued == 0) {
			lastTime = 0;
		} else {
			if (p >= 35) {
				p -= 35;
			}

			lastTime = rowTimes[p];
		}

		p++;

		
		command = -1;
		added = 0;
		
		if (p >= 35) {
			p -= 35;
		}

		
		if (true == decoding) {
			do {
				
				if (command == -1) {
					while ((command == -1) && (true == decoding) && (skip == 0)) {
						stop = 0;
						command = trackStream[loopPos++];

						if (command == -2) {
							// start of a repeated block, followed by the repeat count
							inLoop = 1;
							loopIndex = 0;
							loopCount = trackStream[loopPos++];
							loopStart = loopPos;
							command = -1;
						} else if (command == -3) {
							// end of a repeated block
							loopCount--;
							if (loopCount > 0) {
								loopPos = loopStart;
							} else {
								inLoop = 0;
							}

							command = -1;
						} else if (command == -1) {
							// end of the stream
							decoding = false;
						} else if (command == -5) {
							
							command = -1;
							stop = 1;
						} else if (command == -4) {
							// nothing more is queued during this call; the next call reads on from here
							command = -1;
							skip = 1;
							done = 1;
						} else if (command == -6) {
							// leave the decoding loop after this command
							done = 1;
							stop = 1;
						} else if (command == -7) { 
							// obstacle entry: row offset and drawing flags
							byte col = trackStream[loopPos++];
							
							int sprite = (trackStream[loopPos++] & 0xFF);

							
							// Takes the first free slot (flags with low bits 0) among offsets 0,
							// 3, 6 and 9; if all four are busy, the obstacle is read but ignored.
							int i = 0;
							while ((i <= 9) && (0 != (obstacleBuffer[i + 2] & 3))) {
								i += 3;
							} 

							if (i <= 9) {
								
								// For example, with trackX 500 and col 3, the strip starts at
								// position 530.
								obstacleBuffer[i] = trackX + (col * 10);
								obstacleBuffer[i + 1] = 0x404030;
								obstacleBuffer[i + 2] = sprite;
							} 
							command = -1;

						} else {
							
							// A plain entry: the command byte becomes its kind and l its spacing.
							// Inside a repeat block each pass moves further out; with l 5 and
							// three passes the positions are trackX, trackX+50 and trackX+100.
							byte l = trackStream[loopPos++];

							if (inLoop != 0) {
								x = (loopIndex * (l * 10));
								loopIndex++;
							} else {
								x = (l * 10);
							}

							rowAttr = trackStream[loopPos++];
							rowPos = trackX + x;
						}
					}
				}

				if ((decoding) && (skip == 0) && (stop == 0)) {
					// An entry that would land before the last queued one is dropped, which keeps
					// the queue ordered for dropPassed and render.
					if (rowPos >= lastTime) {
						
						lastTime = rowPos;
						rowTimes[p] = rowPos;
						rowOffsets[p] = (byte) rowAttr;
						rowKinds[p] = (byte) command;
						rowActive[p] = true;

						
						p++;
						if (p == 35) {
							p = 0;
						}

						added++;
					}

					command = -1;
				}

				
			} while ((p != head) && (true == decoding) && (done == 0));

			// Added only after the loop, so entries written during the loop stay outside the count
			// until now.
			queued += added;
			}
		}
	}

	
	/**
	 * Builds a backward chain from the farthest entry within draw distance to the nearest, so
	 * render can visit objects from far to near in painter's order.
	 */
	protected final static void linkRows() {
		
		
		int p; 
		pendingCount = queued;
		tailIndex = head + queued - 1;

		
		if (tailIndex >= 35) {
			tailIndex -= 35;
		} 

		if (tailIndex < 0) {
			tailIndex += 35;
		} 

		
		// Entries at scrollPos+300 or beyond lie past the last projected row and are left out of
		// this frame.
		while ((rowTimes[tailIndex] >= (scrollPos + 300)) && (pendingCount > 0)) {
			tailIndex--;
			if (tailIndex < 0) {
				tailIndex += 35;
			}

			pendingCount--;
		} 
		
		
		
		p = tailIndex;

		for (int i = 0; i < pendingCount; i++) {
			int q = p - 1;
			if (q < 0) {
				q += 35;
			}

			rowLinks[p] = (byte) q;

			
			p = q;
		} 
	}

	
	/**
	 * Scales the value by 100 and then splits it as milliseconds into minutes, padded seconds and
	 * padded hundredths; for example, 754 gives 75400 and "1:15:40".
	 */
	protected final static String formatTime(long timeGone) {
		int min;
		int sec;
		int hundredths;
		String secStr = null;
		String hunStr = null;

		timeGone *= 100;

		min = (int) (((timeGone / 1000) / 60));
		sec = ((int) ((timeGone - (min * 1000 * 60))) / 1000);
		hundredths = 
			(int) ((timeGone % 1000) / 10);

		
		if (sec < 10) {
			secStr = "0" + sec;
		} else {
			secStr = "" + sec;
		}

		if (hundredths < 10) {
			hunStr = "0" + hundredths;
		} else {
			hunStr = "" + hundredths;
		}

		return min + ":" +  secStr + ":" + hunStr; 
	}

	
	/**
	 * Advances the race, then generates exactly enough new rows to cover scrollPos through
	 * scrollPos+299, running track commands whenever a segment is used up, and finally relinks the
	 * object queue and drops passed slope marks.
	 */
	protected final static void advanceTrack() {
		
		int segmentLength;
		int segmentFlag;

		
		
		

	    // The height of the nearest row before this update; projectRows scrolls the background by
	    // how much it changes.
	    lastPos = rowHeights[writeIndex]; 

	    
	    if ( countdown == false) Racer.updateRace();
	    scrollPos = Racer.racers[0].distance;

	    
	    dropPassed();

	    segmentFlag = 0;

	    
	    
	    
	    // For example, with outPos 300 and scrollPos 12, 12 new rows are needed; the first call
	    // after reset makes all 300.
	    int c = 300 - (outPos - scrollPos);

	    
	    for (int i = 0; i < c; i++) 
	       {
	    	
	    	
	       while(segmentRemaining == 0) 
	    	{

	    	byte cmd = trackStream[readPos++]; 

	    	
	    	
	    	// Commands 0 to 2 start a segment of length byte × 10 rows; fillBuffer runs before
	    	// trackX advances, so object positions count from this segment's start.
	    	if (cmd >= 0 && cmd <= 2) 
	    	{
	    		
	    		
	    		segmentLength = (trackStream[readPos++] * 10); 
	    		segmentRemaining = segmentLength;

	    		
	    		fillBuffer();

	    		
	    		
	    		segmentIndex++;

	    		
	    		prevTrackX = trackX;
	    		trackX = (trackX + segmentRemaining); 

	    		
	    		// Once the geometry cursor reaches streamEnd, the end of this segment becomes the
	    		// checkpoint that render paints yellow.
	    		if ((readPos >= streamEnd)) {
	    			checkpoint = trackX;
	    		}

	    		
	    		// A slope command read since the last segment gets this segment's start as its
	    		// mark position.
	    		if (segmentFlag != 0) {
	    			markPositions[markIndex] = prevTrackX;
	    			markIndex++;
	    			segmentFlag = 0;
	    		}
	    	} else if (cmd == 3) 
	    	{
	    		
	    		
	    		// Command 3 sets absolute height, curve and step and stops both slopes.
	    		curHeight = trackStream[readPos++]; 

	    		
	    		curCurve = (trackStream[readPos++]); 
	    		curStep = (trackStream[readPos++]); 
	    		curSlopeDelta = (curCurveDelta = 0);
	    	} else if (cmd >= 7  && cmd <= 30)
	    	{ 
                // Commands 7 to 30 ramp the height for byte × 10 rows; odd commands, and flipFlag,
                // invert the direction.
                sectionLength = 10 * (trackStream[readPos++]);
	    		curSlopeDelta = trackStream[readPos++];

	    		
	    		
	    		if (cmd%2 == 1) 
	    		{
	    			curSlopeDelta = -curSlopeDelta;
	    		}

	    		
	    		if (flipFlag != 0) {
	    			curSlopeDelta = (-curSlopeDelta);
	    		}
	    		segmentFlags[markIndex] = cmd;
	    			
	    		segmentFlag++;
	    	} else if (cmd == 4) 
	    	{
	    		
	    		// Command 4 sends the geometry cursor back to the start of the stream.
	    		readPos = 0; 

	    	} else if (cmd == 32) { 

	    	    	// Command 32 changes the color from this row on and alternately records it as
	    	    	// lapStart or lapEnd.
	    	    	tickAt = outPos + i;
	    	    	previousSkyColor = skyColor;
	    	    	skyColor = skyPalette [ trackStream[readPos++] ];
	    	    	
	    	    	if (lapActive)
	    	    	{
	    	    		lapEnd = tickAt;
	    	    		lapActive = false;
	    	    	 
	    	    	} else
	    	    	{
	    	    		lapStart = tickAt;
	    	    		lapActive = true;
	    	    	} 

	    	} else if (cmd == 33) { 
	    		// Commands 33 to 36 switch the per-row curve change between 6, 0 and -4.
	    		curCurveDelta = 6;

	    	} else if (cmd == 34) { 
	    		curCurveDelta = 0;

	    	} else if (cmd == 35) { 
	    		curCurveDelta = -4;

	    	} else if (cmd == 36) { 
	    		curCurveDelta = 0;
	    	} else if (cmd == 31) { 
	    		curStep = trackStream[readPos++];
	    	}
	    	
	    } 

	    
	    // Each new row adds the current slopes, so height and curve build up row by row.
	    curHeight += curSlopeDelta; 
	    curCurve += curCurveDelta; 

	    
	    rowHeights[writeIndex] = curHeight;
	    	    
	    curveBuffer[writeIndex] = (short) curCurve;

	    // When the ramp length runs out, the height slope stops and the height holds its value.
	    if (sectionLength > 0) {
	    	sectionLength--;
		    	if (sectionLength == 0)
	    	{
	    		curSlopeDelta = 0;
	    	}
	    }
	    writeIndex++; 
	    if (writeIndex == 300) {
	    	writeIndex = 0;
	    }
	    segmentRemaining--; 
	       }
	    
	    
	    

	    outPos += c; 

	    
	    linkRows();
	    ready = true;
	    
	    int lastMarkIndex = -1;

	    // Finds the last mark already passed; the scan stops at the first mark still ahead. With
	    // marks at 100, 200 and 900 and scrollPos 250, it ends at index 1, and the 900 mark moves
	    // to index 0 with markIndex becoming 1.
	    for (int i = 0; (i < segmentFlags.length) && (markPositions[i] < scrollPos); i++) {
	    	lastMarkIndex = (byte) i;
	    }

	    
	    if (lastMarkIndex >= 0) {
	    	// The marks still ahead move to the front; the next mark is written after them.
	    	markIndex = (byte) Math.max(0, markIndex - (lastMarkIndex + 1));

	    	for (int i = 0; i < segmentFlags.length; i++) {
	    		if ((i + (lastMarkIndex + 1)) > (segmentFlags.length - 1)) {
	    			segmentFlags[i] = 0;
	    			markPositions[i] = 0;
	    		} else {
	    			segmentFlags[i] = segmentFlags[i + (lastMarkIndex + 1)];
	    			markPositions[i] = markPositions[i + (lastMarkIndex + 1)];
	    		}
	    	}
	    }
	}

	
	/**
	 * Walks the 300 rows from nearest to farthest, starting at writeIndex, and computes each row's
	 * screen y, centre x and half-width relative to the nearest row, hiding rows that a nearer
	 * crest covers.
	 */
	protected final static void projectRows() {
		
		int variance = 176;
		int row = writeIndex;
		int h0 = rowHeights[row]; 
		short c0 = curveBuffer[row]; 

		
		// Unary minus binds before the shift, so this is the negated lateral value divided by 256,
		// rounded down.
		perspective = -Racer.racers[0].lateral >> 8;
		
		// drop obstacles that are already behind the camera
		if ((obstacleBuffer[2] & 3) != 0 )
		{
			while (( (obstacleBuffer[0] + obstacleBuffer[2]) < scrollPos ) && ((obstacleBuffer[2] & 3) != 0))
			{
				// Moves every slot down by one and frees the last by clearing its flags.
				for ( int j = 3; j < 12; j++ )
				{
					obstacleBuffer[j-3] = obstacleBuffer[j];
				}
				
			obstacleBuffer[11] = 0; 
			}
			
		}
		
		int FOCAL = 204;

	    // (204−100)×100×400/300 gives 13866, and dheight is 34, so a flat row 0 lands at y 104 and
	    // row 299 at y 0.
	    cameraHeight = ((FOCAL - 100) * 100 * 400) / 300; 
	    int dheight = cameraHeight / 400;  
	    
	    
	    if (Racer.racers[0].boostTimer != 0) 
	    {
	    	// For a positive boostTimer the offset is −1, 0 or 1, so the width factor shakes
	    	// between 173, 176 and 178 and the horizon moves by a pixel.
	    	int offset = (Racer.racers[0].boostTimer%3 - 1);
	    	
	    	variance = (((variance * offset) >> 6) + variance);
	    	dheight += offset; 
	    }
	    
	    
	    // The number of rows ahead of the pending color change; once it reaches 0, the new color
	    // covers the whole area.
	    int tickHold = (tickAt - scrollPos);

	    if (tickHold <= 0) 
	    {
	    	 splitRow = 0;
	    	 previousSkyColor = skyColor;
	    }
	    
	    for (int i = 0; i < 300; i++) 
	    {    	
	      // Curve differences from the nearest row change the divisor, moving a row up or down;
	      // height differences go through the sine table to move it sideways.
	      int d = ( ( cameraHeight / (i + ((curveBuffer[row] - c0) >> 3) + 100) ) - dheight );
	      
	      int e = variance * sampleSine( (( rowHeights[row]-h0 )>> 8) );
	      e = e>>8;
	       
	      
	      if (i == tickHold)
	      {
	    	  splitRow = d;
	      } 

	      // The half-width shrinks with distance: 154 pixels for row 0 and 38 for row 299 at the
	      // normal factor.
	      int w = ( ( 176 * (16384/(i+100)) * variance )>>15);

	      int xcent = ( (variance>>1) ) + (e);

	      // rows hidden behind a nearer hill are pushed out of range
	      if (d >= FOCAL) 
	      {
	    	  d = d + 4096;
	      } else 
	      {
	    	  // FOCAL tracks the smallest y so far, so a farther row shows only if it lies
	    	  // strictly above every nearer row; otherwise it gets 4096 added.
	    	  FOCAL = d;
	      }
	      
	      // The player's offset shifts each row in proportion to its width; with perspective 10, a
	      // near row of width 154 moves 24 pixels.
	      int c = (xcent + (w*perspective>>6));

	      screenX [i] = (short) c;
	      screenY [i] = (short) d;
	      screenWidth [i] = (short) w;

	      row = (row + 1);
	      if (row == 300) {
	    	  row = 0; 
	      }
	    } 

	    // Adding 2816 keeps the offset non-negative, so the modulo in render stays between 0 and
	    // 175.
	    roadOffset -= (rowHeights[writeIndex] - lastPos);
	    while (roadOffset < 0)  {
	    	roadOffset += 2816; 
	    }
	}
	/** Function called to render the track.
	 * @param g Graphics to render the track onto. 
	 */
	
	protected final static void render(Graphics g) {
		
		long start = System.currentTimeMillis();
		
		g.setClip(0, 0, 176, 204);

		
		int segmentNoHold = 0;
		int arch = 0;
		int thresh = 0;
		int y=0;
		int i=0;
		
		if (ready == false) {
			return;
		}

		
		// Ghost interpolation advances only while the race is running and not paused.
		if ( false == GameScreen.paused && false == countdown) {
			phase++;
		}

		
		if (phase >= 12) { 
			segmentAccum += segmentStep;
			prevEdge = nextEdge;

			
			// The distance travelled since the last report, in units of 4 and held to 0 to 255;
			// segmentBase advances by the same amount, so the remainder carries into the next
			// sample.
			char offset = (char) ((Racer.racers[0].distance - segmentBase) / 4);

			
			if (offset < 0) { 
				offset = 0;
			}

			if (offset > 255) { 
				offset = 255;
			} 

			segmentBase += (offset * 4); 

			char rawOut = (char) ((Racer.racers[0].lateral & 0xFF00) + offset); 
			char state = ScoreSync.feed(rawOut);

			int edge = (state & 0xFF00);
			// sign-extend the 16-bit edge value
			nextEdge = (((edge << 16)) >> 16); 
			// The low byte of the state, multiplied by 4, becomes the ghost's distance step over
			// the next 12 frames; a high byte of 0xFF00 gives an edge of −256.
			segmentStep = ((state & 0x00FF) * 4); 

			phase = 0;
		}

		
		// The ghost position is interpolated linearly across the 12 frames; for example, a step of
		// 40 at phase 6 adds 20.
		int sliceOffset = (segmentAccum + ((segmentStep * phase / 12))) +
		Racer.reachRange; 
		int s = 0;
		if ( phase == 0 )
		{
			s = 0;
		}

		
		int v = (prevEdge) + (((nextEdge - prevEdge) * phase / 12)); 

		// stripe period of the road, shorter while boosting
		int mask = 64; 

		
		if ((Racer.racers[0].boostTimer != 0)) {
			mask = 32; 
		}


	    int base = 100;

	    int limit = 204 - base;

	    // The farthest row's y, with the hidden-row offset removed, and one pixel above it, so the
	    // first row drawn spans at least two lines.
	    int yprev = screenY[299];

	    if (yprev > limit) {
	    	yprev -= 4096;
	    }

	    yprev--; 

	    y = screenY[299] + base;

	    if (y > 4095) {
	    	y -= (4096);
	    }

	    int baseRow = 204;
	    // The area below the horizon is split at the pending color change, clamped so the
	    // new-color band stays on screen.
	    if ((splitRow != 0)) 
	    {
	    	if (splitRow < (204 - y)) {
	    		baseRow = splitRow;
	    	} else {
	    		baseRow = (204 - y - 1);
	    	}

	    	g.setColor(skyColor);
	    	g.fillRect(0, y, 176, baseRow + 1);

	    	g.setColor(previousSkyColor);
	    	g.fillRect(0, y + baseRow, 176, 204 - y - baseRow + 1);
	    } else {
	    	g.setColor(previousSkyColor);
	    	g.fillRect(0, y, 176, 204 - y + 1);
	    }
	    
	    g.setColor( groundColor );
	    
	    g.fillRect( 0, 0, 176, y - 44 );

	    // The background scrolls with roadOffset; when its x is not 0, a second copy anchored by
	    // its right edge fills the gap on the left.
	    i = (( (roadOffset>>6) % 176 ));
	    
	    if ( i != 0 )
	    {
	    	g.drawImage( mountainImage, i, (y - 128), Graphics.RIGHT | Graphics.TOP );
	    	g.drawImage( hillImage, i, (y - 44), Graphics.RIGHT | Graphics.TOP );
	    }
	    
	    g.drawImage( mountainImage, i, (y - 128), 0 );
	    g.drawImage( hillImage, i, (y - 44), 0 );
	    
	    thresh = scrollPos + 300 - 1;

	    // The stripe color of the farthest row; bit 64 (32 while boosting) of the position picks
	    // light or dark, so stripes alternate every 64 positions.
	    arch = ((thresh & mask) == mask) ? 1 : 0;
	    if (arch == 1) 
	    {
	    	g.setColor(colorLight);
	    } else 
	    {
	    	g.setColor(colorDark);
	    }

	    // Starts at the farthest obstacle slot that is active and within view, or at slot 0.
	    i = 9;

	    while ((i > 0) && ((scrollPos + 300 < obstacleBuffer[i]) || (0 == (obstacleBuffer[i + 2] & 3)))) {
	    	i -= 3;
	    }

	    int x2 = 0;

	    // Paints road rows from far to near, skipping rows hidden by projectRows or off screen.
	    for (int h = 300 - 1; h >= 0; h--) 
	    {
	    	baseRow = screenY[h];
	    	if ((baseRow < limit) && (baseRow + base) > 0) 
	    	{
	    		segmentNoHold = (((scrollPos + h) & mask) == mask) ? 1 : 0;

	    		// Positions 61 to 69 and the nine positions after the checkpoint are painted
	    		// yellow instead of striped.
	    		if (((scrollPos + h) > 60 && (scrollPos + h) < 70) || ((checkpoint != 0) && (scrollPos + h) > checkpoint && (scrollPos + h) < checkpoint + 10)) {
	    			
	    			g.setColor(0xf0c000); 
	    			
	    		} else if (segmentNoHold != arch) 
	    		{
	    			if (segmentNoHold == 1) g.setColor(colorLight);
	    			else g.setColor(colorDark);
	    			arch = segmentNoHold;
	    		}

	    		short cx = screenX[h];
	    		short half = screenWidth[h];
	    		int left = cx - half;
	    		int right = cx + half;

	    		// A row exactly one pixel below the last is a single line; otherwise a rectangle
	    		// fills the gap. For example, a previous y of 50 and a row y of 53 give a
	    		// rectangle of height 4 at screen y 150.
	    		if (baseRow - yprev == 1) 
	    		{
	    			int rowY = baseRow + base;
	    			int lineEnd = right + 1;
                    g.drawLine(left, rowY, lineEnd, rowY);
                    // Inside an active strip, the side strips run from the screen edge to the road
                    // edge; past or before it, the scan moves on to the next nearer slot.
                    // Afterwards the color resets to light, with arch set to match.
                    if ((obstacleBuffer[i + 2] & 3) != 0 && h + scrollPos >= obstacleBuffer[i]) {
                    	if (h + scrollPos < obstacleBuffer[i] + obstacleBuffer[i + 2]) {
                    		g.setColor(obstacleBuffer[i + 1]);
                    		if ((obstacleBuffer[i + 2] & 1) == 1) {
                    			g.drawLine(0, rowY, left, rowY);
                    		}
                    		if ((obstacleBuffer[i + 2] & 2) == 2) {
                    			g.drawLine(right, rowY, 176, rowY);
                    		}
                    		g.setColor(colorLight);
                    		arch = 1;
                    	}
                    } else if (i != 0) {
                    	i -= 3;
                    }
	    		} else
	    		{ 
	    			int rowY = yprev + base;
	    			int rowWidth = right - left + 1;
	    			int rowHeight = baseRow - yprev + 1;
                    g.fillRect(left, rowY, rowWidth, rowHeight);
                    if ((obstacleBuffer[i + 2] & 3) != 0 && h + scrollPos >= obstacleBuffer[i]) {
                    	if (h + scrollPos < obstacleBuffer[i] + obstacleBuffer[i + 2]) {
                    		g.setColor(obstacleBuffer[i + 1]);
                    		if ((obstacleBuffer[i + 2] & 1) == 1) {
                    			g.fillRect(0, rowY, left, rowHeight);
                    		}
                    		if ((obstacleBuffer[i + 2] & 2) == 2) {
                    			g.fillRect(right, rowY, 176, rowHeight);
                    		}
                    		g.setColor(colorLight);
                    		arch = 1;
                    	}
                    } else if (i != 0) {
                    	i -= 3;
                    }
	    		}
	    		yprev = baseRow;
	    	}
	    }
	    
	    int baseCol = 0;

	    for (int h = 300 - 1; h >= 0; h--) 
	    {
	    	// Removes the hidden-row offset, so objects and cars on hidden rows keep their true y.
	    	baseRow = screenY[h] + base;
	    	if (baseRow > 4095) {
	    		baseRow = baseRow - 4096;
	    	}

	    	// Queue entries arrive far to near through rowLinks, so every entry whose position
	    	// equals this row is drawn here.
	    	while (0 < pendingCount && (rowTimes[tailIndex] == (scrollPos + h))) {

	    		baseCol = rowKinds[tailIndex];
	    		x2 = screenX[h];
	    		int w = screenWidth[h];

	    		// Picks the size frame from the distance; for kind 0 (step 6), stepScale is 1310,
	    		// giving frame 0 at row 299 and frame 5 at row 0.
	    		int mx = ((300 - h) * stepScale[baseCol]) >> 16;
	    		int sy = baseRow - trackData[baseCol][mx * 2 + 1];
	    		int fx = trackData[baseCol][mx * 2];
	    		int fy = trackData[baseCol][mx * 2 + 1];
	    		// The lateral offset is in 64ths of the half-width, and the sprite is centred on
	    		// the result and stands on the row.
	    		x2 = (((rowOffsets[tailIndex] * w) >> 6)) + x2;
	    		x2 -= (fx >> 1);

	    		if (null != trackImages[baseCol][mx])
	    		{
	    			g.drawImage(trackImages[baseCol][mx], x2, sy, 0);
	    		}

	    		tailIndex = rowLinks[tailIndex];
	    		pendingCount--;

	    		// An entry lying exactly at lapEnd right after a drawn one is skipped without
	    		// being drawn.
	    		if (0 != pendingCount && rowTimes[tailIndex] == lapEnd) {
	    			tailIndex = rowLinks[tailIndex];
	    			pendingCount--;
	    		}

	    	}

	    	for ( int k = 1; k < playerCount; k++ )
	    	{    
	    	    if ( (scrollPos + h) == Racer.racers[k].distance )
	    	    { 

        	    	int p = 0;
	        
        	    	// Since h never exceeds 299, the chosen index is 1 to 6; for example, row 100
        	    	// gives 4 and row 30 gives 6, which cars cap at 5.
        	    	for (int j = depthLimits.length - 1; j >= 0; j--) 
        	    	{
        	    		if (h <= depthLimits [j] ) 
        	    		{
        	    			p = j;
        	    			break;
        	    		}
        	    	}

        	    	if (p > 5) {
        	    		p = 5;
        	    	}
        
        	    	
        	    	Racer.racers[k].kind = (short) p;
        	    	if (baseRow < 204) 
        	    	{
        	    		
        	    		Racer.racers[k].laneY = (baseRow - Racer.carHeights[p]); 
        	    	}
        
        	    	
        	    	Racer.racers[k].lane = h;
        	    	Racer.racers[k].render(g);
        	    	g.setClip(0, 0, 176, 204);
 
	    	    }
	    			
	    	}
	    
	     // The ghost is drawn only for a level with a saved run, and only on the row matching its
	     // interpolated distance, shifted sideways by the interpolated edge.
	     if ( ( GameScreen.savedFlags [ GameScreen.selectedLevel ] == 1 ) ) {
    	 
    	    if ( ScoreSync.hasCharTable )
    	    {
    	    	if ( (scrollPos + h) == sliceOffset ) 
    	    	{
    	    		spriteX = screenX[h];
    	    		
    	    		int p = 0;

    	    		for (int j = depthLimits.length - 1; j >= 0; j--) 
    	    		{
    	    			if (h <= depthLimits [j] ) {
    	    				p = j;
    	    				break;
    	    			}
    	    		} 
    	    		

    	    		if (p > 6) {
    	    			p = 6;
    	    		}
    	    		
    	    		
    	    		spriteFrame = (short) (p); 
    	    		
    	    		if (baseRow < 204) {
    	    			spriteY = (baseRow - Racer.carHeights[p]);

    	    			spriteX += ((screenWidth[h] * v))>>14; 
    	    			spriteX -= ((trackData[5][(spriteFrame*2)]))>>1; 
    	    		}

    	    		 g.setClip ( 0,0,176, 204);
    	    		 g.drawImage( trackImages[5][spriteFrame], spriteX, spriteY, 0 ); 
    	    	}
    	    }
	     		} 
	    }

	    // Opponents behind the camera get lane −1; the player is drawn after everything else so it
	    // stays on top.
	    for ( int j = 1; j < playerCount; j++ )
        {
        	if ( scrollPos > Racer.racers[ j ].distance )
        	{
        		Racer.racers[ j ].lane = -1;
        	}
        }
	     
	    Racer.racers[0].render(g);
	    g.setClip( 0, 0, 176, 204 );

	     
	    if ( countdown || raceEnded || gameOver )
	    {
	    	drawHud( g );
	    }
	    
	    if ( raceEnded )
	    { 
	    	g.setFont( GameScreen.smallFont );
	    	
	    	// Once menuOffset reaches 50 or less, the menu items replace the result text, and the
	    	// method returns early.
	    	if ( menuOffset <= 50 )
	    	{
                
	    		int oy = 70;
	    		for ( int j = 0; j < GameScreen.items.size(); j++ )
	    		{
	    			GameScreen.drawText( GameScreen.items.elementAt(j) .toString(), g, 5, oy, 0xffffff );
	    			oy += 17;
	    		}
	    		
                return;
                
	    	} 
	    	 
	    	int oy = 70;
	    	// Centres each line on x 88, half of the 176-pixel width, stepping down 23 pixels per
	    	// line from y 70.
	    	int remain = (88 - (GameScreen.smallFont.stringWidth( results[ 0 ] ) >> 1 ));
	    	g.drawString( new StringBuffer().append( "" ).append( results[ 0 ] ).toString(), remain, oy, Graphics.TOP | Graphics.LEFT );
	    
	    	remain = (88 - (GameScreen.smallFont.stringWidth( results[ Racer.rank ] ) >> 1 ));
	    	g.drawString( new StringBuffer().append( "" ).append( results[ Racer.rank ] ).toString(), remain, oy+=23, Graphics.TOP | Graphics.LEFT );
	    
	    	remain = (88 - (GameScreen.smallFont.stringWidth( Racer.message ) >> 1 ));
	    	g.drawString( Racer.message, remain, oy+=23, Graphics.TOP | Graphics.LEFT );
	    
	    	remain = (88 - (GameScreen.smallFont.stringWidth( subtitle ) >> 1 ));
	    	g.drawString( subtitle, remain, oy+=23, Graphics.TOP | Graphics.LEFT );
	    
	    } else if ( countdown ) {
	    	g.setFont( GameScreen.largeFont );
	    	int remain = (88 - (GameScreen.largeFont.stringWidth( countdownTexts[ countdownStep ] ) >> 1 ));
	    	int oy = 70;
	    	g.drawString( new StringBuffer().append( "" ).append( countdownTexts[ countdownStep ] ).toString(), remain, oy, Graphics.TOP | Graphics.LEFT );

	    	// The hint text is hidden whenever countdownTimer is a multiple of 4, so it blinks.
	    	if ( countdownTimer % 4 != 0 )
	    	{
	    		g.setFont( GameScreen.smallFont );
	    		g.drawString( GameScreen.hintText, 176 - g.getFont().stringWidth( GameScreen.hintText ), 204 - g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT );  
	    	}
	    		
	    } else if ( gameOver )
	    {
	    	g.setFont( GameScreen.smallFont );
	    	
	    	if ( menuOffset <= 50 )
	    	{
	    		int oy = 70;
	    		for ( int j = 0; j < GameScreen.items.size(); j++ )
	    		{
	    			GameScreen.drawText( GameScreen.items.elementAt(j) .toString(), g, 5, oy, 0xffffff );
	    			oy += 17;
	    		}
	    		
	    	} else 
	    	{
	    		
		    	int oy = 70;
		    	int remain = (88 - (GameScreen.smallFont.stringWidth( GameScreen.titleText ) >> 1 ));
		    	g.drawString( GameScreen.titleText, remain, oy, Graphics.TOP | Graphics.LEFT ); 
	    	}
	    }
	    
					
	}


	/**
	 * Draws a dark panel between white lines at y 19 and 160 with the first portrait, leaving the
	 * color white for the text that follows.
	 */
	public final static void drawHud( Graphics g )
	{
		
		
		g.setColor( 0xFFffffff );

		g.drawLine( 0, 19, 176, 19 ); 

		// translucent black panel
		g.setColor( 0x96000000 );
		g.fillRect( 0, 20, 176, 140 );
		
		

		GameScreen.drawHeaderImage( g, GameScreen.portraits[0], 25, false );

		g.setColor( 0xFFffffff );
		g.drawLine( 0, 160, 176, 160 ); 
		
		g.setColor( 255,255,255 );
		
	}

	
	/**
	 * Wraps any whole-degree angle into 0 to 359 before the lookup; for example, −30 reads entry
	 * 330.
	 */
	public final static int sampleSine(int angle) {
		
		int idx = (angle % 360);
		if (idx < 0) {
			idx = (360 + idx);
		}

		return sineTable[idx];
	}

	
	/**
	 * Takes degrees with 8 fraction bits and returns table value × 256 plus the fraction × the gap
	 * to the next degree; for example, 0x0A80 gives t[10]×256 + (t[11]−t[10])×128.
	 */
	public final static int interpolateSine(int in) {
		
		int norm = (in >> 8);
		int idxFrom = norm % 360;
		if (idxFrom < 0) {
			idxFrom = (360 + idxFrom);
		}

		int idxTo = ((idxFrom + 1) % 360);
		int dt = in & 0xFF; 
		norm = sineTable[idxFrom];
		int outVal = (norm<<8) + (((sineTable[idxTo] - norm) * dt));
		return outVal; 
	}

	/**
	 * Reads 180 shorts for 0 to 179 degrees and derives the rest, then computes stepScale as 65536
	 * divided by 300 over the step, rounded up. Step 7 gives 1524, so kinds with that step reach
	 * frame 6 at row 0, and their trackData must hold that many pairs.
	 */
	public final static void loadSineTable()
		throws  IOException, ClassNotFoundException {

		DataInputStream is =
			new DataInputStream(
				Class.forName("GameMIDlet").getResourceAsStream("/sintab.bin"));

		// the second half of the table mirrors the first with opposite sign
		for (int i = 0; i < 180; i++) {

			   sineTable[i] = (is.readShort());
			   sineTable[i + 180] = (short) (-sineTable[i]);
         
		}
		is.close();

		for ( int fp = 0; fp < stepSizes.length; fp++) {
			stepScale[fp] =  (65536 /
				(((300 + (stepSizes [fp]) - 1) / (stepSizes [fp]))));
		}
	}

	
	/**
	 * Frees all four obstacle slots by clearing their flags and resets their colors; start
	 * positions are left unchanged.
	 */
	public final static void resetObstacles() 
	{
		
	    obstacleBuffer[1] = colorLight;
	    obstacleBuffer[2] = 0; 
	    obstacleBuffer[4] = colorLight;
	    obstacleBuffer[5] = 0; 
	    obstacleBuffer[7] = colorLight;
	    obstacleBuffer[8] = 0; 
	    obstacleBuffer[10] = colorLight;
	    obstacleBuffer[11] = 0; 
	  }

}
