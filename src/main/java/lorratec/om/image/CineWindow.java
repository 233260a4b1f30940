/*
 * Plays the slices of a study as a cine loop inside an image slice of a referenced ImageWindow,
 * driven from a small control frame. The constructor starts a background thread and builds the
 * Swing controls. The thread's run loop polls the shared status field on every pass, while buttons
 * and check boxes mostly write shared fields (status, increment, start, end, quality and
 * precompute flags). Before playing or stepping, updateImageSlice picks the target slice and can
 * prerender every slice into the ii cache. changeDicomImage then shows one slice, either from that
 * cache or by rendering it. Closing the frame ends the loop, which calls finish to leave the last
 * slice shown with full parameters and then forceFinish to release references and dispose the
 * frame.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;

import org.slf4j.Logger;

import lorratec.awt.AbstractFrame;
import lorratec.awt.ImageIconManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Runs as its own Runnable: the run loop is the playback engine, started once from the constructor
 * under the thread name cineWindow.
 */
public class CineWindow extends JFrame implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Loop guard of run. It is raised by closing the window, by an interrupted idle sleep, by an
     * exception in a pass or by forceFinish; once true, the loop exits and finish is called.
     */
    private boolean closeWindow = false;
    /**
     * Playback states kept in status. FAST and REWIND are one-shot steps that the loop turns into
     * STOP. STOP is handled once and then becomes WAIT, the idle state.
     */
    private static final int STOP = 5;
    private static final int PLAY = 6;
    private static final int FAST = 7;
    private static final int REWIND = 8;
    private static final int WAIT = 9;

    /**
     * 1-based number of the slice last shown by changeDicomImage, 0 before the first one; used to
     * skip redrawing the same slice.
     */
    private int displayedNumber = 0;
    /**
     * The speed slider holds ten times the frame rate, so a start speed of 2 puts it at 20.
     * fullSpeed is the rate up to which playback ramps by itself, replaced in run by the
     * cineModeFullSpeed property when readable.
     */
    private int startSpeed = 2;
    private int fullSpeed = 12;
    private long time;

    /**
     * Written by the Swing listeners and read by the playback thread; stays in WAIT until a slice
     * lookup succeeds.
     */
    private int status = WAIT;
    /**
     * 1-based cine position, kept inside start..end by checkCurrent.
     */
    private int currentNumber = 0;

    private dicomStudy ds = null;
    private final DisplayedStudy displayedStudy;
    private DisplayedImageParam sp = null;
    /**
     * Clone of the slice parameters taken after the last full-quality display or cache rebuild;
     * reset when the slice view loses its study.
     */
    private DisplayedImageParam lastSp = null;
    /**
     * Set by the slice slider, cleared when leaving the speed slider triggers a synchronisation.
     */
    private boolean sliceSliderHasJustMoved = false;
    /**
     * Frame cache, one slot per slice at the 0-based index; filled only while precompute is on.
     */
    private Image[] ii = null;
    private ImageSlice sv = null;
    /**
     * Zoom ratio of the target slice, taken from its parameters when the target changes.
     */
    private int zoomCurrent = 0;
    private boolean precomputeValue = false;
    private boolean interpoleValue = false;

    // If the rendering must be of better quality
    private boolean fineQualityFlag = false;

    // True only when mouse manual control of slice
    private boolean manualSpeedMode = false;

    // When we need to recompute it is because a test image task or a important
    // formatting event has occurred
    private boolean recomputeNextTime = false;
    // The last rendering quality (if different, the image must be recomputed
    private boolean lastRenderQuality = fineQualityFlag;

    // Original image size to test redim
    private int origWidth = 0;
    private int origHeight = 0;

    /**
     * Step of each played frame, +1 or -1; the reverse box sets it and yoyo bouncing flips it.
     */
    private int increment = 1;
    /**
     * Inclusive 1-based play range, reset to the whole study whenever the target slice changes.
     */
    private int start = 1;
    private int end = 1;

    /**
     * Window whose slices are animated; the link is cleared both ways in forceFinish.
     */
    private ImageWindow refWindow = null;

    public CineWindow(DisplayedStudy dsParm, ImageWindow dwP) {

        super(dsParm.getDicomStudy().getName());
        this.refWindow = dwP;

        ds = dsParm.getDicomStudy();

        setBackground(Color.lightGray);

        // The thread starts before build() has created the controls; run first waits, for at most
        // 3 s, for the frame to become visible before it touches them.
        Thread t = new Thread(this, "cineWindow");
        t.start();

        this.displayedStudy = dsParm;
        // One cache slot per slice of the study, all empty until precomputing fills them.
        ii = new Image[ds.getNbSlices()];

        build();
        AbstractFrame.setFrameIcon(this);

    }

    /**
     * Try to find the active image slice for cine window.
     * 
     * @return true if an image slice with a loaded image is available
     */
    private boolean updateImageSlice() {

        // Target is the reference window's last clicked slice, otherwise its first slice; the
        // choice is written back as the last clicked slice.
        ImageSlice sv2 = null;
        if (refWindow == null) {
            if (ds == null) {
                return false;
            }
            // Without a reference window the user is asked to click a slice and playback idles;
            // sv2 stays null, so the method returns false further down.
            LorratecDialog.dialog(Language.translate("Cine viewer"), Language.translate("Click first on a slice"), Language.translate("OK"), null, this, LorratecDialog.ICON_WARNING);

            status = WAIT;
        } else {
            // Blocks the caller, polling every 500 ms, until the reference window has created its
            // slices. Button listeners call this method, so the wait can happen on the Swing event
            // thread.
            while (refWindow.myImageSlices == null) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
            if (refWindow.myImageSlices != null) {
                if (refWindow.getLastClickedImageSlice() != null) {
                    sv2 = refWindow.getLastClickedImageSlice();
                } else {
                    // alone slice
                    sv2 = refWindow.myImageSlices[0];
                    // wait till ready
                    int counter = 0;
                    // Polls every 100 ms until the first slice exists.
                    while (sv2 == null) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        counter++;

                        sv2 = refWindow.myImageSlices[0];
                    }
                }
                refWindow.setLastClickedImageSlice(sv2);
            } else {
                LorratecDialog.dialog(Language.translate("Cine viewer"), Language.translate("Click first on a slice"), Language.translate("OK"), null, this, LorratecDialog.ICON_WARNING);
                status = WAIT;
            }
        }

        // Set when cached frames no longer match the display and must be rebuilt.
        boolean forceRecompute = false;
        // test first if the imageSlice has been redim
        if (sv != null) {
            // Compares with the size recorded on the previous call, so a resized slice view forces
            // a rebuild: 512x512 becoming 600x512 sets the flag.
            if ((origWidth != sv.getSize().width) || (origHeight != sv.getSize().height)) {
                forceRecompute = true;
            }
            origWidth = sv.getSize().width;
            origHeight = sv.getSize().height;
        }

        // A slice without a loaded image cannot be played. When a slice exists, its image is
        // awaited for five 100 ms sleeps, and this block returns false in every case.
        if (sv2 == null || sv2.getDicomImage() == null) {
            if (sv2 != null) {
                // wait till ready
                int counter = 0;
                while ((sv2.getDicomImage() == null) & (counter < 500)) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    counter += 100;
                }

                // error of updating
                if (sv2.getDicomImage() == null) {
                    return false;
                }
            }
            if (sv2 == null) {
                LorratecDialog.dialog(Language.translate("Cine viewer"), Language.translate("Click first on a slice"), Language.translate("OK"), null, this, LorratecDialog.ICON_WARNING);
                status = WAIT;
            }
            return false;
        }

        // new sv
        if (sv != sv2) {
            if (sv == null) {
                forceRecompute = true;
                sv = sv2;
            }

            // if the slice view has no more study
            if (sv.getImageSliceViewer() == null || sv.getImageSliceViewer().getDicomStudy() == null) {
                sv = sv2;
                lastSp = null;
            }

            if ((sv.getSize().width != sv2.getSize().width) || (sv.getSize().height != sv2.getSize().height)) {
                forceRecompute = true;
            }
            // sv is the current sv
            sv = sv2;

            if (sv != null) {
                // The new slice's zoom ratio is adopted and the play range is reset to 1 through
                // the number of slices.
                zoomCurrent = sv.getSliceParam().getLastRatio();
                if ((origWidth != sv.getSize().width)
                        || (origHeight != sv.getSize().height)) {
                    forceRecompute = true;
                }
                origWidth = sv.getSize().width;
                origHeight = sv.getSize().height;
                start = 1;
                end = ds.getNbSlices();
            }

        }

        if (sv == null) {
            LorratecDialog.dialog(Language.translate("Cine viewer"), Language.translate("Click first on a slice"), Language.translate("OK"), null, this, LorratecDialog.ICON_WARNING);
            status = WAIT;
            return false;
        }

        // update slice param following the last params
        sp = sv.getSliceParam();

        // An empty holder is created the first time parameters exist; memorizeLastSp later
        // replaces it with a clone.
        if (sp != null && lastSp == null) {
            lastSp = new DisplayedImageParam();
        }

        // HACK: to avoid using last Sp which is not in phase with the last display_COMPUTING
        if (sp == null || forceRecompute || (lastRenderQuality != fineQualityFlag) || recomputeNextTime) {
            recomputeNextTime = false;
            lastRenderQuality = fineQualityFlag;
            if (precomputeValue) {
                // Renders every slice through the slice view itself and keeps the rendered image
                // in ii, index i being slice i+1. Progress shows in the speed label and title, and
                // the view is left on the last slice.
                for (int i = 0; i < ii.length; i++) {
                    // memrorizing the simple image for all parameters
                    if (fineQualityFlag == false) {
                        refWindow.getImageWindowParam().setDisplayText(false);
                        createDicomImage(sv, i, 100);
                        ii[i] = sv.getRenderingInterface().getRenderedImage();
                    } // END image from grey level
                    else {
                        createDicomImageBetterQuality(sv, i, zoomCurrent);
                        ii[i] = sv.getRenderingInterface().getRenderedImage();
                    } // END of fineTopic flag

                    // updating the speed label
                    speedLabel.setText(Language.translate("Computing") + " " + i + "/" + ii.length);
                    setTitle(Language.translate("Computing") + " " + i + "/" + ii.length);
                }
                setTitle(Language.translate("Cine controller"));

                // memorizing the last parameters
                memorizeLastSp(sv);
            } // END of precompute
        }
        return true;
    }

    /**
     * Displays the image of the given index in the slice with the last parameters of the main window and memorizes these parameters.
     * 
     * @param sv
     * @param number
     * @param zoomC
     */
    private void createDicomImageBetterQuality(ImageSlice sv, int number,
            int zoomC) {
        // number is a 0-based index into the displayed study's image list. Nothing happens once
        // the slice, study or reference window is gone, as after forceFinish.
        if ((sv == null) || (ds == null) || (refWindow == null)
                || (refWindow.getDicomStudy() == null)) {
            return;
        }

        // Shows the stored image with its own display parameters, then memorizes the slice's
        // parameters as lastSp.
        sv.setDisplayedImage(displayedStudy.getDicomImageAndParams().get(number));
        memorizeLastSp(sv);
    }

    @Override
    public void run() {

        // displayTime is how long the last frame took to show; it is subtracted from the frame
        // period.
        long displayTime = 0;
        long displayOld = 0;

        time = System.currentTimeMillis();

        // just for freq display (bench)
        long ttime = 0;
        // freq is 1000 divided by the milliseconds between two loop passes, in integer arithmetic,
        // so 40 ms gives 25 fps and 300 ms gives 3; the max(1, …) guard keeps a zero interval from
        // dividing by zero.
        long ttold = time - 1;
        float freq = 0;

        try {
            // A missing or non-numeric property value throws inside the try, is logged, and leaves
            // fullSpeed at 12.
            fullSpeed = Integer.valueOf(thisLorratecApplication.getProperties("cineModeFullSpeed").trim());
        } catch (Exception e) {
            LOGGER.info("CineWindow : CineModeFullSpeed not readable " + thisLorratecApplication.getProperties("cineModeFullSpeed"));
        }
        int maxIdle = 3000;
        int waitingStep = 10;
        int counter = 0;

        // Polls every 10 ms until the frame is shown, giving up after 3000 ms and continuing even
        // if it never appears.
        while ((!isVisible() & (counter < maxIdle))) {
            try {
                counter += waitingStep;
                Thread.sleep(waitingStep);
            } catch (Exception e) {
            }
        }
        // first time normalize
        if (updateImageSlice()) {
            status = PLAY;
        }

        while (!closeWindow) {

            try {

                // store in milliseconds
                ttime = System.currentTimeMillis();
                // store in ms
                freq = 1000 / Math.max(1, (ttime - ttold));
                ttold = ttime;

                // check the state of the study data manager
                if (((dm) ds.getDmRef()).getState() == 2) {
                    closeWindow = false;
                }

                // Every non-playing pass sleeps 100 ms here, on top of the 200 ms idle sleep
                // below.
                if (status != PLAY) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }

                // STOP runs one time. It puts the current slice back into the viewer with full
                // parameters, tells the reference window that navigation ended, then drops to
                // WAIT. An interrupt while idle ends the loop.
                if (status == STOP | status == WAIT) {
                    if (!play.isEnabled()) {
                        play.setEnabled(true);
                    }
                    if (status == STOP) {
                        setTitle(Language.translate("Cine controller"));
                        synchroSlice();
                        refWindow.handleEndNavigationTool(sv);
                        status = WAIT;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        closeWindow = true;
                    }
                } else {

                    // FAST steps one slice forward whatever the direction and moves the slider,
                    // whose adjustment listener draws the slice when the value changes. The status
                    // becomes STOP, so the next pass synchronises the viewer.
                    if (status == FAST) {
                        currentNumber++;
                        checkCurrent();
                        sliceSlider.setValue(currentNumber);

                        status = STOP;
                    }

                    // REWIND steps one slice back the same way; continue skips the remaining
                    // checks of this pass.
                    if (status == REWIND) {
                        currentNumber--;
                        checkCurrent();
                        sliceSlider.setValue(currentNumber);

                        status = STOP;
                        continue;
                    }

                    if (status == PLAY) {

                        speedLabel.setText(Language.translate("Current speed") + " = " + freq + " fps");

                        if (play.isEnabled()) {
                            play.setEnabled(false);
                        }

                        displayOld = System.currentTimeMillis();
                        // Advances by increment, then wraps or bounces in checkCurrent before
                        // drawing.
                        currentNumber += increment;
                        checkCurrent();
                        changeDicomImage(this.sv, currentNumber, zoomCurrent);

                        // adjust the time
                        displayTime = System.currentTimeMillis() - displayOld;
                        time = System.currentTimeMillis();
                        // The slider value, taken as at least 5, is divided by ten. A value of 20
                        // means 2 fps and a 500 ms period, so with a 60 ms draw the thread sleeps
                        // 440 ms.
                        float framePerSec = (Math.max(speedSlider.getValue(), 5)) / 10f;

                        int sleepp = (int) (1000 / framePerSec - displayTime);
                        // speed up progressively unless the speed was set manually
                        if (sleepp > 0 & ((framePerSec < fullSpeed) & (!manualSpeedMode))) {
                            speedSlider.setValue((int) (framePerSec * 10) + 5);

                        }

                        // A draw slower than the period gets no sleep, so the measured freq falls
                        // below the slider's rate.
                        if (sleepp > 0) {
                            try {
                                Thread.sleep(sleepp);
                            } catch (InterruptedException e) {
                            }
                        }

                    }
                }
            } catch (Exception f) {
                // Any exception in a pass is logged and ends playback.
                LOGGER.error("CineWindow.run: exception in playing thread: " + f.getMessage(), f);
                closeWindow = true;
            }
        }
        // Reached only after the loop exits; finish ends in forceFinish, which disposes the frame.
        finish();
    }

    /**
     * Keeps currentNumber within start..end. Normally it wraps: with start 1 and end 10, 11
     * becomes 1 and 0 becomes 10. In yoyo mode it bounces instead: 11 becomes 10 with increment
     * -1, and 0 becomes 1 with increment +1. FAST and REWIND also pass through here, so in yoyo
     * mode a step past an end flips the play direction.
     */
    private void checkCurrent() {

        if (currentNumber > end) {
            if (interpoleValue) {
                increment *= -1;
                currentNumber = end;
            } else {
                currentNumber = start;
            }
        }
        if (currentNumber < start) {
            currentNumber = end;
            if (interpoleValue) {
                increment *= -1;
                currentNumber = start;
            } else {
                currentNumber = end;
            }
        }
    }

    @Override
    public void dispose() {
        // Only idles playback. The frame is released by forceFinish, which calls JFrame's dispose
        // directly.
        status = WAIT;
    }

    /**
     * Fast rendering path for the 0-based index number: marks the slice view for fast redraw and
     * hands it the stored image with its parameters.
     */
    private void createDicomImage(ImageSlice sv, int number, int zoomC) {
        // to render in fast topic

        DicomImageAndParam dim = displayedStudy.getDicomImageAndParams().get(number);

        sv.fastRedraw = true;
        sv.setDisplayedImage(dim);

    }

    /**
     * Shows slice number (1-based). A number that differs from the slider is routed through the
     * slider: setting its value fires the adjustment listener, which re-enters this method with
     * that number and renders it. The outer call then only records displayedNumber.
     */
    private void changeDicomImage(ImageSlice sv, int number, int zoomC) {

        // abort because a study has been removed
        if (sv != null && refWindow.getDicomStudy() == null) {
            // A study removed from the reference window stops playback.
            status = STOP;
            return;
        }

        // Clamps to 1..number of slices of the reference window's study.
        if (number < 1) {
            number = 1;
        }
        if (number > refWindow.getDicomStudy().getNbSlices()) {
            number = refWindow.getDicomStudy().getNbSlices();
        }
        // do the change only if different
        if (displayedNumber == number) {
            return;
        }

        // skip the slices whose data state is 2
        boolean fastPseudo = false;
        // Without precompute, slices whose data entry reports state 2 are skipped by advancing the
        // cine position. onetour ends the search when the position comes back to the number it
        // started from.
        boolean onetour = false;
        int oldNumber = number;
        while (!onetour && (!precomputeValue && ds.data.get(number - 1).getState() == 2)) {
            currentNumber += increment;
            checkCurrent();
            number = currentNumber;
            if (oldNumber == number) {
                onetour = true;
            }
            fastPseudo = true;
        }

        // After skipping, only the slider is moved; its listener draws the reached slice.
        if (fastPseudo) {
            sliceSlider.setValue(number);
            displayedNumber = number;
            return;
        }
        if (sliceSlider.getValue() != number) {
            currentNumber = number;
            sliceSlider.setValue(number);
            displayedNumber = number;
            return;
        }

        // From here on, number is a 0-based index into the cache and the image list.
        number--;
        if (number < 0) {
            number = 0;
        }
        if (number >= refWindow.getDicomStudy().getNbSlices()) {
            number = refWindow.getDicomStudy().getNbSlices() - 1;
        }

        try {
            // A cached frame is pushed straight into the rendering interface without rendering;
            // overlay text is switched off for cine frames.
            if ((precomputeValue) && ii[number] != null) {
                // use of pasted image
                sv.getRenderingInterface().forceRenderedImage(ii[number]);
                refWindow.getImageWindowParam().setDisplayText(false);
                sv.refresh();
            } else // END precompute
            {
                // Without a cached frame, fast rendering is used, and its result is cached when
                // precompute is on so later passes reuse it. Otherwise full-quality rendering is
                // used, and its result is not cached.
                if (fineQualityFlag == false) {
                    refWindow.getImageWindowParam().setDisplayText(false);
                    createDicomImage(sv, number, 100);
                    // keep the rendered image for later reuse
                    if (precomputeValue) {
                        ii[number] = sv.getRenderingInterface().getRenderedImage();
                    }
                } // END image from grey level
                else {
                    createDicomImageBetterQuality(sv, number, zoomCurrent);
                } // END of fineTopic flag
            }
        }
        catch (Exception | Error e) {
            // Rendering failures, Errors included, are logged so the playback thread keeps going;
            // displayedNumber is then stored back as a 1-based number.
            LOGGER.error(e.getMessage(), e);
        }
        // store last number
        displayedNumber = number + 1;

    }

    /**
     * Lays out the controls with one GridBagLayout: row 0 holds rewind, play, stop and fast; row 1
     * holds the speed slider between its labels. The option boxes, range fields, slice slider and
     * speed label are added in rows 2 to 9 only when tmr.isTmrHE() returns true. They are created
     * either way, because the playback code reads them.
     */
    private void build() {

        // The font size of the text part
        int sizeFontTwo = 10;

        setTitle(Language.translate("Cine controller"));
        JPanel mainPanel = new JPanel();
        GridBagLayout mainLayout = new GridBagLayout();
        mainPanel.setLayout(mainLayout);
        getContentPane().add("Center", mainPanel);
        GridBagConstraints constraint = new GridBagConstraints();

        constraint.gridheight = 1;
        constraint.gridwidth = 1;
        constraint.gridy = 0;
        constraint.weightx = 1;
        constraint.weighty = 1;

        constraint.insets = new Insets(3, 3, 3, 3);

        final Dimension buttonSize = new Dimension(30, 25);

        JButton rewind = new JButton();
        rewind.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("cineRewind.gif"));

        // Step buttons refresh the target slice first, then leave the step to the playback thread
        // through status.
        rewind.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateImageSlice();

                status = REWIND;
            }
        });
        rewind.setToolTipText(Language.translate("Rewind one slice"));
        rewind.setPreferredSize(buttonSize);
        rewind.setMaximumSize(buttonSize);

        constraint.anchor = GridBagConstraints.EAST;
        constraint.gridx = 0;
        mainLayout.setConstraints(rewind, constraint);
        mainPanel.add(rewind);

        play = new JButton();
        play.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("cinePlay.gif"));

        play.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Play starts only when a usable slice was found.
                if (updateImageSlice()) {
                    status = PLAY;
                }
            }
        });
        play.setToolTipText(Language.translate("Play the animation"));
        play.setPreferredSize(buttonSize);
        play.setMaximumSize(buttonSize);
        constraint.anchor = GridBagConstraints.CENTER;
        constraint.gridx = 1;
        mainLayout.setConstraints(play, constraint);
        mainPanel.add(play);

        JButton stop = new JButton();
        stop.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("cineStop.gif"));

        stop.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateImageSlice();
                status = STOP;
                // Stop also freezes the automatic speed ramp; nothing sets manualSpeedMode back to
                // false.
                manualSpeedMode = true;
            }
        });
        stop.setToolTipText(Language.translate("Stop the animation"));
        stop.setPreferredSize(buttonSize);
        stop.setMaximumSize(buttonSize);
        constraint.gridx = 2;
        mainLayout.setConstraints(stop, constraint);
        mainPanel.add(stop);

        JButton Fast = new JButton();
        Fast.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("cineFast.gif"));

        Fast.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateImageSlice();
                status = FAST;
            }
        });
        Fast.setToolTipText(Language.translate("Fast one slice"));
        Fast.setPreferredSize(buttonSize);
        Fast.setMaximumSize(buttonSize);

        constraint.anchor = GridBagConstraints.WEST;
        constraint.gridx = 3;
        mainLayout.setConstraints(Fast, constraint);
        mainPanel.add(Fast);

        constraint.gridy = 1;

        JLabel label1 = new JLabel(Language.translate("Slow"));
        label1.setFont(new Font("Dialog", Font.PLAIN, sizeFontTwo));

        constraint.gridx = 0;
        constraint.anchor = GridBagConstraints.EAST;
        mainLayout.setConstraints(label1, constraint);
        mainPanel.add(label1);

        speedSlider = new JScrollBar(JScrollBar.HORIZONTAL);
        // Value 20 (2 fps), extent 5, minimum 5, maximum 400. The reachable top is maximum minus
        // extent, so the rate spans 0.5 to 39.5 fps, and one arrow click (10) changes it by 1 fps.
        speedSlider.setValues(startSpeed * 10, 5, 5, 400);

        speedSlider.setUnitIncrement(10);

        speedSlider.setPreferredSize(new Dimension(80, 25));
        speedSlider.setToolTipText(Language.translate("Modify the speed of the animation"));

        speedSlider.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" speedSlider value " + speedSlider.getValue());
                    LOGGER.debug("speedSlider " + e.toString());
                }
                // Pressing the speed slider hands speed control to the user and ends the ramp.
                manualSpeedMode = true;
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Leaving the speed slider while stopped or idle, after the slice slider was
                // moved, writes the shown slice back into the viewer with full parameters.
                if (((status == STOP) | (status == WAIT)) & sliceSliderHasJustMoved) {
                    sliceSliderHasJustMoved = false;
                    synchroSlice();
                }
            }
        });

        constraint.gridx = 1;
        constraint.gridwidth = 2;
        constraint.fill = GridBagConstraints.HORIZONTAL;
        constraint.anchor = GridBagConstraints.CENTER;
        mainLayout.setConstraints(speedSlider, constraint);
        mainPanel.add(speedSlider);

        JLabel label2 = new JLabel(Language.translate("Fast"));
        label2.setFont(new Font("Dialog", Font.PLAIN, sizeFontTwo));

        constraint.fill = GridBagConstraints.NONE;
        constraint.gridx = 3;
        constraint.gridwidth = 1;
        constraint.anchor = GridBagConstraints.WEST;
        mainLayout.setConstraints(label2, constraint);
        mainPanel.add(label2);

        // option check boxes
        constraint.gridwidth = 4;
        constraint.gridx = 0;
        constraint.anchor = GridBagConstraints.WEST;

        final JCheckBox precompute = new JCheckBox(Language.translate("Precompute slices"), false);
        precompute.setFont(new Font("Dialog", Font.PLAIN, sizeFontTwo));
        precompute.setToolTipText(Language.translate("Precompute the animation to enhance the speed"));

        precompute.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Any toggle asks the next updateImageSlice to rebuild; turning precompute off
                // also empties the cache.
                recomputeNextTime = true;
                if (precomputeValue != precompute.isSelected()) {
                    precomputeValue = precompute.isSelected();

                    if (precomputeValue == false) {
                        for (int i = 0; i < ii.length; i++) {
                            ii[i] = null;
                        }
                    }
                    recomputeNextTime = true;
                }
            }
        });

        final JCheckBox interpole = new JCheckBox(Language.translate("Yoyo run"), false);
        interpole.setFont(new Font("Dialog", Font.PLAIN, sizeFontTwo));
        interpole.setToolTipText(Language.translate("Play the animation back and forth"));
        interpole.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Bouncing is applied in checkCurrent on the next pass beyond an end of the range.
                if (interpoleValue != interpole.isSelected()) {
                    interpoleValue = interpole.isSelected();
                }
                recomputeNextTime = true;
            }
        });

        final JCheckBox reverse = new JCheckBox(Language.translate("Reverse order"), false);
        reverse.setFont(new Font("Dialog", Font.PLAIN, sizeFontTwo));
        reverse.setToolTipText(Language.translate("Reverse the way of the animation"));
        reverse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Sets the direction outright, replacing any flip made by yoyo bouncing.
                if (reverse.isSelected() == false) {
                    increment = 1;
                } else {
                    increment = -1;
                }

            }
        });

        final JCheckBox fineQuality = new JCheckBox(Language.translate("Fine quality"),
                fineQualityFlag);
        fineQuality.setFont(new Font("Dialog", Font.PLAIN, sizeFontTwo));
        fineQuality.setToolTipText(Language.translate("Optimize the quality of the image"));
        fineQuality.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // FORCE Recompute
                recomputeNextTime = true;
                // Change value accordingly
                fineQualityFlag = fineQuality.isSelected();
                // The new flag differs from lastRenderQuality, so the next updateImageSlice
                // rebuilds the cache as well.
                recomputeNextTime = true;
            }
        });

        if (tmr.isTmrHE()) {

            constraint.insets = new Insets(0, 3, 0, 3);

            constraint.gridy = 2;

            mainLayout.setConstraints(precompute, constraint);
            mainPanel.add(precompute);

            constraint.gridy = 3;
            mainLayout.setConstraints(interpole, constraint);
            mainPanel.add(interpole);

            constraint.gridy = 4;

            mainLayout.setConstraints(reverse, constraint);
            mainPanel.add(reverse);

            constraint.gridy = 5;

            mainLayout.setConstraints(fineQuality, constraint);
            mainPanel.add(fineQuality);
        }
        startT = new JTextField();
        startT.setEnabled(false);
        startT.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Only a positive whole number changes the bound; anything else is ignored.
                    // checkStartEnd then orders the pair and rewrites both fields.
                    int t = Integer.valueOf(startT.getText().trim());
                    if (t > 0) {
                        start = t;
                        checkStartEnd();
                    }
                } catch (Exception | Error e1) {
                }
            }
        });

        startT.setMinimumSize(new Dimension(40, 25));
        startT.setPreferredSize(new Dimension(40, 25));
        startT.setMaximumSize(new Dimension(40, 25));

        endT = new JTextField();
        endT.setEnabled(false);
        endT.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    int t = Integer.valueOf(endT.getText().trim());
                    if (t > 0) {
                        end = t;
                        checkStartEnd();
                    }

                } catch (Exception | Error e1) {
                }
            }
        });

        endT.setMinimumSize(new Dimension(40, 25));
        endT.setPreferredSize(new Dimension(40, 25));
        endT.setMaximumSize(new Dimension(40, 25));

        JButton startC = new JButton(Language.translate("Start = Current"));
        startC.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses the current cine position as a range bound; checkStartEnd swaps the bounds
                // if they end up reversed.
                start = currentNumber;
                checkStartEnd();
            }
        });
        startC.setFont(new Font("Dialog", Font.PLAIN, sizeFontTwo));
        startC.setToolTipText(Language.translate("Set the start of the animation"));

        JButton endC = new JButton(Language.translate("End = Current"));
        endC.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                end = currentNumber;
                checkStartEnd();
            }
        });
        endC.setFont(new Font("Dialog", Font.PLAIN, sizeFontTwo));
        endC.setToolTipText(Language.translate("Set the end of the animation"));

        if (tmr.isTmrHE()) {
            constraint.gridy = 6;
            constraint.insets = new Insets(3, 3, 3, 3);
            constraint.gridwidth = 1;

            mainLayout.setConstraints(startT, constraint);
            mainPanel.add(startT);

            constraint.gridy = 7;
            mainLayout.setConstraints(endT, constraint);
            mainPanel.add(endT);

            constraint.gridy = 6;
            constraint.gridx = 1;
            constraint.gridwidth = 3;
            mainLayout.setConstraints(startC, constraint);
            mainPanel.add(startC);

            constraint.gridy = 7;
            mainLayout.setConstraints(endC, constraint);
            mainPanel.add(endC);
        }

        sliceSlider = new JScrollBar(JScrollBar.HORIZONTAL);
        sliceSlider.addAdjustmentListener(new AdjustmentListener() {

            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {

                // Dragging the slice slider, or a value change made by the playback code, moves
                // the cine position and draws that slice at once. The flag lets a later exit from
                // the speed slider synchronise the viewer.
                currentNumber = sliceSlider.getValue();
                sliceSliderHasJustMoved = true;

                if (updateImageSlice()) {
                    changeDicomImage(sv, currentNumber, zoomCurrent);
                }
            }
        });
        // Slider parameters slider.setValues(value,extent,min,max)
        sliceSlider.setValues(0, 1, 1, ds.getNbSlices() + 1);
        sliceSlider.setPreferredSize(new Dimension(150, 20));
        sliceSlider.setToolTipText(Language.translate("Manually play the animation"));

        if (tmr.isTmrHE()) {
            constraint.gridx = 0;
            constraint.gridy = 8;
            constraint.fill = GridBagConstraints.HORIZONTAL;
            constraint.gridwidth = 4;
            constraint.anchor = GridBagConstraints.CENTER;
            mainLayout.setConstraints(sliceSlider, constraint);
            mainPanel.add(sliceSlider);
        }
        speedLabel = new JLabel(Language.translate("Current speed") + " = 0 fps");
        speedLabel.setFont(new Font("Dialog", Font.PLAIN, sizeFontTwo));
        if (tmr.isTmrHE()) {
            constraint.gridy = 9;

            constraint.fill = GridBagConstraints.NONE;

            mainLayout.setConstraints(speedLabel, constraint);
            mainPanel.add(speedLabel);
        }
        pack();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Only raises closeWindow; the playback thread then leaves its loop and calls
                // finish, which disposes the frame.
                closeWindow = true;
            }
        });
    }

    /**
     * Controls shared between build, the listeners and the playback thread.
     */
    private JButton play = null;

    private JScrollBar speedSlider = null;
    private JScrollBar sliceSlider = null;
    private JLabel speedLabel = null;
    private JTextField startT = null;
    private JTextField endT = null;

    /**
     * Leaves the reference slice view on the current cine slice with full parameters, logging any
     * failure, then releases everything through forceFinish.
     */
    public boolean finish() {
        try {
            if (sv != null) {
                sv.refresh();
            }

            // currentNumber is 1-based and the image list 0-based, hence the minus one.
            createDicomImageBetterQuality(sv, currentNumber - 1, zoomCurrent);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return forceFinish();
    }

    /**
     * Ends the loop and unregisters this window from the study's instance. It drops the cache and
     * every reference, including the reference window's link back to this window. The frame is
     * disposed through JFrame.dispose, not the overridden dispose that only idles playback.
     */
    public boolean forceFinish() {
        closeWindow = true;

        if (ds != null && ds.getInstance() != null) {
            ds.getInstance().removeElement(this);
        }

        ds = null;

        ii = null;

        lastSp = null;
        sp = null;
        if (refWindow != null) {
            refWindow.cineWindow = null;
        }
        refWindow = null;
        sv = null;

        super.dispose();
        return true;
    }

    @Override
    public String toString() {
        return "cineWindow";
    }

    /**
     * Orders the range and shows it in the two fields: start 30 and end 10 become 10 and 30.
     */
    private void checkStartEnd() {
        if (start > end) {
            int t = start;
            start = end;
            end = t;
        }
        startT.setText("" + start);
        endT.setText("" + end);
    }

    /**
     * this method allow to back the slice viewer to the current cine value. If this is not done the change is not kept...
     */
    private void synchroSlice() {
        // Goes through the full-quality path, which also memorizes the parameters; minus one turns
        // the 1-based position into a list index.
        createDicomImageBetterQuality(sv, currentNumber - 1, zoomCurrent);
    }

    /**
     * Keeps a clone of the slice's current parameters as lastSp. Returns false without a slice or
     * parameters, and still returns true when cloning fails, leaving lastSp unchanged.
     */
    private boolean memorizeLastSp(ImageSlice svv) {
        if (svv == null) {
            return false;
        }
        if (svv.getSliceParam() == null) {
            return false;
        }
        try {
            this.lastSp = svv.getSliceParam().clone();
        } catch (CloneNotSupportedException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return true;
    }

}
