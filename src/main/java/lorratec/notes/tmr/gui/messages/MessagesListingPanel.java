/*
 * Shows a study's note messages as one vertical, scrollable column of MessageView components,
 * rebuilt from scratch on each setAvailableMessages call. The displayLastFirst flag given to the
 * constructor fixes both the sort order and where the view scrolls: newest at the top with the
 * view jumped to the top, or oldest at the top with the view kept at the bottom, also on resize.
 * The frame, study identifier and reply manager are only handed on to each MessageView. Calls from
 * other threads are re-posted to the event dispatch thread.
 */
package lorratec.notes.tmr.gui.messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import lorratec.awt.GBC;
import lorratec.db.ElMM;
import lorratec.notes.NoteMessage;
import lorratec.util.Language;

public class MessagesListingPanel extends JPanel
{
	/** Horizontal offset separating own messages from the others' ones. */

	public static int GAP_MESSAGE = 100;


// Attributes
// ///////////////////////////////////////////////////////////////////////////

	private JFrame												parent;
	private ElMM.StudyIdentifier								studyIdentifier;
	private JScrollPane											scroll;
	private JPanel												content;

	/**
	 * Overwritten by the constructor and never changed afterwards, so one panel keeps one order
	 * for its whole life.
	 */
	private boolean												displayLastFirst			= true;

	private ReplyManager										replyManager;

// Constructor
// ///////////////////////////////////////////////////////////////////////////

	public MessagesListingPanel(JFrame parent, ElMM.StudyIdentifier studyIdentifier, ReplyManager replyManager, boolean displayLastFirst)
	{
		super();
		this.parent = parent;
		this.studyIdentifier = studyIdentifier;
		this.replyManager = replyManager;
		this.displayLastFirst = displayLastFirst;
		buildGUI();
	}

// Private Methods
// ///////////////////////////////////////////////////////////////////////////

	private void buildGUI()
	{
		setLayout(new BorderLayout());

		content = new JPanel();
		content.setLayout(new GridBagLayout());

		scroll = new JScrollPane(content);
		scroll.getViewport().setOpaque(false);
		scroll.setBorder(null);

		// Auto-scroll down
		scroll.setAutoscrolls(!displayLastFirst);
		// Both the page step and the wheel or arrow step move 50 pixels.
		scroll.getVerticalScrollBar().setBlockIncrement(50);
		scroll.getVerticalScrollBar().setUnitIncrement(50);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		// Auto-scroll
		scroll.addComponentListener(new ComponentAdapter()
		{

			@Override
			public void componentResized(ComponentEvent e)
			{
				// In oldest-first mode the newest message is at the bottom, so each resize pins
				// the bar to its maximum to keep that message in view.
				if (!displayLastFirst) scroll.getVerticalScrollBar().setValue(scroll.getVerticalScrollBar().getMaximum());
			}

		});

		add(scroll, BorderLayout.CENTER);
	}

// Public Methods
// ///////////////////////////////////////////////////////////////////////////

	public void setAvailableMessages(final List<NoteMessage> messages)
	{
		// Off the event dispatch thread the call re-posts itself and returns at once, so the
		// rebuild happens later. It uses the list as it stands at that time.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{

				@Override
				public void run()
				{
					setAvailableMessages(messages);
				}
			});

			return;
		}

		// Every call discards all previous views, so this is a full rebuild and not a merge.
		content.removeAll();

		// With a null or empty list, a single italic label with zero weight is added, and
		// GridBagLayout centres it in the panel.
		if (messages == null || messages.isEmpty())
		{
			JLabel emptyMsg = new JLabel(Language.translate("There are no messages") + "...");
			emptyMsg.setFont(emptyMsg.getFont().deriveFont(12f).deriveFont(Font.ITALIC));
			GBC gbc = new GBC(0, 0).setWeight(0, 0);
			content.add(emptyMsg, gbc);

		}
		else
		{
			// Sorting a copy leaves the caller's list in its original order.
			List<NoteMessage> msgs = new ArrayList<>(messages);
			Collections.sort(msgs, new Comparator<NoteMessage>()
			{

				@Override
				public int compare(NoteMessage o1, NoteMessage o2)
				{
					if (o1 == null || o2 == null) return -1;
					// Comparing o2 to o1 gives newest first, and the factor -1 flips this to
					// oldest first. Example: A at 10:00 and B at 11:00 give compare(A, B) =
					// B.compareTo(A) > 0, so A sorts after B when displayLastFirst is set.
					return (displayLastFirst ? 1 : -1) *  o2.getCreationDate().compareTo(o1.getCreationDate());
				}

			});

			// One constraints object is reused for every row, and only gridy and the insets
			// change. Weight x 1 with a horizontal fill makes each view span the width.
			GBC gbc = new GBC(0, 0).setWeight(1, 0).setAnchor(GridBagConstraints.PAGE_START).setFill(GridBagConstraints.HORIZONTAL);
			for (NoteMessage msg : msgs)
			{

				// Me on the right, others on their left.
				boolean comesFromMe = msg.comesFromMe();
				gbc.setInsets(5, comesFromMe ? GAP_MESSAGE : 0, 5, comesFromMe ? 0 : GAP_MESSAGE);

				MessageView view = new MessageView(msg, parent, studyIdentifier, replyManager, true);
				content.add(view, gbc);
				gbc.gridy++;
			}

			// The trailing filler takes all spare vertical space, so the messages stay packed at
			// the top instead of being spread over the height.
			gbc.setFill(GridBagConstraints.BOTH).setWeight(1, 1);
			content.add(Box.createRigidArea(new Dimension(5, 5)), gbc);
		}

		// Both calls are needed after removeAll and add, or the old layout stays on screen.
		revalidate();
		repaint();

		// The scroll is deferred so that it runs after the layout pass queued by revalidate, when
		// the scroll bar maximum covers the new content.
		SwingUtilities.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				scroll.getVerticalScrollBar().setValue(displayLastFirst ? 0 : scroll.getVerticalScrollBar().getMaximum());
			}
		});
	}

}
