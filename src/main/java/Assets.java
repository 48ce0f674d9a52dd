// state shared by the scenes: the text fonts and the saved game.
public final class Assets {

    // text font advances, in the order of textFontChars.
    public static final byte[] textFontData = new byte[] {
        3,
        6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6,
        5, 5, 5, 5, 5, 4, 5, 5, 2, 3, 5, 2, 7, 5, 5, 5, 5, 4, 5, 4, 5, 5, 7, 5, 5, 5,
        5, 4, 5, 5, 5, 5, 5, 5, 5, 5,
        2, 6, 2, 5, 5, 2, 4, 2, 2, 5
    };
    /**
     * Holds one char for each entry of textFontData (73 in each), matched by index, so adding a
     * glyph means adding to both arrays at the same position.
     */
    public static final char[] textFontChars = new char[] {
        ' ',
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        '!', '#', '\'', '*', '+', ',', '-', '.', ':', '?'
    };

    // soft-key label font.
    private static final byte[] buttonFontData = new byte[] {
        6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6
    };
    /**
     * Only the 26 capitals are present, matching the 26 entries of buttonFontData, so every
     * soft-key label drawn with buttonFont, such as "SELECT" and "NEXT", is written in upper case.
     */
    private static final char[] buttonFontChars = new char[] {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    };
    /**
     * Built once when the class loads and shared by every scene; StageScene uses its lineHeight to
     * sit labels on the bottom edge.
     */
    public static final BitmapFont buttonFont = new BitmapFont((short) 3, buttonFontData, (byte) 10, buttonFontChars);

    // saved game: difficulty, score, round index and time left.
    private static final String saveName = "GameSave";
    /**
     * Static, unlike the other saved fields, so saveHighScore and initialScore work without an
     * instance and every Assets object shares one value; commitSave writes it as the second int.
     */
    private static int highScore;
    private int difficulty;
    private int roundIndex;
    private int timeLeft;

    /**
     * Only changes memory; nothing reaches the store until commitSave runs.
     */
    public final void saveDifficulty(int i) {
        difficulty = i;
    }

    public static void saveHighScore(int i) {
        highScore = i;
    }

    public final void saveRoundIndex(int i) {
        roundIndex = i;
    }

    public final void saveTimeLeft(int i) {
        timeLeft = i;
    }

    // write the save to rms.
    public final void commitSave() {

        // Layout is four big-endian ints: difficulty at byte 0, highScore at 4, roundIndex at 8,
        // timeLeft at 12; loadGame reads the same offsets, so the two orders must stay in step.
        int[] values = new int[] { difficulty, highScore, roundIndex, timeLeft };
        byte[] data = new byte[16];

        for (int i = 0; i < values.length; i++) {
            // E.g. a roundIndex of 1 becomes bytes 0, 0, 0, 1 at offsets 8 to 11.
            System.arraycopy(RecordStore.intToBytes(values[i]), 0, data, i * 4, 4);
        }

        // An existing store is updated in record 1; a new store is created and the data added as
        // its first record, which rms numbers 1, so later saves overwrite that same record.
        if (RecordStore.exists(saveName)) {
            RecordStore.write(saveName, 1, data);
        }

        else {

            RecordStore.create(saveName);
            RecordStore.write(saveName, data);

        }

    }

    // read the save back from rms.
    public final void loadGame() {

        // With no store the fields keep whatever they held; on a fresh instance they are 0, so
        // savedTimeLeft reads 0.
        if (RecordStore.exists(saveName)) {

            byte[] d = RecordStore.read(saveName, 1);
            difficulty = RecordStore.bytesToInt(d[0], d[1], d[2], d[3]);
            highScore = RecordStore.bytesToInt(d[4], d[5], d[6], d[7]);
            roundIndex = RecordStore.bytesToInt(d[8], d[9], d[10], d[11]);
            timeLeft = RecordStore.bytesToInt(d[12], d[13], d[14], d[15]);

        }

    }

    public final int savedDifficulty() {
        return difficulty;
    }

    public final int savedRoundIndex() {
        return roundIndex;
    }

    public final int savedTimeLeft() {
        return timeLeft;
    }

    public static int initialScore() {
        return highScore;
    }

    // the hardest level is done.
    public final boolean isFinished() {
        // Reads the in-memory field, so it reflects the last saveDifficulty or loadGame rather
        // than what has been committed.
        return difficulty == 2;
    }

}
