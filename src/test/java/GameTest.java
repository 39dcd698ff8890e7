/*
 * Runs the MIDlet in the headless emulator under JUnit, presses keys on the menu canvas and the
 * puzzle screen, and checks the static state that GameContext, GameScreen and GameCanvas share.
 * Before each test the file record stores are wiped, the HTTP proxy is pointed at a loopback port,
 * start() resets the statics and waits for the main menu, and standard output is captured. Helpers
 * complete pictures, whole games and the name entry, so tests reach best times and the score
 * server in a few steps. Sounds and vibration are checked through the lines they print, and the
 * score tests start a loopback HttpServer and aim the proxy port at it.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts the MIDlet in the emulator, with no window and empty record stores, and
 * presses keys as a player does: 2/4/5/6/8 are 50/52/53/54/56, the soft keys -6 and -7.
 */
public class GameTest {

	/**
	 * The emulator's "--rms file" option keeps this suite's record stores here, and A.rs appears
	 * once the settings store is created.
	 */
	static final File STORES = new File(System.getProperty("user.home"), ".microemulator/suite-null");

	/**
	 * Kept so quit() can restore the console after the test has captured output.
	 */
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private GameCanvas canvas;

	@Before
	public void startOnNewPhone() throws Exception {
		// Deleting every store makes each test start as on a new phone, with no settings, no saved
		// game and the default best times.
		if (STORES.exists()) {
			for (File store : STORES.listFiles()) {
				store.delete();
			}
		}
		// Nothing answers here, so no test reaches out for the score server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		// This is reset before every test, because the server tests change it and system
		// properties outlive a test in the same JVM.
		System.setProperty("http.proxyPort", "9");
		start();
		// Capturing starts after start(), so printed holds only what the test itself triggers.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void quit() {
		System.setOut(stdout);
		// exitEndsMidlet has already destroyed the MIDlet, and then its context is null, so
		// quitting again is skipped.
		if (MIDletBridge.getMIDletContext(GameContext.instance) != null) {
			GameContext.quitApp();
		}
	}

	/** Starts the MIDlet as the emulator does and waits for the main menu. */
	void start() throws Exception {
		// These statics outlive a MIDlet in the same JVM, so each start returns them to the values
		// a fresh process has.
		GameContext.difficulty = 0;
		GameContext.level = 0;
		GameContext.savedTime = 0;
		GameContext.gameRestored = false;
		GameCanvas.bestTimesDifficulty = 0;
		GameCanvas.screen = 0;
		// The old instance lets the wait below tell when startApp of the new MIDlet has set
		// instance.
		GameContext old = GameContext.instance;
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "GameContext" });
		// This polls up to 500 times at 20 ms, about ten seconds, and the assertion that follows
		// reports a timeout.
		for (int i = 0; i < 500 && (GameContext.instance == old || GameCanvas.screen != GameCanvas.stateMainMenu); ++i) {
			Thread.sleep(20);
		}
		assertEquals(GameCanvas.stateMainMenu, GameCanvas.screen);
		canvas = GameContext.canvas;
		assertSame(canvas, shown(GameCanvas.class));
	}

	void restart() throws Exception {
		// destroyApp saves the game state, so start() then reads the stores as a restarted phone
		// would.
		GameContext.quitApp();
		start();
	}

	/** What the display shows once it is of the type, or after five seconds. */
	static Displayable shown(Class type) throws InterruptedException {
		Display display = Display.getDisplay(GameContext.instance);
		// 250 steps of 20 ms make the five seconds, and whatever is current is returned even if it
		// has the wrong type, so the callers' casts or asserts fail.
		for (int i = 0; i < 250 && !type.isInstance(display.getCurrent()); ++i) {
			Thread.sleep(20);
		}
		return display.getCurrent();
	}

	void keys(int... keyCodes) {
		for (int keyCode : keyCodes) {
			// keyPressed is called directly on the test thread instead of going through the
			// emulator's event queue.
			canvas.keyPressed(keyCode);
		}
	}

	/** Menu "new game" from the start's "new game". */
	GameScreen newGame() throws Exception {
		keys(53);
		assertSame(GameContext.gameScreen, shown(GameScreen.class));
		return GameContext.gameScreen;
	}

	/** Sets the puzzle one move from done, then key 2 moves the last piece up into place. */
	static void finishPicture(GameScreen game) {
		// On 3x3 the gap is cell 8, and move(1) takes col 8%3-0=2, row 8/3-1=1, so piece 5 drops
		// into cell 8 and the gap becomes 5; key 50 then gives row 5/3+1=2, the piece moves back,
		// the grid is solved and levelDone runs.
		for (int i = 0; i < game.pieces.length; ++i) {
			game.pieces[i] = i;
		}
		game.gap = game.pieces.length - 1;
		game.move(1);
		game.keyPressed(50);
	}

	/** Plays all three pictures, the last one done at the given time. */
	static GameScreen finishGame(GameScreen game, int seconds) {
		finishPicture(game);
		finishPicture(game);
		// It is set before the last picture so levelDone compares this time, since the first two
		// pictures take the level from 1 to 3.
		GameScreen.elapsedTime = seconds;
		finishPicture(game);
		return game;
	}

	TextBox nameEntry(GameScreen game, String name) throws Exception {
		TextBox box = (TextBox) shown(TextBox.class);
		box.setString(name);
		// commandAction reads only the box's text, so the command may be null.
		game.commandAction(null, box);
		return box;
	}

	@Test
	public void startReadsStoresAndShowsMenu() {
		// Entry 0, continue, is skipped while no game is saved.
		assertEquals(1, GameCanvas.menuIndex);
		assertFalse(GameContext.hasSavedGame);
		assertEquals(5, canvas.normalTimes.size());
		assertEquals(300, canvas.getScoreTime(0, 2));
		// No settings store yet: sounds off, vibration on, and the store is created.
		assertFalse(GameCanvas.soundsOn);
		assertTrue(GameCanvas.vibrationOn);
		assertTrue(new File(STORES, "A.rs").exists());
	}

	@Test
	public void menuWrapsAndSkipsContinueWithoutSavedGame() {
		// Without a saved game, left from 1 wraps to 5 and right from 5 back to 1; once
		// hasSavedGame is set, entry 0 is reached both ways.
		keys(52);
		assertEquals(5, GameCanvas.menuIndex);
		keys(54);
		assertEquals(1, GameCanvas.menuIndex);
		GameContext.hasSavedGame = true;
		keys(52);
		assertEquals(0, GameCanvas.menuIndex);
		keys(52);
		assertEquals(5, GameCanvas.menuIndex);
		keys(54);
		assertEquals(0, GameCanvas.menuIndex);
	}

	@Test
	public void newGameMovesPiecesCountsTimeAndMovesOnToNextPicture() throws Exception {
		GameScreen game = newGame();
		assertEquals(0, GameScreen.state);
		assertEquals(1, GameContext.level);
		assertEquals(9, game.pieces.length);
		assertFalse(game.isSolved());
		int gap = game.gap;
		// In the top row key 2 pulls the piece below up, and elsewhere key 8 pulls the piece above
		// down, so gap 1 becomes 4 and gap 7 becomes 4.
		game.keyPressed(gap < 3 ? 50 : 56);
		assertEquals(gap < 3 ? gap + 3 : gap - 3, game.gap);
		// This waits past the timer's first tick at 1000 ms.
		Thread.sleep(1300);
		assertTrue(GameScreen.elapsedTime >= 1);
		finishPicture(game);
		assertEquals(2, GameContext.level);
		// startLevel reshuffles until the grid is unsolved.
		assertFalse(game.isSolved());
	}

	@Test
	public void gridFollowsDifficultyAndMovesOnlyIntoTheGap() throws Exception {
		GameContext.difficulty = 2;
		GameScreen game = newGame();
		assertEquals(25, game.pieces.length);
		// This makes the corner the gap; neither up nor left finds a piece beyond the edge, and
		// right takes col 4-1=3, so the piece from cell 23 slides over.
		game.gap = 24;
		game.pieces[24] = 24;
		assertFalse(game.move(0));
		assertFalse(game.move(2));
		assertTrue(game.move(3));
		assertEquals(23, game.gap);
	}

	@Test
	public void fireShowsWholePictureAndBack() throws Exception {
		GameScreen game = newGame();
		int[] before = game.pieces.clone();
		game.keyPressed(53);
		assertEquals(1, GameScreen.state);
		// While the whole picture shows (state 1), direction keys move nothing.
		game.keyPressed(50);
		game.keyPressed(52);
		assertArrayEquals(before, game.pieces);
		game.keyPressed(53);
		assertEquals(0, GameScreen.state);
	}

	@Test
	public void softKeyLeavesAndContinueShowsSameGame() throws Exception {
		GameScreen game = newGame();
		game.keyPressed(53);
		game.keyPressed(-7);
		assertSame(canvas, shown(GameCanvas.class));
		assertTrue(GameContext.hasSavedGame);
		// With a game saved, left from 1 reaches continue.
		keys(52, 53);
		assertSame(game, shown(GameScreen.class));
		assertEquals(0, GameScreen.state);
	}

	@Test
	public void savedGameContinuesAfterRestart() throws Exception {
		GameScreen game = newGame();
		finishPicture(game);
		// This is set after level 2 begins, so the restart must bring back both the level and the
		// time from the store.
		GameScreen.elapsedTime = 75;
		game.keyPressed(-6);
		shown(GameCanvas.class);
		restart();
		// After the restart a saved game exists, so the menu opens on continue.
		assertEquals(0, GameCanvas.menuIndex);
		keys(53);
		GameScreen restored = (GameScreen) shown(GameScreen.class);
		assertNotSame(game, restored);
		assertEquals(2, GameContext.level);
		assertEquals(75, GameScreen.elapsedTime);
		restored.keyPressed(-6);
		shown(GameCanvas.class);
		keys(53);
		// A second continue reuses the screen built from the store.
		assertSame(restored, shown(GameScreen.class));
	}

	@Test
	public void qualifyingTimeIsEnteredSavedAndShown() throws Exception {
		GameScreen game = finishGame(newGame(), 420);
		assertFalse(GameContext.hasSavedGame);
		nameEntry(game, "ann");
		assertSame(canvas, shown(GameCanvas.class));
		assertEquals(GameCanvas.stateBestTimes, GameCanvas.screen);
		// A tie goes after the time already listed.
		assertEquals("ann", canvas.getScoreName(2, 0));
		assertEquals(420, canvas.getScoreTime(2, 0));
		// sortAllScores trims the list back to five after the insert.
		assertEquals(5, canvas.normalTimes.size());
		// The restart shows that the entry reached the store.
		restart();
		assertEquals("ann", canvas.getScoreName(2, 0));
	}

	@Test
	public void slowTimeGoesBackToMenu() throws Exception {
		finishGame(newGame(), 901);
		assertSame(canvas, shown(GameCanvas.class));
		assertEquals(GameCanvas.stateMainMenu, GameCanvas.screen);
		// levelDone has cleared the saved game, so the menu highlights entry 1.
		assertEquals(1, GameCanvas.menuIndex);
	}

	@Test
	public void scoreServerAnswerIsShown() throws Exception {
		// Port 0 lets the system choose a free port.
		HttpServer server = ScoreServer.start(0);
		try {
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			nameEntry(finishGame(newGame(), 61), "bob");
			Alert answer = (Alert) shown(Alert.class);
			assertEquals("rank 1", answer.getString());
			// The server runs in this JVM, so its line lands in the captured output.
			assertTrue(printed.toString().contains("score bob 61 s: rank 1"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void scoreAnswerArrivingInPartsIsReadWhole() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The header promises 6 bytes, but only 5 come before a 300 ms pause, so
				// fetchHighScore passes only if it keeps reading until all six arrive.
				exchange.sendResponseHeaders(200, 6);
				OutputStream out = exchange.getResponseBody();
				out.write("rank ".getBytes());
				out.flush();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {}
				out.write('1');
				out.close();
			}
		});
		server.start();
		try {
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			assertEquals("rank 1", GameCanvas.fetchHighScore("bob", 61));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void withoutScoreServerGameGoesOnToBestTimes() throws Exception {
		// Port 9 gives no answer, the thread's IOException is caught, and after a second the best
		// times are still shown with bob first.
		nameEntry(finishGame(newGame(), 61), "bob");
		Thread.sleep(1000);
		assertSame(canvas, Display.getDisplay(GameContext.instance).getCurrent());
		assertEquals(GameCanvas.stateBestTimes, GameCanvas.screen);
		assertEquals("bob", canvas.getScoreName(0, 0));
	}

	@Test
	public void settingsChangeRowsAndSaveAcrossRestart() throws Exception {
		// Right moves to entry 2 and fire opens settings; there difficulty cycles 0, 1, 2, wraps
		// to 0 and left wraps back to 2, and up from row 0 wraps to row 6.
		keys(54, 53);
		assertEquals(GameCanvas.stateSettings, GameCanvas.screen);
		keys(54, 54);
		assertEquals(2, GameContext.difficulty);
		keys(54);
		assertEquals(0, GameContext.difficulty);
		keys(52);
		assertEquals(2, GameContext.difficulty);
		keys(50);
		assertEquals(6, GameCanvas.settingsIndex);
		// The highlight of the last row, "save", lies on the 65 pixel high screen.
		Image screen = Image.createImage(96, 65);
		canvas.paint(screen.getGraphics());
		int[] column = new int[65];
		screen.getRGB(column, 0, 1, 2, 0, 1, 65);
		// Column x 2 at y 55 must carry the highlight colour of row 6.
		assertEquals(GameCanvas.HIGHLIGHT_COLOR, column[55] & 0xffffff);
		keys(56);
		assertEquals(0, GameCanvas.settingsIndex);
		// From row 0 these keys leave vibration off and music at 40 and end on row 3, and then
		// four ups pass rows 2, 1 and 0 to wrap onto row 6, where fire saves.
		keys(56, 53, 56, 56, 52, 52);
		assertFalse(GameCanvas.vibrationOn);
		assertEquals(40, GameCanvas.musicVolume);
		keys(50, 50, 50, 50, 53);
		assertEquals(GameCanvas.stateMainMenu, GameCanvas.screen);
		restart();
		assertFalse(GameCanvas.vibrationOn);
		assertEquals(40, GameCanvas.musicVolume);
	}

	@Test
	public void instructionsWrapAndGoBack() {
		keys(54, 54, 53);
		assertEquals(GameCanvas.stateInstructions, GameCanvas.screen);
		String word = "m";
		// Each word is wider than 43 pixels, so two of them and a space exceed the 86 pixel clip
		// and wrap onto two lines of 12 pixels below y 5.
		while (GameContext.textWidth(word) <= 43) {
			word += "m";
		}
		Graphics graphics = Image.createImage(96, 65).getGraphics();
		graphics.setClip(5, 5, 86, 45);
		assertEquals(5 + 12 + 12, canvas.wrapText(graphics, 5, word + " " + word));
		keys(-7);
		assertEquals(GameCanvas.stateMainMenu, GameCanvas.screen);
	}

	@Test
	public void bestTimesSwitchLevelsAndGoBack() {
		// Left twice from 1 goes to 5 and then 4, the best times entry.
		keys(52, 52, 53);
		assertEquals(GameCanvas.stateBestTimes, GameCanvas.screen);
		keys(54, 54);
		assertEquals(2, GameCanvas.bestTimesDifficulty);
		keys(54);
		assertEquals(0, GameCanvas.bestTimesDifficulty);
		keys(52);
		assertEquals(2, GameCanvas.bestTimesDifficulty);
		keys(53);
		assertEquals(GameCanvas.stateMainMenu, GameCanvas.screen);
	}

	@Test
	public void exitEndsMidlet() {
		// Left from 1 wraps to 5, exit.
		keys(52, 53);
		assertNull(MIDletBridge.getMIDletContext(GameContext.instance));
	}

	@Test
	public void soundsAndVibrationFollowSettings() throws Exception {
		GameCanvas.soundsOn = true;
		GameCanvas.soundVolume = 55;
		GameScreen game = newGame();
		// The move's hit sound prints a line as the settings set above allow.
		game.keyPressed(game.gap < 3 ? 50 : 56);
		assertTrue(printed.toString().contains("gain 60, loop 1"));
		finishPicture(game);
		assertTrue(printed.toString().contains("vibra"));
		GameCanvas.vibrationOn = false;
		printed.reset();
		finishPicture(game);
		// With vibration off, finishing a picture prints no vibra line.
		assertFalse(printed.toString().contains("vibra"));
		game.keyPressed(-6);
		shown(GameCanvas.class);
		Thread.sleep(200);
		assertTrue(printed.toString().contains("loop 0"));
	}

	@Test
	public void spriteFramesAndOverlaps() {
		SpriteAnimation left = new SpriteAnimation(GameContext.loadImage("/a.png"), 8, 9);
		SpriteAnimation right = new SpriteAnimation(GameContext.loadImage("/a.png"), 8, 9);
		left.nextFrame();
		assertEquals(1, left.getFrameIndex());
		left.nextFrame();
		assertEquals(0, left.getFrameIndex());
		left.setBoundsSize(8, 9);
		right.setBoundsSize(8, 9);
		// Boxes 8 wide end before left+8, so x 4 covers up to 12: at 11 the boxes overlap, and at
		// 12 they only touch, which Rect.intersects does not count.
		left.setPosition(4, 57);
		right.setPosition(11, 57);
		assertTrue(left.overlaps(right));
		right.setPosition(12, 57);
		assertFalse(left.overlaps(right));
		Graphics graphics = Image.createImage(96, 65).getGraphics();
		left.drawFrame(graphics);
		// drawFrame must leave the clip at the full 96 pixel width.
		assertEquals(96, graphics.getClipWidth());
	}

	static byte[] record(int value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// writeInt gives four big-endian bytes, the form of a stored score record.
		new DataOutputStream(bytes).writeInt(value);
		return bytes.toByteArray();
	}

	@Test
	public void recordsCompareLargerFirst() throws Exception {
		// The larger value sorts first, so compare gives -1 when the first record is larger.
		assertEquals(-1, canvas.compare(record(5), record(3)));
		assertEquals(1, canvas.compare(record(3), record(5)));
		assertEquals(0, canvas.compare(record(0), new byte[1]));
	}

	@Test
	public void scoresSortFastestFirstKeepFiveAndQualifyOnTie() {
		Vector times = new Vector();
		Vector names = new Vector();
		int[] seconds = { 900, 300, 600, 720, 420, 500 };
		for (int i = 0; i < seconds.length; ++i) {
			times.addElement(new Integer(seconds[i]));
			names.addElement("p" + seconds[i]);
		}
		// Six entries are sorted fastest first and trimmed to five, so 900 drops out and the names
		// stay paired with their times.
		canvas.sortAndTrimScores(times, names);
		assertEquals("[300, 420, 500, 600, 720]", times.toString());
		assertEquals("[p300, p420, p500, p600, p720]", names.toString());
		// Against the stored difficulty-1 list, 900 qualifies and 901 does not, so a time tying
		// the slowest listed one still qualifies.
		assertTrue(canvas.qualifiesForTop(900, 1));
		assertFalse(canvas.qualifiesForTop(901, 1));
	}
}
