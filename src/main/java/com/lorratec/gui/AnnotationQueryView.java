package com.lorratec.gui;

import com.lorratec.client.AnnotationQueryClient;
import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.event.AnnotationQueryClientLoadingEvent;
import com.lorratec.event.AnnotationQueryExecutionEvent;
import com.lorratec.event.AnnotationQueryFieldValueListLoadingEvent;
import com.lorratec.event.AnnotationQueryMeasureRetrieveEvent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import lorratec.awt.ILookAndFeel;
import lorratec.awt.ImageIconManager;
import lorratec.awt.ProgressGlassPane;
import lorratec.entity.LookAndFeelManager;
import lorratec.measure.tmr.MeasureManager;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.LorratecDialog;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * Main frame of the annotation query. A glass pane shows progress while client operations run, and
 * a card layout switches between content panels. It reacts to AnnotationQueryClient events through
 * a weak listener, so the client's producer does not keep this frame reachable.
 */
public class AnnotationQueryView extends JFrame implements IEventListener {
    /**
     * Window title
     */
    public static final String WINDOW_TITLE = Language.translate("Annotation query"); //$NON-NLS-1$

    private static final long serialVersionUID = 3116260063457196852L;

    /**
     * The card layout
     */
    private CardLayout cardLayout;

    /**
     * The content panel
     */
    private AnnotationQueryViewContentPanel contentPanel;

    /**
     * Progress glass pane
     */
    private ProgressGlassPane progressGlassPane;

    /**
     * Default constructor
     */
    public AnnotationQueryView() {
        super(WINDOW_TITLE);

        buildGUIStructure();

        // listen to the annotation query client events
        AnnotationQueryClient.getInstance().getEventProducer()
                .addEventListener(new WeakEventListener(this));
        // Shows the loading glass pane before the client state is checked. Passing false for
        // isFinished only displays the progress message and never builds content or shows an
        // error.
        annotationQueryClientLoading(false, false);
        // The client may have finished loading before the listener was registered, so its
        // completion event would never reach this view. In that case the content is built now,
        // which also hides the progress pane.
        if (AnnotationQueryClient.getInstance().isAnnotationQueryClientLoaded()) {
            buildGUIContent();
        }

        // Closing the frame does not hide or dispose it. The CloseWindowAdapter only resets the
        // client, and any visibility change is left to other code.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new CloseWindowAdapter());
    }

    /*
     * @see lorratec.util.event.IEventListener#eventReceived(lorratec.util.event.Event)
     */
    @Override
    public void eventReceived(final Event<?> event) {
        // Listener callbacks may arrive on any thread, but every handler below touches Swing
        // components. Off the event dispatch thread, the same event is re-posted to it and this
        // call returns. The second pass then sees isEventDispatchThread() true and falls through
        // to the dispatch.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    eventReceived(event);
                }
            });
            return;
        }

        // Each event type carries a finished flag and an error flag. Not finished means show the
        // progress message. Finished without error means update the content. Finished with error
        // means show a dialog and reset the client.
        if (event instanceof AnnotationQueryClientLoadingEvent) {
            AnnotationQueryClientLoadingEvent annotationQueryClientLoadingEvent = (AnnotationQueryClientLoadingEvent) event;
            annotationQueryClientLoading(annotationQueryClientLoadingEvent.isLoadingFinished(),
                                         annotationQueryClientLoadingEvent.isInError());

        } else if (event instanceof AnnotationQueryFieldValueListLoadingEvent) {
            AnnotationQueryFieldValueListLoadingEvent annotationQueryFieldValueListLoadingEvent = (AnnotationQueryFieldValueListLoadingEvent) event;
            annotationQueryFieldValueListLoading(annotationQueryFieldValueListLoadingEvent.getQueryField(),
                                                 annotationQueryFieldValueListLoadingEvent.isLoadingFinished(),
                                                 annotationQueryFieldValueListLoadingEvent.isInError());

        } else if (event instanceof AnnotationQueryExecutionEvent) {
            AnnotationQueryExecutionEvent annotationQueryExecutionEvent = (AnnotationQueryExecutionEvent) event;
            annotationQueryExecution(annotationQueryExecutionEvent.isLoadingFinished(),
                                     annotationQueryExecutionEvent.isInError());

        } else if (event instanceof AnnotationQueryMeasureRetrieveEvent) {
            AnnotationQueryMeasureRetrieveEvent annotationQueryMeasureRetrieveEvent = (AnnotationQueryMeasureRetrieveEvent) event;
            openSeriesOnRetrievedMeasure(annotationQueryMeasureRetrieveEvent.getMeasureDataModel(),
                                         annotationQueryMeasureRetrieveEvent.isLoadingFinished(),
                                         annotationQueryMeasureRetrieveEvent.isInError());
        }
    }

    /**
     * Build the structure of the GUI of annotation query main view
     */
    private void buildGUIStructure() {
        setPreferredSize(AnnotationQueryLookAndFeel.VIEWER_PREFERRED_DIMENSION);
        // Places the window 100 pixels from the left at the top of the screen, sized to the
        // preferred dimension set just above.
        setBounds(100, 0, getPreferredSize().width, getPreferredSize().height);

        LookAndFeelManager mgr = LookAndFeelManager.getInstance();
        final ILookAndFeel defaultLookAndFeel = mgr.getDefault();

        Color bgColor = AnnotationQueryLookAndFeel.VIEWER_BACKGROUND_COLOR
                .get(defaultLookAndFeel.getId());
        setBackground(bgColor);

        Container contentPane = getContentPane();
        contentPane.setBackground(bgColor);
        contentPane.setLayout(new BorderLayout());

        // glass pane
        progressGlassPane = new ProgressGlassPane(this, true);
        progressGlassPane.setVisible(false);
        // The glass pane starts hidden with no progress model. Every later display goes through
        // displayProgress.
        progressGlassPane.setProgressModel(null);
        setGlassPane(progressGlassPane);

        // set window icon
        setIconImage(ImageIconManager.getInstance().retrieveImage("trayicon.png")); //$NON-NLS-1$

        // build content panel
        cardLayout = new CardLayout();
        contentPanel = new AnnotationQueryViewContentPanel(cardLayout);
        contentPanel.setBorder(new EmptyBorder(AnnotationQueryLookAndFeel.MAIN_VIEW_CONTENT_EMPTY_BORDER_INSETS));
        contentPane.add(contentPanel, BorderLayout.CENTER);
        // The content panel exposes its own header and footer, and they are placed around it in
        // the frame's BorderLayout.
        contentPane.add(contentPanel.getHeaderPanel(), BorderLayout.NORTH);
        contentPane.add(contentPanel.getFooterPanel(), BorderLayout.SOUTH);

        // render the window
        pack();
    }

    /**
     * Build GUI content of the annotation query main view.
     */
    private void buildGUIContent() {
        contentPanel.buildGUIContent();

        displayProgress(false, null);
    }

    /**
     * Set the progress panel display
     * @param isVisible true to display the panel
     * @param msg progress bar message
     */
    private void displayProgress(boolean isVisible, final String msg) {
        displayProgress(isVisible, msg, null);
    }

    /**
     * Set the progress panel display
     * @param isVisible true to display the panel
     * @param msg progress bar message
     * @param model progress bar model
     */
    private void displayProgress(boolean isVisible, final String msg, final ProgressModel model) {
        progressGlassPane.setMessage(msg);
        progressGlassPane.setProgressModel(model);
        progressGlassPane.setVisible(isVisible);
    }

    /**
     * Manage the annotation query client loading
     * @param isFinished True if the loading is finished
     * @param isInError True if the loading failed
     */
    private void annotationQueryClientLoading(boolean isFinished, final boolean isInError) {
        if (isFinished) {
            // Content is built only when the client reports itself loaded and the event carries no
            // error. A finished event with a client that is still not loaded is treated as a
            // failure.
            if (AnnotationQueryClient.getInstance().isAnnotationQueryClientLoaded() && !isInError) {
                buildGUIContent();
            } else {
                final String title = Language.translate("Error"); //$NON-NLS-1$
                final String msg = Language
                        .translate("An error occurred when loading of the annotation query client. Please, try again later."); //$NON-NLS-1$

                LorratecDialog.okDialog(title, msg, this, 64);

                // After an error dialog, the client is reset and the progress pane is left as it
                // was. It stays visible until a later event or buildGUIContent hides it.
                AnnotationQueryClient.getInstance().reset();
            }
        } else {
            final String msg = Language.translate("Loading the annotation query client..."); //$NON-NLS-1$

            displayProgress(true, msg);
        }
    }

    /**
     * Manage the annotation query field value list loading
     * @param isFinished True if the loading is finished
     * @param isInError True if the loading failed
     */
    private void annotationQueryFieldValueListLoading(ConceptDescriptor queryField,
                                                      boolean isFinished,
                                                      final boolean isInError) {
        if (isFinished) {
            if (!isInError) {
                // Builds the value selector for the field named in the event, then hides the
                // progress pane.
                contentPanel.buildGUIQueryFieldValueSelector(queryField);
                displayProgress(false, null);
            } else {
                final String title = Language.translate("Error"); //$NON-NLS-1$
                final String msg = Language
                        .translate("An error occurred when loading of the annotation query field value list. Please, try again later."); //$NON-NLS-1$

                LorratecDialog.okDialog(title, msg, this, 64);

                AnnotationQueryClient.getInstance().reset();
            }
        } else {
            final String msg = Language.translate("Loading the annotation query field value list..."); //$NON-NLS-1$

            displayProgress(true, msg);
        }
    }

    /**
     * Manage the annotation query execution
     * @param isFinished True if the execution is finished
     * @param isInError True if the execution failed
     */
    private void annotationQueryExecution(boolean isFinished, final boolean isInError) {
        if (isFinished) {
            if (!isInError) {
                contentPanel.buildGUIResult();

                displayProgress(false, null);
            } else {
                final String title = Language.translate("Error"); //$NON-NLS-1$
                final String msg = Language
                        .translate("An error occurred during the annotation query execution. Please, try again later."); //$NON-NLS-1$

                LorratecDialog.okDialog(title, msg, this, 64);

                AnnotationQueryClient.getInstance().reset();
            }
        } else {
            final String msg = Language.translate("Running the annotation query..."); //$NON-NLS-1$

            displayProgress(true, msg);
        }
    }

    /**
     * Manage the annotation measure loading
     * @param isFinished True if the loading is finished
     * @param isInError True if the loading failed
     */
    private void openSeriesOnRetrievedMeasure(MeasureDataModel measureDataModel,
                                              boolean isFinished,
                                              final boolean isInError) {
        if (isFinished) {
            if (!isInError) {
                // The progress pane is hidden before the document opens. The retrieved measure is
                // stored in the query result model before the document is opened on its slice.
                displayProgress(false, null);

                AnnotationQueryClient.getInstance().getModel().getQueryResultModel()
                        .setMeasureDataModel(measureDataModel);

                MeasureManager.getInstance().openDocumentOnSlice(measureDataModel, false);
            } else {
                // unable to open the annotation serie...
                final String title = Language.translate("Error"); //$NON-NLS-1$
                final String msg = Language
                        .translate("An error occurred while retrieving the measure of the annotation query. Please, try again later."); //$NON-NLS-1$

                LorratecDialog.okDialog(title, msg, this, 64);

                AnnotationQueryClient.getInstance().reset();
            }
        } else {
            final String msg = Language.translate("Open the annotation on its series..."); //$NON-NLS-1$

            displayProgress(true, msg);
        }
    }

    /**
     * Display a panel corresponding to the given name.
     * Content panel has to be initialize before using this method.
     * @param cardName the name for panel to show
     */
    void showCard(final String cardName) {
        cardLayout.show(contentPanel, cardName);
    }

    /**
     * Close window adapter
     */
    private class CloseWindowAdapter extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            AnnotationQueryClient.getInstance().reset();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * @return the contentPanel
     */
    public AnnotationQueryViewContentPanel getContentPanel() {
        return this.contentPanel;
    }
}
