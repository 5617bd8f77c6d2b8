import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// All game logic and screen drawing
class SprayGame implements Runnable{

	final int stateLevelSelect=15;
	// Game scale
	final int fixedScale=1024;
	
	// Game states
	final int stateIdle=0;
	final int stateLoading=10; // Load the images
	final int stateTitle=20; // Title logo
	final int stateDifficulty=30; // Select difficulty
	final int statePlaying=40; // Move nozzle
	final int stateResult=50; // End of level results
	final int stateScores=60; // Save and show high scores
	int state=stateIdle; // Current state
	int lastDrawnState=stateIdle; // State of last screen update

	Main main; // The main program
	Thread thread; // The game thread
	public boolean stopped=false; // Game thread stop flag
	long lastFrameTime=0; // Global time for last call
	long now; // Global time now
	int pendingKey=999; // Last key pressed (i.e. change)
	long keyTime=0; // The time when the key was press/repeated
	long nextTime=0; // When to check next time
	IndexedCanvas logoImage=null; // The logo image
	IndexedCanvas wallBuffer=null; // The wall image
	IndexedCanvas designBuffer=null; // The principal design
	IndexedCanvas sprayImage=null; // The nozzle image
	IndexedCanvas spray1Image=null; // The nozzle image
	IndexedCanvas spray2Image=null; // The nozzle image
	long startTime=0; // Global start time of level
    long prevFrameTime; // Time of the previous frame
    long frameNow; // Global frame time now
	// Menu commands
	final int cmdNone=0;
	final int cmdFirst=1;
	final int cmdStart=cmdFirst+1;
	final int cmdExit=cmdFirst+2;
	
	
	int turnPhase=1;

	// Game configuration constants
	final int blockWidth=24;
	final int blockHeightBase=18;
	/**
	 * The screen spans 128 width units, one slot each, so a quarter of each 512-slot wall is
	 * visible at a time.
	 */
	final int wrapSize=2*256; // Number of slots to wrap around
	final int rowHeightBase=24; // Vertical distance of wall rows
	final int widthUnits=128; // Width in horizontal units
	final int bufferOffset=(widthUnits/4);
	final int smallStep=8;
	final int frameDelayBase=8*8; // Short animation step
	final int mediumLevel=16;
	final int hardLevel=96;
	final int halfStep=mediumLevel*2;
	int speedTarget=mediumLevel*4; // Wall speed of the top row
	int difficulty=mediumLevel; // Selected difficulty, also the wall speed of the bottom row
	final int keyStep=2;

	final int sliderWidth=blockWidth;
	final int lineGap=2;
	final int maxSprays=6;
	int screenScale; // Device scale
	int scale; // Actual game scale
	int rowHeight; // Wall row height
	int wallThickness; // Wall line thickness
	int rowCount; // Vertical disposition in rows of blockheight
	int screenWidth; // Game play field width
	int screenHeight; // Game play field height
	
	// Defined with wrapSize
	int holes[]=new int[wrapSize];		// Holes per slot
	/**
	 * Per-row arrays are indexed up to rowCount-1, so maxSprays must stay at least maxRows.
	 */
	int wallOffsets[]=new int[maxSprays]; // Current wall disposition offset
	boolean rowSeen[]=new boolean[maxSprays]; // Wall row is shown
	int leftEdges[]=new int[maxSprays]; // Wall maximum left extent
	int rightEdges[]=new int[maxSprays]; // Wall maximum right extent

	final int shiftAmount=64;
	final int shiftMinInterval=62;
	final int maxRows=6; // Maximum number of rows
	long lastMoveTime=0; // Time of last nozzle animation step
	long lastShiftTime=0; // Last shift time
	
	Random random=new Random(); // For position suffling
	
	// Movement states
	final int moveResting=0;
	final int moveLeft=moveResting+1;
	final int moveRight=moveResting+2;
	final int moveCrouch=moveResting+3;
	final int moveTakeOff=moveResting+4;
	final int moveRising=moveResting+5;
	final int moveBlockCheck=moveResting+6;
	final int movePassing=moveResting+7;
	final int moveEmerging=moveResting+8;
	final int moveArriving=moveResting+10;
	final int moveFalling=moveResting+11;
	final int moveBounce=moveResting+12;
	final int moveComingDown=moveResting+13;
	final int moveTouching=moveResting+14;
	final int moveSettling=moveResting+15;
	int moveState=moveResting; // Current move state
	
	int levelIndex=0; // Current wall row of the nozzle
	int cursor; // Hor position in width units
	boolean placed; // Hole was placed
	int cellIndex,tempValue;  // Scratch variables
	int nozzleLeft,nozzleBottom,nozzleWidth,nozzleHeight;
	int rowY; // Wall row vertical offset
	int segStart; // Marker for segment start point
	int segEnd;		//  Marker for segment end point
	boolean spanOpen; // Wall segment being drawn
	int bestScore=0; // Highest score E[0..100]
	int bestTime=0; // Time of the highest score
	int power=0; // Remaining power
	int lastLeft; // Last nozzle position on screen
	int lastMoveState; // Last nozzle look
	byte brightColor=0; // Wall block construction color bright
	byte darkColor=0; // Wall block construction color dark
	
	// Screen elements
	int logoX; // Logo disposition
	int logoY;
	int logoRight;
	int logoBottom;

	// Game play data
	String endMessage="";
	

	// Constructor initializes the game thread
	public SprayGame(Main main){
		this.main=main; // Define parent class
			
		// Create and start thread gaming thread
		thread=new Thread(this);
		// The thread starts at once; its loop ends when thread is set to another object, stopped
		// is set or main.fatalError is raised.
		thread.start();
	}


	// Enqueue key for processing
	public void queueKey(int key){

		// Ignore keys, if game paused or prev key processing is taking place
		if (main.paused || nextTime<keyTime) return;
		// A key is only accepted while no newer key waits. Keys pressed before nextTime are stored
		// but never taken by tick(), so pushing nextTime ahead, as the result screen does by 1500
		// ms, mutes input for that long.
		pendingKey=key;
		keyTime= new Date().getTime();
	}

	
	// Level gaming routine
	public void tick(){

		// Stop pacing when game paused
		if (main.paused) return;

		// History state variables
		long tick= new Date().getTime();
		// 999 means no key is waiting.
		int keyCode=999;
		if (keyTime>=nextTime){
			keyCode=pendingKey;
			pendingKey=999; // Take each key once, even when pressed in the same millisecond as the check
			}

		// Ensure movement based on the current system time
		if (nextTime<tick) nextTime=tick;
		
		// Ignore keyCode unless it is has been updated after previous check
		if (keyCode==999) return;

		// Process movement of the cursor on the game screen
		switch (state){
			
			// Leave the title screen
			case stateTitle:
				switch (keyCode){
					case Canvas.UP:
					case Canvas.DOWN:
					case Canvas.FIRE:
					case Canvas.LEFT:
					case Canvas.RIGHT:
						state=stateDifficulty;
						break;
						
					}
				break;

			// Set difficulty
			case stateDifficulty:
				if (!main.gameStarted){
					main.gameStarted=true;
					main.gameScreen.addCommand(main.resumeCommand);
				}
				// Bottom and top wall speeds in slots per second are 8 and 32 on easy, 16 and 64
				// on medium, 32 and 96 on hard.
				switch (keyCode){
					case Canvas.UP:
						// These two checks must stay in this order: swapped, UP on hard would step
						// to medium and then straight on to easy in the same press.
						if (difficulty==mediumLevel){
							difficulty=mediumLevel/2;
							speedTarget=mediumLevel*2;
							}
						if (difficulty==mediumLevel*2){
							difficulty=mediumLevel;
							speedTarget=mediumLevel*4;
							}
						break;
					case Canvas.DOWN:
						// Same ordering rule: swapped, DOWN on easy would step through medium to
						// hard in one press.
						if (difficulty==mediumLevel){
							difficulty=mediumLevel*2;
							speedTarget=hardLevel;
							}
						if (difficulty==mediumLevel/2){
							difficulty=mediumLevel;
							speedTarget=mediumLevel*4;
							}				
						break;
					case Canvas.RIGHT:
					case Canvas.LEFT:
					case Canvas.FIRE:
						state=statePlaying;
						break;
					
					}
				break;

			// Move nozzle and dance
			case statePlaying:
				switch (keyCode){
					// Start a jump when the nozzle is resting
					case Canvas.UP:
						// A jump can start only from rest and never from the top row.
						if (moveState==moveResting && levelIndex<(rowCount-1)){
							moveState=moveCrouch;
							lastMoveTime=tick;
							}
						break;
					case Canvas.LEFT:
						// Sideways steps move 6 units, only from rest, at most one per 62 ms,
						// clamped to 0..127.
						if (tick-lastShiftTime>shiftMinInterval 
								&& moveState==moveResting){
							lastShiftTime=tick;
							cursor-=6;
							if (cursor<0) cursor=0;
							moveState=moveLeft;
							}
						break;
					case Canvas.RIGHT:
						if (tick-lastShiftTime>shiftMinInterval 
								&& moveState==moveResting){
							lastShiftTime=tick;
							cursor+=6;
							if (cursor>(widthUnits-1)) cursor=widthUnits-1;
							moveState=moveRight;
							}
						break;
					}
				break;
				
			// Result message and wait 
			case stateResult:
				switch (keyCode){
					case Canvas.UP:
					case Canvas.DOWN:
					case Canvas.FIRE:
					case Canvas.LEFT:
					case Canvas.RIGHT:
						state=stateScores;
						break;
					}
				nextTime=tick+1500;
				break;

			// Back to the title screen
			case stateScores:
				switch (keyCode){
					case Canvas.UP:
					case Canvas.DOWN:
					case Canvas.FIRE:
					case Canvas.LEFT:
					case Canvas.RIGHT:
						state=stateTitle;
						break;
					}
				break;
			}
	}

		
	// Reset level for the actual argument
	public void startRound(boolean newGame){
		int levelY;

		// Power for the level
		power=rowCount*3;
		
		// Reset the holes of all walls
		for (int i=0;i<wrapSize;i++) holes[i]=0;
		
		// Break one wall
		for (levelY=1;levelY<=(rowCount-1);levelY++){
			placed=false;
			while (!placed){
				tempValue=Math.abs(random.nextInt()%wrapSize); // Use java.util.Random
				// The start must leave room for the 24-slot hole: starts from 24 to 487 keep the
				// last slot, at most 510, inside the 512-slot ring, and rejected draws are drawn
				// again.
				if (tempValue>=(blockWidth) && tempValue<(wrapSize-blockWidth)){
					for (int tempValue2=0;tempValue2<(blockWidth);tempValue2++){
						// Where holes overlap, the slot keeps the lower row number, since a lower
						// number stays open on more walls.
						if (holes[tempValue+tempValue2]==0) holes[tempValue+tempValue2]=levelY;		
						}
					placed=true;
					}
				}	
			}
		
		// Define wall initial offsets, Use java.util.Random
		for (levelY=0;levelY<rowCount-1;levelY++) wallOffsets[levelY]=Math.abs(random.nextInt()%wrapSize);


		// Reset level manager
		cursor=widthUnits/2;
		levelIndex=0;
		bestScore=0;
		bestTime=0;
		startTime=new Date().getTime();
		prevFrameTime=startTime;
		for (int i=0;i<rowCount;i++) rowSeen[i]=false;
		moveState=moveResting;
		
		// Reset display if not spawning game
		if (!newGame){
				
			// Add the resume command once a game has started
			if (!main.gameStarted){
				main.gameStarted=true;
				main.gameScreen.addCommand(main.resumeCommand);
				}

			// Reset game screen for fresh level start
			lastDrawnState=stateIdle;
			state=stateDifficulty;
			main.showScreen(main.gameScreen);
			}
	}


	/** * Check if the nozzle stands over a hole in the row below.
	*/
	public boolean canStop(){
		// True only when all nine slots from cursor-4 to cursor+4 in the wall under the nozzle are
		// open for that wall; on the bottom row it is always false.
		boolean canStop=false;
		if (levelIndex>0){
			canStop=true;
			for (int offset=-4;offset<=4;offset++){
				// Java's % keeps the sign of the dividend, so cursor 0 with offset -4 gives -4,
				// which the loops below bring back into 0..511.
				cellIndex=(wallOffsets[levelIndex-1]+offset+cursor) % wrapSize;
				while (cellIndex<0) cellIndex+=wrapSize;
				while (cellIndex>=wrapSize) cellIndex-=wrapSize;
				if (holes[cellIndex]==0
						|| (holes[cellIndex])>(rowCount-(levelIndex-1))) canStop=false;
				}
			}
		return canStop;
	}

	
	// Draw next game frame while processing keys for timing
	public void drawFrame(){
		if (main.paused) return;
		
		// Process key pressed, keyRepeat etc
		tick();

		// Ensure screen attributes are intact
		main.gameScreen.waitForFrame(Thread.currentThread());
		
		// Draw screen while processing move history
		switch (state){
			
			// Load game data
			case stateLoading:

				// Show loading message
				if (lastDrawnState!=stateLoading){
					main.gameScreen.fillBuffer(IndexedCanvas.whiteIndex); // Clear game window
					main.gameScreen.expireMessages();
					main.gameScreen.addMessage("Loading...",false,1,1,
                        main.gameScreen.gridWidth/2,main.gameScreen.gridHeight/2,
                        0,0,
                        TextRenderer.titleFont,14540032,
                        0,2,0);

					// Paint screen
					main.gameScreen.waitForUpdate(Thread.currentThread());
					main.gameScreen.requestRepaint(true,false);

				// Load images and set up the layout
				}else{
					// Loading runs on the frame after the message was painted, so the message is
					// on screen while the images load.
					try{
						logoImage=new IndexedCanvas(); // Load logo
						logoImage.loadRle("/logo.imp");
						screenWidth=main.gameScreen.gridWidth;
						screenHeight=main.gameScreen.gridHeight;
						screenScale=main.gameScreen.scale;

						// Compute the rescale factor
						rowCount=screenHeight/rowHeightBase;
						if ((screenHeight%rowHeightBase)>blockHeightBase) rowCount++;
						if (rowCount<=maxRows){
							 scale=fixedScale;
							}
						else{
							// rowCount must not exceed maxRows, since the per-row arrays hold
							// maxSprays entries.
							rowCount=maxRows;
							scale=((screenHeight/rowCount)*fixedScale)/rowHeightBase;
							}
						rowHeight=(rowHeightBase*scale)/fixedScale;
						wallThickness=(2*scale)/fixedScale;
						
						// Load graphics
						sprayImage=new IndexedCanvas();
						sprayImage.loadRle("/spray0.imp");
						spray1Image=new IndexedCanvas();
						spray1Image.loadRle("/spray1.imp");
						spray2Image=new IndexedCanvas();
						spray2Image.loadRle("/spray2.imp");

						// Construct brick wall buffer image
						IndexedCanvas tempCanvas= new IndexedCanvas();
                        if (Math.abs(random.nextInt()%2)==0){
                            tempCanvas.loadRle("/wall1.imp");
                            }
                        else{
                            tempCanvas.loadRle("/wall2.imp");
                            }
                        wallBuffer=new IndexedCanvas();
                        wallBuffer.resize(screenWidth,screenHeight);
						tempCanvas.blit(wallBuffer,0,0,screenWidth-1,screenHeight-1,0,0,tempCanvas.width-1,tempCanvas.height-1,true);
						tempCanvas=null;

						// Load the design image and scale it to the screen
						tempCanvas= new IndexedCanvas();
						tempCanvas.loadRle("/design.imp");
                        designBuffer=new IndexedCanvas();
                        designBuffer.resize(screenWidth,screenHeight);
						tempCanvas.blit(designBuffer,0,0,screenWidth-1,screenHeight-1,0,0,tempCanvas.width-1,tempCanvas.height-1,true);
						tempCanvas=null;

						// Wall line colors
						brightColor=IndexedCanvas.closestIndex(0x0e,0x33,0xb6);
						darkColor=IndexedCanvas.closestIndex(0x87,0xac,0xf5);
						
						// Centre logo
						logoX=(screenWidth/2)-((logoImage.width*screenScale)/fixedScale)/2;
						logoY=(screenHeight/2)-((logoImage.height*screenScale)/fixedScale)/2;
						logoRight=logoX+((logoImage.width*screenScale)/fixedScale)-1;
						logoBottom=logoY+((logoImage.height*screenScale)/fixedScale)-1;

						// Set up initial game play state
						startRound(true);

					} catch (java.lang.OutOfMemoryError e) {

						// Report the error to the user
						main.showMessage("Error","memoryfatal");
						}
						
					// Go to the title screen
					state=stateTitle;
					}
				// Reached even after the out-of-memory catch above, so the state moves to the
				// title and loading is not tried again.
				lastDrawnState=stateLoading;
				break;

			// Title logo screen
			case stateTitle:		
			if (lastDrawnState!=stateTitle){

				main.gameScreen.fillBuffer(IndexedCanvas.whiteIndex); // Clear game window
				main.gameScreen.expireMessages();
				logoImage.blit(main.gameScreen.buffer,logoX,logoY,logoRight,logoBottom,0,0,logoImage.width-1,logoImage.height-1,true);
					
				// Paint screen
				main.gameScreen.waitForUpdate(Thread.currentThread());
				main.gameScreen.requestRepaint(true,true);
				}
			lastDrawnState=stateTitle;
			break;
				
			// Select level difficulty game screen
			case stateDifficulty:
				{
				if (lastDrawnState!=stateDifficulty){
					main.gameScreen.fillBuffer(IndexedCanvas.whiteIndex); // Clear game window
					// The screen-sized design image is drawn into the logo's rectangle.
					designBuffer.blit(main.gameScreen.buffer,logoX,logoY,logoRight,logoBottom,0,0,designBuffer.width-1,designBuffer.height-1,true);
					}
				main.gameScreen.expireMessages();
				// The block is five lines of 1.3 bold font heights, line i sitting i fifths below
				// its top: a 10-pixel font gives 65, so 13 pixels per line.
				int textBlock=TextRenderer.boldFont.getHeight()*13/10*5;
				main.gameScreen.addMessage("D I F F I C U L T Y :",false,1,2,
						screenWidth/2,
						(screenHeight/2)-(textBlock/2)+(textBlock*(1))/5-5,
						0,0,
	                     TextRenderer.boldFont,10066431,
	                     0,1,0);
				if (difficulty==mediumLevel/2){
					main.gameScreen.addMessage("easy",false,1,2,
							screenWidth/2,
							(screenHeight/2)-(textBlock/2)+(textBlock*(2))/5,
							0,0,
                         TextRenderer.boldFont,1170705,
                         0,2,0);
					}
				else{
					main.gameScreen.addMessage("easy",false,1,2,
							screenWidth/2,
							(screenHeight/2)-(textBlock/2)+(textBlock*(2))/5,
							0,0,
                         TextRenderer.boldFont,7829367,
                         0,0,0);
					}
				if (difficulty==mediumLevel){
					main.gameScreen.addMessage("medium",false,1,2,
							screenWidth/2,
							(screenHeight/2)-(textBlock/2)+(textBlock*(3))/5,
							0,0,
	                      TextRenderer.boldFont,14540049,
	                      0,2,0);
					}
				else{
					main.gameScreen.addMessage("medium",false,1,2,
							screenWidth/2,
							(screenHeight/2)-(textBlock/2)+(textBlock*(3))/5,
							0,0,
	                      TextRenderer.boldFont,7829367,
	                      0,0,0);				
					}
				if (difficulty==mediumLevel*2){
					main.gameScreen.addMessage("hard",false,1,2,
							screenWidth/2,
							(screenHeight/2)-(textBlock/2)+(textBlock*(4))/5,
							0,0,
                      TextRenderer.boldFont,14487825,
                      0,2,0);
					}
				else{
					main.gameScreen.addMessage("hard",false,1,2,
							screenWidth/2,
							(screenHeight/2)-(textBlock/2)+(textBlock*(4))/5,
							0,0,
                      TextRenderer.boldFont,7829367,
                      0,0,0);
					}
				main.gameScreen.addMessage("up/down - select",false,1,2,
						screenWidth/2,(screenHeight/2)-(textBlock/2)+(textBlock*(5))/5-1,
						0,0,
                  TextRenderer.mainFont,0,
                  0,0,0);
				main.gameScreen.addMessage("left/right/fire - start",false,1,0,
						screenWidth/2,(screenHeight/2)-(textBlock/2)+(textBlock*(5))/5+1,
						0,0,
                  TextRenderer.mainFont,0,
                  0,0,0);
				
				// Paint screen
				main.gameScreen.waitForUpdate(Thread.currentThread());
				main.gameScreen.requestRepaint(true,false);
				lastDrawnState=stateDifficulty;
				break;
				}
				
			// Move sprays and run
			case statePlaying:
				{
				
				// Target corrds
				frameNow= new Date().getTime();
				boolean needToRedraw=false;
				if (lastDrawnState!=statePlaying){
					// Seeds lastLeft so that, unless nozzleLeft happens to be 600, the first frame
					// counts as moved and the nozzle is drawn fully.
					lastLeft=600;
					lastMoveState=moveResting;
					needToRedraw=true;
					// Entering play from any screen but the score board starts a new round and its
					// clock.
					if (lastDrawnState!=stateScores){
						startRound(true);
						startTime=frameNow;
						}
					}

				// Redraw everything after a long pause
				if (frameNow-prevFrameTime>=2*1000L){
					if (!needToRedraw) needToRedraw=true;
					}

				// Check if need to repaint window
				if (needToRedraw){
					main.gameScreen.fillBuffer(IndexedCanvas.whiteIndex); // Clear game window
					}
				
				// Move walls, or discount a long pause from the level time
				if (frameNow-prevFrameTime<1000L){
					// Gaps of one second or more, such as a pause, leave the walls still and
					// instead move startTime forward, so the shown time excludes the gap.
					int scrollOffset;
					for (int level=0;level<rowCount-1;level++){
						
						// Spread wall speeds evenly between the bottom and top rows
						scrollOffset=difficulty+((speedTarget-difficulty)*level)/(rowCount-1);

						// Scale by the time since the previous frame
						scrollOffset=(int)((scrollOffset*(frameNow-prevFrameTime))/(1000));

						// Move even rows rightwards, odd leftwards
						if ((level % 2)==0){
							// Example on medium with six rows: wall 4 moves 16+(48*4)/5 = 54 slots
							// per second, and a 66 ms frame adds 54*66/1000 = 3 slots, the
							// fraction being dropped.
							wallOffsets[level]+=scrollOffset;
							}
						else{
							wallOffsets[level]-=scrollOffset;
							}
						
						// Keep the offsets within the wrap range
						if (wallOffsets[level]>=wrapSize) wallOffsets[level]=wallOffsets[level] % wrapSize;
						if (wallOffsets[level]<0){
							// Negative offsets are folded back from the top of the ring: -5
							// becomes 5 and then 512-5 = 507.
							wallOffsets[level]=-wallOffsets[level];
							wallOffsets[level]=wallOffsets[level] % wrapSize;
							wallOffsets[level]=wrapSize-wallOffsets[level];
							}
						}
					}
				else{
					startTime+=frameNow-prevFrameTime;
					}
				prevFrameTime=frameNow;
											
				// Nozzle size
				nozzleWidth=(blockWidth*scale)/fixedScale;
				nozzleHeight=(blockHeightBase*scale)/fixedScale;
					
				// Nozzle position on screen
				nozzleLeft=((cursor*screenWidth)/widthUnits)-(nozzleWidth/2);

				// Track the painted extent of the current row
				if (!rowSeen[levelIndex]){
					rowSeen[levelIndex]=true;
					// The painted extent starts at the nozzle plus a quarter of its width on each
					// side and then only grows: a 33-pixel nozzle at left 72 covers 64 to 112.
					leftEdges[levelIndex]=nozzleLeft-(nozzleWidth/4);
					rightEdges[levelIndex]=nozzleLeft+nozzleWidth-1+(nozzleWidth/4);
					}
				else{
					if (leftEdges[levelIndex]>nozzleLeft-(nozzleWidth/4)) leftEdges[levelIndex]=nozzleLeft-(nozzleWidth/4) ;
					if (rightEdges[levelIndex]<nozzleLeft+nozzleWidth-1+(nozzleWidth/4))
							rightEdges[levelIndex]=nozzleLeft+nozzleWidth-1+(nozzleWidth/4);
					}
				if (leftEdges[levelIndex]<0) leftEdges[levelIndex]=0;
				if (rightEdges[levelIndex]>screenWidth-1) rightEdges[levelIndex]=screenWidth-1;
				// If clamping leaves the edges crossed, they are swapped so left never exceeds
				// right.
				if (leftEdges[levelIndex]>rightEdges[levelIndex]){
					int temp=leftEdges[levelIndex];
					leftEdges[levelIndex]=rightEdges[levelIndex];
					rightEdges[levelIndex]=temp;
					}
					
				// Row 0 rests on the bottom pixel line and each row up is rowHeight higher.
				nozzleBottom=(screenHeight-1)-(levelIndex*rowHeight);

				// Repaint wall rows
				int wallImageChanged=0;
				for (int level=0;level<rowCount;level++){

					// Check if the whole row has to be repainted
					boolean updateRow=false;
					if (needToRedraw){
						updateRow=true;
						}
					else{
						if (level==levelIndex-1 && moveState!=moveResting){
							updateRow=true;
							}
						if (level==levelIndex){
							if (nozzleLeft!=lastLeft || moveState!=moveResting || moveState!=lastMoveState) updateRow=true;
							}
						if (level==levelIndex+1 && moveState!=moveResting){
								updateRow=true;
								}
						}

					// The bottom row is skipped unless it needs a full repaint
					boolean drawRow=true;
					// Rows not being fully updated still get their baseline strip restored, which
					// erases the wall line drawn there last frame before the walls are drawn again
					// below; row 0 has no wall on its baseline and is skipped.
					if (level==0 && !updateRow) drawRow=false;
											
					// Repaint the row, fully or only its baseline
					if (drawRow){
							
						if (rowSeen[level]){
							if (leftEdges[level]==0 && rightEdges[level]==screenWidth-1){

								// Blit entire wall row
								if (updateRow){
									wallBuffer.blit(
											main.gameScreen.buffer,
											0,
											screenHeight-((level+1)*rowHeight),
											screenWidth-1,
											screenHeight-(level*rowHeight)-1,
											0,
											screenHeight-((level+1)*rowHeight),
											screenWidth-1,
											screenHeight-(level*rowHeight)-1,
										false);
									}
								// Just repaint baseline of old wall cycle
								else{
									wallBuffer.blit(
											main.gameScreen.buffer,
											0,
											screenHeight-(level*rowHeight)-wallThickness,
											screenWidth-1,
											screenHeight-(level*rowHeight)-1, 
											0, 
											screenHeight-(level*rowHeight)-wallThickness,
											screenWidth-1,
											screenHeight-(level*rowHeight)-1, 
											false);
									}
								}

							// Erase area not under wall
							else{

								// Erase interim area beteen lhs and wall
								if (leftEdges[level]>0){
									if (updateRow){ 
										main.gameScreen.buffer.fillRect(
												0,
												screenHeight-((level+1)*rowHeight),
												leftEdges[level]-1,
												screenHeight-(level*rowHeight)-1,
												IndexedCanvas.whiteIndex);
										}
									else{
										main.gameScreen.buffer.fillRect(
												0, 
												screenHeight-(level*rowHeight)-wallThickness,
												leftEdges[level]-1,
												screenHeight-(level*rowHeight)-1, 
												IndexedCanvas.whiteIndex);
										}
									}
									
								// Draw wall
								if (updateRow){
									wallBuffer.blit(
											main.gameScreen.buffer,
											leftEdges[level],
											screenHeight-((level+1)*rowHeight),
											rightEdges[level],
											screenHeight-(level*rowHeight)-1,
											leftEdges[level],
											screenHeight-((level+1)*rowHeight),
											rightEdges[level],
											screenHeight-(level*rowHeight)-1,
											false);
									}
								else{
									wallBuffer.blit(
											main.gameScreen.buffer,
											leftEdges[level],
											screenHeight-(level*rowHeight)-wallThickness,
											rightEdges[level],
											screenHeight-(level*rowHeight)-1, 
											leftEdges[level],
											screenHeight-(level*rowHeight)-wallThickness,
											rightEdges[level],
											screenHeight-(level*rowHeight)-1, 
											false);
									}

								// Erase interim area beteen wall and rhs
								if (rightEdges[level]<screenWidth-1){
									if (updateRow){ 
										main.gameScreen.buffer.fillRect(
												rightEdges[level]+1,
												screenHeight-((level+1)*rowHeight),
												screenWidth-1,
												screenHeight-(level*rowHeight)-1,
												IndexedCanvas.whiteIndex);
										}
									else{
										main.gameScreen.buffer.fillRect(
												rightEdges[level]+1,
												screenHeight-(level*rowHeight)-wallThickness,
												screenWidth-1,
												screenHeight-(level*rowHeight)-1,
												IndexedCanvas.whiteIndex);
										}
									}
								}
							}
						else{
							if (updateRow){ 
								main.gameScreen.buffer.fillRect(
										0,
										screenHeight-((level+1)*rowHeight),
										screenWidth-1,
										screenHeight-(level*rowHeight)-1,
										IndexedCanvas.whiteIndex);
								}
							else{
								// Just repaint baseline of old wall cycle
								main.gameScreen.buffer.fillRect(
										0, 
										screenHeight-(level*rowHeight)-wallThickness,
										screenWidth-1,
										screenHeight-(level*rowHeight)-1, 
										IndexedCanvas.whiteIndex);
								}
							}
						}
					}

				boolean moved=false;
				if (nozzleLeft!=lastLeft){
					lastLeft=nozzleLeft;
					moved=true; // Need to repaint slider
					}
					
				// Sound for a jump blocked by the wall above
				if (lastMoveState==moveBlockCheck && moveState==moveComingDown)
					SoundPlayer.play(750,50,0xff,1);
					
				// Sound when the nozzle comes back to rest
				if (lastMoveState==moveSettling && moveState==moveResting)
					SoundPlayer.play(250,50,0xff,1);

				// lastMoveState is updated only here, after the sound checks above that compare it
				// with the new moveState; moving this block above them would silence both sounds.
				boolean stateChanged=false;
				if (moveState!=lastMoveState){
					lastMoveState=moveState;
					stateChanged=true; // Need to repaint slider
					}
			
				// Display run time for fastest score
				main.gameScreen.expireMessages();
				int elapsed=(int)((frameNow-startTime)/(1000));
				int sx=0;
				int sy=0;
				// The status line sits at the top while the nozzle is in the lower 60 percent of
				// rows, and at the bottom above that: with six rows, row 3 gives 50 (top) and row
				// 4 gives 66 (bottom).
				if (((levelIndex*100)/rowCount)<=(60)){
					sy=(screenHeight*6)/100+1;
					}
				else{
					sy=screenHeight-(screenHeight*6)/100-1;
					}
					
				// Compute wall depth
				int wallDepth=0;
				// Each seen row adds its painted width in per mille of the screen; dividing by
				// rowCount*10 gives a percent of all rows: six rows with three fully painted give
				// 3000/60 = 50.
				for (int i=0;i<rowCount;i++){
					if (rowSeen[i]) wallDepth+=((1000*(rightEdges[i]-leftEdges[i]+1))/screenWidth);
					}
				int wallDepthRate=wallDepth/(rowCount*10);
				// Above 96 percent the rate is raised to 100 and the round is won.
				if (wallDepthRate>96){
					wallDepthRate=100; 
					endMessage="Well done!";
					state=stateResult;
					nextTime=frameNow+1500;
					}
				if (wallDepthRate>bestScore){
					bestScore=wallDepthRate;
					bestTime=elapsed;
					}
				if (screenWidth>(128)){
					main.gameScreen.addMessage("T: "+Integer.toString(elapsed),false,1,1,
						screenWidth*(2)/16,sy,0,0,
						 TextRenderer.smallFont,16777147,
                         0,1,0);
					// Power changes colour once it falls below rowCount.
					if (power<rowCount){
						main.gameScreen.addMessage("P: "+Integer.toString(power),false,1,1,
							screenWidth*(7)/16,sy,0,0,
	                        TextRenderer.smallFont,16759739,
	                        0,1,0);
						}
					else{
						main.gameScreen.addMessage("P: "+Integer.toString(power),false,1,1,
								screenWidth*(7)/16,sy,0,0,
	                         TextRenderer.smallFont,12320699,
	                         0,1,0);
							}
						main.gameScreen.addMessage("R: "+Integer.toString(bestScore)+"% "+Integer.toString(bestTime)+"s",false,1,1,
							screenWidth*(13)/16,sy,0,0,
							 TextRenderer.smallFont,12303359,
							 0,1,0);
					}
				else{
					main.gameScreen.addMessage("T:"+Integer.toString(elapsed)+" P:"+Integer.toString(power)
						+" R:"+Integer.toString(bestScore)+"% "+Integer.toString(bestTime)+"s",false,1,1,
							screenWidth/2,sy,0,0,
	                         TextRenderer.smallFont,14540253,
	                         0,1,0);
					}

				// Rounds end after 20 seconds. This runs after the coverage check, so when both
				// hit in one frame this end message wins; a zero-power end set later in this frame
				// replaces both.
				if (elapsed>=20){
					nextTime=frameNow+1500;
					endMessage="DEMO VERSION!";
					state=stateResult;
					}

				// Display walls
				for (int level=0;level<rowCount-1;level++){

					// Vertical position of the wall line
					rowY=(screenHeight-1)-((level+1)*(rowHeight));

					// Each solid unit opens a span that the following unit always closes, so units
					// are tested in pairs and every segment covers two units: at screenWidth 128,
					// unit 10 draws pixels 9 to 11.
					spanOpen=false;
					tempValue=0;
					while (tempValue<widthUnits){

						// Scan wall display anchor relative to modulo wrapper
						cellIndex=(wallOffsets[level]+tempValue) % wrapSize;
						while (cellIndex<0) cellIndex+=wrapSize;
						while (cellIndex>=wrapSize) cellIndex-=wrapSize;
							
						// Finish the wall segment started in the last step
						if (spanOpen){

							// Scan screen horizontal segment anchor
							segEnd=((screenWidth*(tempValue))/(widthUnits));

							// Check if screen bleed ocurrs..
							if (segEnd>(screenWidth-1)){
								segEnd=screenWidth-1;
								}

							// Write horizontal wall segment
							if (segEnd>=segStart){
							
								// Bright lines with a dark top line
								for (int line=0;line<wallThickness;line++){
									if (line!=(wallThickness-1)){
										main.gameScreen.buffer.drawLine(segStart,rowY-line,segEnd,rowY-line,brightColor);
										}
									else{
										main.gameScreen.buffer.drawLine(segStart,rowY-line,segEnd,rowY-line,darkColor);
										}
									}
								}
							spanOpen=false;
							}

						// Look for wall segment start
						else{
							// A slot is solid for this wall unless it holds a hole whose row
							// number is at most rowCount-level, so lower walls show more holes:
							// with six rows the bottom wall opens holes 1 to 5 and wall 4 only
							// holes 1 and 2.
							if (holes[cellIndex]==0
									|| (holes[cellIndex])>(rowCount-level)){
								spanOpen=true;
								
								// Scan screen horizontal segment anchor
								segStart=((screenWidth*(tempValue))/(widthUnits))-1;

								// Check if screen bleed ocurrs..
								if (segStart<0){
									segStart=0;
									}
								}
							}

						// Next unit
						tempValue+=1;
						}

					// Finish a segment still open at the right edge
					if (spanOpen){

						// Scan screen horizontal segment anchor
						segEnd=screenWidth-1;

						// Write horizontal wall segment
						if (segEnd>=segStart){
							// Bright lines with a dark top line
							for (int line=0;line<wallThickness;line++){
								if (line!=(wallThickness-1)){
									main.gameScreen.buffer.drawLine(segStart,rowY-line,segEnd,rowY-line,brightColor);
									}
								else{
									main.gameScreen.buffer.drawLine(segStart,rowY-line,segEnd,rowY-line,darkColor);
									}
								}
							}
						spanOpen=false;
						}
					}
					
				// Display nozzle 
				switch (moveState){

					// Nozzle resting on the wall
					case moveResting:
						// When nothing changed, only the source rows from 16 down are copied into
						// the baseline strip, matching the strip the row repaint has just
						// restored.
						if (!stateChanged && !moved && !needToRedraw){ // Only the baseline needs repainting
							sprayImage.blit( main.gameScreen.buffer,
									nozzleLeft,nozzleBottom-wallThickness+1,nozzleLeft+nozzleWidth-1,nozzleBottom,
									0,16,blockWidth-1,blockHeightBase-1,
								false);
							}
						else{
							sprayImage.blit( main.gameScreen.buffer,
									nozzleLeft,nozzleBottom-nozzleHeight+1,nozzleLeft+nozzleWidth-1,nozzleBottom,
									0,0,blockWidth-1,blockHeightBase-1,
								false);
							}
						// A resting nozzle drops through a hole only 64 ms after its last move
						// step.
						if (frameNow-lastMoveTime>=frameDelayBase && canStop()) moveState=moveFalling;
						break;
					
					// Moved left
					case moveLeft:
						spray1Image.blit( main.gameScreen.buffer,
								nozzleLeft,nozzleBottom-nozzleHeight+1,nozzleLeft+nozzleWidth-1,nozzleBottom,
								0,0,blockWidth-1,blockHeightBase-1,
							false);			
						// Side moves show the side image for one frame, then either fall through a
						// hole or rest again.
						if (canStop())
							moveState=moveFalling;
						else
							moveState=moveResting;
						break;

					// Moved right
					case moveRight:
						spray2Image.blit( main.gameScreen.buffer,
								nozzleLeft,nozzleBottom-nozzleHeight+1,nozzleLeft+nozzleWidth-1,nozzleBottom,
								0,0,blockWidth-1,blockHeightBase-1,
							false);
						if (canStop())
							moveState=moveFalling;
						else
							moveState=moveResting;
						break;
						
					// Crouch before the jump
					case moveCrouch:
						sprayImage.blit( main.gameScreen.buffer,
								nozzleLeft,nozzleBottom-((nozzleHeight*(2))/3)+1,nozzleLeft+nozzleWidth-1,nozzleBottom,
								0,0,blockWidth-1,blockHeightBase-1,
							false);
						// The fall check here lets a nozzle that stands over a hole drop instead
						// of jumping.
						if (frameNow-lastMoveTime>=frameDelayBase*2){
							boolean fall=canStop();
							lastMoveTime=frameNow;
							if (fall)
								moveState=moveFalling;
							else
								moveState=moveTakeOff;
							}
						break;

					// Start of the jump
					case moveTakeOff:
						sprayImage.blit( main.gameScreen.buffer,
								nozzleLeft,nozzleBottom-nozzleHeight+1,nozzleLeft+nozzleWidth-1,nozzleBottom,
								0,0,blockWidth-1,blockHeightBase-1,
							false);
						if (frameNow-lastMoveTime>=frameDelayBase*3/2){
							lastMoveTime=frameNow;
							moveState=moveRising;
							}
						break;
												
					// Rising
					case moveRising:
						sprayImage.blit( main.gameScreen.buffer,
								nozzleLeft,nozzleBottom-nozzleHeight+1,nozzleLeft+nozzleWidth-1,nozzleBottom-((nozzleHeight*(1))/3),
								0,0,blockWidth-1,blockHeightBase-1,
							false);
						if (frameNow-lastMoveTime>=frameDelayBase){
							lastMoveTime=frameNow;
							moveState=moveBlockCheck;
							}
						break;

					// Check whether the wall above blocks the jump
					case moveBlockCheck:
						sprayImage.blit( main.gameScreen.buffer,
								nozzleLeft,nozzleBottom-((nozzleHeight*(4))/3)+1,nozzleLeft+nozzleWidth-1,nozzleBottom-((nozzleHeight*(2))/3),
								0,0,blockWidth-1,blockHeightBase-1,
							false);
						if (frameNow-lastMoveTime>=frameDelayBase){
							lastMoveTime=frameNow;

							// Any wall slot under the nozzle tip blocks it
							boolean didStop=false;
							// Passing needs only the five slots from cursor-2 to cursor+2 open in
							// the wall above, fewer than the nine canStop needs for a fall.
							for (int offset=-2;offset<=2;offset++){
								cellIndex=(wallOffsets[levelIndex]+offset+cursor) % wrapSize;
								while (cellIndex<0) cellIndex+=wrapSize;
								while (cellIndex>=wrapSize) cellIndex-=wrapSize;
								if (holes[cellIndex]==0
										|| (holes[cellIndex])>(rowCount-levelIndex)) didStop=true;
								}

							// Blocked, costs power
							if (didStop){
								moveState=moveComingDown;
								// Each blocked jump costs one power; a round starts with
								// rowCount*3, and reaching zero ends it.
								power--;
								if (power<=0){
									nextTime=frameNow+1500;
									endMessage="Zero power!";
									state=stateResult;
									}
								}
								
							// No, so continue
							else{
								moveState=movePassing;
								}
							}
						break;

					// Passing through the hole
					case movePassing:
						sprayImage.blit( main.gameScreen.buffer,
								nozzleLeft,nozzleBottom-((nozzleHeight*(5))/3)+1,nozzleLeft+nozzleWidth-1,nozzleBottom-((nozzleHeight*(3))/3),
								0,0,blockWidth-1,blockHeightBase-1,
							false);
						if (frameNow-lastMoveTime>=frameDelayBase){
							lastMoveTime=frameNow;
							moveState=moveEmerging;
							}
						break;

					// .. and one more..
					case moveEmerging:
						sprayImage.blit( main.gameScreen.buffer,
								nozzleLeft,nozzleBottom-((nozzleHeight*(6))/3)+1,nozzleLeft+nozzleWidth-1,nozzleBottom-((nozzleHeight*(4))/3),
								0,0,blockWidth-1,blockHeightBase-1,
							false);
						if (frameNow-lastMoveTime>=frameDelayBase*3/2){
							lastMoveTime=frameNow;
							moveState=moveArriving;
							}
						break;

					// Reaching the next row
					case moveArriving:
						sprayImage.blit( main.gameScreen.buffer,
								nozzleLeft,nozzleBottom-((nozzleHeight*(7))/3)+1,nozzleLeft+nozzleWidth-1,nozzleBottom-((nozzleHeight*(5))/3),
								0,0,blockWidth-1,blockHeightBase-1,
							false);
						if (frameNow-lastMoveTime>=frameDelayBase*2){
							// The row index rises only at the end of a clear jump: crouch 128 ms,
							// take-off 96, rising 64, block check 64, passing 64, emerging 96 and
							// arriving 128, 640 ms in all.
							levelIndex++;
							lastMoveTime=frameNow;
							moveState=moveResting;
							}
						break;
						
					// Falling to the row below
					case moveFalling:
						sprayImage.blit( main.gameScreen.buffer,
								nozzleLeft,nozzleBottom-((nozzleHeight*(2))/3)+1,nozzleLeft+nozzleWidth-1,nozzleBottom+((nozzleHeight*(1))/3)-1,
								0,0,blockWidth-1,blockHeightBase-1,
							false);
						if (frameNow-lastMoveTime>=frameDelayBase*3/2){
							// The row index drops at the end of the fall; touching then checks for
							// another hole, so falls can chain down several rows.
							levelIndex--;
							lastMoveTime=frameNow;
							moveState=moveBounce;
							}
						break;

					// Bounce up
					case moveBounce:
						sprayImage.blit( main.gameScreen.buffer,
								nozzleLeft,nozzleBottom-((nozzleHeight*(5))/3)+1,nozzleLeft+nozzleWidth-1,nozzleBottom-((nozzleHeight*(2))/3),
								0,0,blockWidth-1,blockHeightBase-1,
							false);
						if (frameNow-lastMoveTime>=frameDelayBase){
							lastMoveTime=frameNow;
							moveState=moveComingDown;
							}
						break;
						
					// Coming down
					case moveComingDown:
						sprayImage.blit( main.gameScreen.buffer,
								nozzleLeft,nozzleBottom-((nozzleHeight*(4))/3)+1,nozzleLeft+nozzleWidth-1,nozzleBottom-((nozzleHeight*(1))/3),
								0,0,blockWidth-1,blockHeightBase-1,
							false);
						if (frameNow-lastMoveTime>=frameDelayBase){
							lastMoveTime=frameNow;
							moveState=moveTouching;
							}
						break;

					// Touching the wall
					case moveTouching:
						sprayImage.blit( main.gameScreen.buffer,
								nozzleLeft,nozzleBottom-((nozzleHeight*(3))/3)+1,nozzleLeft+nozzleWidth-1,nozzleBottom-((nozzleHeight*(0))/3),
								0,0,blockWidth-1,blockHeightBase-1,
							false);
						if (frameNow-lastMoveTime>=frameDelayBase){
							lastMoveTime=frameNow;
							
							// Fall again when standing over a hole
							if (canStop()){
								moveState=moveFalling;
								}
							else{
								moveState=moveSettling;
								}
							}
						break;

					// Settling on the wall
					case moveSettling:
						sprayImage.blit( main.gameScreen.buffer,
								nozzleLeft,nozzleBottom-((nozzleHeight*(2))/3)+1,nozzleLeft+nozzleWidth-1,nozzleBottom-((nozzleHeight*(0))/3),
								0,0,blockWidth-1,blockHeightBase-1,
							false);
						if (frameNow-lastMoveTime>=frameDelayBase*2){
							lastMoveTime=frameNow;
							moveState=moveResting;
							}
						break;

				}
				main.gameScreen.waitForUpdate(Thread.currentThread());
				main.gameScreen.requestRepaint(true,false);
				lastDrawnState=statePlaying;
				break;
				}

				
			// Result message and wait until proceed 
			case stateResult:
				if (lastDrawnState!=stateResult){
					main.gameScreen.fillBuffer(IndexedCanvas.whiteIndex); // Clear game window
					main.gameScreen.expireMessages();
					designBuffer.blit(main.gameScreen.buffer,logoX,logoY,logoRight,logoBottom,0,0,designBuffer.width-1,designBuffer.height-1,true);

					// Paint message/score
					int textBlock=TextRenderer.boldFont.getHeight()*13/10*4;
					// bestScore reaches 100 only through the over-96 rule during play.
					if (bestScore==100){
						main.gameScreen.addMessage("CONGRATULATIONS!",false,1,1,
								screenWidth/2,
								(screenHeight/2)-(textBlock/2)+(textBlock*(1))/4-5,
								0,0,
	                           TextRenderer.boldFont,5627221,
	                           0,1,0);
						}
					else{
						main.gameScreen.addMessage("GAME OVER!",false,1,1,
								screenWidth/2,
								(screenHeight/2)-(textBlock/2)+(textBlock*(1))/4-5,
								0,0,
	                           TextRenderer.boldFont,16733525,
	                           0,1,0);
						}
					main.gameScreen.addMessage(endMessage,false,1,1,
							screenWidth/2,
							(screenHeight/2)-(textBlock/2)+(textBlock*(2))/4,
							0,0,
	                       TextRenderer.boldFont,14540049,
	                       0,2,0);
					main.gameScreen.addMessage("Your result:",false,1,1,
							screenWidth/2,
							(screenHeight/2)-(textBlock/2)+(textBlock*(3))/4,
							0,0,
	                       TextRenderer.boldFont,1170705,
	                       0,2,0);
					main.gameScreen.addMessage(Integer.toString(bestScore)+"% "+Integer.toString(bestTime)+"s",false,1,1,
							screenWidth/2,
							(screenHeight/2)-(textBlock/2)+(textBlock*(4))/4,
							0,0,
	                       TextRenderer.boldFont,1170705,
	                       0,2,0);
						
					// Paint screen
					main.gameScreen.waitForUpdate(Thread.currentThread());
					main.gameScreen.requestRepaint(true,false);
					lastDrawnState=stateResult;
					}
				break;

			// Record high scores and show the score board
			case stateScores:
				if (lastDrawnState!=stateScores){
				
					final int maxRecords=5;
					int scoreLevel[]=new int[maxRecords];
					int levelRate[]=new int[maxRecords];
					int levelTime[]=new int[maxRecords];
					for (int i=0;i<maxRecords;i++){
						scoreLevel[i]=0;
						levelRate[i]=0;
						levelTime[i]=0;
						}

					// RecordStore object used to read the scores table
					RecordStore scoreStore = null;

					// Read scores into the array if available
					boolean scoreDataRead=false;
					byte[] scoreData=null;
					int scoreRecordID=0;
					try{
						scoreStore = RecordStore.openRecordStore("AbGrHiSo",true);
						if (scoreStore!=null && scoreStore.getNumRecords()>0){
							try{
								RecordEnumeration recordE=scoreStore.enumerateRecords(null,null,false);
								while (recordE.hasNextElement()){
									scoreRecordID=recordE.nextRecordId();
									}
								} 
							catch (RecordStoreException re){
							}

							// Read score (or return default values)
							scoreData=scoreStore.getRecord(scoreRecordID);

							// Parse score data
							if (scoreData!=null){
								// Set before parsing, so a short record still counts as read,
								// keeping the entries parsed before the IOException and zeros for
								// the rest.
								scoreDataRead=true;
								DataInputStream dataIn=null;
								try{
									ByteArrayInputStream	bytesIn=new ByteArrayInputStream(scoreData);
									dataIn=new DataInputStream(bytesIn);
									for (int i=0;i<maxRecords;i++){
										// Record layout is five entries of three big-endian ints,
										// class, percent and seconds, 60 bytes in all; the write
										// below must keep the same order.
										scoreLevel[i]=dataIn.readInt();
										levelRate[i]=dataIn.readInt();
										levelTime[i]=dataIn.readInt();
										}
									dataIn.close();
									}
								catch (IOException ie){
									}
								} 
						// Only the last record found is read, and it is removed before the new
						// table is added, so the store holds one record.
						scoreStore.deleteRecord(scoreRecordID);
						}
						} 
					catch (RecordStoreException e){
					}
					
					// Update latest score
					int scoreClass=0;
					if (difficulty==mediumLevel/2) scoreClass=1;
					if (difficulty==mediumLevel) scoreClass=2;
					if (difficulty==mediumLevel*2) scoreClass=3;
					int score=bestScore;
					int scoreTime=bestTime;
					// A non-empty endMessage marks a finished round not yet entered; clearing it
					// keeps a second visit to this screen from adding the score again.
					if (!endMessage.equals("")){
						endMessage="";
						boolean record=false;
						if (scoreDataRead){
							int slot=0;
							// Ranking is by higher percent, then higher difficulty class, then
							// shorter time; a full tie goes below the existing entry.
							while (slot<maxRecords && !record){
								if (score>levelRate[slot]){
									record=true;
									}
								else{
									if (score==levelRate[slot]){
										if (scoreClass>scoreLevel[slot]){
											record=true;
											}
										else{
											if (scoreClass==scoreLevel[slot] && scoreTime<levelTime[slot]){
												record=true;
												}
											}
										}
									}
								if (!record) slot++;
								}
		
							// Did make the list? Move the lower entries down
							if (record){
								// Entries from the slot down move one place and the fifth falls
								// off.
								for (int entry=maxRecords-1;entry>slot;entry--){
									scoreLevel[entry]=scoreLevel[entry-1];
									levelRate[entry]=levelRate[entry-1];
									levelTime[entry]=levelTime[entry-1];
									}
								scoreLevel[slot]=scoreClass;
								levelRate[slot]=score;
								levelTime[slot]=scoreTime;
								}
							}
						else{
							// With no stored table the score becomes the only entry and the other
							// four stay empty.
							scoreLevel[0]=scoreClass;
							levelRate[0]=score;
							levelTime[0]=scoreTime;
							}
						}
					
					// Store the scores back to the persistent store
					try{

						// Try opening the store again if it failed before
						if (scoreStore==null){
							RecordStore.openRecordStore("AbGrHiSo",true);
							}

						// If the current score table opened without problem, write the scores
						if (scoreStore!=null){

							// Write the scores to a byte array in a loop
							try{

								ByteArrayOutputStream scoreOutputData = new ByteArrayOutputStream();
			    		        DataOutputStream dataOut=new DataOutputStream(scoreOutputData);
								for (int level=0;level<maxRecords;level++){
									dataOut.writeInt(scoreLevel[level]);
									dataOut.writeInt(levelRate[level]);
									dataOut.writeInt(levelTime[level]);
									}

								// Collect the bytes to store
								scoreData = scoreOutputData.toByteArray();
								dataOut.close();
								}
							catch (IOException ie){

								// Convert IOException to a RecordStoreException
								throw new RecordStoreException();
								}

							// Add the score data to the high score table
							scoreStore.addRecord(scoreData,0,scoreData.length);
							}
						} 
					catch (RecordStoreException re){
						}
						
					// Close record store if it happened to be opened
					if (scoreStore!=null){
						try{
							scoreStore.closeRecordStore();
							} 
						catch (RecordStoreException re){
							}
					}

					// Set up basic game view with design image
					main.gameScreen.fillBuffer(IndexedCanvas.whiteIndex); // Clear game window
					main.gameScreen.expireMessages();
					designBuffer.blit(main.gameScreen.buffer,logoX,logoY,logoRight,logoBottom,0,0,designBuffer.width-1,designBuffer.height-1,true);
					String scoreString="";
					// Lines are 1.3 font heights apart; the title sits three lines above the
					// centre and entry n at n-2 lines from it.
					int textSeveralLines=TextRenderer.smallFont.getHeight();
					textSeveralLines=(13*textSeveralLines)/10;
					main.gameScreen.addMessage("TOP 5",false,1,1,
							screenWidth/2,
							(screenHeight/2)-textSeveralLines*3,
							0,0,
	                        TextRenderer.boldFont,5592541,
	                        0,1,0);

					// Display score board placements
					for (int level=0;level<maxRecords;level++){

						// Build score message
						if (scoreLevel[level]==1) scoreString="easy";
						if (scoreLevel[level]==2) scoreString="medium";
						if (scoreLevel[level]==3) scoreString="hard";
						if (scoreLevel[level]==0){
							main.gameScreen.addMessage((Integer.toString(level+1))+". ---------------",false,1,1,
								screenWidth/2,
								(screenHeight/2)+textSeveralLines*(-1+level),
								0,0,
	                           TextRenderer.smallFont,5627221,
	                           0,2,0);
							}
						else if (scoreLevel[level]==scoreClass && levelRate[level]==score && levelTime[level]==scoreTime){
							main.gameScreen.addMessage((Integer.toString(level+1))+". "+scoreString
									+" "+Integer.toString(levelRate[level])+"% "
									+Integer.toString(levelTime[level])+"s", false,1,1,
										screenWidth/2,
										(screenHeight/2)+textSeveralLines*(-1+level),
										0,0,
	                                     TextRenderer.smallFont,14505301,
	                                     0,2,0);
							}
						else{
							main.gameScreen.addMessage((Integer.toString(level+1))+". "+scoreString
									+" "+Integer.toString(levelRate[level])+"% "
									+Integer.toString(levelTime[level])+"s",false,1,1,
										screenWidth/2,
										(screenHeight/2)+textSeveralLines*(-1+level),
										0,0,
	                                    TextRenderer.smallFont,14505301,
	                                    0,2,0);
							}
						}
					
					// Paint screen
					main.gameScreen.waitForUpdate(Thread.currentThread());
					main.gameScreen.requestRepaint(true,false);
					lastDrawnState=stateScores;
					}
				break;
			}

		}


	// Separate game thread
	public void run(){

		// Local variables for timing
		long timeOut=0L;

		// Get current thread reference
		Thread game=Thread.currentThread();

		// Main loop
		while (thread==game && !stopped && !main.fatalError){

			// Run frames while the game screen is shown
			if ( main.currentScreen==main.gameScreen && main.gameScreen.visible==true && !main.paused){
				now=new Date().getTime();
				long sleepTime=0L;
				if ((now-lastFrameTime)<66){
					sleepTime=66-(now-lastFrameTime);
					}
				// The sleep pads the frame period to 66 ms but is never under 4 percent of the
				// last period, under 1 ms or over 500 ms: a 40 ms period sleeps 26 ms, a 100 ms
				// one 4 ms.
				timeOut=(int)(((now-lastFrameTime)*4)/100);
				if (timeOut==0) timeOut+=1;
				if (sleepTime<timeOut) sleepTime=timeOut;
				if (sleepTime>500) sleepTime=500;

				// Sleep thread until next frame
				try{
					Thread.sleep(sleepTime);
				}
				catch (InterruptedException ie){
				}
				now=new Date().getTime();

				// Wait for repaint to finish
				main.gameScreen.waitForFrame(Thread.currentThread());

				// Draw next frame of the game
				drawFrame();
				// Taken after the sleep and before drawing, so the next period includes the draw
				// time.
				lastFrameTime=now;
			}

			// Otherwise relax but wake up to check once more
			else{
				if (!main.paused){
					try{
						Thread.sleep(50);
					}
					catch (InterruptedException ie){
					}
					// Refreshing the frame time while away keeps the first sleep on return from
					// using a long, stale period.
					lastFrameTime=new Date().getTime();
				}
			}
		}
	}
	}
