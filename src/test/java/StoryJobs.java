/*
 * Drives story screen 113 through its lines to a question and checks where each answer leads. A
 * new game goes to the tutorial or to level 1, losing the last life leads to a retry or to a save
 * and the main menu, and endless mode runs its waves until game over returns to the main menu. The
 * answer method waits for the scene and presses FIRE until askingQuestion is set, up to 40 times.
 * It then sends the chosen soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class StoryJobs {
    @Before
    public void mainMenu() {
        Game.toMainMenu();
    }

    /** On the story screen 113 with this scene: FIRE through the lines, then answer the question with key. */
    private static void answer(int scene, int key) {
        Game.waitFor("story screen", 20000, () -> GameCanvas.screenId == 113 && GameCanvas.storyScene == scene);
        // Waiting for keyCooldown to reach 0 before each press keeps a press from landing while
        // the cooldown runs.
        for (int i = 0; i < 40 && !GameCanvas.askingQuestion; i++) {
            Game.waitFor("next line", 5000, () -> GameCanvas.keyCooldown == 0);
            Game.press(Game.FIRE);
        }
        assertTrue("question shown", GameCanvas.askingQuestion);
        assertEquals("pictures where case 114 puts them, whatever the play view was", 0, GameCanvas.scrollX);
        Game.waitFor("question ready", 5000, () -> GameCanvas.keyCooldown == 0);
        Game.press(key);
    }

    private static void newGame(int key) {
        Game.choose(6);
        answer(102, key);
        Game.waitFor("play", 20000, () -> GameCanvas.screenId == 81);
    }

    @Test
    public void newGameStoryYesStartsTheTutorial() {
        newGame(Game.LSOFT);
        assertTrue(GameCanvas.tutorialMode);
        assertEquals(1, GameCanvas.tutorialStep);
    }

    @Test
    public void newGameStoryNoStartsLevelOne() {
        newGame(Game.RSOFT);
        assertFalse(GameCanvas.tutorialMode);
        assertEquals(1, GameCanvas.currentLevelNumber);
    }

    /** Level 1 with the view scrolled right, the last life's health gone; returns the difficulty bonus it had. */
    private static int loseAllLives() {
        Game.startLevel(1);
        Game.skipScene();
        // The player moves to two tiles short of the right edge, so the view scrolls and answer's
        // check that scrollX is back at 0 has something to catch.
        GameCanvas.playerX = (short) ((GameCanvas.mapWidth - 2) * GameCanvas.tileWidth);
        Game.waitFor("the view to scroll right", 5000, () -> GameCanvas.scrollX > 0);
        int bonus = GameCanvas.currentDifficulty;
        GameCanvas.lives = 1;
        // Negative health with one life left ends the last life on a coming frame.
        GameCanvas.playerHealth = -1;
        return bonus;
    }

    @Test
    public void retryAfterLosingAllLivesRestartsTheLevel() {
        int bonus = loseAllLives();
        answer(103, Game.LSOFT);
        Game.waitFor("the level again", 20000, () -> GameCanvas.screenId == 81);
        assertEquals(1, GameCanvas.currentLevelNumber);
        assertEquals(3, GameCanvas.lives);
        // A retry lowers the difficulty by 50 but not below 0, so 30 becomes 0 and 120 becomes 70.
        assertEquals(Math.max(0, bonus - 50), GameCanvas.currentDifficulty);
        Game.skipScene();
        Game.press('0');
        Game.typeCode(0x446398);
        Game.press('0');
        // Skipping the level with the code must reach screen 97, showing that the lost-lives state
        // did not carry over into the retry.
        Game.waitFor("the time bonus, not the retry question", 20000, () -> GameCanvas.screenId == 97);
    }

    @Test
    public void quitAfterLosingAllLivesSavesAndShowsMainMenu() throws Exception {
        loseAllLives();
        Game.deleteSave();
        answer(103, Game.RSOFT);
        Game.waitFor("main menu", 5000, () -> Game.menu(0));
        // The quit answer writes a save holding level 1.
        assertEquals(1, Game.savedLevel());
    }

    @Test
    public void endlessStartsWavesAndGameOverReturnsToMainMenu() {
        Game.choose(9);
        Game.waitFor("endless play", 20000, () -> GameCanvas.screenId == 81 && GameCanvas.endlessMode);
        Game.skipScene();
        int wave = GameCanvas.waveNumber;
        assertTrue(wave >= 1);
        Game.press('0');
        Game.typeCode(0x446398);
        Game.press('0');
        // The code ends the wave, so the wave number must go up by exactly one.
        Game.waitFor("next wave", 5000, () -> GameCanvas.waveNumber == wave + 1);
        Game.waitFor("the fade-in's end", 5000, () -> !GameCanvas.fadingIn);
        // One life with negative health ends endless play.
        GameCanvas.lives = 1;
        GameCanvas.playerHealth = -1;
        Game.waitFor("main menu", 15000, () -> Game.menu(0));
    }
}
