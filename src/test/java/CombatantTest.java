import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * Loads level scripts through GameCanvas.loadLevelData (chunk 1 of a level archive) and runs a
 * Combatant over them the way GameCanvas.updateGameFrame does, one frame at a time.
 */
public class CombatantTest extends TestDevice {

    private final ByteArrayOutputStream script = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        GameCanvas.player = new Player();
        GameCanvas.activeDialog = null;
        GameCanvas.pendingScreen = -1;
    }

    @Test
    public void runsTheScriptStepsOnTheGame() throws Exception {
        bytes(2);                                 // two scripts
        shorts(3); bytes(1); shorts(0);           // script 3: one track
        bytes(0, 0); shorts(1);                   //   world track, one command
        shorts(0); bytes(1, 10);                  //     at 0 ms: level complete
        shorts(7); bytes(2); shorts(0);           // script 7: two tracks
        bytes(0, 0); shorts(2);                   //   world track, two commands
        shorts(0); bytes(2, 3, 11); shorts(40, 60);   // at 0 ms: cutscene on, camera to (40, 60)
        shorts(300); bytes(1, 10);                //     300 ms later: level complete
        bytes(1, 0); shorts(1);                   //   player track, one command
        shorts(100); bytes(2, 21); shorts(120, 90); bytes(24); shorts(0, 2);  // place, flag 131072
        Combatant combatant = load(7);

        frame(combatant, 50);
        assertTrue(combatant.inCutscene);
        assertFalse(combatant.playerInControl);
        assertEquals(40, getInt("camLeft"));
        assertEquals(60, GameCanvas.camTop);
        assertEquals(0, GameCanvas.player.x);

        frame(combatant, 50);
        assertEquals(120 << 8, GameCanvas.player.x);
        assertEquals(90 << 8, GameCanvas.player.y);
        assertTrue((GameCanvas.player.flags & 131072) != 0);

        for (int ms = 100; ms < 250; ms += 50) {
            frame(combatant, 50);
        }
        assertEquals(-1, GameCanvas.pendingScreen);
        assertFalse(combatant.isFinished());
        frame(combatant, 50);
        assertEquals(19, GameCanvas.pendingScreen);
        assertTrue(combatant.isFinished());
    }

    @Test
    public void skipRunsTheRestAtOnceWithoutDialogs() throws Exception {
        bytes(1);                                 // one script
        shorts(9); bytes(2); shorts(0);           // script 9: two tracks
        bytes(0, 0); shorts(3);                   //   world track, three commands
        shorts(0); bytes(3, 3, 32, 1, 103); shorts(16);   // cutscene on, skippable, close screen
        shorts(5000); bytes(1, 38); shorts(0, 1); //     dialog box, lines 0 to 1
        shorts(0); bytes(1, 10);                  //     level complete
        bytes(1, 0); shorts(1);                   //   player track, one command
        shorts(2000); bytes(1, 21); shorts(30, 40);
        Combatant combatant = load(9);

        frame(combatant, 50);
        assertFalse(combatant.isDone());
        assertTrue(combatant.skipLabelShown);
        frame(combatant, 50);
        assertEquals(0, GameCanvas.player.x);

        // What GameCanvas does when the skip key is pressed during the cutscene.
        assertTrue(combatant.inCutscene && combatant.skippable);
        combatant.skip();
        combatant.dismissed = true;
        frame(combatant, 50);
        assertNull(GameCanvas.activeDialog);
        assertEquals(30 << 8, GameCanvas.player.x);
        assertEquals(19, GameCanvas.pendingScreen);
        assertTrue(combatant.isFinished());
    }

    @Test
    public void aPanHoldsTheScriptTillTheCameraArrivesThenLevelFailedEndsIt() throws Exception {
        bytes(1);                                 // one script
        shorts(4); bytes(1); shorts(0);           // script 4: one track
        bytes(0, 0); shorts(2);                   //   world track, two commands
        shorts(0); bytes(1, 12); shorts(7, 4);    //     pan to unit 7, 4 px a frame
        shorts(0); bytes(1, 20);                  //     level failed
        GameCanvas.player.uid = 7;
        GameCanvas.entityTotal = 0;
        GameCanvas.addEntity(GameCanvas.player);
        Combatant combatant = load(4);

        frame(combatant, 50);
        assertEquals(7, GameCanvas.getMode());
        frame(combatant, 50);
        frame(combatant, 50);
        assertEquals(-1, GameCanvas.pendingScreen);

        // The camera has arrived: GameCanvas.updateCamera puts the mode back.
        GameCanvas.cameraMode = 1;
        frame(combatant, 50);
        assertEquals(20, GameCanvas.pendingScreen);
        assertTrue(combatant.isFinished());
    }

    @Test
    public void theTimedPromptHoldsTheScriptAndAMissFailsTheLevel() throws Exception {
        bytes(1);                                 // one script
        shorts(5); bytes(1); shorts(0);           // script 5: one track
        bytes(0, 0); shorts(2);                   //   world track, two commands
        shorts(0); bytes(1, 113); shorts(0, 0, 0);    // the timed key prompt
        shorts(0); bytes(1, 10);                  //     level complete
        GameCanvas.sprites = new Animation[60];
        GameCanvas.frameDelta = 600;
        Combatant combatant = load(5);

        frame(combatant, 600);
        assertTrue(GameCanvas.keyPromptActive);
        // Its five signals last 6 s; no key comes.
        for (int ms = 0; ms < 6000; ms += 600) {
            frame(combatant, 600);
            assertEquals(-1, GameCanvas.pendingScreen);
            assertFalse(combatant.isFinished());
        }
        frame(combatant, 600);
        assertFalse(GameCanvas.keyPromptActive);
        assertEquals(20, GameCanvas.pendingScreen);
    }

    private Combatant load(int id) throws Exception {
        Method loader = GameCanvas.class.getDeclaredMethod("loadLevelData", byte[].class);
        loader.setAccessible(true);
        loader.invoke(null, new Object[] {script.toByteArray()});
        Combatant combatant = new Combatant();
        combatant.setScript(Combatant.findScript(id));
        combatant.start();
        return combatant;
    }

    /** One frame of GameCanvas.updateGameFrame's script handling. */
    private static void frame(Combatant combatant, int ms) {
        if (combatant.isDone()) {
            combatant.advance(ms);
        }
    }

    private void bytes(int... values) {
        for (int i = 0; i < values.length; i++) {
            script.write(values[i]);
        }
    }

    private void shorts(int... values) {
        for (int i = 0; i < values.length; i++) {
            script.write(values[i] & 0xFF);
            script.write(values[i] >> 8 & 0xFF);
        }
    }
}
