/*
 * Drives the game's MIDlet in a headless emulator. The @BeforeAll hook starts it once, and the
 * ordered tests play on that one running instance, so each test starts from the screen and state
 * the test before it left. Input goes in as device button presses through Phone. Checks read the
 * canvas's private fields by reflection or sample colours from the display image. The piece
 * helpers chain together: play finds a piece's anchor in boardSolution, take lifts the piece from
 * the tray, holdOver steers the hand so the drop outline reads that cell, and dropAt waits for the
 * outline and drops. Orders 17 to 20 build their own SquarePuzzleCanvas objects and call private
 * methods on them directly; test 17 puts back the saved record it alters.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of ../shared/JOBS.md in the order a player meets them, on one running MIDlet, with the
 * rules they rest on beside them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {
    /**
     * Compared with Phone.pixel, which masks off alpha, so they are plain 24-bit RGB. The first
     * three are sampled at the screen centre during state 1; the arrow colours are counted in the
     * right-hand strips by assertArrows.
     */
    private static final int LOGO0 = 0x285ac8, LOGO1 = 0xc83c3c, SPLASH = 0xe6be28;
    private static final int UP_ARROW = 0xff5000, DOWN_ARROW = 0x0078ff;
    /**
     * Zero-based, so it indexes levelCleared and the saved record for level 14, and equals
     * levelIndex while that level is played.
     */
    private static final int LEVEL_14 = 13;

    /** A piece: its solution value, its tray slot, its sprite, and how far drawAt moves it from the hand. */
    private record Piece(int value, int slot, String sprite, int offX, int offY) {
    }

    /**
     * The offsets feed holdOver's hand arithmetic. BLOCK's value 6 is handled by the default
     * branch of place.
     */
    private static final Piece BLOCK = new Piece(6, 0, "blockPiece", 21, 5);
    private static final Piece BAR = new Piece(5, 1, "barPiece", 34, 0);
    /**
     * Listed in tray-slot order 0 to 4, so j8 plays BLOCK first and can check the cheer after the
     * first drop.
     */
    private static final Piece[] PIECES = {BLOCK, BAR, new Piece(4, 2, "stepPiece", 21, 10),
        new Piece(3, 3, "hookPiece", 15, 10), new Piece(2, 4, "quadPiece", 28, 5)};

    @BeforeAll
    static void startPhone() {
        // Returns only once the canvas is the current displayable, so the first test can read its
        // fields straight away.
        Phone.start();
    }

    @Test
    @Order(1)
    void j1StartShowsLogosSplashAndLoadingThenAsksForMusic() {
        // states keeps each state once per run of equal readings, centre keeps the colours seen at
        // the middle pixel during state 1, and logos keeps the times at which states 1 and 2 were
        // first seen.
        List<Integer> states = new ArrayList<>();
        Set<Integer> centre = new HashSet<>();
        long[] logos = new long[2];
        Phone.waitFor("the music question", () -> {
            int state = Phone.num("state");
            // Appends only on a change, so polled states 0, 0, 1, 1, 2, 7 become [0, 1, 2, 7].
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
                if (state == 1 || state == 2) {
                    logos[state - 1] = System.currentTimeMillis();
                }
            }
            if (state == 1) {
                centre.add(Phone.pixel(88, 104));
            }
            return state == 7;
        }, 20000);
        // Drops a leading state 0 if polling caught one, so the check holds whether or not polling
        // began before state 1.
        states.remove(Integer.valueOf(0));
        assertEquals(List.of(1, 2, 7), states);
        assertTrue(centre.containsAll(List.of(LOGO0, LOGO1, SPLASH)), "seen " + centre);
        // Measured from the first sighting of state 1 to the first sighting of state 2.
        assertTrue(logos[1] - logos[0] >= 4000, "logos and splash took " + (logos[1] - logos[0]) + " ms");
        assertNull(Phone.get("logoImages"));
        Phone.settle();
        // After settle has let a frame paint, countLit counts the non-black pixels in that band.
        assertTrue(countLit(40, 85, 136, 103) > 0, "the question is written in the middle");
    }

    @Test
    @Order(2)
    void j2RightSoftKeyTurnsMusicOnAndPlaysTheMenuTrack() {
        List<String> events = new ArrayList<>();
        // Pressed and released without settling; the player is then polled for up to 3 s.
        Phone.display().keyPressed(Phone.key("SOFT2"));
        Phone.display().keyReleased(Phone.key("SOFT2"));
        Phone.waitFor("a player", () -> Phone.get("player") != null, 3000);
        Player player = (Player) Phone.get("player");
        // Attached after the track has started, so the wait below sees only events from now on,
        // including END_OF_MEDIA when the menu track ends.
        player.addPlayerListener((p, event, data) -> events.add(event));
        assertEquals(Player.STARTED, player.getState());
        assertEquals(1, Phone.num("currentTrack"));
        assertEquals(-1, Phone.num("loopCounter"));
        assertTrue((Boolean) Phone.get("musicOn"));
        assertEquals(3, Phone.num("state"));
        Phone.waitFor("the end of au1", () -> events.contains(PlayerListener.END_OF_MEDIA), 5000);
    }

    @Test
    @Order(3)
    void j3IntroParticlesFlyOutThenPanelEllipseAndTitle() {
        List<Integer> states = new ArrayList<>();
        Phone.waitFor("the title", () -> {
            // Read inside one event-thread call, so state, frame count, particle count and both
            // coordinate arrays come from the same frame. The arrays are cloned so the check is
            // not disturbed by later frames.
            int[][] seen = new int[3][];
            Phone.onEventThread(() -> {
                seen[0] = new int[] {Phone.num("state"), Phone.num("frameCount"), Phone.num("particleCount")};
                seen[1] = ((int[]) Phone.get("particleX")).clone();
                seen[2] = ((int[]) Phone.get("particleY")).clone();
            });
            int state = seen[0][0];
            // && binds tighter than ||: the check runs in state 3 from frame 9 on, and in every
            // state-6 frame.
            if (state == 3 && seen[0][1] >= 9 || state == 6) {
                int atBox = 0;
                // Runs to particleCount inclusive, so count + 1 entries are examined.
                for (int i = 0; i <= seen[0][2]; i++) {
                    atBox += seen[1][i] == 88 && seen[2][i] == 84 ? 1 : 0;
                }
                assertTrue(atBox <= 1, atBox + " particles sit at the box, only the newest should");
            }
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
            return state == 4;
        }, 20000);
        // The states must come in exactly this order, with no others.
        assertEquals(List.of(3, 6, 4), states);
        assertEquals(0, Phone.num("panelOffset"));
    }

    /**
     * Runs last, on its own canvas built with a null argument, so the shared game is untouched.
     */
    @Test
    @Order(20)
    void introParticlesGetAKindOf0To13AndOneThatLeavesIsDroppedWhileTheRestMoveOn() {
        SquarePuzzleCanvas intro = new SquarePuzzleCanvas(null);
        for (int i = 0; i < 21; i++) {
            Phone.call(intro, "spawnParticle");
        }
        for (byte kind : (byte[]) Phone.get(intro, "particleKind")) {
            assertTrue(kind >= 0 && kind <= 13, "kind " + kind);
        }
        // The canvas gets its images before drawParticles is called on it below.
        Phone.call(intro, "loadImages");
        int[] x = new int[21], y = new int[21];
        byte[] kind = new byte[21];
        // Right, off the screen to the left, and down.
        x[0] = 88; y[0] = 84; kind[0] = 1;
        x[1] = -8; y[1] = 84; kind[1] = 5;
        x[2] = 88; y[2] = 84; kind[2] = 3;
        Phone.set(intro, "particleX", x);
        Phone.set(intro, "particleY", y);
        Phone.set(intro, "particleKind", kind);
        // With particleCount 2, entries 0 to 2 are examined, as the loop in j3 treats the count.
        // In the trace, entry 0 (kind 1) moves right from 88 to 100. Entry 1 leaves the screen and
        // is dropped. Entry 2 moves down from 84 to 96 and takes slot 1, while slot 2 keeps 88,84.
        // The count stays 2.
        Phone.set(intro, "particleCount", 2);
        // Drawn onto a separate 176x208 image, so nothing reaches the display.
        Phone.call(intro, "drawParticles", javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
        assertEquals(2, Phone.num(intro, "particleCount"));
        assertArrayEquals(new int[] {100, 88, 88}, Arrays.copyOf(x, 3));
        assertArrayEquals(new int[] {84, 96, 84}, Arrays.copyOf(y, 3));
    }

    @Test
    @Order(4)
    void j4AnyKeyOnTheTitleLoadsTheGameAndShowsTheMenu() {
        // The title (state 4 from j3) takes any key.
        Phone.press("5");
        assertEquals(5, Phone.num("state"));
        assertEquals(0, Phone.num("menuSel"));
        assertNotNull(Phone.get("tileImages"));
        // A non-zero offset for the last of the 54 levels shows all offsets were read. The
        // all-zero flags show a store with nothing cleared yet.
        assertTrue(((int[]) Phone.get("skipOffsets"))[53] > 0);
        assertArrayEquals(new byte[54], (byte[]) Phone.get("levelCleared"));
    }

    @Test
    @Order(5)
    void j5MenuHandWrapsAndTheMusicEntryToggles() {
        // DOWN from selection 0 gives 1, 2, 3, then wraps to 0.
        int[] expected = {1, 2, 3, 0};
        for (int sel : expected) {
            Phone.press("DOWN");
            assertEquals(sel, Phone.num("menuSel"));
        }
        // Key 2 from 0 wraps up to 3. In the next line, 8 goes down from 3 to 0, and two UPs go to
        // 3 and then 2.
        Phone.press("2");
        assertEquals(3, Phone.num("menuSel"));
        Phone.press("8", "UP", "UP");
        assertEquals(2, Phone.num("menuSel"));
        // Selection 2 is the music entry: SOFT2 turns music off and SELECT turns it back on, both
        // without leaving the menu.
        Phone.press("SOFT2");
        assertFalse((Boolean) Phone.get("musicOn"));
        Phone.press("SELECT");
        assertTrue((Boolean) Phone.get("musicOn"));
        assertEquals(5, Phone.num("state"));
    }

    @Test
    @Order(6)
    void j6HelpTurnsPagesAndLeftSoftKeyReturnsToTheMenu() {
        // Key 2 moves the selection from 2 to 1, whose entry opens help (state 8).
        Phone.press("2", "SELECT");
        assertEquals(8, Phone.num("state"));
        Phone.press("8");
        assertEquals(1, Phone.num("pageIndex"));
        Phone.press("SOFT1");
        assertEquals(5, Phone.num("state"));
        assertEquals(0, Phone.num("pageIndex"));
    }

    @Test
    @Order(7)
    void helpPagesStopAtBothEndsWithArrowsTowardsTheRest() {
        // menuSel is still 1 from j6, so SELECT reopens help at page 0.
        Phone.press("SELECT");
        int last = Phone.num("lastPage");
        assertTrue(last >= 1);
        Phone.press("UP");
        assertEquals(0, Phone.num("pageIndex"));
        assertArrows(false, true);
        // Presses 8 last + 1 times, one more than needed, to show the page stops at lastPage.
        for (int i = 0; i <= last; i++) {
            Phone.press("8");
        }
        assertEquals(last, Phone.num("pageIndex"));
        assertArrows(true, false);
        // Leaves help so that j7 starts from the menu.
        Phone.press("SOFT1");
    }

    private static void assertArrows(boolean up, boolean down) {
        // Settles first so the counted pixels belong to a frame drawn after the last key.
        Phone.settle();
        assertEquals(up, countPixels(150, 10, 175, 30, UP_ARROW) > 0, "up arrow");
        assertEquals(down, countPixels(150, 180, 175, 200, DOWN_ARROW) > 0, "down arrow");
    }

    @Test
    @Order(8)
    void j7LevelListScrollsAtTheEdgesSwitchesCategoryAndStartsALevel() {
        // Moves the selection from 1 to 0, where SOFT2 opens the level list (state 30).
        Phone.press("2");
        Phone.press("SOFT2");
        assertEquals(30, Phone.num("state"));
        Phone.hold("DOWN");
        // Holds DOWN until category 0's offset reaches 208 - 342 = -134, the furthest the list
        // scrolls.
        Phone.waitFor("the list's end", () -> offset(0) == 208 - 342, 20000);
        Phone.release("DOWN");
        Phone.settle();
        assertTrue(((Cell[]) Phone.get("listSlots"))[16].shown, "level 13 comes on screen");
        Phone.hold("UP");
        // Scrolling back up, the list stops at offset 31 with the hand at the top.
        Phone.waitFor("the list's top", () -> offset(0) == 31 && Phone.num("cursorY") == 0, 20000);
        Phone.release("UP");
        // With the hand at x 54 to 86, key 5 switches to category 1, whose portrait image is 380
        // pixels high.
        Phone.steer("cursorX", "LEFT", "RIGHT", 54, 86);
        Phone.press("5");
        assertEquals(1, Phone.num("category"));
        assertEquals(380, ((javax.microedition.lcdui.Image) Phone.get("portraitImage")).getHeight());
        startLevel14(0, 164);
        assertEquals(31, Phone.num("state"));
        assertEquals(LEVEL_14, Phone.num("levelIndex"));
    }

    private static int offset(int category) {
        return ((int[]) Phone.get("listOffsets"))[category];
    }

    /** Picks the row of level 14, the first of the second category, with the hand in x lo..hi. */
    private static void startLevel14(int lo, int hi) {
        Phone.steer("cursorY", "UP", "DOWN", 178, 194);
        Phone.steer("cursorX", "LEFT", "RIGHT", lo, hi);
        Phone.press("5");
        Phone.waitFor("level 14", () -> Phone.num("state") == 31, 3000);
    }

    @Test
    @Order(9)
    void j8PlayingALevelByItsSolutionClearsItSavesItAndMarksItInTheList() throws Exception {
        // Cheers are looked up with equals, so any element of tipTexts matches.
        List<String> cheers = Arrays.asList((String[]) Phone.get("tipTexts"));
        for (Piece piece : PIECES) {
            play(piece, 0);
            if (piece == BLOCK) {
                assertTrue(cheers.contains(Phone.get("hintText")), "a cheer after a drop");
            }
        }
        // The win (state 55) comes once the fifth piece fills the board.
        Phone.waitFor("the win", () -> Phone.num("state") == 55, 3000);
        assertTrue(Arrays.asList((String[]) Phone.get("winTexts")).contains(Phone.get("hintText")));
        assertEquals(1, ((byte[]) Phone.get("levelCleared"))[LEVEL_14]);
        // record(null) only reads, so this shows the flag reached the store as well as the field.
        assertEquals(1, record(null)[LEVEL_14]);
        // Key 1 leaves the win screen for the level list.
        Phone.press("1");
        assertEquals(30, Phone.num("state"));
        assertEquals(160, ((Cell[]) Phone.get("listSlots"))[4].x, "a cleared level is picked at the right edge");
    }

    /** The first cell of the piece's value, row by row, in the level's solution. */
    private static int[] anchor(int value) {
        int[][] solution = (int[][]) Phone.get("boardSolution");
        for (int row = 0; row < solution.length; row++) {
            for (int col = 0; col < solution[row].length; col++) {
                if (solution[row][col] == value) {
                    return new int[] {row, col};
                }
            }
        }
        throw new AssertionError("no piece " + value);
    }

    private static Object sprite(Piece piece) {
        return Phone.get(piece.sprite);
    }

    /**
     * The asserts show 1 while held, 0 once dropped on the board, and 2 after key 0 returns it to
     * the tray.
     */
    private static int pieceState(Piece piece) {
        return (Byte) Phone.get(sprite(piece), "state");
    }

    /** Key 0 steps the hand along the tray to the piece's slot, then 5 takes it. */
    private static void take(Piece piece) {
        // Capped at six presses so a slot that is never reached fails the assertion below instead
        // of looping.
        for (int i = 0; i < 6 && Phone.num("selectedSlot") != piece.slot; i++) {
            Phone.press("0");
        }
        Phone.press("5");
        assertEquals(1, pieceState(piece));
    }

    /** Steers the held piece so that drawDropPreview reads (row, col + halves). */
    private static void holdOver(Piece piece, int row, int col, int halves) {
        Object sprite = sprite(piece);
        int shift = 0;
        if (piece.value == 2) {
            int pattern = (Byte) Phone.get(sprite, "pattern");
            shift = pattern == 0 ? 1 : pattern == 2 ? 3 : 0;
        } else if (piece.value != 5 && (Boolean) Phone.get(sprite, "flipped")) {
            shift = piece.value == 4 ? 2 : 1;
        }
        int y = piece.offY + 50 + 10 * row;
        int x = piece.offX + 5 + 13 * (col + halves - shift);
        Phone.steer("cursorY", "UP", "DOWN", y, y + 9);
        Phone.steer("cursorX", "LEFT", "RIGHT", x, x + 12);
    }

    /** Takes the piece, holds it over its solution anchor (or halves units right of it) and drops it there. */
    private static int[] play(Piece piece, int halves) {
        int[] at = anchor(piece.value);
        take(piece);
        holdOver(piece, at[0], at[1], halves);
        dropAt(piece, at[0], at[1]);
        return at;
    }

    private static void dropAt(Piece piece, int row, int col) {
        // Waits up to 2 s for the preview to report the target cell before pressing 5.
        Phone.waitFor("the outline at " + row + "," + col,
                () -> Phone.num("selRow") == row && Phone.num("selCol") == col, 2000);
        Phone.press("5");
        assertEquals(0, pieceState(piece));
    }

    @Test
    @Order(10)
    void aPieceDropsOnlyWhereItsOutlineFitsSnappedToAUnitsLeftHalf() {
        startLevel14(159, 164);
        // A fresh level 14 has 30 empty cells (value 1).
        assertEquals(30, count(board(), 1));
        int[] at = play(BAR, 1);
        assertArrayEquals(at, (int[]) Phone.get("barCell"));
        take(BLOCK);
        // The bar already covers its anchor, so the preview reports no cell (selRow -1). Key 5
        // then leaves the block in hand and the bar's six cells stay on the board.
        holdOver(BLOCK, at[0], at[1], 0);
        Phone.settle();
        assertEquals(-1, Phone.num("selRow"));
        Phone.press("5");
        assertEquals(1, pieceState(BLOCK));
        assertEquals(6, count(board(), 5));
    }

    private static int[][] board() {
        return (int[][]) Phone.get("boardCells");
    }

    private static int count(int[][] board, int value) {
        int n = 0;
        for (int[] row : board) {
            for (int cell : row) {
                n += cell == value ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    @Order(11)
    void keyZeroPutsAHeldPieceBackOrJumpsAlongTheTrayAndFiveLiftsAPlacedPiece() {
        // Continues from test 10 with the block still held: key 0 puts it back into tray slot 0.
        Phone.press("0");
        assertEquals(2, pieceState(BLOCK));
        assertTrue(((Cell[]) Phone.get("pieceSlots"))[0].shown);
        assertEquals(0, Phone.num("selectedSlot"));
        int[] at = anchor(BAR.value);
        // With nothing held, the hand is steered with no sprite offsets to two cells right of the
        // bar's anchor, where 5 lifts the bar. The board returns to 30 empty cells and barCell is
        // cleared to -1.
        Phone.steer("cursorY", "UP", "DOWN", 50 + 10 * at[0], 58 + 10 * at[0]);
        Phone.steer("cursorX", "LEFT", "RIGHT", 5 + 13 * (at[1] + 2), 16 + 13 * (at[1] + 2));
        Phone.press("5");
        assertEquals(1, pieceState(BAR));
        assertEquals(30, count(board(), 1));
        assertEquals(-1, ((int[]) Phone.get("barCell"))[0]);
        Phone.press("0");
        assertEquals(2, pieceState(BAR));
        assertEquals(1, Phone.num("selectedSlot"));
        // With nothing held, key 0 only moves the tray selection, here from slot 1 to slot 2.
        Phone.press("0");
        assertEquals(2, Phone.num("selectedSlot"));
    }

    @Test
    @Order(12)
    void j9InGameMenuRestartEmptiesTheBoardAndResetsTheClock() {
        play(BAR, 0);
        // The in-game menu (state 15) opens with selection 4.
        Phone.press("SOFT1");
        assertEquals(15, Phone.num("state"));
        assertEquals(4, Phone.num("menuSel"));
        Phone.press("8", "SELECT");
        assertEquals(31, Phone.num("state"));
        assertEquals(30, count(board(), 1));
        assertEquals(2, pieceState(BAR));
        // More than 88 s left shows the clock was reset by the restart and not carried over.
        assertTrue(Phone.num("timeLeftMs") > 88000);
    }

    @Test
    @Order(13)
    void hintsComeAt10_20_30And40SecondsAndTheLastRepeatsEvery10() {
        // Hints are compared with ==, so hintText must be the very element of hintTexts.
        String[] hints = (String[]) Phone.get("hintTexts");
        for (int i = 0; i < 4; i++) {
            // Sets the start back 10 s * (i + 1) plus 20 ms, so elapsed time has just passed 10,
            // 20, 30 and then 40 s.
            Phone.set("timerStart", System.currentTimeMillis() - 10000 * (i + 1) - 20);
            int n = i;
            Phone.waitFor("hint " + i, () -> Phone.get("hintText") == hints[n], 1000);
        }
        // Blanking the hint lets the 45 s step show that no hint is set between 40 and 50 s; at 50
        // s hints[3] comes again.
        Phone.set("hintText", "");
        Phone.set("timerStart", System.currentTimeMillis() - 45000);
        Phone.settle();
        assertEquals("", Phone.get("hintText"));
        Phone.set("timerStart", System.currentTimeMillis() - 50000);
        Phone.waitFor("the last hint again", () -> Phone.get("hintText") == hints[3], 1000);
    }

    @Test
    @Order(14)
    void j10RightSoftKeyOrHidingPausesAndRightSoftKeyResumes() {
        SquarePuzzleCanvas game = Phone.game();
        Phone.press("SOFT2");
        assertTrue((Boolean) Phone.get("paused"));
        int clock = Phone.num("timeLeftMs");
        Phone.sleep(300);
        assertEquals(clock, Phone.num("timeLeftMs"));
        // While paused, the pixel at (5, 5) is black.
        assertEquals(0, Phone.pixel(5, 5));
        assertTrue(countLit(40, 100, 136, 115) > 0, "暂停中... is written");
        Phone.press("SOFT2");
        assertFalse((Boolean) Phone.get("paused"));
        // Makes another displayable current, which hides the canvas.
        Phone.display().getDisplay().setCurrent(new Form("call"));
        // Phone.get(String) casts the current displayable to the canvas and would fail while the
        // Form is current, so the saved reference is read instead.
        Phone.waitFor("the game to be hidden", () -> (Boolean) Phone.get(game, "paused"), 3000);
        Phone.display().getDisplay().setCurrent(game);
        Phone.waitFor("the game to come back", () -> Phone.display().getCurrent() == game, 3000);
        // Coming back does not resume; only SOFT2 does.
        assertTrue((Boolean) Phone.get("paused"));
        Phone.press("SOFT2");
        assertFalse((Boolean) Phone.get("paused"));
    }

    @Test
    @Order(15)
    void j8ClockAtZeroLosesWithTheTextForAnEmptyBoardThenAnyKeyReturnsToTheList() {
        // With 300 ms left, the clock runs out within the 3 s wait.
        Phone.set("timeLeftMs", 300);
        Phone.waitFor("the loss", () -> Phone.num("state") == 60, 3000);
        // The board was emptied by the restart in j9, so the loss text is endTexts[0], checked by
        // identity.
        assertSame(((String[]) Phone.get("endTexts"))[0], Phone.get("hintText"));
        assertEquals(0, Phone.num("faceIndex"));
        Phone.press("1");
        assertEquals(30, Phone.num("state"));
    }

    @Test
    @Order(16)
    void j11ProgressSurvivesQuittingAndStartingAgain() throws Exception {
        SquarePuzzleCanvas first = Phone.game();
        startLevel14(159, 164);
        // SOFT1 opens the in-game menu at selection 4; UP and SELECT return to the main menu
        // (state 5).
        Phone.press("SOFT1", "UP", "SELECT");
        assertEquals(5, Phone.num("state"));
        Phone.press("UP", "SELECT");
        // Read through the saved canvas, since the current displayable may no longer be a
        // SquarePuzzleCanvas.
        Phone.waitFor("the game to end", () -> (Boolean) Phone.get(first, "finished")
                && Phone.display() != null && Phone.display().getCurrent() != first, 5000);
        Phone.startAgain();
        assertNotEquals(first, Phone.game());
        Phone.waitFor("the music question", () -> Phone.num("state") == 7, 20000);
        // SOFT1 at the music question leaves music off, so the player is not started.
        Phone.press("SOFT1");
        assertFalse((Boolean) Phone.get("musicOn"));
        assertNotEquals(Player.STARTED, ((Player) Phone.get("player")).getState());
        // The asterisk skips straight to the title (state 4).
        Phone.press("ASTERISK");
        assertEquals(4, Phone.num("state"));
        Phone.press("5");
        assertEquals(5, Phone.num("state"));
        // Only level 14's flag survives, as j8 saved it.
        byte[] cleared = new byte[54];
        cleared[LEVEL_14] = 1;
        assertArrayEquals(cleared, (byte[]) Phone.get("levelCleared"));
    }

    @Test
    @Order(17)
    void aSavedRecordIsTakenOnlyAs54FlagsOf0Or1() throws Exception {
        SquarePuzzleCanvas game = new SquarePuzzleCanvas(null);
        // Keeps the current record so the finally block can put it back for the tests after this
        // one.
        byte[] saved = record(null);
        try {
            byte[] two = saved.clone();
            two[53] = 2;
            // Rejects a flag of 2 in otherwise good data, and a record one byte short.
            for (byte[] bad : new byte[][] {two, new byte[53]}) {
                record(bad);
                assertFalse((Boolean) Phone.call(game, "loadProgress"));
            }
            record(saved);
            assertTrue((Boolean) Phone.call(game, "loadProgress"));
            assertArrayEquals(saved, (byte[]) Phone.get(game, "levelCleared"));
        } finally {
            record(saved);
        }
    }

    /** Writes record 1 of the game's store when given one; returns it as it stands. */
    private static byte[] record(byte[] flags) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Square", false);
        try {
            if (flags != null) {
                store.setRecord(1, flags, 0, flags.length);
            }
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    @Order(18)
    void everyLevelLoadsA30CellBoardThatItsOwnSolutionFills() throws Exception {
        // One canvas is reused for all 54 levels, with a second one loaded with short skips for
        // comparison.
        SquarePuzzleCanvas game = loaded(0);
        Object shortSkips = loadedWithShortSkips();
        Set<String> boards = new HashSet<>();
        for (int level = 0; level < 54; level++) {
            Phone.call(game, "loadLevel", level);
            int[][] cells = (int[][]) Phone.get(game, "boardCells");
            // Checks the first row's width as the width of the whole board.
            assertTrue(cells.length <= 10 && cells[0].length <= 13, "level " + (level + 1) + " fits the screen");
            assertEquals(30, count(cells, 1), "level " + (level + 1) + " has 30 empty cells");
            boards.add(Arrays.deepToString(cells));
            int n = level;
            // assertTimeoutPreemptively fails the test if a load takes over 5 s, instead of
            // letting it hang.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> Phone.call(shortSkips, "loadLevel", n));
            assertEquals(Arrays.deepToString(cells), Arrays.deepToString((int[][]) Phone.get(shortSkips, "boardCells")),
                    "level " + (level + 1) + " where the stream skips in short steps");
            // The check below reads the array fetched before solving, so it expects the placements
            // to land in that same array.
            solve(game, 5);
            assertEquals(0, count(cells, 1), "level " + (level + 1) + " is filled by its solution");
        }
        // The boards are compared by their deepToString text.
        assertEquals(54, boards.size(), "the boards differ");
    }

    /**
     * The game's canvas as a phone may load it: its resource streams skip at most 100 bytes a
     * call, as InputStream.skip is allowed to. The game's classes are loaded anew beside the
     * phone's.
     */
    private static Object loadedWithShortSkips() throws Exception {
        // Classes with no package are defined anew from the parent's class bytes; packaged
        // classes, including the emulator's and the lcdui ones, are delegated, so both canvases
        // share the platform types.
        ClassLoader parent = GameTest.class.getClassLoader();
        class ShortSkips extends ClassLoader {
            ShortSkips() {
                super(parent);
            }

            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.contains(".")) {
                    return super.loadClass(name, resolve);
                }
                // Returns the class already defined here, since defining the same name twice in
                // one loader throws a LinkageError.
                Class<?> c = findLoadedClass(name);
                if (c != null) {
                    return c;
                }
                try {
                    byte[] code = parent.getResourceAsStream(name + ".class").readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                // Every resource opened through this loader is wrapped; a skip of 250 returns at
                // most 100, so the reader must call it again for the rest.
                return new FilterInputStream(parent.getResourceAsStream(name)) {
                    @Override
                    public long skip(long n) throws IOException {
                        return super.skip(Math.min(n, 100));
                    }
                };
            }
        }
        // Returned as Object because its class is not this test's SquarePuzzleCanvas; Phone works
        // on it by reflection through getClass. The (Object) cast makes null the single
        // constructor argument rather than a null argument array. The first public constructor is
        // assumed to be the one-argument one.
        return loaded(new ShortSkips().loadClass("SquarePuzzleCanvas").getConstructors()[0].newInstance((Object) null), 0);
    }

    private static SquarePuzzleCanvas loaded(int level) {
        return loaded(new SquarePuzzleCanvas(null), level);
    }

    /** Readies a canvas with its images and level offsets on the given level, music off. */
    private static <T> T loaded(T game, int level) {
        Phone.call(game, "loadBoardImages");
        Phone.call(game, "loadSkipOffsets");
        Phone.call(game, "loadLevel", level);
        Phone.set(game, "musicOn", false);
        return game;
    }

    /** Places the first pieces of the solution at their anchors through the game's own place rules. */
    private static void solve(SquarePuzzleCanvas game, int pieces) {
        int[][] solution = (int[][]) Phone.get(game, "boardSolution");
        Set<Integer> done = new HashSet<>();
        for (int row = 0; row < solution.length; row++) {
            for (int col = 0; col < solution[row].length; col++) {
                int value = solution[row][col];
                if (value > 1 && done.size() < pieces && done.add(value)) {
                    assertTrue(place(game, value, row, col), "piece " + value + " fits at " + row + "," + col);
                }
            }
        }
    }

    private static boolean place(SquarePuzzleCanvas game, int value, int row, int col) {
        // Passes each piece's current pattern or flipped flag from its sprite. Value 6 and any
        // other value not listed go to placeBlock.
        switch (value) {
            case 2:
                return (Boolean) Phone.call(game, "placeQuad", true, row, col, Phone.get(Phone.get(game, "quadPiece"), "pattern"));
            case 3:
                return (Boolean) Phone.call(game, "placeHook", true, row, col, Phone.get(Phone.get(game, "hookPiece"), "flipped"));
            case 4:
                return (Boolean) Phone.call(game, "placeStep", true, row, col, Phone.get(Phone.get(game, "stepPiece"), "flipped"));
            case 5:
                return (Boolean) Phone.call(game, "placeBar", true, row, col);
            default:
                return (Boolean) Phone.call(game, "placeBlock", true, row, col, Phone.get(Phone.get(game, "blockPiece"), "flipped"));
        }
    }

    @Test
    @Order(19)
    void theClockAtZeroPicksTheTextByTheEmptyCellsLeft() {
        SquarePuzzleCanvas texts = new SquarePuzzleCanvas(null);
        String[] endTexts = (String[]) Phone.get(texts, "endTexts");
        // Empty cells left after placing the first n pieces of the solution: 24, 12 and 6 lose,
        // 0 still wins.
        int[] pieces = {1, 3, 4, 5};
        Object[] expected = {endTexts[1], endTexts[2], endTexts[3], ((String[]) Phone.get(texts, "winTexts"))[2]};
        int[] states = {60, 60, 60, 55};
        for (int i = 0; i < pieces.length; i++) {
            SquarePuzzleCanvas game = loaded(0);
            solve(game, pieces[i]);
            Phone.call(game, "checkLevelResult", 0);
            assertSame(expected[i], Phone.get(game, "hintText"), pieces[i] + " pieces placed");
            assertEquals(states[i], Phone.num(game, "state"));
        }
    }

    private static int countPixels(int x0, int y0, int x1, int y1, int colour) {
        int[] n = {0};
        // Counts on the event thread so the whole rectangle comes from one frame. Both bounds are
        // inclusive.
        Phone.onEventThread(() -> {
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    n[0] += Phone.pixel(x, y) == colour ? 1 : 0;
                }
            }
        });
        return n[0];
    }

    private static int countLit(int x0, int y0, int x1, int y1) {
        // Area minus black pixels; 40..136 by 85..103 covers 97 * 19 = 1843 pixels.
        return (x1 - x0 + 1) * (y1 - y0 + 1) - countPixels(x0, y0, x1, y1, 0);
    }
}
