/*
 * Runs one screen of a bubble arithmetic game as a state machine that the host drives through
 * tick, render and keyPressed. The byte field state picks the phase: level select, tutorial prompt
 * and pages, board entry, board play, the typed-answer round, time-out and the closing screen.
 * Inside a phase, subState, entryState and feedbackState pick the step. On a 7 by 5 grid of
 * Indicator bubbles the player selects values that add up to the target from MathProblem, and
 * cleared slots refill from the row below. tick moves timers and the grid, render draws what the
 * fields describe, and keyPressed changes phase and writes saves through Assets.
 */
import javax.microedition.lcdui.Canvas;

public final class BubbleGame implements Scene {

    /**
     * Supplies the mode byte read by start and setupBoard and the renderer that is flushed before
     * leaving. setScene switches to the menu and to the other screens.
     */
    private GameCanvas host;
    /**
     * Source of a resumed game's time, difficulty and round, and target of the saves written when
     * the player leaves mid-game.
     */
    private Assets store;
    /**
     * Produces each question string, numeric target and expected typed answer through loadPuzzle.
     * setupBoard rebuilds it for the chosen difficulty.
     */
    private MathProblem puzzle;
    /**
     * Kept in 0..2 by the level-select keys, which wrap in both directions.
     */
    private int difficulty;
    /**
     * Clock length in ticks for the chosen difficulty: 600, 900 or 1200. It caps every bonus added
     * to timeLeft.
     */
    private int maxTime;
    /**
     * Counts down once per tick during non-tutorial play. The hint text treats 50 ticks as five
     * seconds.
     */
    private int timeLeft;
    /**
     * Score at which the current bubble stretch began. Reaching startScore + 500 starts the
     * typed-answer round, and startScore catches up to score when that round times out.
     */
    private int startScore;
    private int score;
    /**
     * Row-major 7 by 5 grid, so index = column + row * 7. The cursor's bubble is cursorCol +
     * cursorRow * 7, so column 3, row 2 is index 17.
     */
    private Indicator[] bubbles = new Indicator[35];
    /**
     * The cursor starts on the middle bubble. Leaving the tutorial-complete screen puts it back
     * there.
     */
    private int cursorCol = 3;
    private int cursorRow = 2;
    /**
     * 0 lets keyPressed move the cursor and select, and lets render draw the cursor. 1 locks both
     * while the board refills or a new question is sought.
     */
    private byte solvedFlag;
    private int tickCount;
    /**
     * Toggled every second tick during play and picks one of two cursor frames.
     */
    private boolean blink;
    private byte state;
    /**
     * Step inside state 6: 0 is play, 1 waits for no bubble in state 9, 2 refills emptied slots,
     * and 3 rerolls a question the board cannot reach.
     */
    private byte subState;
    /**
     * drawBoard loads atlas image 12 only while this is false. Resetting it after a renderer flush
     * or a scene change forces that reload on the next board draw.
     */
    private boolean backgroundDrawn = false;
    /**
     * A single tick counter reused by every phase. Each transition that later tests it sets it
     * back to 0 first.
     */
    private int stateTimer;
    private int target;
    /**
     * What the question bar shows. In state 6 only refreshQuestion copies question into it, so a
     * new question stays hidden until the board has settled. In state 9 loadPuzzle copies it at
     * once.
     */
    private String displayedQuestion = "";
    private String question = "";
    /**
     * Every third tick selected bubbles get the next spin step 0, 1 or 2. Each completed cycle
     * makes one spawnSpecial attempt, so one attempt every 9 ticks.
     */
    private int shuffleTicks;
    private int shuffleStep;
    /**
     * Set while a tutorial page turn plays. tick advances scrollStep from 0 to 1 on every second
     * tick and then clears this flag.
     */
    private boolean shifting;
    private boolean animating = true;
    /**
     * Horizontal clip offsets for the drawEyes frame. shakeIndex walks all 10 entries every 20
     * ticks while animating, and an entry of 0 draws nothing.
     */
    private static final int[] shakeOffsets = new int[] {-14, -42, -28, -42, 0, -14, -28, -14, 0, -42};
    private int shakeIndex;
    private int scrollStep;
    /**
     * While true, the clock does not run and hints are shown. It is cleared when the tutorial
     * prompt is declined, when a save is resumed, or when the tutorial board reaches tutorialStep
     * 3.
     */
    private boolean tutorialMode = true;
    private boolean selecting = false;
    private boolean hinted = false;
    /**
     * Scrolling tutorial hint at the bottom. hintScroll is its pixel offset, reset to 0 whenever a
     * different message replaces it.
     */
    private String hintText = "";
    private int hintScroll;
    /**
     * Raised by each loadPuzzle call while tutorialMode is on. subState 3 takes one back so that
     * rerolled questions do not count.
     */
    private int tutorialStep;
    /**
     * 0 means the entry is empty, 1 means it holds an operator and 2 means it holds digits. The
     * left and up keys use it to decide what to erase.
     */
    private byte inputMode;
    /**
     * 0 means the entry waits at the bottom, and 1 means it is flying up. It becomes 2 after a
     * bonus is scored and while the round's intro text shows; neither tick nor render has a case
     * for 2, so the entry neither moves nor draws.
     */
    private byte entryState;
    private String digitInput = "";
    /**
     * Always two characters, with blanks as spaces. It is trimmed before it is compared with
     * answer or tested for being empty.
     */
    private String entry = "  ";
    /**
     * Set when a digit is erased. The next enterDigit call only clears it and does not place a
     * digit.
     */
    private boolean inputSkipped;
    private byte operatorIndex;
    private int digitCount;
    /**
     * Step of the typed-answer round: 0 is the opening image, 1 the question falling, 2 the hit
     * glow, 3 the bonus display, 4 the question frozen while the entry flies, and 5 time-out.
     */
    private byte feedbackState;
    /**
     * Length of one typed-answer round in ticks. feedbackLeft counts down only in feedbackState 1
     * and is drawn as the time bar in state 9.
     */
    private int feedbackDuration = 300;
    private int feedbackLeft = feedbackDuration;
    private int bonus;
    /**
     * Expected typed answer from puzzle.getText. It is compared against the trimmed entry.
     */
    private String answer = "";
    /**
     * Y position of the falling question in state 9. It runs from 25 down to 155 before a new
     * question is drawn.
     */
    private int resultY = 25;
    /**
     * 0 until the typed-round intro text has been shown once, then 1, so later rounds skip
     * straight to state 9. It is saved and restored.
     */
    private int roundIndex;
    private boolean announced = false;
    /**
     * Resting y of the typed entry. It drops by 12 each tick in flight.
     */
    private int entryY = 185;
    /**
     * Two glow frames indexed by glowIndex. Frame 0 is 30 px wide and clipped at -28, and frame 1
     * is 62 px wide and clipped at -58; centring gives x 73 and 57.
     */
    private static final byte[] glowOffsets = new byte[] {-28, -58};
    private static final int[] glowWidths = new int[] {30, 62};
    private int glowIndex;
    /**
     * Counts ticks to 5, then the question drops 5 px, so it falls an average of 1 px per tick.
     */
    private int resultTicks;
    /**
     * Cycles 0..4, and the value times 25 is the vertical clip offset of the image 31 animation
     * strip.
     */
    private int wobble;
    /**
     * Lines of tutorial or intro text wrapped to 155 px. pageIndex is the first line shown and
     * moves on 5 lines per page.
     */
    private String[] wrappedLines;
    private int pageIndex;
    private static final byte[] questionFontData = new byte[] {9, 6, 9, 9, 9, 9, 9, 9, 9, 9, 9, 8, 8, 9, 8, 5, 5, 17};
    private static final char[] questionFontChars = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-', '*', '/', '=', '(', ')', '_'};
    /**
     * Static initializers run in textual order, so each data array is declared above the font built
     * from it.
     */
    private static final BitmapFont questionFont = new BitmapFont((short)4, questionFontData, (byte)11, questionFontChars);
    private static final byte[] scoreFontData = new byte[] {21, 6, 9, 9, 9, 9, 9, 9, 9, 9, 9, 10};
    private static final char[] scoreFontChars = new char[] {'S', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '+'};
    private static final BitmapFont scoreFont = new BitmapFont((short)9, scoreFontData, (byte)19, scoreFontChars);
    private static final byte[] entryFontData = new byte[] {10, 7, 10, 10, 10, 10, 10, 10, 10, 10, 10, 9, 9, 10, 3, 3};
    private static final char[] entryFontChars = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-', '*', '/'};
    private static final BitmapFont entryFont = new BitmapFont((short)6, entryFontData, (byte)13, entryFontChars);
    private BitmapFont textFont = new BitmapFont((short)2, Assets.textFontData, (byte)10, Assets.textFontChars);

    /**
     * Rebuilds all 35 bubbles at fixed positions, sets the clock length and question generator by
     * difficulty, and loads the first question. A bubble's top-left is x = 25 * column + 1 and y =
     * 25 * row + 38, so index 9 (column 2, row 1) sits at (51, 63).
     */
    private void setupBoard() {
        int rowY = 0;
        int rowIndex = 0;

        for(int index = 0; index < this.bubbles.length; ++index) {
            // A new row begins every 7 indices. rowY adds the 24 px bubble height, and rowIndex
            // adds a 1 px gap per row.
            if (index % 7 == 0 && index != 0) {
                rowY += 24;
                ++rowIndex;
            }
            this.bubbles[index] = new Indicator(24 * (index % 7) + 1 + index % 7, rowY + 38 + rowIndex);
        }

        // Each level adds 300 ticks and gets its own MathProblem argument. This relies on
        // difficulty staying in 0..2.
        switch(this.difficulty) {
            case 0:
                this.maxTime = 600;
                this.puzzle = new MathProblem(13);
                break;
            case 1:
                this.maxTime = 900;
                this.puzzle = new MathProblem(14);
                break;
            case 2:
                this.maxTime = 1200;
                this.puzzle = new MathProblem(15);
        }

        // Only mode 0 starts with a full clock. start's mode-3 path has already put the saved
        // timeLeft in place before calling here.
        if (this.host.getMode() == 0) {
            this.timeLeft = this.maxTime;
        }

        // Also moves tutorialStep to 1 when the tutorial is on, which drawHint's first hint
        // depends on.
        this.loadPuzzle();
    }

    public BubbleGame(GameCanvas host, Assets store) {
        this.host = host;
        this.store = store;
    }

    /**
     * Chooses the entry phase from the host mode. Mode 0 opens level select. Mode 2 only switches
     * the host to mode 0 and leaves this scene's fields as they are. Mode 3 resumes a save
     * straight into the board.
     */
    public final void start() {
        switch(this.host.getMode()) {
            case 0:
                this.state = 0;
                break;
            case 2:
                this.host.setMode((byte)0);
                return;
            // A resumed game skips the tutorial and starts at state 4. startScore takes the loaded
            // score, so the 500-point threshold counts from there.
            case 3:
                this.store.loadGame();
                this.score = Assets.initialScore();
                this.timeLeft = this.store.savedTimeLeft();
                this.difficulty = this.store.savedDifficulty();
                this.startScore = this.score;
                this.state = 4;
                this.roundIndex = this.store.savedRoundIndex();
                this.tutorialMode = false;
                this.setupBoard();
        }

    }

    /**
     * Leaves without saving. backgroundDrawn is cleared after the flush so the next board draw
     * reloads its image.
     */
    public final void exit() {
        this.host.getRenderer().flush();
        this.backgroundDrawn = false;
        SoundManager.stopAll();
        this.host.setMode((byte)1);
        this.host.setScene((byte)6);
    }

    /**
     * onPause, onResume and keyReleased do nothing, so a pause leaves every timer exactly where it
     * stopped and all input arrives through keyPressed.
     */
    public final void onPause() {
    }

    /**
     * Advances one frame of the current phase. Most phases count stateTimer and switch after a
     * fixed number of ticks: state 5 waits 10, state 10 waits 20, and feedbackState 3 waits 13.
     */
    public final void tick() {
        switch(this.state) {
            case 0:
                this.stateTimer++;
                // The level-select intro animation stops after 30 ticks. stateTimer then restarts
                // from 0 so that render's once-every-30-ticks check keeps firing.
                if (this.stateTimer % 2 == 0 && this.animating && ++this.shakeIndex == 10) {
                    this.shakeIndex = 0;
                }

                if (this.stateTimer >= 30) {
                    this.animating = false;
                    this.stateTimer = 0;
                }

                if (++this.wobble == 5) {
                    this.wobble = 0;
                }
                break;
            case 1:
                this.stateTimer++;
                if (this.stateTimer % 2 == 0 && this.animating && ++this.shakeIndex == 10) {
                    this.shakeIndex = 0;
                }

                // stateTimer is not reset here. It keeps rising, and render's stateTimer % 30 == 1
                // still hits once every 30 ticks.
                if (this.stateTimer >= 10) {
                    this.animating = false;
                }

                if (++this.wobble == 5) {
                    this.wobble = 0;
                }
                break;
            case 2:
                // Cycles 0..9. render shows "Press Any Key" while it is 0 to 3, which is 4 ticks
                // on out of every 10.
                this.stateTimer++;
                this.stateTimer %= 10;
                return;
            case 3:
                this.stateTimer++;
                if (this.stateTimer % 2 == 0 && this.animating && ++this.shakeIndex == 10) {
                    this.shakeIndex = 0;
                }

                if (this.pageIndex < 10) {
                    if (this.stateTimer >= 50) {
                        this.animating = false;
                        this.stateTimer = 0;
                    }
                } else  if (this.stateTimer >= 20){
                    this.animating = false;
                    this.stateTimer = 0;
                }

                // Plays scrollStep frames 0 and 1, one per two ticks, and then ends the page turn.
                if (this.shifting && this.stateTimer % 2 == 0 && ++this.scrollStep == 2) {
                    this.scrollStep = 0;
                    this.shifting = false;
                }
                break;
            case 4:
                // Bubbles in state 2 or 9 are left alone. The others update until every bubble is
                // in a state allBubblesSettled accepts, and then play starts after state 5's
                // pause.
                for(int index = 0; index < this.bubbles.length; ++index) {
                    if (this.bubbles[index].getState() != 2 && this.bubbles[index].getState() != 9) {
                        this.bubbles[index].update();
                    }
                }

                if (this.allBubblesSettled()) {
                    SoundManager.playSound(1, false);
                    this.state = 5;
                    this.stateTimer = 0;
                }
                break;
            case 5:
                // After 10 ticks refreshQuestion either shows the question or, if the board cannot
                // reach the target, goes straight to subState 3.
                if(++this.stateTimer == 10){
                    this.state = 6;
                    this.stateTimer = 0;
                    refreshQuestion();
                }
                break;
            case 6:
                for(int index = 0; index < this.bubbles.length; ++index) {
                    if (this.bubbles[index].getState() != 2 && this.bubbles[index].getState() != 9) {
                        this.bubbles[index].update();
                    }
                }

                switch(this.subState) {
                    case 0:
                        // The clock runs only outside the tutorial. Reaching 0 ends play, forces a
                        // background reload and starts the state 10 scatter.
                        if (!this.tutorialMode) {
                            --this.timeLeft;
                            if (this.timeLeft <= 0) {
                                this.backgroundDrawn = false;
                                this.stateTimer = 0;
                                this.state = 10;
                                SoundManager.playSound(7, false);
                            }
                        } else {
                            // After 30 ticks with a selection, the cancel hint gains a second
                            // sentence once. The equals test fails afterwards, so the text does
                            // not grow again.
                            if (this.selecting) {
                                ++this.stateTimer;
                                if (this.stateTimer >= 30) {
                                    this.stateTimer = 0;
                                    if (this.hintText.equals("Press 5 to cancel selection.")) {
                                        this.hintText = this.hintText + " Add up more bubbles to resolve your answer.";
                                    }
                                }
                            }

                            // The first "Press 5 to select." hint holds still. Any other hint
                            // scrolls 5 px per tick and wraps once the offset passes its width
                            // plus 108; a 200 px hint wraps past 308, after about 62 ticks.
                            if (this.tutorialStep == 1 && !this.selecting && !this.hinted) {
                                this.hintText = "Press 5 to select.";
                            } else {
                                this.hintScroll += 5;
                                if (this.hintScroll > this.textFont.textWidth(this.hintText) + 168 - 60) {
                                    this.hintScroll = 0;
                                }
                            }
                        }

                        // Runs the spin cycle and special-item attempts described at shuffleTicks.
                        // It goes on only while subState is 0.
                        ++this.shuffleTicks;
                        if (this.shuffleTicks % 3 == 0) {
                            this.fillBubbles(this.shuffleStep);
                            ++this.shuffleStep;
                            if (this.shuffleStep == 3) {
                                this.shuffleStep = 0;
                                this.spawnSpecial();
                            }
                        }

                        // tickCount only feeds the cursor blink.
                        ++this.tickCount;
                        if (this.tickCount % 2 == 0) {
                            this.blink = !this.blink;
                        }
                        break;
                    case 1:
                        // The refill in subState 2 begins only once no bubble reports state 9.
                        if (this.noFallingBubbles()) {
                            this.subState = 2;
                        }
                        break;
                    case 2:
                        // bubbles drop into emptied slots; the bottom row rolls fresh values
                        for(int index = this.bubbles.length - 1; index >= 0; --index) {
                            // In rows 0 to 3 an empty slot takes the value and idle state of the
                            // bubble directly below (index + 7). It does so only when that bubble
                            // is in state 2, 3, 7 or 8, and the source then becomes the empty
                            // slot. The gap moves one row toward row 4 per pass, and a gap in row
                            // 4 (indices 28 to 34) rolls a new value. The walk goes from index 34
                            // down, so a row emptied in this pass has already been visited and
                            // refills on a later tick.
                            if (this.bubbles[index].getState() == 9) {
                                if (index / 7 < 4) {
                                    if (this.bubbles[index + 7].getState() == 2 || this.bubbles[index + 7].getState() == 3 || this.bubbles[index + 7].getState() == 8 ||
                                            this.bubbles[index + 7].getState() == 7) {
                                        this.bubbles[index].setIdleState(this.bubbles[index + 7].getState());
                                        this.bubbles[index + 7].setState((byte)9);
                                        this.bubbles[index].setValue(this.bubbles[index + 7].getValue());
                                        this.bubbles[index].setState((byte)4);
                                    }
                                } else if (index / 7 == 4) {
                                    this.bubbles[index].roll();
                                    this.bubbles[index].setState((byte)4);
                                }
                            }
                        }

                        // Once the grid is full again, the tutorial ends at tutorialStep 3.
                        // Otherwise refreshQuestion shows the next question or flags a reroll.
                        if (this.allBubblesSettled()) {
                            if (this.tutorialMode && this.tutorialStep == 3) {
                                this.tutorialMode = false;
                                this.state = 2;
                                this.stateTimer = 0;
                            } else {
                                this.refreshQuestion();
                            }
                        }
                        break;
                    case 3:
                        // This repeats every tick, loading a new question until refreshQuestion
                        // finds one that noSolution accepts.
                        if (this.tutorialMode) {
                            --this.tutorialStep;
                        }

                        this.loadPuzzle();
                        this.refreshQuestion();
                }
                return;
            case 7:
                // All bubbles update here, including those in states 2 and 9, because
                // resolveAnswer has just put every bubble in state 1.
                for(int index = 0; index < this.bubbles.length; ++index) {
                    this.bubbles[index].update();
                }

                if (this.allBubblesSettled()) {
                    // The first typed round shows the intro text in state 8. Later rounds go
                    // straight to state 9. Setting entryState to 2 keeps the entry hidden while
                    // the text is up.
                    if (this.roundIndex == 1) {
                        this.backgroundDrawn = false;
                        this.state = 9;
                        return;
                    }

                    this.roundIndex = 1;
                    this.pageIndex = 0;
                    this.wrappedLines = this.textFont.wrap("This is a major transit beyond your intelligence. Before bubble descends into the lower-score zones, directly key in the numbers, press * for next symbol, and # to confirm your answer. Good Luck!".toCharArray(), 155);
                    this.state = 8;
                    this.entryState = 2;
                }
                break;
            case 8:
                this.stateTimer++;
                if (this.stateTimer % 2 == 0 && this.animating && ++this.shakeIndex == 10) {
                    this.shakeIndex = 0;
                }

                // Only the first page (pageIndex 0) gets the 50-tick animation, and later pages
                // get 20.
                if (this.pageIndex < 5) {
                    if (this.stateTimer >= 50) {
                        this.animating = false;
                        this.stateTimer = 0;
                    }
                } else  if (this.stateTimer >= 20){
                    this.animating = false;
                    this.stateTimer = 0;
                }

                if (this.shifting && this.stateTimer % 2 == 0 && ++this.scrollStep == 2) {
                    this.scrollStep = 0;
                    this.shifting = false;
                }
                break;
            case 9:
                if (++this.wobble == 5) {
                    this.wobble = 0;
                }

                // Moves the entry up 12 px each tick while it flies.
                switch(this.entryState) {
                    case 1:
                        this.entryY -= 12;
                        // A wrong entry plays its sound once per flight, on the third tick: 185
                        // becomes 173, then 161, then 149, which is at or below 160.
                        if (!this.entry.trim().equals(this.answer) && !this.announced && this.entryY <= 160) {
                            SoundManager.playSound(6, false);
                            this.announced = true;
                        }

                        // A hit is tested when the entry has passed above the question and is
                        // still on screen. The bonus is 135 - entryY, so a question still at 25 is
                        // met at entryY 17 for 118 points, and one fallen to 85 is met at 77 for
                        // 58.
                        if (this.entryY < this.resultY && this.entryY > 0) {
                            if (this.entry.trim().equals(this.answer)) {
                                SoundManager.vibrate();
                                SoundManager.playSound(5, false);
                                this.bonus = 185 - this.entryY - 50;
                                this.score += this.bonus;
                                this.feedbackState = 2;
                                this.entryState = 2;
                                break;
                            }

                            // For a wrong answer the question resumes falling and the countdown
                            // restarts while the entry keeps flying off the top.
                            this.feedbackState = 1;
                            break;
                        }

                        // Once it is off screen the entry returns to rest, empty, and input opens
                        // again.
                        if (this.entryY < 0) {
                            this.announced = false;
                            this.entry = "  ";
                            this.entryY = 185;
                            this.inputMode = 0;
                            this.entryState = 0;
                            this.feedbackState = 1;
                        }
                }

                switch(this.feedbackState) {
                    // Reached only at the start of a later typed round. The opening image shows
                    // for 10 ticks before the first question loads.
                    case 0:
                        ++this.stateTimer;
                        if (this.stateTimer == 10) {
                            this.loadPuzzle();
                            this.feedbackState = 1;
                            this.entryState = 0;
                            this.stateTimer = 0;
                        }
                        break;
                    case 1:
                        // When the round's time runs out, the round switches to the time-out step.
                        --this.feedbackLeft;
                        if (this.feedbackLeft <= 0) {
                            this.feedbackState = 5;
                        }

                        ++this.resultTicks;
                        if (this.resultTicks == 5) {
                            this.resultY += 5;
                            this.resultTicks = 0;
                        }

                        // A question that falls past 155 is replaced by a new one from the top,
                        // with no score change.
                        if (this.resultY > 155) {
                            this.loadPuzzle();
                            this.feedbackState = 1;
                            this.resultY = 25;
                        }
                        break;
                    case 2:
                        // Shows glow frames 0 and 1 for two ticks each, then moves on to the bonus
                        // display.
                        if (++this.stateTimer % 2 == 0) {
                            ++this.glowIndex;
                            if (this.glowIndex == 2) {
                                this.feedbackState = 3;
                                this.glowIndex = 0;
                            }

                            this.stateTimer = 0;
                        }
                        break;
                    case 3:
                        // Shows "+bonus" for 13 ticks, then loads the next question and returns
                        // the entry to rest.
                        ++this.stateTimer;
                        if (this.stateTimer == 13) {
                            this.loadPuzzle();
                            this.feedbackState = 1;
                            this.resultY = 25;
                            this.entry = "  ";
                            this.entryY = 185;
                            this.inputMode = 0;
                            this.entryState = 0;
                            this.stateTimer = 0;
                        }
                        break;
                    case 5:
                        // After 10 ticks of the time-out image, all typed-round fields are reset
                        // and puzzle mode returns to 0. startScore is set to score so that another
                        // 500 points are needed, and play goes back to the board through state 5's
                        // pause.
                        ++this.stateTimer;
                        if (this.stateTimer == 10) {
                            this.feedbackState = 0;
                            this.inputMode = 0;
                            this.digitCount = 0;
                            this.operatorIndex = 0;
                            this.entry = "  ";
                            this.resultY = 25;
                            this.feedbackLeft = this.feedbackDuration;
                            this.startScore = this.score;
                            this.puzzle.setMode((byte)0);
                            this.loadPuzzle();
                            this.backgroundDrawn = false;
                            this.state = 5;
                            this.stateTimer = 0;
                        }
                }

                return;
            case 10:
                if (++this.wobble == 5) {
                    this.wobble = 0;
                }

                // Sets up to 5 random bubbles to state 5 each tick for 20 ticks, then shows the
                // closing screen.
                for(int index = 0; index < this.bubbles.length; ++index) {
                    if (this.bubbles[index].getState() != 2 && this.bubbles[index].getState() != 9) {
                        this.bubbles[index].update();
                    }
                }

                this.scatterBubbles();

                ++this.stateTimer;
                if (this.stateTimer >= 20) {
                    this.state = 11;
                    this.stateTimer = 0;
                }
                break;
            case 11:
                // The closing-screen animation runs for 30 ticks, and stateTimer keeps counting
                // for render's blink.
                this.stateTimer++;
                if (this.stateTimer % 2 == 0 && this.animating && ++this.shakeIndex == 10) {
                    this.shakeIndex = 0;
                }

                if (this.stateTimer >= 30) {
                    this.animating = false;
                }

                if (++this.wobble == 5) {
                    this.wobble = 0;
                }
        }

    }

    /**
     * Called from the closing screen. It saves difficulty, high score and round index but not
     * timeLeft, then goes to scene 10 if the store reports finished, or to the menu otherwise.
     */
    private void saveProgress() {
        this.store.saveDifficulty(this.difficulty);
        Assets.saveHighScore(this.score);
        this.store.saveRoundIndex(this.roundIndex);
        if (this.store.isFinished()) {
            this.host.setScene((byte)10);
            this.backgroundDrawn = false;
        } else {
            this.goToMenu();
        }

    }

    private void goToMenu() {
        SoundManager.playSound(0, false);
        this.host.setScene((byte)3);
        this.backgroundDrawn = false;
    }

    /**
     * Two passes. The first draws the base screen for the state, and the second draws overlays on
     * top. Centred images use (176 - width) / 2 and (208 - height) / 2 for the 176 by 208 screen.
     */
    public final void render(SpriteRenderer sprites) {
        switch(this.state) {
            case 0:
                this.drawBackground(sprites);
                if (this.animating) {
                    this.drawEyes(sprites);
                } else  if (this.stateTimer % 30 == 1){
                    sprites.drawImageClipped(32, 120, 47, 20, 5, 0, 0);
                }
                break;
            case 1:
                this.drawTutorialPrompt(sprites);
                if (this.animating) {
                    this.drawEyes(sprites);
                } else  if (this.stateTimer % 30 == 1){
                    sprites.drawImageClipped(32, 120, 47, 20, 5, 0, 0);
                }
                break;
            case 2:
                this.drawBoard(sprites);
                this.drawHint(sprites);
                drawBackdrop(sprites);
                sprites.drawImageClipped(27, 0, 171, 178, 37, 0, -67);
                textFont.draw(sprites, (176 - textFont.textWidth("Tutorial Completed.")) / 2, 176, "Tutorial Completed.");
                // Follows the 0..9 cycle of stateTimer in state 2, so the prompt shows 4 ticks out
                // of 10.
                if (this.stateTimer <= 3) {
                    textFont.drawAligned(sprites, 88, 188, "Press Any Key", (byte)1);
                }
                break;
            case 3:
            case 8:
                this.drawTutorialText(sprites);
                if (this.animating) {
                    this.drawEyes(sprites);
                } else  if (this.stateTimer % 30 == 1){
                    if (this.state == 3) {
                        sprites.drawImageClipped(32, 120, 47, 20, 5, 0, 0);
                    } else {
                        sprites.drawImageClipped(32, 86, 47, 20, 5, 0, 0);
                    }
                }
                break;
            case 4:
            case 5:
            case 7:
            case 9:
            case 10:
                this.drawBoard(sprites);
                break;
            case 6:
                this.drawBoard(sprites);
                // A black bar covers y 172 to 186, with the question centred at x 88.
                sprites.setColorRgb(0, 0, 0);
                sprites.fillRect(0, 172, 176, 15);
                questionFont.drawAligned(sprites, 88, 174, this.displayedQuestion, (byte)1);
                if (this.tutorialMode) {
                    this.drawHint(sprites);
                }
                break;
        }

        switch(this.state) {
            case 4:
                drawBackdrop(sprites);
                sprites.drawImage(13, (176 - sprites.getWidth(13)) / 2, (208 - sprites.getHeight(13)) / 2);
                return;
            case 5:
                drawBackdrop(sprites);
                sprites.drawImage(14, (176 - sprites.getWidth(14)) / 2, (208 - sprites.getHeight(14)) / 2);
                return;
            case 6:
                // The cursor is drawn only while input is open. It sits at x = 25 * column + 1 and
                // y = 25 * row + 37, so the start position (3, 2) gives (76, 87). The off-blink
                // frame is one pixel wider on the left and clipped 24 px into the image.
                switch(this.solvedFlag) {
                    case 0:
                        if (this.blink) {
                            sprites.drawImageClipped(23, this.cursorCol * 24 + 1 + this.cursorCol, this.cursorRow * 24 + 24 + this.cursorRow + 13, 24, 26, 0, 0);
                        } else {
                            sprites.drawImageClipped(23, this.cursorCol * 24 + 1 + this.cursorCol - 1, this.cursorRow * 24 + 24 + this.cursorRow + 13, 26, 26, -24, 0);
                        }
                }
                return;
            case 7:
                drawBackdrop(sprites);
                sprites.drawImage(15, (176 - sprites.getWidth(15)) / 2, (208 - sprites.getHeight(15)) / 2);
                return;
            case 9:
                // feedbackState 4 draws the question exactly like 1, so the question appears
                // frozen while tick leaves it unmoved.
                switch(this.feedbackState) {
                    case 0:
                        sprites.drawImage(14, (176 - sprites.getWidth(14)) / 2, (208 - sprites.getHeight(14)) / 2);
                        break;
                    case 1:
                    case 4:
                        questionFont.drawAligned(sprites, 88, this.resultY, this.displayedQuestion, (byte)1);
                        break;
                    case 2:
                        // The glow is centred horizontally, 12 px above the flying entry.
                        sprites.drawImageClipped(19, (176 - glowWidths[this.glowIndex]) / 2, this.entryY - 12, glowWidths[this.glowIndex], 32, glowOffsets[this.glowIndex], 0);
                        break;
                    case 3:
                        // For the first 4 of the 13 display ticks the bonus sits on the glow.
                        // After that it is drawn 6 px higher, without the glow.
                        if (this.stateTimer <= 3) {
                            sprites.drawImageClipped(19, (176 - glowWidths[1]) / 2, this.entryY - 12, glowWidths[1], 25, glowOffsets[1], 0);
                            scoreFont.draw(sprites, 75, this.entryY - 12, "+" + this.bonus);
                        } else {
                            scoreFont.draw(sprites, 75, this.entryY - 18, "+" + this.bonus);
                        }
                        break;
                    case 5:
                        sprites.drawImage(16, (176 - sprites.getWidth(16)) / 2, (208 - sprites.getHeight(16)) / 2);
                }

                // A resting entry is drawn at the fixed bottom position, and a flying one follows
                // entryY. entryState 2 has no case here, so it draws nothing.
                switch(this.entryState) {
                    case 0:
                        sprites.drawImageClipped(19, 74, 175, 28, 32, 0, 0);

                        entryFont.drawAligned(sprites, 88, 185, this.entry, (byte)1);
                        break;
                    case 1:
                        // render itself drops a blank flying entry back to rest, although the #
                        // key already refuses to launch a blank entry.
                        if (this.entry.trim().length() == 0) {
                            this.entryState = 0;
                        }

                        sprites.drawImageClipped(19, 74, this.entryY - 10, 28, 32, 0, 0);

                        entryFont.drawAligned(sprites, 88, this.entryY, this.entry, (byte)1);
                }
                return;
            case 10:
                sprites.drawImage(16, (176 - sprites.getWidth(16)) / 2, (208 - sprites.getHeight(16)) / 2);
                return;
            case 11:
                this.drawWinScreen(sprites);
                if (this.animating) {
                    this.drawEyes(sprites);
                } else  if (this.stateTimer % 30 == 1){
                    sprites.drawImageClipped(32, 86, 47, 20, 5, 0, 0);
                }
        }

    }

    /**
     * Draws the three level rows at y 55, 86 and 117 from strips of image 25. The chosen
     * difficulty gets the marker image 26 and a different strip offset from the other two.
     */
    private void drawBackground(SpriteRenderer sprites) {
        sprites.drawImage(12, 0, 0);
        sprites.drawImageClipped(21, 176 - sprites.getWidth(21) - 1, 24, 107, 126, 0, 0);
        sprites.drawImageClipped(21, 176 - sprites.getWidth(21) - 1, 147, 107, 13, 0, -126);

        if (this.difficulty == 0) {
            sprites.drawImageClipped(26, 0, 49, 27, 22, 0, 0);
            sprites.drawImageClipped(25, 25, 55, 129, 19, 0, -58);
        } else {
            sprites.drawImageClipped(25, 25, 55, 129, 19, 0, 0);
        }

        // Restores the full-screen clip between the clipped draws of each row.
        sprites.setClipRect(0, 0, 176, 208);
        if (this.difficulty == 1) {
            sprites.drawImageClipped(26, 0, 80, 27, 22, 0, 0);
            sprites.drawImageClipped(25, 25, 86, 129, 19, 0, -77);
        } else {
            sprites.drawImageClipped(25, 25, 86, 129, 19, 0, -19);
        }

        sprites.setClipRect(0, 0, 176, 208);
        if (this.difficulty == 2) {
            sprites.drawImageClipped(26, 0, 111, 27, 22, 0, 0);
            sprites.drawImageClipped(25, 25, 117, 129, 20, 0, -96);
        } else {
            sprites.drawImageClipped(25, 25, 117, 129, 20, 0, -38);
        }

        sprites.setClipRect(0, 0, 176, 208);
        sprites.drawImageClipped(31, 37, 151, 115, 25, 0, -(this.wobble * 25));
        sprites.drawImageClipped(27, 0, 171, 176, 37, 0, -67);

        textFont.draw(sprites, 19, 175, "Take the challenge and choose a ");
        textFont.draw(sprites, 19, 185, "level.");
        sprites.drawImage(28, 0, 208 - sprites.getHeight(28));
        Assets.buttonFont.drawAligned(sprites, 28, 208 - Assets.buttonFont.lineHeight(), "SELECT", (byte)1);
        sprites.drawImageFullClip(28, 176 - sprites.getWidth(28), 208 - sprites.getHeight(28), 1);
        Assets.buttonFont.drawAligned(sprites, 148, 208 - Assets.buttonFont.lineHeight(), "BACK", (byte)1);
    }

    private void drawTutorialText(SpriteRenderer sprites) {
        sprites.drawImage(12, 0, 0);

        if (this.state == 3) {
            sprites.drawImageClipped(21, 176 - sprites.getWidth(21) - 1, 24, 107, 126, 0, 0);
            sprites.drawImageClipped(21, 176 - sprites.getWidth(21) - 1, 147, 107, 13, 0, -126);
        } else {
            sprites.drawImageClipped(21, (176 - sprites.getWidth(21)) / 2, 24, 109, 126, 0, 0);
        }

        if (this.shifting) {
            this.drawPulse(sprites);
        }

        sprites.drawImageClipped(27, 0, 141, 176, 67, 0, 0);
        for(int line = this.pageIndex; line < this.pageIndex + 5 && line < this.wrappedLines.length; ++line) {
            textFont.draw(sprites, 14, 145 + (line - this.pageIndex) * 10, this.wrappedLines[line]);
        }

        sprites.drawImage(28, 0, 208 - sprites.getHeight(28));
        Assets.buttonFont.drawAligned(sprites, 28, 208 - Assets.buttonFont.lineHeight(), "NEXT", (byte)1);

        // SKIP is offered only while lines remain after the current page.
        if (this.pageIndex + 5 < this.wrappedLines.length) {
            sprites.drawImageFullClip(28, 176 - sprites.getWidth(28), 208 - sprites.getHeight(28), 1);
            Assets.buttonFont.drawAligned(sprites, 148, 208 - Assets.buttonFont.lineHeight(), "SKIP", (byte)1);
        }
    }

    private void drawTutorialPrompt(SpriteRenderer sprites) {
        sprites.drawImage(12, 0, 0);

        sprites.drawImageClipped(21, 176 - sprites.getWidth(21) - 1, 24, 107, 126, 0, 0);
        sprites.drawImageClipped(21, 176 - sprites.getWidth(21) - 1, 147, 107, 13, 0, -126);

        sprites.drawImageClipped(31, 37, 151, 115, 25, 0, -(this.wobble * 25));
        sprites.drawImageClipped(27, 0, 171, 176, 37, 0, -67);

        textFont.draw(sprites, (176 - textFont.textWidth("Tutorial?")) / 2, 179, "Tutorial?");
        sprites.drawImage(28, 0, 208 - sprites.getHeight(28));
        Assets.buttonFont.drawAligned(sprites, 28, 208 - Assets.buttonFont.lineHeight(), "YES", (byte)1);
        sprites.drawImageFullClip(28, 176 - sprites.getWidth(28), 208 - sprites.getHeight(28), 1);
        Assets.buttonFont.drawAligned(sprites, 148, 208 - Assets.buttonFont.lineHeight(), "NO", (byte)1);
    }

    /**
     * A hint up to 148 px wide is centred, so a 100 px hint starts at x 38. A wider hint starts at
     * 148 - hintScroll and slides left as tick raises hintScroll.
     */
    private void drawHint(SpriteRenderer sprites) {
        if (this.hintText != null && this.hintText.length() > 0) {
            sprites.drawImageClipped(27, 0, 189, 176, 19, 0, -104);
            if (textFont.textWidth(this.hintText) <= 148) {
                textFont.draw(sprites, (176 - textFont.textWidth(this.hintText)) / 2, 194, this.hintText);
            } else {
                textFont.draw(sprites, 148 - this.hintScroll, 194, this.hintText);
            }

            // The end pieces are drawn after the text, so they sit over any text scrolled past x
            // 14 or x 162.
            sprites.drawImageClipped(27, 0, 189, 14, 19, 0, -104);
            sprites.drawImageClipped(27, 162, 189, 14, 19, -162, -104);
        }

    }

    /**
     * The time bar is 93 px at full, and its width is the remaining share: 300 of 600 ticks gives
     * 93 * 300 / 600 = 46 px. Multiplying before dividing keeps the integer result from collapsing
     * to 0.
     */
    private void drawBoard(SpriteRenderer sprites) {
        if (!this.backgroundDrawn) {
            sprites.loadImageFromAtlas(12, 12, 35, 0, 0, 0);
            this.backgroundDrawn = true;
        }

        sprites.drawImage(12, 0, 0);

        // In the typed round the grid is hidden, and only the background, bar, score and the
        // state's overlays show.
        if (this.state != 9) {
            for(int index = 0; index < this.bubbles.length; ++index) {
                this.bubbles[index].draw(sprites);
            }
        }

        sprites.drawImageClipped(24, 3, 14, 93, 11, 0, -9);

        if (this.state == 9) {
            // In state 9 the bar shows the typed round's feedbackLeft out of 300 instead of the
            // clock.
            sprites.drawImageClipped(24, 3, 15, 93 * this.feedbackLeft / this.feedbackDuration, 9, 0, 0);
        } else {
            sprites.drawImageClipped(24, 3, 15, 93 * this.timeLeft / this.maxTime, 9, 0, 0);
        }

        if (this.state == 9 || this.state == 10) {
            sprites.drawImageClipped(31, 37, 151, 115, 25, 0, -(this.wobble * 25));
        }

        this.drawScore(sprites);
    }

    /**
     * Zero-pads the score to six digits after an "S", so 1234 draws as "S001234". Scores of seven
     * or more digits are drawn unpadded.
     */
    private void drawScore(SpriteRenderer sprites) {
        String scoreText = "" + this.score;
        while (scoreText.length() < 6) {
            scoreText = "0" + scoreText;
        }

        scoreFont.draw(sprites, 99, 8, "S" + scoreText);
    }

    /**
     * Tiles image 36 every 32 px: 6 columns (x 0 to 160) by 7 rows (y 0 to 192), 42 tiles in all,
     * with the last row and column running past the screen edge.
     */
    private static void drawBackdrop(SpriteRenderer sprites) {
        sprites.setClipRect(0, 0, 176, 208);
        for(int x = 0; x < 176; x += 32) {
            for(int y = 0; y < 208; y += 32) {
                sprites.drawImage(36, x, y);
            }
        }

    }

    /**
     * The extra images on the closing screen appear only from tick 10.
     */
    private void drawWinScreen(SpriteRenderer sprites) {
        sprites.drawImage(12, 0, 0);
        sprites.drawImageClipped(21, (176 - sprites.getWidth(21)) / 2, 24, 109, 126, 0, 0);
        if (this.stateTimer >= 10) {
            sprites.drawImageClipped(33, 45, 68, 96, 82, -192, 0);
            sprites.drawImageClipped(34, 90, 61, 14, 12, -56, 0);
        }
        sprites.drawImageClipped(31, 37, 151, 115, 25, 0, -(this.wobble * 25));
        sprites.drawImageClipped(27, 0, 171, 176, 37, 0, -67);
        textFont.draw(sprites, 20, 175, "What an arithmetic talent!");
        textFont.draw(sprites, 20, 185, "Challenge again!");
        sprites.drawImage(28, 0, 208 - sprites.getHeight(28));
        Assets.buttonFont.drawAligned(sprites, 28, 208 - Assets.buttonFont.lineHeight(), "NEXT", (byte)1);
    }

    /**
     * scrollStep picks a 96 px frame of image 33. The x position depends on whether the tutorial
     * or the intro text is showing.
     */
    private void drawPulse(SpriteRenderer sprites) {
        if (this.state == 3) {
            sprites.drawImageClipped(33, 79, 68, 96, 82, -(this.scrollStep * 96), 0);
        } else {
            sprites.drawImageClipped(33, 45, 70, 96, 82, -(this.scrollStep * 96), 0);
        }

        sprites.setClipRect(0, 0, 176, 208);
    }

    /**
     * States 0, 1 and 3 draw the eyes at x 124 and 120, and the other callers (states 8 and 11) at
     * x 90 and 86. Both end by restoring the full-screen clip.
     */
    private void drawEyes(SpriteRenderer sprites) {
        if (this.state != 0 && this.state != 3 && this.state != 1) {
            if (shakeOffsets[this.shakeIndex] != 0) {
                sprites.drawImageClipped(34, 90, 61, 14, 12, shakeOffsets[this.shakeIndex], 0);
            }

            sprites.drawImageClipped(32, 86, 47, 20, 5, -20, 0);
        } else {
            if (shakeOffsets[this.shakeIndex] != 0) {
                sprites.drawImageClipped(34, 124, 61, 14, 12, shakeOffsets[this.shakeIndex], 0);
            }

            sprites.drawImageClipped(32, 120, 47, 20, 5, -20, 0);
        }

        sprites.setClipRect(0, 0, 176, 208);
    }

    /**
     * -6 and -7 match the left and right soft labels drawn on screen. -1 to -4 move up, down, left
     * and right, and -5 acts like 5.
     */
    public final void keyPressed(int key) {
        // Each state reads its own keys. Digit keys mean cursor movement on the board but typed
        // digits in state 9, and the soft keys leave or skip depending on the state.
        switch(this.state) {
            case 0:
                switch(key) {
                    case -7:
                        this.stateTimer = 0;
                        this.animating = true;
                        this.host.setMode((byte)1);
                        this.goToMenu();
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        this.stateTimer = 0;
                        this.animating = true;
                        this.state = 1;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Down and up cycle the level through 0, 1, 2, wrapping at both ends.
                        ++this.difficulty;
                        if (this.difficulty > 2) {
                            this.difficulty = 0;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        --this.difficulty;
                        if (this.difficulty < 0) {
                            this.difficulty = 2;
                        }
                }
                return;
            case 1:
                switch(key) {
                    // Declining the tutorial builds the board at once and plays its entry
                    // animation through state 4.
                    case -7:
                        this.stateTimer = 0;
                        this.tutorialMode = false;
                        this.animating = true;
                        this.setupBoard();
                        this.state = 4;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Accepting the tutorial wraps the text to 155 px and shows it in state 3,
                        // from pageIndex 0.
                        this.stateTimer = 0;
                        this.animating = true;
                        this.state = 3;
                        String text = "Our genius fellowship has a formula to follow through. Combine numbers in bubbles to form your answers. Stir ''?'' into your solution that leads to a random appearance of the special items -- ''X'', ''+5s'', and ''-5s''.\nX: Wild variant compatible to solve any question.\n+5s: Extra 5 seconds are rewarded.\n-5s: 5 seconds are deducted.";
                        this.wrappedLines = this.textFont.wrap(text.toCharArray(), 155);
                }
                return;
            case 2:
                // Any key leaves the completed tutorial. All bubbles are set to state 0 so state 4
                // replays the board entry, and the clock is refilled because the tutorial never
                // ran it.
                this.backgroundDrawn = false;
                this.stateTimer = 0;
                this.cursorCol = 3;
                this.cursorRow = 2;
                for(int index = 0; index < this.bubbles.length; ++index) {
                    this.bubbles[index].setState((byte)0);
                }

                this.state = 4;
                this.timeLeft = this.maxTime;
                return;
            case 3:
                switch(key) {
                    // Skipping jumps straight to the tutorial board. Every bubble is set to state
                    // 2 so no entry animation plays, and tutorialMode stays on.
                    case -7:
                        this.animating = true;
                        this.stateTimer = 0;
                        this.setupBoard();

                        for (int index = 0; index < this.bubbles.length; index++) {
                            this.bubbles[index].setState((byte)2);
                        }
                        this.refreshQuestion();
                        this.state = 6;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        this.animating = true;
                        this.shifting = true;
                        this.stateTimer = 0;
                        this.pageIndex += 5;
                        // Each press moves pageIndex on by 5 lines. Once it reaches the line count,
                        // the tutorial board starts.
                        if (this.pageIndex >= this.wrappedLines.length) {
                            // The tutorial board is built already settled, with every bubble in
                            // state 2.
                            this.setupBoard();
                            this.shifting = false;

                            for (int index = 0; index < this.bubbles.length; index++) {
                                this.bubbles[index].setState((byte)2);
                            }
                            this.refreshQuestion();
                            this.state = 6;
                        }
                }
                return;
            case 6:
                switch(key) {
                    // Both soft keys flush, stop sound and, while time remains, save difficulty,
                    // high score, round and timeLeft through commitSave. The right key then leaves
                    // for scene 6 and the left key goes to the menu.
                    case -7:
                        this.host.getRenderer().flush();
                        this.backgroundDrawn = false;
                        SoundManager.stopAll();
                        if (this.timeLeft > 0) {
                            this.store.saveDifficulty(this.difficulty);
                            Assets.saveHighScore(this.score);
                            this.store.saveRoundIndex(this.roundIndex);
                            this.store.saveTimeLeft(this.timeLeft);
                            this.store.commitSave();
                        }

                        this.host.setMode((byte)1);
                        this.host.setScene((byte)6);
                        break;
                    case -6:
                        this.host.getRenderer().flush();
                        this.backgroundDrawn = false;
                        SoundManager.stopAll();
                        if (this.timeLeft > 0) {
                            this.store.saveDifficulty(this.difficulty);
                            Assets.saveHighScore(this.score);
                            this.store.saveRoundIndex(this.roundIndex);
                            this.store.saveTimeLeft(this.timeLeft);
                            this.store.commitSave();
                        }

                        this.host.setMode((byte)1);
                        this.goToMenu();
                }

                // Once the soft-key switch has run, the same key still reaches the board controls
                // below while input is open.
                if (this.solvedFlag == 0) {
                    switch(key) {
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Each toggle recomputes the sum of the selection in resolveAnswer, so
                            // a match clears as soon as its last bubble is selected, with no
                            // confirm key.
                            this.bubbles[this.cursorCol + this.cursorRow * 7].toggleSelected();
                            if (this.tutorialMode) {
                                this.selecting = true;
                                this.stateTimer = 0;
                                // The scroll position restarts only if the cancel hint was not
                                // already showing.
                                if (this.hintText.indexOf("Press 5 to cancel selection.") < 0) {
                                    this.hintScroll = 0;
                                }

                                this.hintText = "Press 5 to cancel selection.";
                            }

                            this.resolveAnswer();
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // The cursor wraps on both axes, columns over 0..6 and rows over 0..4.
                            ++this.cursorCol;
                            if (this.cursorCol > 6) {
                                this.cursorCol = 0;
                            }
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            --this.cursorCol;
                            if (this.cursorCol < 0) {
                                this.cursorCol = 6;
                            }
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:
                            ++this.cursorRow;
                            if (this.cursorRow > 4) {
                                this.cursorRow = 0;
                            }
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            --this.cursorRow;
                            if (this.cursorRow < 0) {
                                this.cursorRow = 4;
                            }
                            break;
                        // Key 0 drops every selection back to state 2.
                        case Canvas.KEY_NUM0:
                            SoundManager.playSound(3, false);

                            for(int index = 0; index < this.bubbles.length; ++index) {
                                if (this.bubbles[index].getState() == 3 || this.bubbles[index].getState() == 8) {
                                    this.bubbles[index].setState((byte)2);
                                }
                            }
                    }
                    return;
                }
                break;
            case 8:
                // The right soft key skips the intro text. The other keys turn a page and start
                // the round after the last page.
                switch(key) {
                    case -7:
                        this.animating = true;
                        this.stateTimer = 0;
                        this.backgroundDrawn = false;
                        this.state = 9;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        this.backgroundDrawn = false;
                        this.animating = true;
                        this.shifting = true;
                        this.stateTimer = 0;
                        this.pageIndex += 5;
                        if (this.pageIndex >= this.wrappedLines.length) {
                            this.state = 9;
                        }
                }
                return;
            case 9:
                switch(key) {
                    case -7:
                        this.host.getRenderer().flush();
                        this.backgroundDrawn = false;
                        SoundManager.stopAll();
                        if (this.timeLeft > 0) {
                            this.store.saveDifficulty(this.difficulty);
                            Assets.saveHighScore(this.score);
                            this.store.saveRoundIndex(this.roundIndex);
                            this.store.saveTimeLeft(this.timeLeft);
                            this.store.commitSave();
                        }

                        this.host.setMode((byte)1);
                        this.host.setScene((byte)6);
                        break;
                    case -6:
                        this.host.getRenderer().flush();
                        this.backgroundDrawn = false;
                        SoundManager.stopAll();
                        if (this.timeLeft > 0) {
                            this.store.saveDifficulty(this.difficulty);
                            Assets.saveHighScore(this.score);
                            this.store.saveRoundIndex(this.roundIndex);
                            this.store.saveTimeLeft(this.timeLeft);
                            this.store.commitSave();
                        }

                        this.host.setMode((byte)1);
                        this.goToMenu();
                }

                // Input is ignored while the entry is flying and during the time-out step.
                if (this.entryState != 1 && this.feedbackState != 5) {
                    switch(key) {
                        case -3:
                        case -1:
                            // Left or up erases a digit. With digitCount 2, "42" becomes "4 ".
                            // With digitCount 1 after the count wrapped, the second character
                            // moves to the front, so "72" becomes "2 ". It also sets inputSkipped.
                            if (this.inputMode == 2) {
                                this.inputSkipped = true;
                                if (this.digitCount == 1) {
                                    if (this.entry.charAt(1) != ' ') {
                                        this.entry = this.entry.charAt(1) + " ";
                                        this.digitCount = 1;
                                    } else {
                                        this.entry = "  ";
                                        this.digitCount = 0;
                                    }
                                } else if (this.digitCount == 2) {
                                    this.entry = this.entry.charAt(0) + " ";
                                    this.digitCount = 1;
                                }
                                break;
                            }

                            // An operator entry is cleared completely.
                            if (this.inputMode == 1) {
                                this.entry = "  ";
                                this.operatorIndex = 0;
                                this.inputMode = 0;
                            }
                            break;
                        // # launches a non-blank entry. feedbackState 4 freezes the falling
                        // question and the countdown while the entry flies.
                        case Canvas.KEY_POUND:
                            if (!this.entry.trim().equals("")) {
                                this.operatorIndex = 0;
                                this.digitCount = 0;
                                this.entryState = 1;

                                this.feedbackState = 4;
                            }
                            break;
                        case Canvas.KEY_STAR:
                            this.inputMode = 1;

                            this.digitCount = 0;

                            this.entry = "  ";

                            ++this.operatorIndex;
                            if (this.operatorIndex > 4) {
                                this.operatorIndex = 1;
                            }

                            this.entry = " +-*/".charAt(this.operatorIndex) + " ";
                            break;
                        case Canvas.KEY_NUM0:
                            this.digitInput = "0";
                            this.enterDigit();
                            break;
                        case Canvas.KEY_NUM1:
                            this.digitInput = "1";
                            this.enterDigit();
                            break;
                        case Canvas.KEY_NUM2:
                            this.digitInput = "2";
                            this.enterDigit();
                            break;
                        case Canvas.KEY_NUM3:
                            this.digitInput = "3";
                            this.enterDigit();
                            break;
                        case Canvas.KEY_NUM4:
                            this.digitInput = "4";
                            this.enterDigit();
                            break;
                        case Canvas.KEY_NUM5:
                            this.digitInput = "5";
                            this.enterDigit();
                            break;
                        case Canvas.KEY_NUM6:
                            this.digitInput = "6";
                            this.enterDigit();
                            break;
                        case Canvas.KEY_NUM7:
                            this.digitInput = "7";
                            this.enterDigit();
                            break;
                        case Canvas.KEY_NUM8:
                            this.digitInput = "8";
                            this.enterDigit();
                            break;
                        case Canvas.KEY_NUM9:
                            this.digitInput = "9";
                            this.enterDigit();
                    }
                    return;
                }
                break;
            case 11:
                switch(key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        this.animating = true;
                        this.stateTimer = 0;
                        this.saveProgress();
                }
        }

    }

    public final void onResume() {
    }

    public final void keyReleased(int key) {
    }

    /**
     * Pulls a new question, numeric target and typed answer from puzzle. In state 9 the question
     * is shown at once, and elsewhere refreshQuestion decides when it appears.
     */
    private void loadPuzzle() {
        this.question = this.puzzle.generateProblem();
        if (this.state == 9) {
            this.displayedQuestion = this.question;
        }

        this.target = this.puzzle.getAnswer();
        this.answer = this.puzzle.getText();
        if (this.tutorialMode) {
            ++this.tutorialStep;
        }

    }

    /**
     * Scans the selection after each toggle. A selected bubble of value 0 is consumed and acts by
     * its symbol. Every other selected value is summed, and an exact match with target clears
     * those bubbles and scores.
     */
    private void resolveAnswer() {
        int total = 0;
        int matched = 0;

        for(int index = 0; index < this.bubbles.length; ++index) {
            // Symbol 0 drops every selection and replaces the question. Symbol 1 adds 50 ticks,
            // capped at maxTime. Symbol 2 takes 50 ticks, floored at 0.
            if (this.bubbles[index].getState() == 3 && this.bubbles[index].getValue() == 0) {
                this.bubbles[index].setState((byte)6);
                this.subState = 1;
                this.solvedFlag = 1;

                switch(this.bubbles[index].getSymbol()) {
                    case 0:
                        // Clearing the selection in the middle of the scan means later bubbles are
                        // no longer in state 3 or 8 and add nothing to total.
                        for(int index2 = 0; index2 < this.bubbles.length; ++index2) {
                            if (this.bubbles[index2].getState() == 3 || this.bubbles[index2].getState() == 8) {
                                this.bubbles[index2].setState((byte)2);
                            }
                        }

                        this.loadPuzzle();
                        if (!this.hintText.equals("The question is solved.")) {
                            this.hintScroll = 0;
                        }

                        this.hintText = "The question is solved.";
                        break;
                    case 1:
                        this.timeLeft += 50;
                        this.timeLeft = this.timeLeft > this.maxTime ? this.maxTime : this.timeLeft;
                        if (!this.hintText.equals("Extra 5 seconds are rewarded!")) {
                            this.hintScroll = 0;
                        }

                        this.hintText = "Extra 5 seconds are rewarded!";
                        break;
                    case 2:
                        this.timeLeft -= 50;
                        this.timeLeft = this.timeLeft < 0 ? 0 : this.timeLeft;
                        if (!this.hintText.equals("5 seconds are deducted!")) {
                            this.hintScroll = 0;
                        }

                        this.hintText = "5 seconds are deducted!";
                }

                SoundManager.vibrate();
                SoundManager.playSound(8, false);
            } else if (this.bubbles[index].getState() == 3 || this.bubbles[index].getState() == 8) {
                total += this.bubbles[index].getValue();
            }
        }

        // The matched check stops an empty selection, whose total is 0, from counting as a
        // solution when target is 0.
        if (total == this.target) {
            for(int index = 0; index < this.bubbles.length; ++index) {
                if (this.bubbles[index].getState() == 3 || this.bubbles[index].getState() == 8) {
                    this.bubbles[index].setState((byte)5);
                    ++matched;
                }
            }

            if (matched >= 1) {
                this.subState = 1;
                this.solvedFlag = 1;
                SoundManager.vibrate();
                SoundManager.playSound(2, false);
                if (this.tutorialMode) {
                    this.selecting = false;
                    this.hinted = false;
                    this.hintText = "Press 5 to select.";
                } else {
                    // Each cleared bubble gives 3 points and 30 ticks, so three bubbles add 9
                    // points and 90 ticks, capped at maxTime.
                    this.score += matched * 3;
                    this.timeLeft += matched * 10 * 3;
                    this.timeLeft = this.timeLeft > this.maxTime ? this.maxTime : this.timeLeft;
                    // Crossing 500 points above startScore switches puzzle to mode 1, sends every
                    // bubble to state 1 and starts state 7. The loadPuzzle call below then draws a
                    // question under mode 1.
                    if (this.score >= this.startScore + 500) {
                        this.puzzle.setMode((byte)1);

                        for(int index = 0; index < this.bubbles.length; ++index) {
                            this.bubbles[index].setState((byte)1);
                        }

                        this.stateTimer = 0;
                        this.state = 7;
                        SoundManager.playSound(4, false);
                    }
                }

                this.loadPuzzle();
            }
        }

    }

    /**
     * Either shows the new question and opens input, or locks input and sets subState 3 so that
     * tick keeps rerolling.
     */
    private void refreshQuestion() {
        if (this.noSolution()) {
            this.solvedFlag = 1;
            this.subState = 3;
        } else {
            this.displayedQuestion = this.question;
            this.subState = 0;
            this.solvedFlag = 0;
        }

    }

    /**
     * Returns false at the first sum found equal to target. It first checks single bubbles. For
     * each group size and pivot it then walks the other bubbles in index order, checking the pivot
     * plus consecutive runs of them, with the first run also carrying the previous pivot's value.
     * It checks this fixed family of sums, not every subset, and can run about 35 * 35 * 34 =
     * 41,650 inner steps.
     */
    private boolean noSolution() {
        int leftover = 0;

        int index;
        for(index = 0; index < this.bubbles.length; ++index) {
            if (this.bubbles[index].getValue() == this.target) {
                return false;
            }
        }

        for(index = 1; index <= this.bubbles.length; ++index) {
            for(int pivot = 0; pivot < this.bubbles.length; ++pivot) {
                int tally = leftover + this.bubbles[pivot].getValue();
                int counter = index;

                for(int element = 0; element < this.bubbles.length; ++element) {
                    if (element != pivot) {
                        --counter;
                        if (counter > 0) {
                            tally += this.bubbles[element].getValue();
                            if (element == this.bubbles.length - 1 && tally == this.target) {
                                return false;
                            }
                        } else {
                            if (tally == this.target) {
                                return false;
                            }

                            tally = this.bubbles[pivot].getValue() + this.bubbles[element].getValue();
                            if (element == this.bubbles.length - 1 && tally == this.target) {
                                return false;
                            }

                            counter = index;
                        }
                    }
                }

                leftover = this.bubbles[pivot].getValue();
            }
        }

        return true;
    }

    /**
     * Moves every selected bubble into state 8 with the given spin step, so selections stay marked
     * while they animate.
     */
    private void fillBubbles(int spin) {
        for(int index = 0; index < this.bubbles.length; ++index) {
            if (this.bubbles[index].getState() == 3 || this.bubbles[index].getState() == 8) {
                this.bubbles[index].setSpin(spin);
                this.bubbles[index].setState((byte)8);
            }
        }

    }

    /**
     * Tries one random slot and turns it into a special (state 7) only if it is idle (state 2).
     * Otherwise the attempt is lost.
     */
    private void spawnSpecial() {
        int slot = BaseCanvas.randomInt(this.bubbles.length);
        if (this.bubbles[slot].getState() == 2) {
            this.bubbles[slot].setState((byte)7);
        }

    }

    /**
     * Five random tries per call. Bubbles already in state 5 or 9 are skipped, so some calls
     * change fewer than five.
     */
    private void scatterBubbles() {
        for(int index = 0; index < 5; ++index) {
            int slot = BaseCanvas.randomInt(this.bubbles.length);
            if (this.bubbles[slot].getState() != 5 && this.bubbles[slot].getState() != 9) {
                this.bubbles[slot].setState((byte)5);
            }
        }

    }

    /**
     * True only when no bubble is in state 9.
     */
    private boolean noFallingBubbles() {
        for(int index = 0; index < this.bubbles.length; ++index) {
            if (this.bubbles[index].getState() == 9) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when every bubble is in state 2, 3, 7 or 8. States 4 and 6 wait on this before
     * play or a refill continues.
     */
    private boolean allBubblesSettled() {
        for(int index = 0; index < this.bubbles.length; ++index) {
            if (this.bubbles[index].getState() != 2 && this.bubbles[index].getState() != 3 && this.bubbles[index].getState() != 7 && this.bubbles[index].getState() != 8) {
                return false;
            }
        }

        return true;
    }

    // puts the pressed digit into the first or second slot of the two-character entry
    private void enterDigit() {
        // Any digit key marks the entry as digits, even when inputSkipped swallows this press.
        this.inputMode = 2;
        // digitCount wraps 1, 2, 1, so from an empty entry pressing 4, 2 and 7 gives "4 ", then
        // "42", then "72".
        if (this.entryState == 0 && !this.inputSkipped) {
            this.operatorIndex = 0;
            ++this.digitCount;
            if (this.digitCount > 2) {
                this.digitCount = 1;
            }

            if (this.digitCount == 1) {
                this.entry = this.digitInput + this.entry.charAt(1);
            } else if (this.digitCount == 2) {
                this.entry = this.entry.charAt(0) + this.digitInput;
            }
        }

        this.inputSkipped = false;
    }
}
