import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet implements CommandListener {

	public static Display display;
	public static Runtime runtime;
	public GameCanvas gameScreen;
	public SprayGame gameLoop;
	
	public Displayable currentScreen;
	
	public TextRenderer textRenderer;
	
	public String platform = "";
	public boolean isNokia = false;
	
	/** The command for starting a new game. */
	Command newCommand = new Command("New", Command.SCREEN, 1);

	/** The command for continuing the paused game. */
	Command resumeCommand = new Command("Resume", Command.SCREEN, 2);

	boolean gameStarted = false;

	/** The command for showing the top 5. */
	Command top5Command = new Command("Top5", Command.SCREEN, 4); 
	
	/** The command for showing the help. */
	Command helpCommand = new Command("Help", Command.HELP, 6);
	
	/** The command for showing the about information. */
	Command aboutCommand = new Command("About", Command.HELP, 7);
	
	/** The command for showing some system information. */
	Command sysInfoCommand = new Command("SysInf", Command.HELP, 8);
	
	/** The command for exiting the game. */
	Command exitCommand = new Command("Exit", Command.EXIT, 9);

	boolean initialized = false;
	
	boolean paused = false;

	boolean fatalError = false;
	
	/**
	 * Each "[key]" entry opens a section whose body is every following entry up to the next one
	 * starting with "["; showMessage finds sections by key. Keys containing "fatal" mark error
	 * screens. The "[sysinf]" body is only a blank line because its figures are added at run time.
	 */
	public static String[] helpTexts = {"[help]",

	"GOAL:\n",
			"Fast! Spray as much graffity on the wall as you can! Jump up and down through the moving gaps!\n",
			"Your result is made up from the size of graffity and the time.\n",
			"On higher speeds you can jump over a gap but then you hit your head and loose power.\n",
			"The game is over if you finish with the wall, loose all your power or pass 3 minutes.\n",
			"\n",
			"ATTENTION! It might occur in some cases (eg. SonyEricsson P800) that the incoming call doesn't ring on the telephone while you are playing.\n",
			"\n",
			"KEYS:\n",
			"Up: jump\n",
			"Left / Right: move\n",
			"\n",
			"LEGEND:\n",
			"T: elapsed time\n",
			"P: power\n",
			"R: result\n",
			"\n",
			"Have fun!\n",

			"[about]",

			"DEVELOPER:\n",
			"Jane Doe / Example Studio\n",
			"\n",
			"CONTACT:\n",
			"http://www.studio.example\n",
			"java@studio.example\n",
			"\n",
			"All rights reserved.\n",
			"\n",
			"Copyright (C) 2003 by Example Studio\n",
			"\n",

			"[sysinf]",

			"\n",
			
			"[memoryfatal]",
			"Out of memory!\n",
			"[screensizefatallarge]",
			"Maximum 320x320 pixels drawable display area (canvas size) is enabled!\n",
			"[screensizefatallittle]",
			"At least 96x96 pixels drawable display area (canvas size) is required!\n",
			"[screencolorfatal]",
			"Color display is required!\n"
	};

	Form form;

	public Main() {
		
		display = Display.getDisplay(this);
		runtime = Runtime.getRuntime();
		
		try {
			// When the property is absent, platform becomes null rather than the empty initial
			// value, and isNokia stays false.
			platform = System.getProperty("microedition.platform");
			if (platform != null) {
				platform = platform.toLowerCase(); 
				if (platform.indexOf("okia") > -1) isNokia = true;
			}
		}
		catch (NullPointerException ne) {
		}
		
		new IndexedCanvas(this).loadPalette("/paletta.act");
		
		// game is created
		gameScreen = new GameCanvas(this);
		// Font sizes depend on the canvas height, so this must follow the canvas construction.
		TextRenderer.initFonts(gameScreen.screenHeight);
		
		gameLoop = new SprayGame(this);

		SoundPlayer.game = this;
		
	}
	
   /**
    * On the first call the canvas must be 96 to 320 pixels in each direction, inclusive; otherwise
    * a fatal message replaces the menu.
    */
   public void startApp () {
	   
		// reset the paused variable
		paused = false;

		// if we arrive here the first time
		if (!initialized) {

			// add listening to its own commands
			gameScreen.setCommandListener(this);
			
			// add exit
			gameScreen.addCommand(exitCommand);
			
			// if there is no fatal error
			if (!fatalError) {

				// if the indexed canvas is too small
				if (gameScreen.screenWidth < 96 || gameScreen.screenHeight < 96) {

					// cancel the tasks which has to be done here
					showMessage("Error", "screensizefatallittle");
					// and there is no sense to do anything move
					
				} 
				// if the screen is large enough
				else {
					
					// if it is to large
					if (gameScreen.screenWidth > 320 || gameScreen.screenHeight > 320 ) {
						
						// controlled exiting
						showMessage("Error", "screensizefatallarge");
					
					} 
					// if the screen is good
					else {
						
						// constructs the main menu
						gameScreen.addCommand(newCommand);
						
						gameScreen.addCommand(top5Command);
						gameScreen.addCommand(helpCommand);
						gameScreen.addCommand(aboutCommand);
						gameScreen.addCommand(sysInfoCommand);

						// and start with the menu
						gameLoop.state = gameLoop.stateLoading;
						showScreen(gameScreen);
					}
					
				}

			}
			
			// Set even after a size error, so later calls never repeat the checks or rebuild the
			// menu.
			initialized = true;
		}

		// start the game loop if it is stopped by destroying or pausing
		if (gameLoop.stopped) {
			// pauseApp and destroyApp only raise stopped, and the loop thread is expected to leave
			// on it. A finished Thread cannot be restarted, so every resume creates a new one.
			gameLoop.stopped = false;
			gameLoop.thread = null;
			gameLoop.thread = new Thread(gameLoop);
			gameLoop.thread.start();
		}
		
		// if we arrive here for the first time and the is no fatal error,
		// then we have to draw the initial screen
		if (initialized && !fatalError && currentScreen != null) {
			showScreen(currentScreen);
		}

	}

	public void pauseApp() {
		
		// did pausing
		paused = true;
		
		// stop the game looping thread
		gameLoop.stopped = true;
		
	}
	
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		
		gameLoop.stopped = true;
		
	}

	public void showScreen(Displayable screen) {

		if (!fatalError) {
			
			// setting the current screen again would hide it in some hosts
			if (currentScreen != screen) {

				currentScreen = screen;

				display.setCurrent(currentScreen);

			}
			
		}
		
	}
	
	public void showMessage(String title, String key) {

		if (!fatalError) {

			if (form != null) form = null;
			
			form = new Form(title);

			// Copies the body of the "[key]" section. An empty entry has no first character, so it
			// counts as body text, and an unknown key leaves the form without text.
			boolean active = false;
			for (int s = 0; s < helpTexts.length; s++) {
				if (active) {
					String firstChar = "";
					if (helpTexts[s].length() > 0) firstChar = helpTexts[s].substring(0, 1);
					if (firstChar.equals("[")) active = false; 
					else {
						form.append(helpTexts[s]);
						if (key.indexOf("fatal") > -1) System.out.println(helpTexts[s]);
					}
				}
				else {
					if (helpTexts[s].equals("[" + key + "]")) {
						active = true;
					}
				}
			}
			
			if (key.equals("sysinf")) {
				
				runtime.gc();
				
				String t = null;
				
				t = Integer.toString((int)(runtime.totalMemory() / 1024));
				form.append("Total Memory = " + t + "KByte\n\n");
				t = Integer.toString((int)(runtime.freeMemory() / 1024));
				form.append("Free Memory = " + t + "KByte\n\n");
				t = Integer.toString((int)((runtime.totalMemory() - runtime.freeMemory()) / 1024));
				form.append("Used Memory (at this time) = " + t + "KByte\n\n");
				// The peak line appears only once a positive low-water mark below the current free
				// memory exists. Figures are truncated to whole KBytes, e.g. 2,098,175 bytes gives
				// 2048.
				if (gameScreen.lowestFreeMemory < runtime.freeMemory() && gameScreen.lowestFreeMemory > 0) {
					t = Integer.toString((int)((runtime.totalMemory() - gameScreen.lowestFreeMemory) / 1024));
					form.append("The largest memory usage (so far) = " + t + "KByte\n\n");
				}
				if (gameScreen.doubleBuffered) form.append("Display is double buffered!\n\n");
				else form.append("Display is NOT double buffered!\n\n");

				t = Integer.toString(display.numColors());
				form.append("Display is color. Number of colors = " + t + "\n\n");

				if (gameScreen.fps > 0 && gameScreen.maxFps > 0) {
					t = Integer.toString(gameScreen.fps);
					String t2 = Integer.toString(gameScreen.maxFps);
					form.append("Average/Maximum frame rate (if you have just played enough time) = " + t + "/" + t2 + " frame per sec. These are important for arcade and action games only. Below 5 fps your phone is too slow for arcade and action games.\n\n");
				}

			}

			// if it isn't a fatal screen
			if (key.indexOf("fatal") == -1) {

				form.addCommand(newCommand);

				if (gameStarted) form.addCommand(resumeCommand);

				form.addCommand(top5Command);

				// The command that would reopen the form being shown is left out.
				if (!key.equals("help")) form.addCommand(helpCommand);
				if (!key.equals("about")) form.addCommand(aboutCommand);
				if (!key.equals("sysinf")) form.addCommand(sysInfoCommand);
				
			}

			form.addCommand(exitCommand);
			
			form.setCommandListener(this);

			showScreen(form);
			
			// fatalError is set only after the form is shown, because showScreen and showMessage
			// do nothing once it is true. The error form then stays, and only Exit still works.
			if (key.indexOf("fatal") > -1) fatalError = true;
		
		}
		
	}
	
	public void commandAction(Command c, Displayable s) {
		
		// Commands arriving while paused are ignored.
		if (!paused) {

			if (c == resumeCommand) {
				// continue the game
				gameLoop.state = gameLoop.statePlaying;
				showScreen(gameScreen);
			}

			if (c == newCommand) {
				// Resume is added to the canvas once, on the first New; gameStarted also decides
				// whether message forms offer Resume.
				if (!gameStarted) {
					gameScreen.addCommand(resumeCommand);
					gameStarted = true;
				}
				// start a new game
				gameLoop.state = gameLoop.stateDifficulty;
				showScreen(gameScreen);
			}

			if (c == top5Command) {
				// show the scores
				gameLoop.state = gameLoop.stateScores;
				showScreen(gameScreen);
			}

			if (c == helpCommand) {
				showMessage("Help", "help");
			}

			if (c == aboutCommand) {
				showMessage("About", "about");
			}

			if (c == sysInfoCommand) {
				showMessage("System Info", "sysinf");
			}

			if (c == exitCommand) {

				try {
					destroyApp(false);
					notifyDestroyed();
				} catch (MIDletStateChangeException ex) {
				}

			}
	
		}
	
	}
	
}
