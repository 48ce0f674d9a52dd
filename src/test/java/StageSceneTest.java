/*
 * Drives the running game through Harness, which switches scenes by index, sends key codes and
 * reads private fields of the current scene. The tests check the starting scene, the menu, the
 * sound setting and exit. Canvas, scene and loop live in Harness's static state, which all four
 * tests share, and the menu's items depend on what the store last committed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageSceneTest {

    @Test
    public void startedGameShowsTitleThenMenu() throws Exception {

        GameCanvas c = Harness.canvas();
        assertEquals(0, Harness.bootScene);
        Harness.scene(0);
        assertTrue(Harness.current() instanceof StageScene);
        Harness.press(-5);
        // Key -5 leaves scene 0 for scene 3, the menu the other tests use.
        assertEquals(3, c.getSceneIndex());

    }

    @Test
    public void menuWrapsAndOffersContinueOnlyWithASave() throws Exception {

        Assets store = (Assets) Harness.get(Harness.canvas(), "state");
        store.saveTimeLeft(0);
        store.commitSave();
        Harness.scene(3);
        // Zero saved time left gives three items, and 5 gives four.
        assertEquals(3, ((int[]) Harness.get(Harness.current(), "items")).length);

        store.saveTimeLeft(5);
        store.commitSave();
        Harness.scene(3);
        assertEquals(4, ((int[]) Harness.get(Harness.current(), "items")).length);
        Harness.press(-1);
        // With four items, -1 lands on index 3, and -2 then wraps round to 0.
        assertEquals(3, Harness.getInt(Harness.current(), "selected"));
        Harness.press(-2);
        assertEquals(0, Harness.getInt(Harness.current(), "selected"));

    }

    @Test
    public void soundToggleIsRemembered() throws Exception {

        Harness.scene(3);
        boolean before = SoundManager.isEffectsEnabled();
        int[] items = (int[]) Harness.get(Harness.current(), "items");
        Harness.press(-1, -1, -6);
        assertEquals(2, items[Harness.getInt(Harness.current(), "selected")]);
        assertEquals(!before, SoundManager.isEffectsEnabled());

        new SoundManager((short) 9);
        // A fresh SoundManager keeps the toggled flag, so the setting outlives the instance, and a
        // second -6 restores it.
        assertEquals(!before, SoundManager.isEffectsEnabled());
        Harness.press(-6);
        new SoundManager((short) 9);
        assertEquals(before, SoundManager.isEffectsEnabled());

    }

    @Test
    public void exitStopsTheLoop() throws Exception {

        Harness.scene(3);
        Harness.press(-1, -6);
        assertTrue(Harness.canvas.stopped);
        // join waits at most 3000 ms for the loop thread to end.
        Harness.loop.join(3000);
        assertFalse(Harness.loop.isAlive());

    }

}
