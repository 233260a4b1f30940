package lorratec.awt;

import java.awt.Color;
import java.math.BigDecimal;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field taking a whole number (or, once allowed, a decimal one). Keys that cannot make a
 * number are refused; a value outside the minimum and maximum is shown in red and reported by
 * {@link #isError()}.
 */
public class WholeNumberField extends JTextField
{
	private boolean doubleAllowed = false;
	/**
	 * The lowest finite double, so by default no value is below the minimum.
	 */
	private double minimum = -Double.MAX_VALUE;
	private double maximum = Double.MAX_VALUE;

	/**
	 * An empty field.
	 *
	 * @param columns the number of columns
	 */
	public WholeNumberField(int columns)
	{
		super(columns);
		((AbstractDocument) getDocument()).setDocumentFilter(new NumberFilter());
		// The filter only refuses edits, so the colour is worked out again after every change of
		// the text, including setText from the setters.
		getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				showError();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				showError();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				showError();
			}
		});
	}

	/**
	 * A field holding a value.
	 *
	 * @param value the value
	 * @param columns the number of columns
	 */
	public WholeNumberField(int value, int columns)
	{
		this(columns);
		setValue(value);
	}

	public void setDoubleAllowed(boolean doubleAllowed)
	{
		this.doubleAllowed = doubleAllowed;
		showError();
	}

	public boolean isDoubleAllowed()
	{
		return doubleAllowed;
	}

	public void setMinimum(double minimum)
	{
		this.minimum = minimum;
		showError();
	}

	public void setMaximum(double maximum)
	{
		this.maximum = maximum;
		showError();
	}

	/**
	 * @return the value, 0 when the text is not a number; a decimal value is truncated
	 */
	public int getValue()
	{
		// The cast truncates toward zero: "-2.7" gives -2. Values beyond the int range give
		// Integer.MIN_VALUE or Integer.MAX_VALUE.
		return (int) getDoubleValue();
	}

	public void setValue(int value)
	{
		setText(Integer.toString(value));
	}

	/**
	 * @return the value, 0 when the text is not a number
	 */
	public double getDoubleValue()
	{
		try
		{
			// A comma is read as the decimal sign, so "3,5" reads as 3.5. Partial texts such as ""
			// or "-" read as 0.
			return Double.parseDouble(getText().trim().replace(',', '.'));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Shows the value, as a whole number when decimals are not allowed.
	 */
	public void setDoubleValue(double value)
	{
		// toPlainString keeps the exponent out of the text: 1.0E7 is shown as "10000000".
		// BigDecimal.valueOf refuses NaN and infinities, so those keep Double.toString. Whole
		// numbers round half up: 2.5 shows "3" and -2.5 shows "-2". setText goes through the
		// filter, so a text it refuses leaves the field as it was.
		setText(doubleAllowed ? (Double.isFinite(value) ? BigDecimal.valueOf(value).toPlainString() : Double.toString(value))
				: Long.toString(Math.round(value)));
	}

	/**
	 * @return true when the text is not a number of the allowed kind between the minimum and the
	 *         maximum
	 */
	public boolean isError()
	{
		String text = getText().trim().replace(',', '.');
		try
		{
			// In whole mode "3.5" is an error. Such text can remain after decimals are switched
			// off, since the filter only checks new edits.
			double value = doubleAllowed ? Double.parseDouble(text) : Long.parseLong(text);
			return value < minimum || value > maximum;
		}
		catch (NumberFormatException e)
		{
			return true;
		}
	}

	private void showError()
	{
		// The look-and-feel colour is used rather than a fixed one, so the usual colour returns
		// once the value is right.
		setForeground(isError() ? Color.RED : UIManager.getColor("TextField.foreground"));
	}

	/**
	 * Refuses the edits after which the text could not become a number.
	 */
	private class NumberFilter extends DocumentFilter
	{
		@Override
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
				throws BadLocationException
		{
			// Insertions and removals both go through replace, so every edit gets the same single
			// check.
			replace(fb, offset, 0, string, attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException
		{
			String current = fb.getDocument().getText(0, fb.getDocument().getLength());
			// This is the whole text as it would be after the edit. A null text is a pure
			// deletion.
			String next = current.substring(0, offset) + (text == null ? "" : text) + current.substring(offset + length);
			if (isPossibleNumber(next.trim()))
			{
				super.replace(fb, offset, length, text, attrs);
			}
		}

		@Override
		public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
		{
			replace(fb, offset, length, "", null);
		}

		private boolean isPossibleNumber(String text)
		{
			// Both patterns also accept partial numbers ("", "-", "12,", "-."), so a number can be
			// typed character by character; isError shows them red meanwhile.
			String pattern = doubleAllowed ? "-?\\d*([.,]\\d*)?" : "-?\\d*";
			// Only a leading minus is refused, and only when the minimum is not negative. The rest
			// of the range is left to isError.
			return text.matches(pattern) && (minimum < 0 || !text.startsWith("-"));
		}
	}
}
