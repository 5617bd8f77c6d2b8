import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's window-less runner and drives it as a player would. */
class Harness {

	interface Condition { boolean holds(); }

	/** Starts the MIDlet anew on a device descriptor of org/microemu/device/default/. */
	static Main launch(String device) {
		// The system class loader keeps the cast to Main working, and lets the tests read the same
		// statics the MIDlet uses.
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
				"--device", "org/microemu/device/default/" + device, "Main"});
		return (Main) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the game on the default phone and waits for the title screen. */
	static Main launchToTitle() {
		return launchToTitle("device.xml");
	}

	static Main launchToTitle(String device) {
		Main main = launch(device);
		// State 20 is the title screen; 30 is the difficulty choice, 40 the round, 50 the game
		// over screen and 60 the top 5.
		waitForDrawn(main, 20);
		return main;
	}

	/** Chooses a command of the current screen and waits until the screen it sets is shown. */
	static void command(final Main main, Command command) {
		main.commandAction(command, main.currentScreen);
		waitFor(new Condition() { public boolean holds() {
			// A game screen counts only once its own visible flag is set as well as isShown.
			return main.currentScreen.isShown() && (main.currentScreen != main.gameScreen || main.gameScreen.visible); } });
	}

	/** Starts a new round on the given difficulty (8, 16 or 32). */
	static SprayGame startRound(Main main, int difficulty) {
		command(main, main.newCommand);
		waitForDrawn(main, 30);
		// The difficulty is set directly on the choice screen, so FIRE starts the round with it.
		main.gameLoop.difficulty = difficulty;
		key(main, javax.microedition.lcdui.Canvas.FIRE);
		waitForDrawn(main, 40);
		return main.gameLoop;
	}

	/** Presses the key of a game action and gives the game loop time to take it. */
	static void key(Main main, int gameAction) {
		main.gameScreen.keyPressed(main.gameScreen.getKeyCode(gameAction));
		// The key goes to the loop asynchronously, so every press costs 250 ms.
		sleep(250);
	}

	/** Presses the key again and again until the condition holds. */
	static void pressUntil(Main main, int gameAction, Condition condition) {
		// The 8-second limit allows roughly 32 presses, since each one sleeps 250 ms.
		long end = System.currentTimeMillis() + 8000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			key(main, gameAction);
		}
	}

	/** Waits until the game loop has drawn the screen of the given state. */
	static void waitForDrawn(final Main main, final int state) {
		waitFor(new Condition() { public boolean holds() { return main.gameLoop.lastDrawnState == state; } });
	}

	/** Pauses the MIDlet as the host does and waits for the game loop to end. */
	static void pause(Main main) throws InterruptedException {
		// The thread is read first because startApp puts a new one into gameLoop.thread.
		Thread loop = main.gameLoop.thread;
		MIDletBridge.getMIDletAccess(main).pauseApp();
		// Waits at most 2 seconds and does not fail if the loop still runs; callers check isAlive
		// themselves.
		loop.join(2000);
	}

	static void waitFor(Condition condition) {
		// Polls every 10 ms and fails with an AssertionError after 8 seconds.
		long end = System.currentTimeMillis() + 8000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The labels of a screen's commands, in the order they were added. */
	static String labels(Displayable screen) throws Exception {
		// Displayable has no public command list, so this calls MicroEmulator's own method and
		// expects a Vector back.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		StringBuffer labels = new StringBuffer();
		for (Object command : (Vector<?>) getCommands.invoke(screen)) labels.append(((Command) command).getLabel()).append(' ');
		return labels.toString().trim();
	}

	static String text(Form form) {
		StringBuffer text = new StringBuffer();
		// Every item must be a StringItem; any other kind throws ClassCastException.
		for (int i = 0; i < form.size(); i++) text.append(((StringItem) form.get(i)).getText());
		return text.toString();
	}

	/** The messages shown on the game screen, one a line. */
	static String messages(Main main) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < main.gameScreen.maxMessages; i++) {
			String message = main.gameScreen.messages[i];
			// Empty slots and "-#-" slots are skipped.
			if (!message.equals("") && !message.equals("-#-")) text.append(message).append('\n');
		}
		return text.toString();
	}

}
