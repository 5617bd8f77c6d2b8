/*
 * Tests the MIDlet Main from its start: the title screen and its menu, the error form shown for
 * screens outside the allowed size, and the Help, About and System Info forms with their commands.
 * It also covers resuming a round, the host pausing and restarting the game loop, drawing and
 * sound on a Nokia device descriptor, and exit. Each test launches its own MIDlet instance, so
 * state such as gameLoop and currentScreen does not carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainTest extends Harness {

	@Test
	public void startShowsTheTitleWithTheMenu() throws Exception {
		Main main = launchToTitle();
		assertSame(main.gameScreen, main.currentScreen);
		assertTrue(main.gameScreen.visible);
		// Commands are listed in the order they were added to the title screen.
		assertEquals("New Top5 Help About SysInf Exit", labels(main.gameScreen));
		assertEquals(0xff00ff, IndexedCanvas.toRgb(IndexedCanvas.transparentIndex));
		SprayGame game = main.gameLoop;
		// At the centre of the grid, the screen buffer is expected to hold the same palette index
		// as the centre of the logo image.
		assertEquals(game.logoImage.getPixel(game.logoImage.width / 2, game.logoImage.height / 2),
				main.gameScreen.buffer.getPixel(main.gameScreen.gridWidth / 2, main.gameScreen.gridHeight / 2));
	}

	@Test
	public void screenOutsideTheLimitsShowsTheErrorAndEndsTheLoop() throws Exception {
		// The device descriptors are picked to lie below the 96x96 minimum and above the 320x320
		// maximum.
		checkScreenError("small.xml", "At least 96x96 pixels drawable display area (canvas size) is required!\n");
		checkScreenError("large.xml", "Maximum 320x320 pixels drawable display area (canvas size) is enabled!\n");
	}

	void checkScreenError(String device, String text) throws Exception {
		Main main = launch(device);
		Form form = (Form) main.currentScreen;
		assertEquals("Error", form.getTitle());
		assertEquals(text, text(form));
		assertEquals("Exit", labels(form));
		// The loop thread is expected to end on its own after the error. The two-second join
		// bounds the wait, so a loop that keeps running fails the assertion instead of hanging the
		// test.
		main.gameLoop.thread.join(2000);
		assertFalse(main.gameLoop.thread.isAlive());
	}

	@Test
	public void helpAboutAndSysInfFormsOfferTheOtherScreens() throws Exception {
		Main main = launchToTitle();
		// commandAction is called directly and currentScreen is read right away. The test relies
		// on the new form being set during the call.
		main.commandAction(main.helpCommand, main.gameScreen);
		Form form = (Form) main.currentScreen;
		assertEquals("Help", form.getTitle());
		assertTrue(text(form).startsWith("GOAL:\nFast!"));
		assertTrue(text(form).endsWith("Have fun!\n"));
		// Each form leaves out the command that would open the form itself.
		assertEquals("New Top5 About SysInf Exit", labels(form));

		main.commandAction(main.aboutCommand, form);
		form = (Form) main.currentScreen;
		assertEquals("About", form.getTitle());
		assertTrue(text(form).endsWith("Copyright (C) 2003 by Example Studio\n\n"));
		assertEquals("New Top5 Help SysInf Exit", labels(form));

		main.commandAction(main.sysInfoCommand, form);
		form = (Form) main.currentScreen;
		assertEquals("System Info", form.getTitle());
		assertTrue(text(form).startsWith("\nTotal Memory = "));
		assertTrue(text(form).indexOf("Display is double buffered!") > 0);
		assertTrue(text(form).indexOf("Number of colors = 65536") > 0);
		assertTrue(text(form).indexOf("Average/Maximum frame rate") > 0);
		assertEquals("New Top5 Help About Exit", labels(form));
	}

	/**
	 * The static field keeps the array reachable while the title is drawn, until the test sets it
	 * to null.
	 */
	static byte[] load;

	@Test
	public void sysInfShowsTheLargestMemoryUsageSeen() throws Exception {
		// more memory is in use while the title is drawn than later
		load = new byte[4 << 20];
		final Main main = launchToTitle();
		// lowestFreeMemory stays at 0 until the game has taken its first reading, so the test
		// waits for a positive value first.
		waitFor(new Condition() { public boolean holds() { return main.gameScreen.lowestFreeMemory > 0; } });
		load = null;
		command(main, main.sysInfoCommand);
		// The expected figure repeats the form's calculation: current total memory minus the
		// lowest free memory seen, divided down to whole kilobytes.
		long used = (Runtime.getRuntime().totalMemory() - main.gameScreen.lowestFreeMemory) / 1024;
		assertTrue(text((Form) main.currentScreen).indexOf("The largest memory usage (so far) = " + used + "KByte\n\n") > 0);
	}

	@Test
	public void resumeContinuesTheRound() throws Exception {
		Main main = launchToTitle();
		SprayGame game = startRound(main, 16);
		key(main, Canvas.RIGHT);
		// One step to the right moves the cursor by 6; SprayGameTest shows two steps reach 76 and
		// a step left returns to 70.
		assertEquals(70, game.cursor);
		main.commandAction(main.helpCommand, main.gameScreen);
		Form form = (Form) main.currentScreen;
		// Resume is offered only while a round is running, so it appears between New and Top5
		// here.
		assertEquals("New Resume Top5 About SysInf Exit", labels(form));
		main.commandAction(main.resumeCommand, form);
		assertSame(main.gameScreen, main.currentScreen);
		// The half-second sleep gives the loop time to draw again. State 40 is the running round,
		// and the cursor keeps the position it had before Help.
		sleep(500);
		assertEquals(40, game.lastDrawnState);
		assertEquals(70, game.cursor);
	}

	@Test
	public void hostPauseStopsTheLoopAndStartResumesIt() throws Exception {
		final Main main = launchToTitle();
		Thread loop = main.gameLoop.thread;
		pause(main);
		assertFalse(loop.isAlive());
		MIDletBridge.getMIDletAccess(main).startApp();
		// startApp makes a new loop thread, so gameLoop.thread is read again instead of reusing
		// the thread that ended.
		assertTrue(main.gameLoop.thread.isAlive());
		main.commandAction(main.newCommand, main.gameScreen);
		// The restarted loop has to handle commands: New leads to the difficulty screen, state 30.
		waitForDrawn(main, 30);
	}

	@Test
	public void aNokiaPhoneDrawsDirectAndPlaysTheSounds() throws Exception {
		final Main main = launchToTitle("nokia-device.xml");
		assertTrue(main.isNokia);
		final SprayGame game = startRound(main, 16);
		waitFor(new Condition() { public boolean holds() { return main.gameScreen.buffer.directGraphics != null; } });
		// With no gaps in any wall, the jump is blocked.
		Arrays.fill(game.holes, 0);
		final long before = SoundPlayer.nextPlayTime;
		key(main, Canvas.UP);
		// the blocked jump, then the landing
		waitFor(new Condition() { public boolean holds() { return SoundPlayer.nextPlayTime > before; } });
		// SoundPlayer.nextPlayTime moves forward each time a sound is played. Two advances are
		// awaited, one per sound.
		final long blocked = SoundPlayer.nextPlayTime;
		waitFor(new Condition() { public boolean holds() { return SoundPlayer.nextPlayTime > blocked; } });
		// The blocked jump costs one power, from the starting 15 down to 14.
		assertEquals(14, game.power);
	}

	@Test
	public void exitEndsTheGame() throws Exception {
		Main main = launchToTitle();
		main.commandAction(main.exitCommand, main.gameScreen);
		main.gameLoop.thread.join(2000);
		assertFalse(main.gameLoop.thread.isAlive());
		// After exit the emulator no longer reports this MIDlet as the current one.
		assertNotSame(main, MIDletBridge.getCurrentMIDlet());
	}

}
