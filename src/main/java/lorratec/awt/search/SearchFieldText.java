package lorratec.awt.search;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import lorratec.awt.AbstractLowerEqualGreaterSearchFieldComponent;
import lorratec.awt.balloontip.BalloonTip;
import lorratec.awt.balloontip.styles.RoundedBalloonStyle;
import lorratec.generic.SearchCriteriaValidator;
import lorratec.generic.SearchFieldValue;
import lorratec.om.label.SearchFieldComponentClosedList;
import lorratec.om.label.SearchFieldComponentLabel;
import lorratec.om.pathology.SearchFieldComponentPathology;

/**
 * The input of one search criterion: it shows the input component fitting the kind of the
 * criterion (text, date, modality, label, ...), checks its values with the criterion's validator
 * and shows the result in colour and, if wanted, in a balloon. Key events of the input are passed
 * on with this field as source.
 */
public class SearchFieldText extends JPanel
{
	/** The kinds of criteria, as given by SearchCriteriaDefinition.getType(). */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_DATE = 1;
	public static final int TYPE_MODALITY = 2;
	public static final int TYPE_LABEL = 3;
	public static final int TYPE_PATHOLOGY = 4;
	public static final int TYPE_SEX = 5;
	public static final int TYPE_LONG = 6;
	public static final int TYPE_MESSAGE_STATUS = 7;
	public static final int TYPE_CLOSED_LIST = 8;

	public static final Color NORMAL_BACKGROUND_COLOR = color("Lorratec.SearchField.background.normal", Color.WHITE);
	public static final Color NORMAL_FOREGROUND_COLOR = color("Lorratec.SearchField.foreground.normal", Color.BLACK);
	public static final Color INVALID_BACKGROUND_COLOR = color("Lorratec.SearchField.background.invalid",
			new Color(255, 220, 220));
	public static final Color INVALID_FOREGROUND_COLOR = color("Lorratec.SearchField.foreground.invalid",
			new Color(180, 0, 0));

	/**
	 * What the search field asks of the input components.
	 */
	public interface ISearchFieldComponent
	{
		/**
		 * @return the values entered, with their operators
		 */
		SearchFieldValue[] getFieldTextValues();

		/**
		 * Shows the values; null or empty clears the input.
		 */
		void setFieldTextValues(SearchFieldValue[] values);

		/**
		 * Gives the component the parameters of the criterion (for a closed list, its table and
		 * field); components that need none ignore them.
		 */
		void update(Object[] params);

		void setBgColor(Color color);

		void setFgColor(Color color);

		void addKeyListener(KeyListener listener);

		void removeKeyListener(KeyListener listener);
	}

	/**
	 * Input of a date, a date from, a date to or a range of dates.
	 */
	public static class SearchFieldComponentDate extends AbstractLowerEqualGreaterSearchFieldComponent
	{
		public SearchFieldComponentDate()
		{
			fields = new JComponent[] { new JTextField(), new JTextField() };
			finishBuildingGUI();
		}

		@Override
		public SearchFieldValue[] getFieldTextValues()
		{
			for (int i = 0; i < values.length; i++)
			{
				values[i].setText(((JTextField) fields[i]).getText());
			}
			return values;
		}

		@Override
		public void setFieldTextValues(SearchFieldValue[] fieldValues)
		{
			setSelectedType(getTypeFromValues(fieldValues));
			for (int i = 0; i < values.length; i++)
			{
				String text = fieldValues != null && i < fieldValues.length ? fieldValues[i].getText() : "";
				((JTextField) fields[i]).setText(text == null ? "" : text);
			}
		}
	}

	private static Color color(String key, Color defaultColor)
	{
		Color color = UIManager.getColor(key);
		return color != null ? color : defaultColor;
	}

	private int type = -1;
	private Object[] params = new Object[] { null, null };
	private ISearchFieldComponent component;
	private SearchCriteriaValidator validator;
	private boolean displayBalloon = false;
	private boolean fieldValid = true;
	private BalloonTip balloon;

	/** Passes the key events of the input on, with this field as source. */
	private final KeyListener relay = new KeyListener()
	{
		@Override
		public void keyTyped(KeyEvent e)
		{
			relay(e);
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			relay(e);
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			relay(e);
		}
	};

	/**
	 * A text field.
	 */
	public SearchFieldText()
	{
		this(TYPE_TEXT);
	}

	/**
	 * @param type the kind of criterion, one of the TYPE_ constants
	 */
	public SearchFieldText(int type)
	{
		super(new BorderLayout());
		setOpaque(false);
		setType(type, null, null);
	}

	/**
	 * Shows the input fitting the kind of criterion.
	 *
	 * @param type the kind of criterion, one of the TYPE_ constants
	 * @param dbTable the table of the criterion, used by closed lists
	 * @param dbField the field of the criterion, used by closed lists
	 */
	public void setType(int type, String dbTable, String dbField)
	{
		Object[] newParams = new Object[] { dbTable, dbField };
		if (type != this.type || component == null)
		{
			if (component != null)
			{
				component.removeKeyListener(relay);
				remove((Component) component);
			}
			this.type = type;
			component = createComponent(type, dbTable, dbField);
			component.addKeyListener(relay);
			add((Component) component, BorderLayout.CENTER);
			revalidate();
		}
		else if (!Arrays.equals(newParams, params))
		{
			component.update(newParams);
		}
		params = newParams;
	}

	private static ISearchFieldComponent createComponent(int type, String dbTable, String dbField)
	{
		switch (type)
		{
			case TYPE_DATE:
				return new SearchFieldComponentDate();
			case TYPE_MODALITY:
				return new SearchFieldComponentModality();
			case TYPE_LABEL:
				return new SearchFieldComponentLabel();
			case TYPE_PATHOLOGY:
				return new SearchFieldComponentPathology();
			case TYPE_SEX:
				return new SearchFieldComponentSex();
			case TYPE_LONG:
				return new SearchFieldComponentLong();
			case TYPE_MESSAGE_STATUS:
				return new SearchFieldMessageStatus();
			case TYPE_CLOSED_LIST:
				return new SearchFieldComponentClosedList(dbTable, dbField);
			default:
				return new SearchFieldComponentText();
		}
	}

	/**
	 * @return the kind of criterion shown
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * @return the values entered
	 */
	public SearchFieldValue[] getTextValues()
	{
		return component.getFieldTextValues();
	}

	/**
	 * Shows the values; null clears the input.
	 */
	public void setTextValues(SearchFieldValue[] values)
	{
		component.setFieldTextValues(values);
	}

	/**
	 * Gives the focus to the first input of the field.
	 */
	public void requestFocusOnComponent()
	{
		Component target = firstFocusable((Component) component);
		if (target != null)
		{
			target.requestFocusInWindow();
		}
	}

	private static Component firstFocusable(Component component)
	{
		if (component instanceof JTextField && component.isFocusable())
		{
			return component;
		}
		if (component instanceof Container)
		{
			for (Component child : ((Container) component).getComponents())
			{
				Component found = firstFocusable(child);
				if (found != null)
				{
					return found;
				}
			}
		}
		return component.isFocusable() ? component : null;
	}

	/**
	 * Sets the validator checking the values; null accepts everything.
	 */
	public void setValidator(SearchCriteriaValidator validator)
	{
		this.validator = validator;
	}

	/**
	 * Whether an invalid value is explained in a balloon.
	 */
	public void setDisplayBalloon(boolean display)
	{
		this.displayBalloon = display;
		showBalloon();
	}

	/**
	 * Makes the validator check even the values it would let pass while they are being typed, then
	 * checks the field.
	 */
	public void forceValidation()
	{
		if (validator != null)
		{
			validator.forceValidate();
		}
		validateField();
	}

	/**
	 * Checks the values, shows the result in colour and, if wanted, in a balloon.
	 *
	 * @return whether the values are valid
	 */
	public boolean validateField()
	{
		fieldValid = validator == null || validator.validate(Arrays.asList(getTextValues()));
		component.setBgColor(fieldValid ? NORMAL_BACKGROUND_COLOR : INVALID_BACKGROUND_COLOR);
		component.setFgColor(fieldValid ? NORMAL_FOREGROUND_COLOR : INVALID_FOREGROUND_COLOR);
		showBalloon();
		return fieldValid;
	}

	/**
	 * @return the result of the last check
	 */
	public boolean isFieldValid()
	{
		return fieldValid;
	}

	private void showBalloon()
	{
		if (balloon != null)
		{
			balloon.closeBalloon();
			balloon = null;
		}
		if (displayBalloon && !fieldValid && validator != null && isShowing())
		{
			JLabel label = new JLabel(validator.getMessage());
			label.setForeground(INVALID_FOREGROUND_COLOR);
			balloon = new BalloonTip(this, label,
					new RoundedBalloonStyle(7, 7, INVALID_BACKGROUND_COLOR, INVALID_FOREGROUND_COLOR), true);
		}
	}

	private void relay(KeyEvent e)
	{
		KeyEvent event = new KeyEvent(this, e.getID(), e.getWhen(), e.getModifiersEx(), e.getKeyCode(), e.getKeyChar(),
				e.getKeyLocation());
		for (KeyListener listener : getKeyListeners())
		{
			switch (e.getID())
			{
				case KeyEvent.KEY_PRESSED:
					listener.keyPressed(event);
					break;
				case KeyEvent.KEY_RELEASED:
					listener.keyReleased(event);
					break;
				default:
					listener.keyTyped(event);
					break;
			}
		}
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (!visible && balloon != null)
		{
			balloon.closeBalloon();
			balloon = null;
		}
	}
}
