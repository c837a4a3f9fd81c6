/*
 * Drives the game's front end from a real start: the timed start screens, the language menu, the
 * main menu and its sub-menus, and the saved progress. Tests start through Game.start or
 * Game.atMainMenu, press keys, and check the canvas's gameState, menuId, menuCursor and menuItems,
 * the painted screen and the saved record. The restart tests stop one game and start another that
 * keeps the record stores, so the second reads what the first wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * The start, the language choice, the menus and the progress kept, driven by the keys.
 */
public class FrontEndTest {
    private Game game;

    @After
    public void stop() throws Exception {
        // exitAsksAndYesSavesAndDestroysTheMidlet sets game to null once the MIDlet has gone, so
        // no stop is called on it.
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void startShowsTheNoticeThenThePromptThenTheLanguages() throws Exception {
        game = Game.start(true);
        Game g = game;
        g.waitFor("the start notice", () -> g.state() == 1, 5);
        assertEquals(5, g.shownText());
        // More than 50 white pixels anywhere on the 176 by 220 screen show the notice text was
        // painted.
        assertTrue(Game.count(g.screen(), 0xFFFFFF, 0, 0, 176, 220) > 50);
        g.waitFor("the prompt", () -> g.state() == 2, 5);
        assertEquals(6, g.shownText());
        g.waitFor("the language menu", () -> g.state() == 4 && g.num("menuId") == 6, 5);
        // The language menu, state 4 and menu 6, has five rows.
        assertEquals(5, g.menu(6).length);
    }

    @Test
    public void aLanguageLoadsItsBankShowsTheSplashesAndWritesTheFirstRecord() throws Exception {
        game = Game.start(true);
        Game g = game;
        g.waitFor("the language menu", () -> g.state() == 4 && g.num("menuId") == 6, 10);
        // DOWN then FIRE chooses the second language row, whose bank the assertions below show to
        // be the French one, suffix f.
        g.press(Game.DOWN, Game.FIRE);
        Set<Integer> seen = new LinkedHashSet<>();
        // The | binds tighter than && and never short-circuits, so seen.add runs on every poll and
        // records each state passed through; the wait ends once menuId is 0 and either the state
        // is 4 or a new state was just added.
        g.waitFor("the main menu", () -> seen.add(g.state()) | g.state() == 4 && g.num("menuId") == 0, 20);
        assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(21, 22, 23, 25)));
        assertEquals("f", g.get("languageSuffix"));
        short[] bank = (short[]) g.get("textOffsets");
        // bank[1] - bank[0] is the length of text 0, which must match the French new-game label,
        // one entry per character.
        assertEquals("Nouvelle partie".length(), bank[1] - bank[0]);
        // Unlocked count, sound on, eight ranks, then the item list {0, 1}.
        assertArrayEquals(new byte[]{1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1}, Game.savedRecord());
    }

    @Test
    public void theMainMenuWrapsAndShowsItsRowsUnderTheBanner() throws Exception {
        game = Game.atMainMenu(0);
        game.press(Game.UP);
        // UP from row 0 wraps to the last row, 4, and DOWN wraps back to 0.
        assertEquals(4, game.num("menuCursor"));
        game.press(Game.DOWN);
        assertEquals(0, game.num("menuCursor"));
        int[] screen = game.screen();
        // The banner shows as 0x806040 pixels in the 80 by 8 box at (48, 16).
        assertTrue(Game.count(screen, 0x806040, 48, 16, 80, 8) > 0);
        // Five rows of text in the menu box, laid out as the canvas lays out menu 0.
        int line = game.num("lineHeight");
        int top = (169 - (3 * line * 5 >> 1) >> 1) + 30;

        for (int row = 0; row < 5; row++) {
            int y = top + (row * line * 3 >> 1);
            // Each row needs white text in a strip one line high and 146 pixels wide from x = 15.
            assertTrue("row " + row, Game.count(screen, 0xFFFFFF, 15, y, 146, line) > 0);
        }
    }

    @Test
    public void newGameShowsTheHelpThenMissionSelectAndContinueGoesStraightThere() throws Exception {
        game = Game.atMainMenu(0);
        // FIRE on row 0 starts a new game, which shows help text 30 in state 24; LEFT_SOFT leaves
        // it for the mission select, menu 7, with one row while one mission is unlocked.
        game.press(Game.FIRE);
        assertEquals(24, game.state());
        assertEquals(30, game.shownText());
        game.press(Game.LEFT_SOFT);
        assertEquals(4, game.state());
        assertEquals(7, game.num("menuId"));
        assertEquals(1, game.menu(7).length);
        game.stop();
        // Restarting with the record stores kept, the new game already started makes row 0 text
        // 24, Continue, and FIRE goes straight to the mission select on row 0.
        game = Game.atMainMenu(0, false);
        Game g = game;
        assertEquals(24, g.menu(0)[0]);
        g.press(Game.FIRE);
        assertEquals(7, g.num("menuId"));
        assertEquals(0, g.num("menuCursor"));
    }

    @Test
    public void helpPagesUpAndDownAndGoesBack() throws Exception {
        // Language row 3 here; main menu row 1 is the help, state 7, showing text 30 over more
        // than one page.
        game = Game.atMainMenu(3);
        game.press(Game.DOWN, Game.FIRE);
        assertEquals(7, game.state());
        assertEquals(30, game.shownText());
        assertTrue(game.num("lastPage") > 1);
        game.press(Game.DOWN);
        assertEquals(1, game.num("currentPage"));
        game.press(Game.UP);
        assertEquals(0, game.num("currentPage"));
        game.press(Game.LEFT_SOFT);
        assertEquals(4, game.state());
        assertEquals(0, game.num("menuId"));
    }

    @Test
    public void soundSwitchesItsLabelAndStopsTheMusic() throws Exception {
        game = Game.atMainMenu(0);
        // Main menu row 2 opens menu 1, whose row 1 switches the sound and changes its label from
        // text 2 to text 3.
        game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(1, game.num("menuId"));
        game.press(Game.DOWN, Game.FIRE);
        assertFalse((Boolean) game.get("soundOn"));
        assertEquals(3, game.menu(1)[1]);
        // With sound off, SoundPlayer's static player is null.
        assertEquals(null, game.get(game.type("SoundPlayer"), "player"));
        // The cursor stays on the sound row, so FIRE switches it back on.
        game.press(Game.FIRE);
        assertTrue((Boolean) game.get("soundOn"));
        assertEquals(2, game.menu(1)[1]);
    }

    @Test
    public void resetAsksAndYesClearsTheProgress() throws Exception {
        game = Game.atMainMenu(0);
        // A new game turns the first row into Continue.
        game.press(Game.FIRE, Game.LEFT_SOFT, Game.RIGHT_SOFT);
        assertEquals(24, game.menu(0)[0]);
        // In menu 1, UP wraps to its last row, reset, and FIRE asks in menu 3.
        game.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.UP, Game.FIRE);
        assertEquals(3, game.num("menuId"));
        // FIRE on menu 3's first row declines: back in menu 1 with the cursor on the reset row,
        // row 2.
        game.press(Game.FIRE);
        assertEquals(1, game.num("menuId"));
        assertEquals(2, game.num("menuCursor"));
        // Asked again, UP wraps to the other answer, which resets: one unlocked mission, row 0
        // back to text 0, items {0, 1} and eight zero ranks.
        game.press(Game.FIRE, Game.UP, Game.FIRE);
        assertEquals(0, game.num("menuId"));
        assertEquals(1, game.num("unlockedLevels"));
        assertEquals(0, game.menu(0)[0]);
        assertArrayEquals(new byte[]{0, 1}, game.menu(5));
        assertArrayEquals(new byte[8], (byte[]) game.get("levelRanks"));
    }

    @Test
    public void aboutShowsTheTextWithTheVersion() throws Exception {
        game = Game.atMainMenu(0);
        // UP twice from row 0 wraps to row 3, the about text, state 20.
        game.press(Game.UP, Game.UP, Game.FIRE);
        assertEquals(20, game.state());
        byte[] text = (byte[]) game.get("pendingText");
        String version = "1.0.0";

        for (int i = 0; i < version.length(); i++) {
            // glyphIndexOf gives -1 for a character the font lacks; the pending text holds glyph
            // indices as bytes, so the version's five glyphs must be its last five bytes.
            int glyph = (Integer) game.call(game.canvas, "glyphIndexOf", new Class<?>[]{int.class}, (int) version.charAt(i));
            assertNotEquals(-1, glyph);
            assertEquals((byte) glyph, text[text.length - version.length() + i]);
        }

        game.press(Game.LEFT_SOFT);
        assertEquals(4, game.state());
    }

    @Test
    public void exitAsksAndYesSavesAndDestroysTheMidlet() throws Exception {
        game = Game.atMainMenu(0);
        // UP wraps to row 4, exit, which asks in menu 2; FIRE on its first row declines and
        // returns to the main menu on row 4.
        game.press(Game.UP, Game.FIRE);
        assertEquals(2, game.num("menuId"));
        game.press(Game.FIRE);
        assertEquals(0, game.num("menuId"));
        assertEquals(4, game.num("menuCursor"));
        // Sound off, so the saved record shows the exit saved it.
        game.press(Game.UP, Game.UP, Game.FIRE, Game.DOWN, Game.FIRE, Game.UP, Game.FIRE);
        game.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.UP, Game.FIRE);
        Game g = game;
        // The MIDlet counts as gone once its display access is gone, shows nothing, or shows
        // something other than the canvas class.
        g.waitFor("the MIDlet to go", () -> g.display() == null || g.display().getCurrent() == null
                || g.display().getCurrent().getClass() != g.canvas, 5);
        // The destroyed MIDlet is not stopped again by the @After method.
        game = null;
        // Byte 1 of the record is the sound flag, as the other record checks show; 0 proves the
        // exit saved after sound was turned off.
        assertEquals(0, Game.savedRecord()[1]);
    }

    @Test
    public void progressComesBackOnRestart() throws Exception {
        game = Game.atMainMenu(0);
        // Only the sound is switched off before stopping; the restart must read it back together
        // with the untouched progress.
        game.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
        game.stop();
        game = Game.atMainMenu(0, false);
        Game g = game;
        assertFalse((Boolean) g.get("soundOn"));
        assertEquals(3, g.menu(1)[1]);
        assertEquals(1, g.num("unlockedLevels"));
        assertArrayEquals(new byte[]{0, 1}, g.menu(5));
    }
}
