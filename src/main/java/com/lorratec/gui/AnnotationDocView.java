/*
 * Shows one annotation document in a frame whose content panel is a stack of cards, paged with
 * Previous and Next buttons, and offers Save and close in a footer. The constructor lays out the
 * frame and subscribes to the annotation client and to the viewer and preview managers. It then
 * shows a loading glass pane until the client is loaded, at which point the content is built and
 * the pane hidden. Events can arrive on any thread and are passed to the Swing event thread before
 * anything acts on them. Closing the window asks whether to save, discard or cancel.
 */
package com.lorratec.gui;

import com.lorratec.client.AnnotationDocClient;
import com.lorratec.event.AnnotationDocClientLoadingEvent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import lorratec.awt.AbstractFrame;
import lorratec.awt.GBC;
import lorratec.awt.ILookAndFeel;
import lorratec.awt.ImageIconManager;
import lorratec.awt.ProgressGlassPane;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.entity.LookAndFeelManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.LorratecDialog;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * Implements IEventListener so the annotation client, the viewer manager and the preview frame
 * manager can push events to eventReceived.
 */
public class AnnotationDocView extends JFrame implements IEventListener {

	private static final long serialVersionUID = -6085490962950266082L;

	public static final String WINDOW_TITLE = Language.translate("Annotation");
	/**
	 * Type tag returned by getViewerType.
	 */
	public static final String WINDOW_TYPE = "ANNOT";

	private CardLayout cardLayout;

	private ProgressGlassPane progressGlassPane;

	private AnnotationDocViewContentPanel contentPanel;

	private JButton saveAndCloseButton;
	private JButton previousButton;
	private JButton nextButton;

	/**
	 * One-based position of the visible card. It starts at 1 because a CardLayout first shows the
	 * first card added.
	 */
	private int currentCardIndex;

	public AnnotationDocView() {
		super(WINDOW_TITLE);

		currentCardIndex = 1;

		buildGUIStructure();

		// REGISTRATION TO EVENTS
		AnnotationDocClient.getInstance().getEventProducer().addEventListener(new WeakEventListener(this));
		// These two are registered directly, unlike the client listener above, which is wrapped in
		// WeakEventListener. dispose removes only these two.
		ViewerManager.getEventProducer().addEventListener(this);
		PreviewFramesManager.getInstance().addEventListener(this);

		// Called with "not finished" so the loading glass pane shows from the start. If the client
		// is already loaded, buildGUIContent below hides the pane; otherwise a later loading event
		// does.
		annotationDocClientLoading(false, false);

		// GUI CONTENT
		if (AnnotationDocClient.getInstance().isAnnotationDocClientLoaded()) {
			buildGUIContent();
		}

		// CLOSING
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// With DO_NOTHING_ON_CLOSE set, the close button acts only through this adapter's dialog.
		addWindowListener(new CloseWindowAdapter());
	}

	@Override
	public void eventReceived(final Event<?> event) {
		// Events can be fired off the Swing thread, so the call re-posts itself with invokeLater
		// and every branch below runs on the event dispatch thread. The parameter is final so the
		// anonymous Runnable can capture it.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					eventReceived(event);
				}
			});
		} else {
			if (event instanceof AnnotationDocClientLoadingEvent) {
				AnnotationDocClientLoadingEvent annotationDocClientLoadingEvent = (AnnotationDocClientLoadingEvent) event;
				// Not finished shows the glass pane. Finished either builds the content or reports
				// an error.
				annotationDocClientLoading(annotationDocClientLoadingEvent.isLoadingFinished(),
						annotationDocClientLoadingEvent.isInError());
			} else if (event instanceof ViewerManager.NewViewerEvent) {
				// NOTHING
			} else if (event instanceof ViewerManager.RemoveViewerEvent) {
				// NOTHING
			} else if (event instanceof ViewerManager.CloseManyDocsEvent
					|| event instanceof PreviewFramesManager.PreviewFrameCloseAllViewersEvent) {
				// A request to close many documents, or all preview viewers, also closes the
				// annotation window through the client.
				AnnotationDocClient.getInstance().closeWindow();
			}
		}
	}

	public String getViewerType() {
		return WINDOW_TYPE;
	}

	public Vector<DocMM> getConcernedDocuments() {
		// Copies the client's collection into a new Vector, so a caller can change the result
		// without touching the client's own collection.
		return new Vector<DocMM>(AnnotationDocClient.getInstance().getConcernedDocMM());
	}

	// ------------------------------------------------------------------------------------------------
	// PRIVATE METHODS

	private void buildGUIStructure() {
		// DEFAULT BOUNDS/LOCATION
		setPreferredSize(AnnotationDocLookAndFeel.VIEWER_PREFERRED_DIMENSION);
		// Default bounds are set first so that restoreBoundsFromPreferences below can replace them
		// when saved bounds exist.
		setBounds(AnnotationDocLookAndFeel.VIEWER_DEFAULT_BOUNDS_X, AnnotationDocLookAndFeel.VIEWER_DEFAULT_BOUNDS_Y,
				getPreferredSize().width, getPreferredSize().height);

		// LOOK AND FEEL
		LookAndFeelManager mgr = LookAndFeelManager.getInstance();
		ILookAndFeel defaultLookAndFeel = mgr.getDefault();

		// Color for the active theme id. An id that is not one of the map's six keys gives null
		// here.
		Color bgColor = AnnotationDocLookAndFeel.VIEWER_BACKGROUND_COLOR.get(defaultLookAndFeel.getId());
		setBackground(bgColor);

		// BOUNDS/LOCATION RESTORATION
		AbstractFrame.restoreBoundsFromPreferences(this, getClass(),
				thisLorratecApplication.getProperties("lorratecName"));

		// CONTAINER
		Container contentPane = getContentPane();
		// The content pane gets the same theme color as the frame.
		contentPane.setBackground(bgColor);
		contentPane.setLayout(new BorderLayout());

		// GLASS PANE
		progressGlassPane = new ProgressGlassPane(this, true);
		// Hidden and with no progress model until annotationDocClientLoading asks to show it.
		progressGlassPane.setVisible(false);
		progressGlassPane.setProgressModel(null);
		setGlassPane(progressGlassPane);

		// MISC
		setIconImage(ImageIconManager.getInstance().retrieveImage("trayicon.png"));

		// CONTENT
		cardLayout = new CardLayout();
		// The same CardLayout instance is kept in a field so the navigation buttons can call next
		// and previous on contentPanel.
		contentPanel = new AnnotationDocViewContentPanel(cardLayout);
		contentPanel.setBorder(new EmptyBorder(AnnotationDocLookAndFeel.MAIN_VIEW_PART_EMPTY_BORDER_INSETS));

		JPanel footerPanel = new JPanel();
		footerPanel.setLayout(new GridBagLayout());
		footerPanel.setBorder(new EmptyBorder(AnnotationDocLookAndFeel.MAIN_VIEW_PART_EMPTY_BORDER_INSETS));
		footerPanel.setOpaque(false);

		// Starts from a new JButton's default font, resized to 18 points and then made bold.
		// deriveFont(int) changes only the style.
		Font buttonFont = new JButton().getFont().deriveFont(18f).deriveFont(Font.BOLD);

		// Column 0 has no weight, so the save button keeps its own size at the left edge.
		GBC gbc = new GBC(0, 0).setAnchor(GBC.LINE_START).setWeight(0, 0);
		saveAndCloseButton = new JButton(Language.translate("Save and close"));
		saveAndCloseButton.setFont(buttonFont);
		saveAndCloseButton.setFocusPainted(false);
		saveAndCloseButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				AnnotationDocClient.getInstance().saveAndClose();
			}
		});
		footerPanel.add(saveAndCloseButton, gbc);

		JPanel footerRightPanel = new JPanel();
		footerRightPanel.setLayout(new FlowLayout());
		footerRightPanel.setOpaque(false);

		previousButton = new JButton(Language.translate("Previous"));
		previousButton.setFont(buttonFont);
		previousButton.setFocusPainted(false);

		nextButton = new JButton(Language.translate("Next"));
		nextButton.setFont(buttonFont);
		nextButton.setFocusPainted(false);

		previousButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// CardLayout.previous wraps from the first card to the last. That never happens
				// here, because computeEnablePreviousNext disables this button while
				// currentCardIndex is 1.
				cardLayout.previous(contentPanel);

				currentCardIndex--;

				computeEnablePreviousNext();
			}
		});

		nextButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// CardLayout.next wraps from the last card to the first. The button is disabled
				// once currentCardIndex reaches getCardsCount, so the counter keeps matching the
				// card shown. For example, with 3 cards, pressing Next on card 2 sets the index to
				// 3 and disables Next.
				cardLayout.next(contentPanel);

				currentCardIndex++;

				computeEnablePreviousNext();
			}
		});

		footerRightPanel.add(previousButton);
		footerRightPanel.add(nextButton);
		// Column 1 takes all the extra width and anchors at the line end, which pushes Previous
		// and Next to the right edge.
		gbc = new GBC(1, 0).setAnchor(GBC.LINE_END).setWeight(1, 0);
		footerPanel.add(footerRightPanel, gbc);

		// PACK
		contentPane.add(contentPanel, BorderLayout.CENTER);
		contentPane.add(footerPanel, BorderLayout.SOUTH);

		// pack sizes the frame from its preferred size, which was set to the viewer dimension
		// above.
		pack();
	}

	private void computeEnablePreviousNext() {
		// Previous is enabled only after the first card, and Next only before the last. With 0 or
		// 1 cards, both stay disabled.
		if (currentCardIndex > 1) {
			previousButton.setEnabled(true);
		} else {
			previousButton.setEnabled(false);
		}

		if (currentCardIndex < contentPanel.getCardsCount()) {
			nextButton.setEnabled(true);
		} else {
			nextButton.setEnabled(false);
		}
	}

	/**
	 * The button state is computed only after the panel has built its content, because it reads
	 * getCardsCount.
	 */
	private void buildGUIContent() {
		contentPanel.buildGUIContent();

		computeEnablePreviousNext();

		displayProgress(false, null);
	}

	private void displayProgress(boolean isVisible, String msg) {
		displayProgress(isVisible, msg, null);
	}

	/**
	 * Message, model and visibility are set together. Passing false with a null message and model
	 * clears the pane.
	 */
	private void displayProgress(boolean isVisible, String msg, ProgressModel model) {
		progressGlassPane.setMessage(msg);
		progressGlassPane.setProgressModel(model);
		progressGlassPane.setVisible(isVisible);
	}

	private void annotationDocClientLoading(boolean isFinished, boolean isInError) {
		if (isFinished) {
			// Content is built only when loading finished without error and the client also
			// reports itself loaded. Any other finished state shows an error dialog and resets the
			// client.
			if (AnnotationDocClient.getInstance().isAnnotationDocClientLoaded() && !isInError) {
				buildGUIContent();
			} else {
				String title = Language.translate("Error");
				String msg = Language.translate(
						"An error occurred when loading of the current annotation document. Please, try again later.");
				LorratecDialog.okDialog(title, msg, this, 64);

				AnnotationDocClient.getInstance().reset();
			}
		} else {
			String msg = Language.translate("Loading the annotation document...");
			// Not finished: keep the glass pane visible with a loading message.
			displayProgress(true, msg);
		}
	}

	private class CloseWindowAdapter extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent e) {
			String title = Language.translate("Warning");
			String msg = Language.translate("What do you want to do with this annotation before closing ?");
			String but1 = Language.translate("Save and close");
			String but2 = Language.translate("Close without saving");
			String but3 = Language.translate("Cancel");

			// The dialog result alone picks the action. The frame itself is not disposed in this
			// method.
			int result = LorratecDialog.dialog(title, msg, but1, but2, but3, AnnotationDocView.this, LorratecDialog.ICON_WARNING);

			switch (result) {
			// -1 and 2 change nothing, and DO_NOTHING_ON_CLOSE keeps the window open.
			case -1:
			case 2:
				return;
			case 0:
				// 0 saves through the client. 1 discards by resetting the client.
				AnnotationDocClient.getInstance().saveAndClose();
				break;
			case 1:
				AnnotationDocClient.getInstance().reset();
			}
		}
	}

	private void checkMultiplePatients() {

	}

	// ------------------------------------------------------------------------------------------------
	// OVERRIDDEN METHODS

	@Override
	public void dispose() {
		// Removes the two listeners added directly in the constructor. The client registration
		// goes through WeakEventListener and is not removed here.
		super.dispose();

		ViewerManager.getEventProducer().removeEventListener(this);
		PreviewFramesManager.getInstance().removeEventListener(this);
	}

	// ------------------------------------------------------------------------------------------------
	// PUBLIC METHODS

	public AnnotationDocViewContentPanel getContentPanel() {
		// Set in buildGUIStructure during construction, so it is not null once the constructor
		// returns.
		return contentPanel;
	}

}
