/*
 * Walks the main menu and the Options submenu with key presses through GameHarness, reading
 * GameScreen's static fields after each step. The tests share one MIDlet and run in name order, a_
 * to f_; c_ relies on the menu tune that a_ checks still playing, so it can see Sound off stop it.
 * item, select, toRoot and openOptions move by item ids, not row numbers, so hidden or greyed rows
 * do not shift the tests. Where a test patches strings or configValues, it puts the old value back
 * in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus, tried through the running MIDlet as a new user would, from the main menu
 * (node 0). One MIDlet serves every test here; each test starts and ends at the main menu.
 * Items (data): node 0 = 0 single, 1 multi, 2 options, 3 help, 4 about, 26 reset records,
 * 10 delete data, 28 ending (hidden), 29 ending locked, 5 exit; node 1 (options) = 17 sound,
 * 6 volume, 8 vibration, 9 backlight, 13 back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Item ids in node 0; select finds their rows.
     */
    private static final int OPTIONS = 2, HELP = 3, ABOUT = 4, RESET_RECORDS = 26, EXIT = 5;
    /**
     * Item ids in node 1, the Options submenu.
     */
    private static final int SOUND = 17, VOLUME = 6, VIBRATION = 8, BACKLIGHT = 9;

    @BeforeClass
    public static void startAtTheMainMenu() {
        GameHarness.start();
        GameHarness.toMainMenu();
    }

    @Test
    public void a_soundOnAtThePromptHandsTheMenuTuneToTheMidiPlayerEvenWithNoSoundDevice() {
        // The intro was skipped at once (toMainMenu), while its jingle was still within its length.
        assertEquals("the menu tune (entry 1) is the current MIDI", 1, GameScreen.currentMidi);
        // The player field is read through the harness; a non-null, started Player shows the menu
        // tune reached MMAPI.
        Player player = (Player) GameHarness.get("player");
        assertNotNull("Manager.createPlayer gave a player", player);
        assertEquals("and it was started", Player.STARTED, player.getState());
        assertTrue("the game runs on", GameScreen.gameThread.isAlive());
    }

    @Test
    public void b_upDownSkipGreyedAndHiddenItemsWrapAndBackLeavesASubmenuOrAsksToExit() {
        // Node 0 has ten items but only nine rows, since item 28 is hidden; the loop confirms its
        // id is absent from listItemIds.
        assertEquals("item 28 (state 2) is not listed", 9, GameScreen.listRowCount);
        for (int row = 0; row < GameScreen.listRowCount; row++) {
            assertTrue(GameScreen.listItemIds[row] != 28);
        }
        select(OPTIONS);
        // Setting the entry at 459 + item * 4 + 2 to 1 greys Help; the old value goes back in
        // finally so later tests can still reach Help.
        short saved = GameScreen.configValues[459 + HELP * 4 + 2];
        GameScreen.configValues[459 + HELP * 4 + 2] = 1; // Help greyed
        try {
            GameHarness.press(GameHarness.DOWN);
            assertEquals("down skips the greyed Help", ABOUT, item());
            GameHarness.press(GameHarness.UP);
            assertEquals("up skips it too", OPTIONS, item());
        } finally {
            GameScreen.configValues[459 + HELP * 4 + 2] = saved;
        }
        select(0);
        // From the first row UP wraps to the last listed row, which is Exit.
        GameHarness.press(GameHarness.UP);
        assertEquals("up from the first row wraps to Exit", EXIT, item());
        GameHarness.press(GameHarness.DOWN);
        assertEquals("down from the last row wraps to the first", 0, item());

        select(OPTIONS);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("right does not open a submenu", 0, GameHarness.node());
        GameHarness.press(GameHarness.FIRE);
        assertEquals("OK opens Options", 1, GameHarness.node());
        // The test waits until pixel (180, 180) differs from (20, 180), taken as the submenu's
        // corner picture being drawn, before pressing BACK.
        GameHarness.waitFor("a submenu's corner picture (frame 139)", () -> GameHarness.pixel(180, 180) != GameHarness.pixel(20, 180));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals("BACK leaves it", 0, GameHarness.node());
        assertEquals("onto the row it came from", OPTIONS, item());

        // BACK at node 0 opens the exit dialog instead of leaving; the second BACK cancels it so
        // the MIDlet keeps running for the later tests.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("BACK at the root asks first", GameScreen.inDialog);
        assertEquals("about item 5", EXIT, GameScreen.dialogIndex);
        assertEquals("Exit?", GameScreen.dialogText);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertFalse("BACK cancels", GameScreen.inDialog);
        assertNotNull("the MIDlet runs on", MainMidlet.canvas);
        assertEquals(0, GameHarness.node());
    }

    @Test
    public void c_optionsToggleAndStepTheirValues() {
        // openOptions reopens node 1 only when the menu has left it, so toggles in a row stay in
        // the submenu.
        openOptions(VIBRATION);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("vibration off", 0, GameScreen.options[1]);
        openOptions(BACKLIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("backlight off", 0, GameScreen.options[2]);

        assertNotNull("the menu tune plays", GameHarness.get("player"));
        openOptions(SOUND);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("Sound toggles off", 0, GameScreen.options[0]);
        assertNull("which stops the tune", GameHarness.get("player"));

        openOptions(VOLUME);
        // RIGHT steps the volume from 40 to 48; playMenuMusic is then called to put a player back,
        // so the next step can be seen stopping it.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("right steps the volume up by 8", 48, GameScreen.options[3]);
        assertEquals("a volume above 0 is sound on", 1, GameScreen.options[0]);
        GameHarness.call("playMenuMusic");
        assertNotNull(GameHarness.get("player"));
        openOptions(VOLUME);
        // OK on the volume row toggles instead of stepping: 48 goes to 0 and stops the tune, then
        // 0 goes to 64.
        GameHarness.press(GameHarness.FIRE);
        assertEquals("OK on a set volume turns it to 0", 0, GameScreen.options[3]);
        assertEquals("which is sound off", 0, GameScreen.options[0]);
        assertNull("and the tune stops", GameHarness.get("player"));
        openOptions(VOLUME);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("OK on 0 gives 64", 64, GameScreen.options[3]);
        assertEquals("and sound is on again", 1, GameScreen.options[0]);
        toRoot();
    }

    @Test
    public void d_anInfoPageLaysItsTextOutAndScrollsAPageAtATime() {
        // The About text is swapped for 40 short lines so it surely runs past one page, and
        // restored in finally.
        String saved = GameScreen.strings[143];
        StringBuilder text = new StringBuilder();
        for (int line = 1; line <= 40; line++) {
            text.append("Line ").append(line).append('\n');
        }
        GameScreen.strings[143] = text.toString();
        try {
            select(ABOUT);
            GameHarness.press(GameHarness.FIRE);
            assertEquals(3, GameHarness.node());
            assertEquals("a text node", 1, GameScreen.nodeLayout);
            assertTrue("node 3 gets strings[141] after a blank line",
                    GameScreen.layoutString.endsWith("\n\n" + GameScreen.strings[141]));
            int page = GameScreen.linesPerPage;
            assertTrue("more than one page", GameScreen.maxTopLine > page);
            assertEquals(0, GameScreen.textScrollLine);
            GameHarness.press(GameHarness.DOWN);
            assertEquals("down turns one page", page, GameScreen.textScrollLine);
            // The loop stops at 10 presses, so a scroll that never reaches maxTopLine fails the
            // assert below instead of hanging.
            for (int k = 0; k < 10 && GameScreen.textScrollLine < GameScreen.maxTopLine; k++) {
                GameHarness.press(GameHarness.DOWN);
            }
            GameHarness.press(GameHarness.DOWN);
            assertEquals("down stops at the last page", GameScreen.maxTopLine, GameScreen.textScrollLine);
            // UP from the last page goes back a full page from maxTopLine, which need not be a
            // multiple of the page size.
            GameHarness.press(GameHarness.UP);
            assertEquals("up turns back one page", GameScreen.maxTopLine - page, GameScreen.textScrollLine);
            GameHarness.press(GameHarness.SOFT_RIGHT);
            assertEquals("BACK leaves", 0, GameHarness.node());
        } finally {
            GameScreen.strings[143] = saved;
        }
    }

    @Test
    public void e_helpHasTwentyPagesThatTurnWithWrapAndScroll() {
        String saved = GameScreen.strings[55];
        // Twenty extra lines on the first help page make it long enough to scroll by one line.
        GameScreen.strings[55] = saved + "\nA\nB\nC\nD\nE\nF\nG\nH\nI\nJ\nK\nL\nM\nN\nO\nP\nQ\nR\nS\nT";
        try {
            select(HELP);
            GameHarness.press(GameHarness.FIRE);
            assertEquals(11, GameHarness.node());
            assertEquals(0, GameScreen.pageIndex);
            // Each page's layout holds its number over 20, then its own string: page n uses
            // strings[54 + n], so page 1 is strings[55], page 2 strings[56] and page 20
            // strings[74].
            assertTrue("page 1 shows 1/20 and its text", GameScreen.layoutString.contains("1/20\n" + GameScreen.strings[55]));
            GameHarness.press(GameHarness.DOWN);
            assertEquals("down scrolls a line", 1, GameScreen.topLine);
            GameHarness.press(GameHarness.UP);
            assertEquals("up scrolls back", 0, GameScreen.topLine);
            GameHarness.press(GameHarness.RIGHT);
            assertEquals(1, GameScreen.pageIndex);
            assertTrue(GameScreen.layoutString.contains("2/20\n" + GameScreen.strings[56]));
            GameHarness.press(GameHarness.LEFT);
            // Two LEFTs from page 2 pass page 1 and wrap to index 19, the last of the 20 pages.
            GameHarness.press(GameHarness.LEFT);
            assertEquals("left from page 1 wraps to 20", 19, GameScreen.pageIndex);
            assertTrue(GameScreen.layoutString.contains("20/20\n" + GameScreen.strings[74]));
            GameHarness.press(GameHarness.RIGHT);
            assertEquals("right from page 20 wraps to 1", 0, GameScreen.pageIndex);
            GameHarness.press(GameHarness.SOFT_RIGHT);
            assertEquals("BACK leaves", 0, GameHarness.node());
            assertNull("and drops the page table", GameScreen.pageTable);
        } finally {
            GameScreen.strings[55] = saved;
        }
    }

    @Test
    public void f_anItemWithParameterOneAsksFirstOkRunsItBackCancels() {
        // A score the defaults do not give is planted in the first record, so the test can tell
        // whether the reset ran.
        GameScreen.accessionRecords[0].score = 12345;
        select(RESET_RECORDS);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameScreen.inDialog);
        assertEquals("strings[5] with the item's label", "Reset records?", GameScreen.dialogText);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertFalse("BACK closes the dialog", GameScreen.inDialog);
        assertEquals("without running the item", 12345, GameScreen.accessionRecords[0].score);
        // The first FIRE reopens the dialog and the second confirms it; the dialog closes only
        // later, so the test waits for it.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the dialog to close", () -> !GameScreen.inDialog);
        assertTrue("OK ran it: the records are back to their defaults", GameScreen.accessionRecords[0].score != 12345);
        assertEquals(0, GameHarness.node());
    }

    /** The item on the selected row of the current list node. */
    private static int item() {
        return GameScreen.listItemIds[GameScreen.listSelection];
    }

    /** Moves the selection down to the given item of the current list node. */
    private static void select(int item) {
        // At most listRowCount + 1 presses cover a full wrap of the list, so an item that is not
        // listed ends the loop and fails the assert instead of spinning.
        for (int k = 0; k <= GameScreen.listRowCount && item() != item; k++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals("selected item", item, item());
    }

    private static void toRoot() {
        // The depth is checked before each press because BACK at depth 0 opens the exit dialog.
        while (GameScreen.menuDepth > 0) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
    }

    /** Opens Options from wherever the menu is (a change may rebuild the menu) and selects item. */
    private static void openOptions(int item) {
        if (GameHarness.node() != 1) {
            toRoot();
            select(OPTIONS);
            GameHarness.press(GameHarness.FIRE);
            assertEquals(1, GameHarness.node());
        }
        select(item);
    }
}
