package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import lorratec.util.Language;

/**
 * A modal calendar: the days of one month, with buttons to change the month and the year. A click
 * on a day chooses it; closing the window chooses nothing.
 */
public class DateChooser extends JDialog
{
	private final Component relativeTo;
	/**
	 * The month on screen. Navigation moves it; fillDays works on clones so that this stays at the
	 * shown month.
	 */
	private final Calendar shown = Calendar.getInstance();
	private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
	/**
	 * Zero rows means as many rows as needed over seven columns: weekday names, blank cells, then
	 * the days.
	 */
	private final JPanel daysPanel = new JPanel(new GridLayout(0, 7, 2, 2));
	private Date selected;
	/**
	 * The date shown in bold. It stays the same while the user moves between months.
	 */
	private Date initial;

	/**
	 * @param owner the owner of the dialog
	 * @param relativeTo the component the dialog is shown next to, may be null
	 */
	public DateChooser(Frame owner, Component relativeTo)
	{
		super(owner, Language.translate("Choose a date"), true);
		this.relativeTo = relativeTo;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Closing the window must return null, even if a value was left from before.
				selected = null;
			}
		});

		JPanel header = new JPanel(new BorderLayout());
		JPanel previous = new JPanel(new GridLayout(1, 2));
		previous.add(navigation("<<", Calendar.YEAR, -1));
		previous.add(navigation("<", Calendar.MONTH, -1));
		JPanel next = new JPanel(new GridLayout(1, 2));
		next.add(navigation(">", Calendar.MONTH, 1));
		next.add(navigation(">>", Calendar.YEAR, 1));
		monthLabel.setFont(monthLabel.getFont().deriveFont(Font.BOLD));
		header.add(previous, BorderLayout.WEST);
		header.add(monthLabel, BorderLayout.CENTER);
		header.add(next, BorderLayout.EAST);

		Color background = UIManager.getColor("Lorratec.DateChooser.background");
		if (background != null)
		{
			daysPanel.setBackground(background);
		}
		daysPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(daysPanel, BorderLayout.CENTER);
	}

	private JButton navigation(String text, final int field, final int amount)
	{
		JButton button = new JButton(text);
		button.setMargin(new Insets(1, 3, 1, 3));
		button.setFocusable(false);
		button.addActionListener(e -> {
			// Calendar.add carries over into larger fields and clamps the day. For example, one
			// month back from January goes to December of the year before, and one month on from
			// 31 January gives the last day of February.
			shown.add(field, amount);
			fillDays();
		});
		return button;
	}

	/**
	 * Shows the calendar at the month of the date and waits for the choice.
	 *
	 * @param date the date shown first and marked, today when null
	 * @return the date chosen, null when the dialog was closed without choosing
	 */
	public Date select(Date date)
	{
		initial = date != null ? date : new Date();
		shown.setTime(initial);
		selected = null;
		fillDays();
		pack();
		setLocationRelativeTo(relativeTo != null ? relativeTo : getOwner());
		// The dialog is modal, so this blocks until a day button or closing the window disposes
		// it. selected is read only after that.
		setVisible(true);
		return selected;
	}

	private void fillDays()
	{
		daysPanel.removeAll();
		DateFormatSymbols symbols = new DateFormatSymbols();
		// Calendar.MONTH is 0-based, matching the index of getMonths().
		monthLabel.setText(symbols.getMonths()[shown.get(Calendar.MONTH)] + " " + shown.get(Calendar.YEAR));

		Calendar day = (Calendar) shown.clone();
		int firstDayOfWeek = day.getFirstDayOfWeek();
		String[] weekdays = symbols.getShortWeekdays();
		for (int i = 0; i < 7; i++)
		{
			// Calendar weekdays run 1 to 7 with SUNDAY = 1, and getShortWeekdays() uses the same
			// indexes. With MONDAY (2) first: i = 0 gives 1 % 7 + 1 = 2, Monday; i = 6 gives 7 % 7
			// + 1 = 1, Sunday.
			int weekday = (firstDayOfWeek - 1 + i) % 7 + 1;
			daysPanel.add(new JLabel(weekdays[weekday], SwingConstants.CENTER));
		}

		day.set(Calendar.DATE, 1);
		// The number of blank cells before the 1st. If the 1st is a Wednesday (4) and weeks start
		// on Monday (2): (4 - 2 + 7) % 7 = 2.
		int offset = (day.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
		for (int i = 0; i < offset; i++)
		{
			daysPanel.add(new JLabel());
		}
		Calendar mark = Calendar.getInstance();
		mark.setTime(initial);
		// 28 to 31, for this month of this year.
		int days = day.getActualMaximum(Calendar.DATE);
		for (int d = 1; d <= days; d++)
		{
			// Each button keeps its own clone, so each lambda returns its own day.
			final Calendar date = (Calendar) day.clone();
			date.set(Calendar.DATE, d);
			JButton button = new JButton(Integer.toString(d));
			button.setMargin(new Insets(1, 1, 1, 1));
			// Comparing year and day of year ignores the time of day.
			if (date.get(Calendar.YEAR) == mark.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == mark.get(Calendar.DAY_OF_YEAR))
			{
				button.setFont(button.getFont().deriveFont(Font.BOLD));
			}
			button.addActionListener(e -> {
				selected = date.getTime();
				dispose();
			});
			daysPanel.add(button);
		}
		daysPanel.revalidate();
		daysPanel.repaint();
		// A month may take five or six rows, so the dialog is resized after each fill.
		pack();
	}
}
