/**
 * Produces a random equation, depending on the level and the mode. 
 * There are two modes: 
 * In Equation Mode, the answer is a missing number. 
 * In Blank Mode, the missing number is the text that has to be selected.
 */
public final class MathProblem {
	// Private member data
	
	/** Difficulty level */
	private int level;
	/** Equation Mode or Blank Mode */
	private int mode;
	/** Number of problem types to choose from */
	private int choiceCount;
	/** Number of sections that can be hidden */
	private int range;
	private boolean showFirst, showSecond, showThird, showResult;
	private boolean showOperator, showOperator2;
	/** First number in the equation */
	private int first;
	/** Second number in the equation */
	private int second;
	/** Third number in the equation */
	private int third;
	/** First mathematical operator in the equation */
	private char operator;
	/** Second mathematical operator in the equation */
	private char operator2;
	/** The result of the equation */
	private int result;
	/** Answer to the equation */
	private int answer = 0;
	/** Equation to be displayed */
	private String expression;
	/** Blank section to be selected */
	private String text;
	
	/** Constructs a new problem for a certain level. */
	public MathProblem(int level) {
		this.level = level;
		// Sets range and choiceCount; generateProblem picks problem types with choiceCount, so it
		// relies on this call.
		setMode((byte)0);
	}
	
	/**
	 * Generates a random problem for a certain level and mode of quiz.
	 * @return the equation to be displayed
	 */
	public final String generateProblem() {
		// Both format methods append to expression, so it must be emptied for each problem.
		expression = "";
		// Start with all representations shown
		showFirst = true;
		showSecond = true;
		showThird = true;
		showResult = true;
		showOperator = true;
		showOperator2 = true;
		// Depending on the level, generate specific common equations
		// Algorithm for specific numbers is determined individually
		switch(level) {
			// Two numbers and one operator
			case 13:   
			case 14:
				// Levels other than 13, 14 and 15 match no case and return an empty expression.
				first = 1 + BaseCanvas.randomInt(13);
				second = 1 + BaseCanvas.randomInt(13);
				// Format equation such that parentheses are used properly 
				switch (BaseCanvas.randomInt(choiceCount)) {
					// x + y = z
					case 0:
						result = first + second;
						operator = '+';
						chooseBlank();
						// Must follow chooseBlank, which sets the flags this reads.
						formatSimple(0);
						break;
					// x - y = z
					case 1:
						result = first - second;
						operator = '-';
						chooseBlank();
						formatSimple(0);
						break;
					// -x + y = z
					case 2:
						first *= -1;
						// Pick the second number again if the result would be zero
						if ((first + second) == 0) {
							second = 1 + BaseCanvas.randomInt(13);	
						}
						result = first + second;
						operator = '+';
						chooseBlank();
						formatSimple(0);
						break;
					// x - (-y) = z
					case 3:
						// Negated before formatSimple(2), which brackets it.
						second *= -1;
						result = first - second;
						operator = '-';
						chooseBlank();
						formatSimple(2);
						break;
					// x + (-y) = z
					case 4:
						second *= -1;
						result = first + second;
						operator = '+';
						chooseBlank();
						formatSimple(2);
						break;
        	}
        	break;
        	// Three numbers and two operators
			case 15:
				first = 1 + BaseCanvas.randomInt(14);
				second = 1 + BaseCanvas.randomInt(14);
				// Third number should not be equal to 1
				third = 1 + BaseCanvas.randomInt(14) + 1;
				// Format equation such that parentheses are used properly 
				switch (BaseCanvas.randomInt(choiceCount)) {
					// x - y * z = v
					case 0:
						// Ensure that x is not equal to y
						if (first == second){
							// Raising first by at least 1 makes first greater than second, so x -
							// y is never zero.
							first += 1 + BaseCanvas.randomInt(13);
						}
						third = 1 + BaseCanvas.randomInt(13) + 1;
						result = first - second * third;
						operator = '-';
						operator2 = '*';
						chooseBlank();
						formatNested(0, 0);
						break;
					// x + y * z = v
					case 1:
						third = 1 + BaseCanvas.randomInt(13) + 1;
						result = first + second * third;
						operator = '+'; 
						operator2 = '*';
						chooseBlank();
						formatNested(0, 0);
						break;
					// x - y / z = v
					case 2:
						// Generate numbers that are divisible
						second = 1 + BaseCanvas.randomInt(3);
						third = 1 + BaseCanvas.randomInt(8) + 1;
						// Makes second a multiple of third so the division is exact: 2 and 5 give
						// second = 10, and 10 / 5 = 2.
						second *= third;
						result = first - second / third;
						operator = '-';
						operator2 = '/';
						chooseBlank();
						formatNested(0, 0);
						break;
					// x + y / z = v 
					case 3:
						// Generate numbers that are divisible
						second = 1 + BaseCanvas.randomInt(3);
						third = 1 + BaseCanvas.randomInt(8) + 1;
						// Same multiple trick as the subtraction case, keeping y / z a whole
						// number.
						second *= third;
						result = first + second / third;
						operator = '+';
						operator2 = '/';
						chooseBlank();
						formatNested(0, 0);
						break;
					// ( x + y ) * z = v
					case 4:
						second = 1 + BaseCanvas.randomInt(13);
						result = (first + second) * third;
						operator = '+';
						operator2 = '*';
						chooseBlank();
						formatNested(1, 0);
						break;
					// ( x - y ) * z = v
					case 5:
						// Ensure that x is not equal to y
						if (first == second){
							// Keeps first - second nonzero, so the product with third cannot
							// collapse to 0.
							first += 1 + BaseCanvas.randomInt(13);
						}
						// third should not be equal to 1
						third = 1 + BaseCanvas.randomInt(13) + 1;
						result = (first - second) * third;
						operator = '-';
						operator2 = '*';
						chooseBlank();
						formatNested(1, 0);
						break;
					// x - (-y) * z = v
					case 6:
						// Negative second number
						second = (1 + BaseCanvas.randomInt(13)) * -1;
						result = first - second * third;
						operator = '-';
						operator2 = '*';
						chooseBlank();
						formatNested(0, 2);
						break;
					// (x - (-y)) * z = v
					case 7:
						// Negative second number
						second = (1 + BaseCanvas.randomInt(13)) * -1;
						// third should not be equal to 1
						third = 1 + BaseCanvas.randomInt(13) + 1;
						result = (first - second) * third;
						operator = '-';
						operator2 = '*';
						chooseBlank();
						formatNested(1, 2);
						break;
        	}
        	break;
        }
		return expression;
	}

    // Methods to hide select number given result
	
	/** Chooses which number (result, operation sign, or variable) to be hidden. */
	private void chooseBlank() {
		int blank = 0;
		switch (level) {
			case 13:
			case 14:
				// -1, because in Blank Mode the result is not hidden
				if (mode == 1) {
					// Blank Mode numbers sections 0 first, 1 operator, 2 second, 3 result; range -
					// 1 leaves out the result. Level 13: range 4 gives indices 0 to 2.
					blank = BaseCanvas.randomInt(range - 1);
				}else {
					// Always hide the result for the first level
					if (level == 13){
						// The first level always asks for the result.
						blank = 2;
					}else {
						blank = BaseCanvas.randomInt(range);
					}
				}
				break;
			case 15:
				// If absolute value of result is at most 14 and not in Blank Mode
				if ((result <= 14) && (result >= -14) && (mode != 1)) {
					blank = BaseCanvas.randomInt(range);
				}else {
					// -1, so that the result is not hidden
					blank = BaseCanvas.randomInt(range - 1);
				}
				break;
		}
		switch(mode) {
			// Equation Mode
			case 0:
				switch (blank) {
					// Hide first number
					case 0:
						showFirst = false;
						// answer is only set in Equation Mode; in Blank Mode it keeps its earlier
						// value.
						answer = first;
						break;
					// Hide second number
					case 1:
						showSecond = false;
						answer = second;
						break;
					// Hide third number in the third level or result in the first two
					case 2:
						// Levels 13 and 14 have no third number, so index 2 is their result.
						if (level == 13 || level == 14){
							showResult = false;
							answer = result;
						}else {
							showThird = false;
							answer = third;
						}
						break;
					// Result is blank in the third level
					case 3:
						showResult = false;
						answer = result;
						break;
					}
				break;
			// Blank Mode
			case 1:
				switch(blank) {
					// Blank first number
					case 0:
						showFirst = false;
						// text is only set in Blank Mode; in Equation Mode it keeps its earlier
						// value.
						text = Integer.toString(first);
						break;
					// Blank operator
					case 1:
						showOperator = false;
						text = String.valueOf(operator);
						break;
					// Blank second number
					case 2:
						showSecond = false;
						text = Integer.toString(second);
						break;
					// Blank result in the first two levels, or operator 2
					case 3:
						// Index 3 is the result for two-number levels but the second operator at
						// level 15.
						if (level == 13 || level == 14){
							showResult = false;
							text = Integer.toString(result);
						}else {
							showOperator2 = false;
							text = String.valueOf(operator2);
						}
						break;
					// Blank third number
					case 4:
						showThird = false;
						text = Integer.toString(third);
						break;
					// Blank result in the third level
					case 5:
						showResult = false;
						text = Integer.toString(result);
						break;
				}
				break;
		}
	}
	
	/** Gets the chosen answer */
	public final int getAnswer(){
		return answer;	
	}
	
	/** Gets the blank text field that has to be selected */
	public final String getText() {
		return text;
	}
	
	/** Sets the game mode and the hiding options available */ 
	public final void setMode(byte mode) {
		this.mode = mode;
		switch(this.mode) {
			case 0:
				switch  (level) {
					case 13:
						// Either first, second, or result can be hidden
						range = 3;
						// Problems can be 1 of 5 operations
						choiceCount = 5;
						break;
					case 14:
						range = 3;
						choiceCount = 5;
						break;
					case 15:
						// First, second, third, or result can be hidden
						range = 4;
						// Problems can be 1 of 8 operations
						choiceCount = 8;
						break;
				}
				break;
			case 1:
				switch (level) {
					case 13:
						// First, sign, second, and result can be hidden
						range = 4;
						break;
					case 14:
						range = 4;
						break;
					case 15:
						// First, sign1, second, sign2, third, and result can be hidden
						range = 6;
    					break;
				}
				// Fewer problem types are used in Blank Mode
				if ((level == 13) || (level == 14)) {
					// Blank Mode derives choiceCount from the value mode 0 left behind, so mode 0
					// must be set first: level 13 or 14 gives 5 - 3 = 2 (only x + y and x - y),
					// level 15 gives 8 - 2 = 6 (cases 0 to 5).
					choiceCount = choiceCount - 3;
				}else {
					choiceCount = choiceCount - 2;
				}
				break;
		}
	}
	
    /**
	 * Formats an equation with two numbers.
	 * @param groupingLevel1 2 to put the second number in parentheses
	 */
	private void formatSimple(int groupingLevel1) {
		// x+y=z type equation
		expression = (showFirst) ? expression + first : expression + "_";
		expression = (showOperator) ? expression + operator : expression + "_";
		// If equation has parentheses
		if (groupingLevel1 == 2) {
			// Brackets the second number so a negative one reads 5-(-3), not 5--3.
			expression += "(";
    	}
		expression = (showSecond) ? expression + second : expression + "_";
		// If equation has parentheses
		if (groupingLevel1 == 2) {
			expression += ")";
		}
		expression = (showResult) ? expression + "=" + result : expression + "=_";
    }
	
	/**
	 * Formats an equation with three numbers such that parentheses are used appropriately.
	 * groupingLevel1 = 1 groups the first two numbers, 2 groups the second number through the third
	 * groupingLevel2 = 2 puts the second number in parentheses
	 */
	private void formatNested(int groupingLevel1, int groupingLevel2) {
		// Opening parenthesis before the first number
		if (groupingLevel1 == 1) {
			// Assigns instead of appending; correct only because expression was just emptied.
			expression = "(";
		}
		expression = (showFirst) ? expression + first : expression + "_";
		expression = (showOperator) ? expression + operator : expression + "_";
		// Opening parenthesis before the second number
		if (groupingLevel1 == 2) {
			expression += "(";
		}
		// If number is a negative
		if (groupingLevel2 == 2) {
			expression += "(";
		}
		expression = (showSecond) ? expression + second : expression + "_";
		// Closing parenthesis after the first two numbers
		if (groupingLevel1 == 1) {
			expression += ")";
		}
		// If number is a negative
		if (groupingLevel2 == 2) {
			expression += ")";
		}
		expression = (showOperator2) ? expression + operator2 : expression + "_";
		// The "=" is written here with the third number, so the result is appended without one.
		expression = (showThird) ? expression + third + "=" : expression + "_=";
		// Closing parenthesis after the third number
		if (groupingLevel1 == 2) {
			expression += ")";
		}
		expression = (showResult) ? expression + result : expression + "_";
	}
}
