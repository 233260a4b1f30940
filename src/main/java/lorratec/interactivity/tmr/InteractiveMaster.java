/*
 * Shares a local image slice viewer with one remote user by repeatedly capturing its panel,
 * sending it as a JPEG and showing the partner's returned cursor. Each thread's run loop first
 * sends a text request until the reply gives the partner's display size. After that, each cycle
 * rescales the capture to that size, draws the local pointer on it, and maps the returned point
 * back by the same ratio. The loop ends through stopInteractivity (window closed or a momo close
 * event), a null reply or any exception, after which an end message is sent. A static map keyed by
 * session id holds the registered instances.
 */
package lorratec.interactivity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Timer;

import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.awt.balloontip.BalloonTip;
import lorratec.awt.balloontip.positioners.ComponentBottomRight;
import lorratec.awt.balloontip.styles.BalloonTipStyle;
import lorratec.awt.balloontip.styles.RoundedBalloonStyle;
import lorratec.coder.ImageCoder;
import lorratec.entity.tms.remoteService.RemoteServiceServer;
import lorratec.generic.thisLorratecApplication;
import lorratec.interactivity.InteractiveUser;
import lorratec.interactivity.gui.IInteractiveCursorTracker;
import lorratec.interactivity.message.remote.InteractiveEndMessage;
import lorratec.interactivity.message.remote.InteractiveImageMessage;
import lorratec.momo.momo;
import lorratec.net.ClientSessionManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class InteractiveMaster extends Thread {

    protected static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    public static final ImageIcon INTERACTIVE_POINTER = ImageIconManager.getInstance().retrieveIcon("icons/interactive_pointer.png");

    /**
     * Loop flag for run; cleared by stopInteractivity, by a null reply or by any error in a cycle.
     */
    private boolean isAlive = false;

    /**
     * Set once run has connected; only then is an end message sent after the loop.
     */
    private boolean isConnected = false;

    private InteractiveUser remoteUser;

    private String sessionId;

    private RemoteServiceServer remoteService;

    private ImageSliceViewer imageSliceViewer;

    private JComponent viewer;

    /**
     * Partner display size from the acceptance reply; while null, run stays in the request branch.
     */
    private Dimension partnerDimension = null;

    private IInteractiveCursorTracker pointTrackerPane = null;
    /**
     * Last partner cursor point applied to the tracker, used to skip repeated identical points.
     */
    private Point lastCursorPosition = new Point();

    /**
     * Entries are added in the constructor and removed by stopInteractivity.
     */
    private static Map<String, InteractiveMaster> interactivityMasterList = new WeakHashMap<>();

    public InteractiveMaster(InteractiveUser user, ImageSliceViewer imageSliceViewer) {
        super("InteractiveMasterThread");
        this.remoteUser = user;
        this.imageSliceViewer = imageSliceViewer;
        this.viewer = imageSliceViewer.getImageSliceContainerPanel();
        this.pointTrackerPane = imageSliceViewer.getActorTrackerPanel();
        // Joins the local user id and the viewer URL, e.g. id 12 and URL u give "12-u"; a second
        // master for the same viewer replaces the first in the map.
        this.sessionId = thisLorratecApplication.getCurrentUserInstance().getId() + "-" + imageSliceViewer.getURL();
        imageSliceViewer.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                stopInteractivity();
            }
        });
        interactivityMasterList.put(sessionId, this);
    }

    /**
     * Only fetches the remote server from the user; a server of another type makes the cast throw
     * out of run before the loop, leaving isConnected false.
     */
    private void connect() {
        this.remoteService = (RemoteServiceServer) this.remoteUser.getRemoteServer();
    }


    @Override
    public void run() {
        connect();
        // Lets a momo close event end this session from the event producer's side.
        ClientSessionManager.getEventProducer().addEventListener(new IEventListener() {
            @Override
            public void eventReceived(Event event) {
                if (event instanceof momo.MomoCloseEvent) {
                    stopInteractivity();
                }
            }
        });
        this.isConnected = true;
        this.isAlive = true;
        System_Out_Display.addSaveMsg("Interaction started");
        while (isAlive) {
            try {
                // Stays 1 in the request branch.
                double ratio = 1d;
                InteractiveImageMessage im = new InteractiveImageMessage(this.sessionId);
                if (this.partnerDimension != null && isAlive) {
                    BufferedImage bi = ImageCoder.getBufferedImageFromJPanel(this.viewer);
                    // Both the capture size and the partner size feed the ratio, which is reused
                    // below to rescale, place the pointer and map the reply back.
                    ratio = ImageCoder.getRescaleRatio(new Dimension(bi.getWidth(), bi.getHeight()), this.partnerDimension);
                    bi = ImageCoder.rescale(bi, this.partnerDimension, ratio);
                    // Relative to the root pane and null when the mouse is outside it, so it is
                    // shifted into viewer coordinates before drawing.
                    Point mousePosition = this.imageSliceViewer.getRootPane().getMousePosition();
                    if (mousePosition != null && INTERACTIVE_POINTER != null) {
                        try {
                            bi = ImageCoder.drawImageInBufferedImage(bi, ratio, convertPointToViewerCoordinates(mousePosition), INTERACTIVE_POINTER.getImage());
                        } catch (IllegalComponentStateException e) {
                            // the pointer is simply not drawn on this frame
                        }
                    }
                    byte[] imageData = ImageCoder.bufferedImageToByteArrayJPEGEncoding(bi);
                    im.setImage(imageData);
                    Point p = (Point) remoteService.execute(im);
                    // A null reply from the partner ends the session.
                    if (p == null) {
                        this.isAlive = false;
                    } else {
                        // The reply is in the partner's rescaled image space, e.g. ratio 0.5 and
                        // p=(100,40) give (200,80) on the local viewer.
                        p.x = (int) Math.round(p.x / ratio);
                        p.y = (int) Math.round(p.y / ratio);
                        setPointInImageSlice(p);
                    }
                } else if (this.partnerDimension == null) {
                    // Request branch: the reply point carries the partner's width in x and height
                    // in y, or null on rejection.
                    im.setText(Language.translateMessage("{0} asks to share a viewer with you.", thisLorratecApplication.getCurrentUserInstance().getName()));
                    showBalloon(Language.translateMessage("<html><center>Waiting for interaction acceptation<br/>from<i><b> {0}</b></i>...</center></html>", this.remoteUser.getName()));
                    Point p = (Point) remoteService.execute(im);
                    if (p == null) {
                        showBalloon(Language.translateMessage("<html><i><b>{0}</b></i> has rejected your interaction request.</html>", this.remoteUser.getName()));
                        this.isAlive = false;
                    } else {
                        showBalloon(Language.translateMessage("<html><i><b>{0}</b></i> has accepted your interaction request.<br/>Your viewer is now shared with <i><b>{0}</b></i></html>", this.remoteUser.getName()));
                        partnerDimension = new Dimension(p.x, p.y);
                    }
                }
                // Also runs after isAlive was cleared in this cycle, so the loop ends only after
                // one more pause.
                Thread.sleep(this.remoteUser.getSendImageRate());
            } catch (Exception e) {
                LOGGER.error("An error occurs during the interactovity session", e);
                this.isAlive = false;
            }
        }
        // Runs even after a rejection or an error, so the partner is told the session ended
        // whenever run got connected.
        if(this.isConnected) {
            boolean isEndOk = false;
            InteractiveEndMessage endM = new InteractiveEndMessage(this.sessionId);
            try {
                // A null reply throws on unboxing and is caught here, leaving isEndOk false like
                // any other failure.
                isEndOk = (Boolean) remoteService.execute(endM);
            } catch (Exception e) {
                LOGGER.error("Error stopping the interactive session", e);
            }
            if (isEndOk) {
                LOGGER.info("Interaction with user " + this.remoteUser.getName() + " correctly ended. (" + this.remoteUser.getIp() + ")");
            } else {
                LOGGER.warn("Interaction with user " + this.remoteUser.getName() + " ended with errors (" + this.remoteUser.getIp() + ")");
                LorratecDialog.okCancelDialog(Language.translate("Interaction end"), Language.translateMessage("Interaction with user {0} ended with errors", this.remoteUser.getName()), thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_WARNING);
            }
            showBalloon(Language.translateMessage("<html>Interaction end with <i><b>{0}</b></i></html>", this.remoteUser.getName()));
        }
    }

    /**
     * A point equal to the last one, or with any negative coordinate, is ignored, except that both
     * coordinates negative hides the tracker cursor, e.g. (-1,-1) clears it while (-1,5) changes
     * nothing.
     */
    private void setPointInImageSlice(Point point) {
        if (point != null) {
            if ((point.x == lastCursorPosition.x && point.y == lastCursorPosition.y) || point.x < 0 || point.y < 0) {
                if (point.x < 0 && point.y < 0) {
                    pointTrackerPane.setPoint(null);
                }
            } else {
                lastCursorPosition = new Point(point);
                Point rootPanePoint = convertPointToRootPaneCoordinates(point);
                pointTrackerPane.setPoint(rootPanePoint);
            }

        } else {
            pointTrackerPane.setPoint(null);
        }
    }

    /**
     * Adds the viewer's on-screen offset from the root pane, e.g. viewer at (110,60) and root pane
     * at (100,20) turn (5,5) into (15,45).
     */
    private Point convertPointToRootPaneCoordinates(Point point) {
        Point pointDelta = new Point(viewer.getLocationOnScreen().x - imageSliceViewer.getRootPane().getLocationOnScreen().x, viewer.getLocationOnScreen().y - imageSliceViewer.getRootPane().getLocationOnScreen().y);
        return new Point(point.x + pointDelta.x, point.y + pointDelta.y);
    }

    /**
     * Inverse of convertPointToRootPaneCoordinates; getLocationOnScreen throws
     * IllegalComponentStateException when a component is not showing, which run catches around the
     * pointer drawing.
     */
    private Point convertPointToViewerCoordinates(Point point) {
        Point pointDelta = new Point(viewer.getLocationOnScreen().x - imageSliceViewer.getRootPane().getLocationOnScreen().x, viewer.getLocationOnScreen().y - imageSliceViewer.getRootPane().getLocationOnScreen().y);
        return new Point(point.x - pointDelta.x, point.y - pointDelta.y);
    }

    /**
     * Only clears the flag and the map entry; the thread finishes its current cycle and pause
     * before sending the end message.
     */
    public void stopInteractivity() {
        this.isAlive = false;
        interactivityMasterList.remove(this.sessionId);
    }

    /**
     * Shows the text in a balloon at the content pane's bottom right that closes itself after 5
     * seconds; the cast needs a JComponent content pane, and any failure skips the balloon.
     */
    protected void showBalloon(String text) {
        try {
            Container pane = imageSliceViewer.getContentPane();
            BalloonTipStyle style = new RoundedBalloonStyle(7, 7, BalloonTip.BALLOON_BACKGROUND, BalloonTip.BALLOON_BORDER_COLOR);
            final JLabel label = new JLabel(text);
            label.setForeground(BalloonTip.BALLOON_FOREGROUND);
            final BalloonTip balloonTip = new BalloonTip(((JComponent) pane), label, style, true);
            balloonTip.setPositioner(new ComponentBottomRight(5, 5));
            balloonTip.addDefaultMouseListener(true);
            Timer balloonTimer = new Timer(5000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    balloonTip.closeBalloon();
                }
            });
            balloonTimer.setRepeats(false);
            balloonTimer.start();
        } catch (Exception e) { /* errors while showing the balloon are ignored */}
    }

    /**
     * Returns the map's values view, so it reflects later additions and removals.
     */
    public static Collection<InteractiveMaster> getInteractiveMasterList() {
        return interactivityMasterList.values();
    }

    public InteractiveUser getRemoteUser() {
        return remoteUser;
    }

    /**
     * Re-reads each master's container panel so later captures use the viewer's current panel.
     */
    public static void updateMainPanels() {
        for (InteractiveMaster im : interactivityMasterList.values()) {
            im.viewer = im.imageSliceViewer.getImageSliceContainerPanel();
        }
    }
}
