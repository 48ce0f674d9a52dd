/*
 * Checks rendering by painting through the headless canvas and sampling single pixels with
 * Harness.pixel: fading of atlas images, the letterbox bars and soft-key buttons, centred and
 * wrapped text, and bubble drawing. A slot is forced to reload by nulling it in sprites.images and
 * calling getWidth, which the tests rely on to load the image again. All tests share the one
 * canvas from Harness, and each sets the scene or image slot it depends on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawingTest {

    // a wrong palette crc leaves the image undecoded and its reads waiting.
    @Test(timeout = 20000)
    public void boardBackgroundIsFadedFromTheAtlas() throws Exception {

        SpriteRenderer sprites = Harness.canvas().getRenderer();
        sprites.images[12] = null;
        sprites.getWidth(12);
        // Nulling slot 12 and calling getWidth loads the plain image, so its pixel can be sampled
        // before fading.
        int plain = Harness.pixel(sprites.images[12], 10, 10);

        sprites.loadImageFromAtlas(12, 12, 35, 0, 0, 0);
        int faded = Harness.pixel(sprites.images[12], 10, 10);
        for (int shift = 0; shift <= 16; shift += 8) {
            // Shifts 0, 8 and 16 check blue, green and red, each scaled to 65 percent with integer
            // division; e.g. a channel of 200 becomes 130.
            assertEquals(((plain >> shift) & 0xFF) * 65 / 100, (faded >> shift) & 0xFF);
        }

        // the atlas is restored, so the plain image loads again.
        sprites.images[12] = null;
        sprites.getWidth(12);
        // Loading again after the faded load must give the plain pixel back.
        assertEquals(plain, Harness.pixel(sprites.images[12], 10, 10));

        // an image with no palette loads unfaded.
        sprites.images[13] = null;
        sprites.getWidth(13);
        plain = Harness.pixel(sprites.images[13], 1, 1);
        sprites.loadImageFromAtlas(13, 13, 35, 0, 0, 0);
        // Image 13 must come back unchanged from the same call.
        assertEquals(plain, Harness.pixel(sprites.images[13], 1, 1));

    }

    @Test
    public void letterboxBarsAndSoftKeyButtons() throws Exception {

        GameCanvas c = Harness.scene(3);
        Harness.press(-6);
        Image screen = Harness.paint();
        int bar = Harness.pixel(screen, 88, 0);
        assertEquals(bar, Harness.pixel(screen, 88, 5));
        assertEquals(bar, Harness.pixel(screen, 88, c.getHeight() - 1));
        // Rows 0 to 5 and the last row share the bar colour while row 6 does not, so the game area
        // starts 6 pixels down.
        assertNotEquals(bar, Harness.pixel(screen, 88, 6));

        // both soft-key buttons, the right one mirrored.
        int button = Harness.pixel(screen, 2, 6 + 206);
        // x 2 and x 173 (175 minus 2) at y 212 match each other, while the middle of that row
        // differs, showing a button at each end.
        assertEquals(button, Harness.pixel(screen, 173, 6 + 206));
        assertNotEquals(Harness.pixel(screen, 88, 6 + 206), button);

    }

    @Test
    public void textIsCentredAndWrapped() throws Exception {

        Harness.scene(0);
        Image screen = Harness.paint();
        int background = Harness.pixel(screen, 1, 100);
        int left = 0;
        int right = 0;
        for (int x = 0; x < 176; x++) {
            // The prompt row is 6 pixels lower on screen because of the top bar; the scan keeps
            // the first and last pixels that differ from the background.
            if (Harness.pixel(screen, x, 6 + 155) != background) {
                right = x;
                left = left == 0 ? x : left;
            }
        }
        assertTrue(right > left);
        // On a 176-pixel-wide screen, centred text gives left + right close to 175, e.g. 50 and
        // 125.
        assertTrue(Math.abs(left + right - 175) <= 1);

        BitmapFont font = new BitmapFont((short) 2, Assets.textFontData, (byte) 10, Assets.textFontChars);
        String text = "Combine numbers in bubbles to form your answers.\nX: Wild variant compatible to solve any question.";
        String[] lines = font.wrap(text.toCharArray(), 100);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // trim is needed because lines keep their trailing space; each must fit in 100 pixels.
            assertTrue(lines[i], font.textWidth(lines[i].trim()) <= 100);
            joined.append(lines[i]);
        }
        // Joining the lines must give back the text with the newline turned into a space, so
        // wrapping drops no characters.
        assertEquals(text.replace('\n', ' '), joined.toString());
        assertTrue(lines[2].startsWith("answers."));

        // a width narrower than one character still moves on, a character a line.
        lines = font.wrap("Go".toCharArray(), 1);
        // With a width of 1, each character still gets its own line, so the loop does not stall.
        assertEquals(2, lines.length);
        assertEquals("o", lines[1]);

    }

    @Test
    public void positiveNegativeAndSpecialBubblesDraw() throws Exception {

        SpriteRenderer sprites = Harness.canvas().getRenderer();
        Image img = Image.createImage(24, 24);
        sprites.setGraphics(img.getGraphics());
        Indicator bubble = new Indicator(0, 0);
        bubble.setState((byte) 2);
        int[] values = new int[] { 7, -5, 0 };
        for (int i = 0; i < values.length; i++) {
            bubble.setValue(values[i]);
            bubble.draw(sprites);
            // Positive, negative and special values must each paint a pixel at (8, 7) that differs
            // from the corner.
            assertNotEquals(Harness.pixel(img, 0, 0), Harness.pixel(img, 8, 7));
        }
        bubble.setState((byte) 6);
        // State 6 is only drawn here, with no pixel checked.
        bubble.draw(sprites);

    }

}
