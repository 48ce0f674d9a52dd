/*
 * Plays the bubble game end to end through Harness: it presses key codes into the shared canvas,
 * steps the engine with ticks, and reads or overwrites BubbleGame's private fields by reflection
 * to force cases such as a chosen target, time left or score. Helpers set up a game at a known
 * state, a brute-force search finds bubbles whose values add up to the target, and select walks
 * the cursor to each of them. Harness keeps one canvas for all tests, so each test begins by
 * setting a scene rather than relying on a fresh device.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BubbleGameTest {

    /**
     * Set by newGame, and reassigned when a test moves to another game object; state() and the
     * other helpers read it, so newGame or timedGame must run first.
     */
    private BubbleGame game;

    // a new game at the level choice.
    private BubbleGame newGame() throws Exception {

        Harness.scene(3);
        // -6 triggers the highlighted main-menu item, which must be New Game for the cast below to
        // hold.
        Harness.press(-6);
        game = (BubbleGame) Harness.current();
        return game;

    }

    // a timed game on the given level, ready for input.
    private BubbleGame timedGame(int difficulty) throws Exception {

        newGame();
        for (int i = 0; i < difficulty; i++) {
            // Each -2 raises the difficulty by one from 0, as levelChoiceWrapsSelectsAndGoesBack
            // shows.
            Harness.press(-2);
        }
        // -6 confirms the level and -7 declines the tutorial, going straight to the timed game.
        Harness.press(-6, -7);
        tickUntil(6);
        settle();
        return game;

    }

    private byte state() throws Exception {
        // The field is a byte, so reflection returns a Byte.
        return ((Byte) Harness.get(game, "state")).byteValue();
    }

    private void tickUntil(int state) throws Exception {

        // Capped at 500 ticks so a stuck state fails the assertion below instead of hanging the
        // run.
        for (int i = 0; i < 500 && state() != state; i++) {
            Harness.tick(1);
        }
        assertEquals(state, state());

    }

    // ticks until the board has refilled and takes input again.
    private void settle() throws Exception {

        // Stops as soon as play leaves state 6 or solvedFlag drops back to 0.
        for (int i = 0; i < 500 && state() == 6 && Harness.getInt(game, "solvedFlag") != 0; i++) {
            Harness.tick(1);
        }

    }

    private Indicator bubble(int i) throws Exception {
        return ((Indicator[]) Harness.get(game, "bubbles"))[i];
    }

    private int target() throws Exception {
        return Harness.getInt(game, "target");
    }

    // moves the cursor to a bubble and presses 5.
    private void select(int index) throws Exception {

        // The board is 7 columns by 5 rows, so bubble 16 is column 2, row 2; these loops rely on
        // the cursor wrapping, or a target behind the cursor would never be reached.
        while (Harness.getInt(game, "cursorCol") != index % 7) {
            Harness.press(-4);
        }
        while (Harness.getInt(game, "cursorRow") != index / 7) {
            Harness.press(-2);
        }
        // 53 is Canvas.KEY_NUM5.
        Harness.press(53);

    }

    // finds bubbles on the board whose values sum to the target, smallest set first.
    private int[] solution() throws Exception {

        // Set sizes are tried from 1 upward, so the first set found is one of the smallest; four
        // bubbles is the largest set searched.
        for (int size = 1; size <= 4; size++) {
            int[] found = search(new int[size], 0, 0, 0);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no sum reaches " + target());

    }

    private int[] search(int[] picked, int depth, int from, int sum) throws Exception {

        if (depth == picked.length) {
            // Cloned because picked is reused and overwritten by later branches.
            return sum == target() ? picked.clone() : null;
        }

        for (int i = from; i < 35; i++) {
            // Skips value-0 bubbles, which this file uses as specials, and any bubble not in state
            // 2, the state a cleared selection returns to.
            if (bubble(i).getValue() != 0 && bubble(i).getState() == 2) {
                picked[depth] = i;
                // Searching from i + 1 uses each bubble at most once and tries each combination
                // once.
                int[] found = search(picked, depth + 1, i + 1, sum + bubble(i).getValue());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;

    }

    private int solve() throws Exception {

        int[] set = solution();
        for (int i = 0; i < set.length; i++) {
            select(set[i]);
        }
        // The count lets callers check the per-bubble score and time reward.
        return set.length;

    }

    @Test
    public void levelChoiceWrapsSelectsAndGoesBack() throws Exception {

        newGame();
        assertEquals(0, state());
        // -1 from difficulty 0 wraps to 2, and -2 from 2 wraps back to 0.
        Harness.press(-1);
        assertEquals(2, Harness.getInt(game, "difficulty"));
        Harness.press(-2);
        assertEquals(0, Harness.getInt(game, "difficulty"));
        Harness.press(-6);
        assertEquals(1, state());

        newGame();
        // -7 at the level choice goes back to the main menu.
        Harness.press(-7);
        assertEquals(3, Harness.canvas.getSceneIndex());

    }

    @Test
    public void tutorialPagesBoardHintsAndCompletion() throws Exception {

        newGame();
        // Two -6 presses choose the level and accept the tutorial, which shows state 3 pages of
        // wrapped text.
        Harness.press(-6, -6);
        assertEquals(3, state());
        String[] lines = (String[]) Harness.get(game, "wrappedLines");
        assertTrue(lines.length > 5);
        while (state() == 3) {
            Harness.press(-6);
        }
        assertEquals(6, state());
        assertTrue(((Boolean) Harness.get(game, "tutorialMode")).booleanValue());
        Harness.tick(1);
        assertEquals("Press 5 to select.", Harness.get(game, "hintText"));

        for (int question = 0; question < 2; question++) {
            settle();
            int score = Harness.getInt(game, "score");
            // Tutorial questions set solvedFlag but leave the score unchanged.
            solve();
            assertEquals(score, Harness.getInt(game, "score"));
            assertEquals(1, Harness.getInt(game, "solvedFlag"));
        }
        tickUntil(2);
        Harness.press(-5);
        assertEquals(4, state());
        assertFalse(((Boolean) Harness.get(game, "tutorialMode")).booleanValue());
        // Leaving the tutorial starts the timed game with 600 ticks.
        assertEquals(600, Harness.getInt(game, "timeLeft"));

    }

    @Test
    public void noSkipsTheTutorialIntoTheTimedGame() throws Exception {

        newGame();
        Harness.press(-6, -7);
        assertEquals(4, state());
        assertFalse(((Boolean) Harness.get(game, "tutorialMode")).booleanValue());
        tickUntil(5);
        tickUntil(6);
        settle();
        int time = Harness.getInt(game, "timeLeft");
        Harness.tick(3);
        // Each tick takes one from timeLeft, e.g. 600 becomes 597 after three ticks.
        assertEquals(time - 3, Harness.getInt(game, "timeLeft"));

    }


    @Test
    public void timedPlayCursorMatchClearAndRefill() throws Exception {

        timedGame(0);
        assertEquals(3, Harness.getInt(game, "cursorCol"));
        // The cursor starts at column 3, row 2; four -4 presses step right and wrap 3, 4, 5, 6, 0,
        // and three -1 presses step up and wrap 2, 1, 0, 4.
        Harness.press(-4, -4, -4, -4, -1, -1, -1);
        assertEquals(0, Harness.getInt(game, "cursorCol"));
        assertEquals(4, Harness.getInt(game, "cursorRow"));

        // 0 clears the selection.
        int[] set = solution();
        // If one bubble already reaches the target, selecting it would solve at once, so the
        // target is pushed out of reach to keep the bubble selected.
        if (set.length == 1) {
            Harness.set(game, "target", new Integer(1000));
        }
        select(set[0]);
        assertEquals(3, bubble(set[0]).getState());
        // 48 is Canvas.KEY_NUM0.
        Harness.press(48);
        assertEquals(2, bubble(set[0]).getState());

        // a match scores 3 a bubble and 30 ticks.
        Harness.set(game, "target", new Integer(bubble(set[0]).getValue()));
        Harness.set(game, "timeLeft", new Integer(100));
        // With two matched bubbles, for example, the score becomes 6 and timeLeft 160.
        int matched = solve();
        assertEquals(3 * matched, Harness.getInt(game, "score"));
        assertEquals(100 + 30 * matched, Harness.getInt(game, "timeLeft"));
        settle();
        for (int i = 0; i < 35; i++) {
            // After refilling, no bubble may stay in state 9 or 5.
            assertNotEquals(9, bubble(i).getState());
            assertNotEquals(5, bubble(i).getState());
        }
        assertEquals(0, Harness.getInt(game, "solvedFlag"));

    }

    @Test
    public void wrongSumAndEmptySelectionNeverSolve() throws Exception {

        timedGame(0);
        int[] set = solution();
        Harness.set(game, "target", new Integer(0));
        select(set[0]);
        // A second 5 on the selected bubble puts it back into state 2, and nothing is solved.
        Harness.press(53);
        assertEquals(2, bubble(set[0]).getState());
        assertEquals(0, Harness.getInt(game, "solvedFlag"));

        // One bubble cannot reach this target, so selecting it adds no score.
        Harness.set(game, "target", new Integer(bubble(set[0]).getValue() + 1000));
        select(set[0]);
        assertEquals(0, Harness.getInt(game, "score"));
        assertEquals(0, Harness.getInt(game, "solvedFlag"));

    }

    // selects bubble 0 as a special with the given symbol.
    private void special(int symbol) throws Exception {

        timedGame(0);
        bubble(0).setValue(0);
        // A value of 0 together with the symbol field makes bubble 0 a special; selecting it puts
        // it in state 6.
        Harness.set(bubble(0), "symbol", new Byte((byte) symbol));
        Harness.set(game, "target", new Integer(1000));
        Harness.set(game, "timeLeft", new Integer(300));
        select(0);
        assertEquals(6, bubble(0).getState());

    }

    @Test
    public void specialsSolveAddAndTakeTime() throws Exception {

        special(0);
        String question = (String) Harness.get(game, "question");
        // Symbol 0 solves the question, so a new target replaces the forced 1000.
        assertNotEquals(1000, target());
        assertEquals("The question is solved.", Harness.get(game, "hintText"));
        settle();
        assertEquals(question, Harness.get(game, "displayedQuestion"));

        special(1);
        // From 300 ticks, symbol 1 gives 350 and symbol 2 gives 250.
        assertEquals(350, Harness.getInt(game, "timeLeft"));
        special(2);
        assertEquals(250, Harness.getInt(game, "timeLeft"));

    }

    @Test
    public void unsolvableQuestionIsRegenerated() throws Exception {

        timedGame(0);
        Harness.set(game, "target", new Integer(1000));
        // With an unreachable target, subState 2 and solvedFlag 1, one tick moves to subState 3
        // and the next one sets a new target.
        Harness.set(game, "subState", new Byte((byte) 2));
        Harness.set(game, "solvedFlag", new Byte((byte) 1));
        Harness.tick(1);
        assertEquals(3, Harness.getInt(game, "subState"));
        Harness.tick(1);
        assertNotEquals(1000, target());

    }

    @Test
    public void typedRoundAtFiveHundredPoints() throws Exception {

        timedGame(0);
        Harness.set(game, "score", new Integer(499));
        // Solving from 499 takes the score past 500 and opens the typed round in state 7.
        solve();
        assertEquals(7, state());
        tickUntil(8);
        while (state() == 8) {
            Harness.press(-6);
        }
        Harness.tick(10);
        assertEquals(0, Harness.getInt(game, "entryState"));

        // type the hidden part and submit it.
        String answer = (String) Harness.get(game, "answer");
        // MathProblemTest.blankOf confirms that the answer is the part hidden in
        // displayedQuestion.
        assertEquals(answer, new MathProblemTest().blankOf((String) Harness.get(game, "displayedQuestion"), answer));
        if (Character.isDigit(answer.charAt(0))) {
            for (int i = 0; i < answer.length(); i++) {
                // A char widens to its code, e.g. '4' is 52, which equals Canvas.KEY_NUM4.
                Harness.press(answer.charAt(i));
            }
        } else {
            while (!((String) Harness.get(game, "entry")).trim().equals(answer)) {
                // 42 is Canvas.KEY_STAR and steps through the operators; trim is needed because
                // entry is padded to two slots.
                Harness.press(42);
            }
        }
        int score = Harness.getInt(game, "score");
        // 35 is Canvas.KEY_POUND and submits, setting entryState to 1.
        Harness.press(35);
        assertEquals(1, Harness.getInt(game, "entryState"));
        for (int i = 0; i < 20 && Harness.getInt(game, "score") == score; i++) {
            Harness.tick(1);
        }
        // A correct typed answer adds 118.
        assertEquals(score + 118, Harness.getInt(game, "score"));

        // the round's timer runs out and play returns to the board.
        Harness.tick(20);
        // Setting feedbackLeft to 1 ends the feedback on the next tick.
        Harness.set(game, "feedbackLeft", new Integer(1));
        tickUntil(5);
        tickUntil(6);

    }

    @Test
    public void typedEntryTwoSlotsOperatorAndDelete() throws Exception {

        timedGame(0);
        Harness.set(game, "state", new Byte((byte) 9));
        Harness.set(game, "feedbackState", new Byte((byte) 1));
        Harness.press(52, 50);
        // 52 then 50 fill both slots as "42"; 55 then replaces the first slot, giving "72".
        assertEquals("42", Harness.get(game, "entry"));
        Harness.press(55);
        assertEquals("72", Harness.get(game, "entry"));
        Harness.press(-3);
        // -3 deletes the first slot and shifts the rest, leaving "2 ".
        assertEquals("2 ", Harness.get(game, "entry"));
        Harness.press(42, 42, 42, 42, 42);
        // Five 42 presses step the first slot to "+ ".
        assertEquals("+ ", Harness.get(game, "entry"));
        Harness.press(-1);
        assertEquals("  ", Harness.get(game, "entry"));
        Harness.press(35);
        // -1 clears the entry, and 35 on an empty entry does not submit, so entryState stays 0.
        assertEquals(0, Harness.getInt(game, "entryState"));

    }

    @Test
    public void timeUpEndScreenSavesProgress() throws Exception {

        timedGame(0);
        Harness.set(game, "timeLeft", new Integer(1));
        Harness.tick(1);
        // One tick from 1 runs the time out, giving state 10 and then 11, where -6 returns to the
        // main menu.
        assertEquals(10, state());
        tickUntil(11);
        Harness.press(-6);
        assertEquals(3, Harness.canvas.getSceneIndex());

        timedGame(2);
        Harness.set(game, "score", new Integer(77));
        Harness.set(game, "timeLeft", new Integer(1));
        tickUntil(11);
        Harness.press(-6);
        // A game on difficulty 2 ends on the completion screen instead, and its score becomes
        // Assets.initialScore.
        assertEquals(10, Harness.canvas.getSceneIndex());
        assertEquals(77, Assets.initialScore());
        Harness.press(-5);
        assertEquals(3, Harness.canvas.getSceneIndex());

    }

    @Test
    public void softKeysSaveAndLeaveThenResumeOrContinue() throws Exception {

        timedGame(1);
        Harness.set(game, "score", new Integer(42));
        Harness.set(game, "roundIndex", new Integer(1));
        // -7 in play opens the pause menu, and its -6 (Resume) returns to the same game.
        Harness.press(-7);
        assertEquals(6, Harness.canvas.getSceneIndex());
        Harness.press(-6);
        assertSame(game, Harness.current());
        assertEquals(42, Harness.getInt(game, "score"));

        int time = Harness.getInt(game, "timeLeft");
        // In play, -6 leaves for the main menu; -2 then moves to Continue and -6 picks it, which
        // builds a new game object from the saved values.
        Harness.press(-6);
        assertEquals(3, Harness.canvas.getSceneIndex());
        Harness.press(-2, -6);
        BubbleGame resumed = (BubbleGame) Harness.current();
        assertNotEquals(game, resumed);
        assertEquals(42, Harness.getInt(resumed, "score"));
        assertEquals(time, Harness.getInt(resumed, "timeLeft"));
        assertEquals(1, Harness.getInt(resumed, "difficulty"));
        assertEquals(1, Harness.getInt(resumed, "roundIndex"));
        assertEquals(4, Harness.getInt(resumed, "state"));

        // once the continued game ends, new game starts afresh.
        game = resumed;
        Harness.set(game, "timeLeft", new Integer(1));
        tickUntil(11);
        Harness.press(-6);
        Harness.press(-6);
        assertEquals(0, Harness.getInt(Harness.current(), "state"));

    }

    @Test
    public void interruptionPausesAndShowResumesTheLoop() throws Exception {

        timedGame(0);
        // Hiding the canvas during play switches to the pause scene.
        Harness.canvas.hideNotify();
        assertEquals(6, Harness.canvas.getSceneIndex());

        // the loop waits for the canvas lock, so the resume request can be seen.
        synchronized (Harness.canvas) {
            Harness.canvas.showNotify();
            assertFalse(Harness.canvas.paused);
            assertTrue(Harness.canvas.resumeRequested);
            // Set back to true so the loop stays frozen for the tests that follow.
            Harness.canvas.paused = true;
        }
        Harness.press(-6);
        assertSame(game, Harness.current());

    }

    @Test
    public void gameEventsPlaySounds() throws Exception {

        timedGame(0);
        SoundManager.setEffectsEnabled(true);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Output is captured to read the emulator's sound log and restored in finally, so a
        // failing solve does not leave System.out redirected.
        System.setOut(new PrintStream(log, true));
        try {
            solve();
        } finally {
            System.setOut(out);
        }
        // the match plays sound 2, the 16-byte entry of sound.dat.
        assertTrue(log.toString(), log.toString().indexOf("sound play 16 bytes loop 1") >= 0);
        // readProperty reads the manifest that Harness passed as the jad properties.
        assertEquals("Game", Harness.canvas.readProperty("MIDlet-Name"));

    }

}
