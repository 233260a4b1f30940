package lorratec.awt.completer;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.PlainDocument;

import lorratec.awt.TipTextField;
import lorratec.util.event.DefaultEventProducer;

/**
 * A text field proposing, in a list under it, the known values that match what is typed. Up and
 * Down move in the list, Enter or a click picks a value (a {@link CompleterElementSelectedEvent}
 * is fired), Escape closes the list. With auto completion the first match is also written in the
 * field, its untyped part selected; with case correction a typed value equal to a known one is
 * given the case of the known one.
 */
public class CompleterTextField extends TipTextField
{
	/**
	 * Tells which known values match the typed text.
	 */
	public interface CompleterMatchCondition
	{
		/**
		 * @return whether the known value is proposed for the typed text
		 */
		boolean matches(String typedText, String completerText);

		/**
		 * @return whether the typed text is the known value
		 */
		boolean equals(String typedText, String completerText);
	}

	private static final int MAX_VISIBLE_ROWS = 8;

	private Object[] completerMatches;
	private boolean caseSensitive;
	private boolean autoComplete = true;
	private boolean correctCase = true;
	/**
	 * Set while the field changes its own text, so those changes neither open the list nor
	 * complete again.
	 */
	private boolean adjusting = false;
	private CompleterMatchCondition matchCondition;

	private final DefaultEventProducer eventProducer = new DefaultEventProducer();
	private final JList<Object> list = new JList<Object>();
	private JWindow window;

	/**
	 * A case sensitive field.
	 *
	 * @param completerMatches the known values
	 */
	public CompleterTextField(Object[] completerMatches)
	{
		this(completerMatches, true);
	}

	/**
	 * @param completerMatches the known values
	 * @param caseSensitive whether the default matching minds the case
	 */
	public CompleterTextField(Object[] completerMatches, boolean caseSensitive)
	{
		// The fields are set before init; the default condition reads caseSensitive on each call,
		// so setCaseSensitive takes effect later too.
		super();
		this.completerMatches = completerMatches;
		this.caseSensitive = caseSensitive;
		init();
	}

	/**
	 * A case sensitive field.
	 *
	 * @param completerMatches the known values
	 * @param columns the number of columns
	 */
	public CompleterTextField(Object[] completerMatches, int columns)
	{
		this(completerMatches, true);
		setColumns(columns);
	}

	private void init()
	{
		// The document must be replaced before the listener is added below, or the listener would
		// sit on the old one.
		setDocument(newDocument());
		matchCondition = new CompleterMatchCondition()
		{
			@Override
			public boolean matches(String typedText, String completerText)
			{
				return caseSensitive ? completerText.startsWith(typedText)
						: completerText.toLowerCase().startsWith(typedText.toLowerCase());
			}

			@Override
			public boolean equals(String typedText, String completerText)
			{
				return caseSensitive ? completerText.equals(typedText) : completerText.equalsIgnoreCase(typedText);
			}
		};
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Neither the list nor its window (see showMatches) takes focus, so typing stays in the
		// field.
		list.setFocusable(false);
		list.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				pick();
			}
		});
		getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				onTextChanged(true);
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				onTextChanged(false);
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				onTextChanged(false);
			}
		});
		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				onKey(e);
			}
		});
		addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				hideList();
				// Runs after the list is hidden; correctCase does not reopen it because it sets
				// adjusting.
				correctCase();
			}
		});
	}

	/**
	 * @return the document of the field; subclasses give their own to restrict what can be typed
	 */
	protected PlainDocument newDocument()
	{
		return new PlainDocument();
	}

	/**
	 * @return the producer of the {@link CompleterElementSelectedEvent}s
	 */
	public DefaultEventProducer getEventProducer()
	{
		return eventProducer;
	}

	public void setCompleterMatches(Object[] completerMatches)
	{
		this.completerMatches = completerMatches;
		// The list is refreshed only while it is open.
		if (window != null && window.isVisible())
		{
			showMatches();
		}
	}

	public Object[] getCompleterMatches()
	{
		return completerMatches;
	}

	public void setCompleterMatchCondition(CompleterMatchCondition condition)
	{
		this.matchCondition = condition;
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}

	public void setAutoComplete(boolean autoComplete)
	{
		this.autoComplete = autoComplete;
	}

	public void setCorrectCase(boolean correctCase)
	{
		this.correctCase = correctCase;
	}

	/**
	 * While adjusting, changes of the text (made by code) open no list.
	 */
	public void setAdjusting(boolean adjusting)
	{
		this.adjusting = adjusting;
	}

	public boolean isAdjusting()
	{
		return adjusting;
	}

	/**
	 * @return the width of the list of proposals; by default the width of the field
	 */
	public int getCompleterWindowWidth()
	{
		// Subclasses can override this for a wider or narrower list.
		return getWidth();
	}

	/**
	 * @return the known values matching the typed text
	 */
	public List<Object> getMatches(String typed)
	{
		List<Object> matches = new ArrayList<Object>();
		// A null array or null text gives an empty list.
		if (completerMatches != null && typed != null)
		{
			for (Object candidate : completerMatches)
			{
				// null values are skipped; matches keep the order of the known values.
				if (candidate != null && matchCondition.matches(typed, candidate.toString()))
				{
					matches.add(candidate);
				}
			}
		}
		return matches;
	}

	private void onTextChanged(final boolean inserted)
	{
		// Only user typing in the focused field opens the list.
		if (adjusting || !isFocusOwner())
		{
			return;
		}
		// the document cannot be changed from its own listener
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				showMatches();
				// Only insertions complete inline, so deleting text does not fill it in again.
				if (inserted && autoComplete)
				{
					completeInline();
				}
			}
		});
	}

	private void completeInline()
	{
		String typed = getText();
		int caret = getCaretPosition();
		// Completes only when the caret is at the end of non-empty text.
		if (caret != typed.length() || typed.isEmpty())
		{
			return;
		}
		for (Object match : getMatches(typed))
		{
			String text = match.toString();
			// Checked again because a custom condition may match values that do not start with the
			// typed text.
			if (text.length() > typed.length() && text.regionMatches(!caseSensitive, 0, typed, 0, typed.length()))
			{
				adjusting = true;
				try
				{
					// Keeps the typed case and appends the rest: "ber" with the known value
					// "Berlin", case-insensitive, gives "berlin".
					setText(typed + text.substring(typed.length()));
				}
				finally
				{
					adjusting = false;
				}
				// The appended part is selected so that the next keystroke replaces it.
				select(typed.length(), text.length());
				return;
			}
		}
	}

	private void showMatches()
	{
		String typed = getText();
		// Matches on the text before the selection, so a completed and selected tail is not part
		// of the query: "berlin" with "lin" selected queries "ber".
		int caret = Math.min(getSelectionStart(), typed.length());
		List<Object> matches = getMatches(typed.substring(0, caret));
		// getLocationOnScreen below throws when the field is not showing.
		if (matches.isEmpty() || !isShowing())
		{
			hideList();
			return;
		}
		list.setListData(matches.toArray());
		list.setVisibleRowCount(Math.min(MAX_VISIBLE_ROWS, matches.size()));
		// The window is created once, owned by the field's window.
		if (window == null)
		{
			Window owner = SwingUtilities.getWindowAncestor(this);
			window = new JWindow(owner);
			window.getContentPane().add(new JScrollPane(list));
			window.setFocusableWindowState(false);
		}
		window.pack();
		// At least 50 px wide.
		window.setSize(Math.max(getCompleterWindowWidth(), 50), window.getHeight());
		Point location = getLocationOnScreen();
		// Placed just below the field.
		window.setLocation(location.x, location.y + getHeight());
		window.setVisible(true);
	}

	private void hideList()
	{
		if (window != null)
		{
			window.setVisible(false);
		}
	}

	private boolean isListShown()
	{
		return window != null && window.isVisible();
	}

	private void onKey(KeyEvent e)
	{
		if (!isListShown())
		{
			// Down opens the list when it is closed.
			if (e.getKeyCode() == KeyEvent.VK_DOWN)
			{
				showMatches();
				e.consume();
			}
			return;
		}
		int size = list.getModel().getSize();
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_DOWN:
				// From no selection (-1) Down goes to the first row; at the last row it stays.
				list.setSelectedIndex(Math.min(size - 1, list.getSelectedIndex() + 1));
				list.ensureIndexIsVisible(list.getSelectedIndex());
				e.consume();
				break;
			case KeyEvent.VK_UP:
				// From no selection Up also goes to the first row.
				list.setSelectedIndex(Math.max(0, list.getSelectedIndex() - 1));
				list.ensureIndexIsVisible(list.getSelectedIndex());
				e.consume();
				break;
			case KeyEvent.VK_ENTER:
				if (list.getSelectedIndex() >= 0)
				{
					pick();
					e.consume();
				}
				else
				{
					// Not consumed, so other listeners of the field still get the Enter.
					hideList();
				}
				break;
			case KeyEvent.VK_ESCAPE:
				hideList();
				e.consume();
				break;
			default:
				break;
		}
	}

	private void pick()
	{
		Object element = list.getSelectedValue();
		// Hidden before the text is set, and adjusting keeps setText from reopening it.
		hideList();
		if (element == null)
		{
			return;
		}
		adjusting = true;
		try
		{
			setText(element.toString());
		}
		finally
		{
			adjusting = false;
		}
		// Fired after the text is set, so listeners see the picked value in the field.
		eventProducer.fireEvent(new CompleterElementSelectedEvent(this, element));
	}

	/**
	 * Gives a typed value equal to a known one the case of the known one.
	 */
	private void correctCase()
	{
		if (!correctCase || completerMatches == null)
		{
			return;
		}
		String typed = getText();
		for (Object candidate : completerMatches)
		{
			if (candidate != null && matchCondition.equals(typed, candidate.toString())
					&& !typed.equals(candidate.toString()))
			{
				adjusting = true;
				try
				{
					setText(candidate.toString());
				}
				finally
				{
					adjusting = false;
				}
				return;
			}
		}
	}
}
