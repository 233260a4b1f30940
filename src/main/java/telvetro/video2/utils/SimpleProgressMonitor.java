/*
 * Swing panel with a time label, a progress bar and a cancel button that mirrors a ProgressModel.
 * It listens for the model's change events: a stopped or canceled model resets the panel, and any
 * other state starts it and copies minimum, maximum, value and cancelability. TaskDurationHelper
 * is given the same model and calls updateRemainingTime to write the remaining time into the
 * label. setProgressModel must have been called with a non-null model before the model changes or
 * the cancel button is pressed, because those paths dereference progressModel.
 */
package telvetro.video2.utils;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.awt.TinyButton;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.TaskDurationHelper;

/**
 * Simple progress monitor widget
 */
public class SimpleProgressMonitor extends JPanel implements TaskDurationHelper.TaskDurationHelperListner, ChangeListener {

    private static final long serialVersionUID = 1L;

    JLabel timeLabel;
    String message = null;
    JProgressBar progressBar;

    TinyButton cancelButton;
    ProgressModel progressModel;
    TaskDurationHelper taskDurationHelper;

    /**
     * Makes start do its work only once per run; reset clears it.
     */
    boolean started = false;

    /**
     * Constructor
     *
     */
    public SimpleProgressMonitor() {
        init();
    }

    private void init() {
        setLayout(new GridBagLayout());

        timeLabel = new JLabel();
        timeLabel.setVisible(false); // Will be shown on start
        GBC gbc = new GBC(0, 0).setInsets(0, 0, 0, 5);
        add(timeLabel, gbc);

        progressBar = new JProgressBar();
        progressBar.setMinimumSize(new Dimension(40, 15));
        progressBar.setMaximumSize(new Dimension(150, 15));
        progressBar.setPreferredSize(new Dimension(150, 15));
        gbc = new GBC(1, 0);
        add(progressBar, gbc);

        cancelButton = new TinyButton(ImageIconManager.getInstance().retrieveDefaultIcon("cancel_16.png"));
        cancelButton.setEnabled(false); // will be enabled on start if the progress model is cancelable
        cancelButton.setToolTipText(Language.translate("Click to cancel operation"));
        gbc = new GBC(2, 0).setInsets(0, 5, 0, 5);
        add(cancelButton, gbc);

        // Built while progressModel is still null; setProgressModel later hands the real model to
        // it.
        taskDurationHelper = new TaskDurationHelper(progressModel, this);

        // Set default values
        reset();

        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Only raises the model's canceled flag. The panel itself is reset only when the
                // model reports the cancel through a change event.
                progressModel.setCanceled(true);
            }
        });
    }

    /**
     * Assign new ProgressModel instance
     *
     * @param progressModel
     */
    public void setProgressModel(ProgressModel progressModel) {
        // The old model is detached first so its later events no longer drive this panel. Passing
        // null leaves the panel listening to nothing.
        if (this.progressModel != null) {
            this.progressModel.removeChangeListener(this);
        }
        reset();
        this.progressModel = progressModel;
        if (progressModel != null) {
            progressModel.addChangeListener(this);
        }
        taskDurationHelper.setProgressModel(progressModel);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        updateMonitor();
    }

    protected void updateMonitor() {

        if (progressModel.isStopped() || progressModel.isCanceled()) {

            reset();

        } else {

            start();
            progressBar.setMinimum(progressModel.getMinimum());
            progressBar.setMaximum(progressModel.getMaximum());
            progressBar.setValue(progressModel.getValue());

            final boolean cancelEnabled = cancelButton.isEnabled();
            // setEnabled is called only when the button's state differs from the model's.
            if (cancelEnabled != progressModel.isCancelable()) {
                cancelButton.setEnabled(progressModel.isCancelable());
            }

        }

    }

    /**
     * Start progress monitor
     */
    public void start() {
        // Shows the time label only on the first call after a reset, and enables the cancel button
        // then if the model is cancelable.
        if (!started) {
            started = true;
            timeLabel.setVisible(true);
            if (progressModel.isCancelable()) {
                cancelButton.setEnabled(true);
            }
        }
    }

    /**
     * Reset progress monitor
     */
    public void reset() {

        started = false;

        taskDurationHelper.reset();

        timeLabel.setVisible(false);
        // The label falls back to the stored message, or to empty text when none was set.
        timeLabel.setText((message != null) ? message : "");

        cancelButton.setEnabled(false);

        progressBar.setValue(progressBar.getMinimum());
    }

    @Override
    public void updateRemainingTime(long remaningTime) {
        // The remaining time is appended to the message when one is set, for example "Saving. Time
        // remaining: ..." with the translated words.
        if (message == null) {
            timeLabel.setText(Language.translate("Time remaining") + ": " + TaskDurationHelper.getShortDurationString(remaningTime));
        } else {
            timeLabel.setText(message + ". " + Language.translate("Time remaining") + ": " + TaskDurationHelper.getShortDurationString(remaningTime));
        }
    }

    /**
     * Set progress monitor message
     *
     * @param message
     */
    public void setMessage(String message) {
        // The message is also used as the prefix by updateRemainingTime and as the text restored
        // by reset.
        this.message = message;
        this.timeLabel.setText(message);
    }

}
