/*
 * Builds 300 problems per level for levels 13 to 15, in the default mode and in mode 1. It puts
 * the text each one reports into its blank and checks that both sides of the equation evaluate
 * equal. The evaluator's sum, product and unit share the cursor pos over src, so value resets both
 * first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathProblemTest {

    // the text standing where the blank is, read from the filled equation.
    String blankOf(String shown, String text) {

        // Every underscore is replaced, and the first '=' splits the sides, so a shown text
        // without '=' makes substring throw.
        String filled = shown.replace("_", text);
        int eq = filled.indexOf('=');
        assertEquals(filled, value(filled.substring(0, eq)), value(filled.substring(eq + 1)));
        return text;

    }

    @Test
    public void hiddenAnswerMakesTheEquationTrue() {

        for (int level = 13; level <= 15; level++) {
            for (int i = 0; i < 300; i++) {
                MathProblem equation = new MathProblem(level);
                String shown = equation.generateProblem();
                // Brackets keep the answer a single operand wherever the blank sits.
                blankOf(shown, "(" + equation.getAnswer() + ")");

                MathProblem blank = new MathProblem(level);
                blank.setMode((byte) 1);
                shown = blank.generateProblem();
                blankOf(shown, blank.getText());
            }
        }

    }

    // evaluates + - * / with brackets and unary minus.
    private int pos;
    private String src;

    private int value(String s) {

        src = s;
        pos = 0;
        return sum();

    }

    private int sum() {

        int v = product();
        while (pos < src.length() && (src.charAt(pos) == '+' || src.charAt(pos) == '-')) {
            char op = src.charAt(pos++);
            // This works left to right, so 8-3-2 gives (8-3)-2 = 3.
            v = op == '+' ? v + product() : v - product();
        }
        return v;

    }

    private int product() {

        int v = unit();
        while (pos < src.length() && (src.charAt(pos) == '*' || src.charAt(pos) == '/')) {
            char op = src.charAt(pos++);
            int r = unit();
            // Java division truncates, so any remainder fails the test: 7/2 leaves 1.
            assertEquals(src, 0, op == '/' ? v % r : 0);
            v = op == '*' ? v * r : v / r;
        }
        return v;

    }

    private int unit() {

        if (src.charAt(pos) == '-') {
            pos++;
            return -unit();
        }
        if (src.charAt(pos) == '(') {
            pos++;
            int v = sum();
            // This skips the closing bracket without checking it.
            pos++;
            return v;
        }
        int start = pos;
        while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
            pos++;
        }
        // Spaces are not skipped, so any space in the equation makes this parse fail.
        return Integer.parseInt(src.substring(start, pos));

    }

}
