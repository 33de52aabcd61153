/*
 * Chooses the main menu's item with command 772 and checks that the game loop stops and the canvas
 * ends on screen 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Ends the MIDlet: AllTests runs it last. */
public class ExitJob {
    @Test
    public void exitDestroysTheMidlet() {
        Game.toMainMenu();
        Game.focus(772);
        GameMidlet.canvas.keyPressed(Game.FIRE);
        // waitFor fails the test if running stays true for five seconds.
        Game.waitFor("the game loop to stop", 5000, () -> !GameMidlet.canvas.running);
        assertEquals(3, GameCanvas.screenId);
        assertFalse(GameMidlet.canvas.running);
    }
}
