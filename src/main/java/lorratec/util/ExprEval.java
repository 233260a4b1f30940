/*
 * Evaluates the text by recursive descent in one pass, with no separate tokenizer. evaluate stores
 * the text and a cursor in fields that every parse method reads and advances. parseSum calls
 * parseProduct, which calls parseFactor, and parseFactor calls parseSum again inside parentheses,
 * which gives * and / precedence over + and -.
 */
package lorratec.util;

/**
 * Evaluates an arithmetic expression: numbers (with decimals and exponents), + - * /, unary signs
 * and parentheses, "-(1.5 + 2) * 4" for example.
 */
public class ExprEval {

	private String expression;
	private int position;

	/**
	 * @return the value of the expression
	 * @throws NumberFormatException when the expression is not well formed
	 */
	public double evaluate(String expression) {
		if (expression == null) {
			throw new NumberFormatException("null expression");
		}
		this.expression = expression;
		this.position = 0;
		double value = parseSum();
		skipBlanks();
		// Text left after a complete sum, as in "2 3", is rejected here rather than ignored.
		if (position < expression.length()) {
			throw error("unexpected character '" + expression.charAt(position) + "'");
		}
		return value;
	}

	private NumberFormatException error(String message) {
		return new NumberFormatException("ExprEval: " + message + " at position " + position + " in [" + expression + "]");
	}

	private void skipBlanks() {
		while (position < expression.length() && Character.isWhitespace(expression.charAt(position))) {
			position++;
		}
	}

	private boolean accept(char c) {
		skipBlanks();
		if (position < expression.length() && expression.charAt(position) == c) {
			position++;
			return true;
		}
		return false;
	}

	private double parseSum() {
		double value = parseProduct();
		while (true) {
			// The loop folds left to right, so "8 - 2 - 1" gives 5, not 7.
			if (accept('+')) {
				value += parseProduct();
			} else if (accept('-')) {
				value -= parseProduct();
			} else {
				return value;
			}
		}
	}

	private double parseProduct() {
		double value = parseFactor();
		while (true) {
			if (accept('*')) {
				value *= parseFactor();
			} else if (accept('/')) {
				// Division by zero follows double arithmetic and yields Infinity or NaN, not an
				// exception.
				value /= parseFactor();
			} else {
				return value;
			}
		}
	}

	private double parseFactor() {
		// Unary signs recurse, so "--2" gives 2.
		if (accept('+')) {
			return parseFactor();
		}
		if (accept('-')) {
			return -parseFactor();
		}
		if (accept('(')) {
			double value = parseSum();
			if (!accept(')')) {
				throw error("missing ')'");
			}
			return value;
		}
		skipBlanks();
		int start = position;
		while (position < expression.length()) {
			char c = expression.charAt(position);
			// A sign belongs to the number only right after an e, so "1e-3" is one number while
			// "1-3" stops before '-'.
			boolean exponentSign = (c == '+' || c == '-') && position > start
					&& Character.toLowerCase(expression.charAt(position - 1)) == 'e';
			if (Character.isDigit(c) || c == '.' || c == 'e' || c == 'E' || exponentSign) {
				position++;
			} else {
				break;
			}
		}
		if (start == position) {
			throw error("number expected");
		}
		// The scan only gathers candidate characters; a run such as "1.2.3" is rejected by
		// Double.parseDouble with its own NumberFormatException.
		return Double.parseDouble(expression.substring(start, position));
	}
}
