/*
 * Tests SprayGame through the running MIDlet. This covers choosing difficulty, the scrolling
 * walls, nozzle movement and spraying, jumping through wall gaps, losing power, and how a round
 * ends. It also checks the top-5 table kept in a record store. Most tests start a round with
 * startRound and then change game fields directly, while the game loop keeps running. Tests that
 * must not race the loop stop it first with pause. readScores and writeScores read and write the
 * table as fifteen ints: five rows of class, percent and seconds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SprayGameTest extends Harness {

	@Test
	public void difficultyKeysPickTheWallSpeedsAndStart() throws Exception {
		final Main main = launchToTitle();
		key(main, Canvas.FIRE);
		final SprayGame game = main.gameLoop;
		// From the title, FIRE opens the difficulty screen, state 30.
		assertEquals(30, game.state);
		key(main, Canvas.DOWN);
		assertEquals(32, game.difficulty);
		// speedTarget is three times the difficulty: 32 gives 96 and 8 gives 32.
		assertEquals(96, game.speedTarget);
		key(main, Canvas.DOWN);
		// A second DOWN at 32 changes nothing, so 32 is the upper limit. The two UPs go 32, 16, 8.
		assertEquals(32, game.difficulty);
		key(main, Canvas.UP);
		key(main, Canvas.UP);
		assertEquals(8, game.difficulty);
		assertEquals(32, game.speedTarget);
		key(main, Canvas.LEFT);
		waitForDrawn(main, 40);
		// LEFT starts the round: state 40 is drawn, and the screen now offers Resume.
		assertEquals("New Resume Top5 Help About SysInf Exit", labels(main.gameScreen));
	}

	@Test
	public void wallsScrollAndTheNozzleMovesAndSprays() throws Exception {
		final Main main = launchToTitle();
		final SprayGame game = startRound(main, 16);
		// The copy is needed because the loop keeps changing wallOffsets during the sleep.
		int[] offsets = game.wallOffsets.clone();
		int right = game.rightEdges[0];
		sleep(1000);
		// even rows move right, odd rows left, the upper ones faster
		int[] moved = new int[4];
		for (int row = 0; row < 4; row++) {
			int step = (row % 2 == 0) ? game.wallOffsets[row] - offsets[row] : offsets[row] - game.wallOffsets[row];
			// Adding wrapSize before the modulo keeps the distance positive when an offset wraps
			// around. For example, going from wrapSize-3 to 2 gives a step of 5-wrapSize, and
			// adding wrapSize turns that into 5.
			moved[row] = (step + game.wrapSize) % game.wrapSize;
			assertTrue(moved[row] > 5 && moved[row] < 100);
		}
		assertTrue(moved[3] > moved[0]);
		key(main, Canvas.RIGHT);
		key(main, Canvas.RIGHT);
		assertEquals(76, game.cursor);
		sleep(100);
		// Two steps of 6 width units, scaled to pixels by screenWidth/widthUnits, move the right
		// edge of row 0. A tolerance of 1 allows for integer rounding.
		assertEquals(right + 2 * 6 * game.screenWidth / game.widthUnits, game.rightEdges[0], 1);
		key(main, Canvas.LEFT);
		assertEquals(70, game.cursor);
		// The status message is expected to show power 15 at the start of a round, along with the
		// other fields in the given pattern.
		waitFor(new Condition() { public boolean holds() { return messages(main).matches("(?s).*T:\\d+ P:15 R:\\d+% \\d+s.*"); } });
	}

	@Test
	public void upJumpsThroughAGapAndAGapBelowDropsTheNozzle() throws Exception {
		final Main main = launchToTitle();
		final SprayGame game = startRound(main, 16);
		// a gap in the bottom wall all along
		Arrays.fill(game.holes, game.rowCount);
		key(main, Canvas.UP);
		waitFor(new Condition() { public boolean holds() { return game.levelIndex == 1; } });
		// The nozzle first rises to level 1. With the gap below it, it drops back to level 0 and
		// comes to rest with moveState 0.
		waitFor(new Condition() { public boolean holds() { return game.levelIndex == 0 && game.moveState == 0; } });
		// A jump through a gap costs no power.
		assertEquals(15, game.power);
	}

	@Test
	public void canStopOnlyOverAWholeGapOfTheRowBelow() throws Exception {
		Main main = launchToTitle();
		SprayGame game = startRound(main, 16);
		// Stopping the loop keeps it from moving walls or the nozzle while the fields below are
		// set by hand.
		pause(main);
		Arrays.fill(game.holes, 0);
		game.levelIndex = 1;
		game.cursor = 20;
		game.wallOffsets[0] = game.wrapSize - 10;
		// cells 6..14 of the wrapped row lie under the nozzle
		for (int i = 6; i <= 14; i++) game.holes[i] = game.rowCount;
		assertTrue(game.canStop());
		game.holes[14] = 0;
		// A gap cell must equal rowCount exactly: 0 and rowCount+1 both fail.
		assertFalse(game.canStop());
		game.holes[14] = game.rowCount + 1;
		assertFalse(game.canStop());
		game.holes[14] = game.rowCount;
		game.levelIndex = 0;
		// At level 0 there is no row below, and canStop is expected to refuse.
		assertFalse(game.canStop());
	}

	@Test
	public void aBlockedJumpCostsPowerAndZeroPowerEndsTheRound() throws Exception {
		final Main main = launchToTitle();
		final SprayGame game = startRound(main, 16);
		Arrays.fill(game.holes, 0);
		key(main, Canvas.UP);
		// The blocked jump takes one power, 15 to 14, and leaves the nozzle at level 0.
		waitFor(new Condition() { public boolean holds() { return game.power == 14; } });
		assertEquals(0, game.levelIndex);
		// The next jump is only taken after the first move has finished.
		waitFor(new Condition() { public boolean holds() { return game.moveState == 0; } });
		// One more blocked jump brings power to 0, which ends the round in state 50.
		game.power = 1;
		key(main, Canvas.UP);
		waitForDrawn(main, 50);
		assertTrue(messages(main).startsWith("GAME OVER!\nZero power!\nYour result:\n"));
	}

	@Test
	public void theDemoLimitEndsTheRoundWithTheResult() throws Exception {
		final Main main = launchToTitle();
		final SprayGame game = startRound(main, 16);
		// Moving startTime 20 seconds back puts the round past the demo time limit on the next
		// check.
		game.startTime -= 20000;
		waitForDrawn(main, 50);
		assertEquals("DEMO VERSION!", game.endMessage);
		assertTrue(messages(main).startsWith("GAME OVER!\nDEMO VERSION!\nYour result:\n" + game.bestScore + "% " + game.bestTime + "s\n"));
	}

	@Test
	public void paintingOver96PercentGivesAFullResult() throws Exception {
		final Main main = launchToTitle();
		final SprayGame game = startRound(main, 16);
		for (int row = 0; row < game.rowCount; row++) {
			game.leftEdges[row] = 0;
			game.rightEdges[row] = game.screenWidth * 96 / 100;
			game.rowSeen[row] = true;
		}
		// With each row painted up to 96 percent of the screen width, the round is expected to
		// still be running. More than 96 percent is needed.
		sleep(300);
		assertEquals(40, game.state);
		for (int row = 0; row < game.rowCount; row++) game.rightEdges[row] = game.screenWidth - 1;
		waitForDrawn(main, 50);
		// Painting every row to the last pixel is expected to give a result of exactly 100
		// percent.
		assertEquals(100, game.bestScore);
		assertTrue(messages(main).startsWith("CONGRATULATIONS!\nWell done!\nYour result:\n100% "));
	}

	@Test
	public void theResultGoesToTheTop5AndAKeyBackToTheTitle() throws Exception {
		final Main main = launchToTitle();
		final SprayGame game = startRound(main, 32);
		game.startTime -= 20000;
		// FIRE is pressed until the game-over screen gives way to the top-5 table, state 60, which
		// records the result.
		pressUntil(main, Canvas.FIRE, new Condition() { public boolean holds() { return game.lastDrawnState == 60; } });
		int[] table = new int[15];
		// Difficulty 32 is stored as class 3 and shown as "hard". The other four rows stay zero.
		table[0] = 3;
		table[1] = game.bestScore;
		table[2] = game.bestTime;
		assertArrayEquals(table, readScores());
		assertEquals("TOP 5\n1. hard " + game.bestScore + "% " + game.bestTime + "s\n2. ---------------\n"
				+ "3. ---------------\n4. ---------------\n5. ---------------\n", messages(main));
		// The next FIRE on the table goes back to the title, state 20.
		pressUntil(main, Canvas.FIRE, new Condition() { public boolean holds() { return game.lastDrawnState == 20; } });

		// the command shows the table again and stores nothing new
		command(main, main.top5Command);
		waitForDrawn(main, 60);
		// Showing the table through the command leaves the stored record unchanged.
		assertArrayEquals(table, readScores());
	}

	@Test
	public void theTop5KeepsTheBestFiveByResultClassAndTime() throws Exception {
		Main main = launchToTitle();
		// The stored table holds five rows: class, percent, seconds. Class 1 is difficulty 8, 2 is
		// 16 and 3 is 32, as the scores below show.
		writeScores(new int[] {3, 90, 10, 2, 80, 5, 1, 80, 5, 2, 50, 30, 1, 40, 20});
		// same %, same class, shorter time: above, the last row drops out
		score(main, 16, 80, 3);
		assertArrayEquals(new int[] {3, 90, 10, 2, 80, 3, 2, 80, 5, 1, 80, 5, 2, 50, 30}, readScores());
		// same %, harder class, longer time: above
		score(main, 32, 80, 9);
		assertArrayEquals(new int[] {3, 90, 10, 3, 80, 9, 2, 80, 3, 2, 80, 5, 1, 80, 5}, readScores());
		// higher %, easier class: on top
		score(main, 8, 95, 60);
		assertArrayEquals(new int[] {1, 95, 60, 3, 90, 10, 3, 80, 9, 2, 80, 3, 2, 80, 5}, readScores());
		// lower than all: left out
		score(main, 32, 70, 1);
		assertArrayEquals(new int[] {1, 95, 60, 3, 90, 10, 3, 80, 9, 2, 80, 3, 2, 80, 5}, readScores());
	}

	/** Ends a round with the given result and lets the game record it. */
	static void score(Main main, int difficulty, int percent, int seconds) {
		final SprayGame game = main.gameLoop;
		// Waiting for the title first makes sure the previous result has been handled before the
		// fields are changed.
		waitForDrawn(main, 20);
		game.difficulty = difficulty;
		game.bestScore = percent;
		game.bestTime = seconds;
		game.endMessage = "DEMO VERSION!";
		// Setting state 60 directly makes the loop record and show the given result without
		// playing a round.
		game.state = 60;
		waitForDrawn(main, 60);
		// Clearing lastDrawnState makes the next wait for state 20 wait for a fresh title draw,
		// not an old one.
		game.lastDrawnState = 0;
		game.state = 20;
	}

	static int[] readScores() throws Exception {
		// Passing false means the store must already exist, and exactly one record is expected in
		// it.
		RecordStore store = RecordStore.openRecordStore("AbGrHiSo", false);
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		assertEquals(1, records.numRecords());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
		// The record has already been copied into a byte array, so the store can be closed before
		// the ints are read.
		store.closeRecordStore();
		int[] table = new int[15];
		for (int i = 0; i < 15; i++) table[i] = in.readInt();
		return table;
	}

	static void writeScores(int[] table) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 15; i++) out.writeInt(table[i]);
		// The table is added as a new record, so this is meant for a store that does not yet hold
		// one. readScores expects exactly one record.
		RecordStore store = RecordStore.openRecordStore("AbGrHiSo", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}

}
