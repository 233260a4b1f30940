/*
 * Asks the user to place a document in the scanner for the given worklist, then hands that
 * worklist to the scanner and wakes it. The three-argument constructor only stores its arguments,
 * so initialize must be called afterwards to build and show the window and start the countdown.
 * The two-argument constructor never builds the window and hands the worklist over at once.
 * Confirm and timer expiry both hand it over, Wait pauses the countdown, and Cancel closes without
 * handing it over. The four setters fill the labels and work before or after initialize.
 */
package lorratec.util.scanner.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.scanner.IScanner;
import lorratec.worklist.WkObject;

public class WorklistConfirmationUI extends JFrame implements ActionListener, TimerListener
{
	private static final int FRAME_WIDTH = 450;
	private static final int FRAME_HEIGHT = 200;
	
	private JButton bOk = new JButton(Language.translate("Confirm "));
	private JButton bWait = new JButton(Language.translate("Wait"));
	private JButton bCancel = new JButton(Language.translate("Cancel"));
	
    private JLabel lName = new JLabel();
    private JLabel lExtraInfo = new JLabel();
    private JLabel lExamId = new JLabel();
    private JLabel lSeriesDescription = new JLabel();

	private TimerBean timer;
	
    private List<WkObject> worklist;
    
    private IScanner scanner;
    
    /**
     * Milliseconds; stays 0 with the two-argument constructor.
     */
    private long timeout = 0;

    /**
     * Hands the worklist to the scanner immediately and disposes the frame without ever showing
     * it.
     */
    public WorklistConfirmationUI(IScanner s, List<WkObject> w) {
        super(Language.translate("Put document in scanner"));
		scanner = s;
		worklist = w;
		scan();
    }

    public WorklistConfirmationUI(IScanner s, List<WkObject> w, long t) {
        super(Language.translate("Put document in scanner"));
		scanner = s;
		worklist = w;
		timeout = t;
    }
    
    /**
     * The countdown and the button listeners are created only here, so actionPerformed and
     * timeElapsed depend on initialize having run.
     */
    public void initialize() {
        BorderLayout b = new BorderLayout();
        getRootPane().setLayout(b);
        JPanel pLabel = new JPanel();
        pLabel.setLayout(new BoxLayout(pLabel, BoxLayout.Y_AXIS));
        JPanel pPatientInfo = new JPanel();
        pPatientInfo.setLayout(new BoxLayout(pPatientInfo, BoxLayout.Y_AXIS));
        pPatientInfo.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED)));

        TitledBorder title = BorderFactory.createTitledBorder(Language.translate("Put document in scanner"));
        title.setTitlePosition(TitledBorder.ABOVE_TOP);
        title.setTitleColor( new JLabel().getForeground() );
        pPatientInfo.setBorder(title);
        lName.setFont(new Font("sansserif", Font.BOLD, 30));
        lName.setAlignmentX(Component.CENTER_ALIGNMENT);
        pPatientInfo.add(lName);
        lExtraInfo.setFont(new Font("sansserif", Font.BOLD, 15));
        lExtraInfo.setAlignmentX(Component.CENTER_ALIGNMENT);
        pPatientInfo.add(lExtraInfo);
        lExamId.setFont(new Font("sansserif", Font.BOLD, 15));
        lExamId.setAlignmentX(Component.CENTER_ALIGNMENT);
        pPatientInfo.add(lExamId);
        lSeriesDescription.setFont(new Font("sansserif", Font.BOLD, 15));
        lSeriesDescription.setAlignmentX(Component.CENTER_ALIGNMENT);
        pPatientInfo.add(lSeriesDescription);
        pLabel.add(pPatientInfo);
        FlowLayout fb = new FlowLayout(FlowLayout.RIGHT);
        JPanel pFooterButton = new JPanel(fb);
        bOk.addActionListener(this);
        bCancel.addActionListener(this);
        bWait.addActionListener(this);
        pFooterButton.add(bWait);
        pFooterButton.add(bOk);
        pFooterButton.add(bCancel);
        getRootPane().add(pLabel, BorderLayout.CENTER);
        getRootPane().add(pFooterButton, BorderLayout.SOUTH);
        // Closing this window only disposes it, like ScanConfirmationUI.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The fixed size is set before setPosition, so the centring uses 450 x 200.
        setSize(FRAME_WIDTH, FRAME_HEIGHT);
        setPosition();
        setAlwaysOnTop(true);
        setVisible(true);
        // The millisecond timeout is cast to int and divided by 1000; with the default of 0 the
        // timer receives 0.
        timer = new TimerBean(bWait, (int)timeout/1000);
		timer.addTimerListener(this);
        timer.setRunning(true);
    }
	
	/**
	 * Same centring as the scan confirmation window: over the reference frame, falling back to (0,
	 * 0) only when both coordinates are zero or negative.
	 */
	private void setPosition() {

		final int xPosition= (thisLorratecApplication.getReferenceFrame().getWidth()-this.getWidth())/2 + thisLorratecApplication.getReferenceFrame().getX();
		final int yPosition= (thisLorratecApplication.getReferenceFrame().getHeight()-this.getHeight())/2 + thisLorratecApplication.getReferenceFrame().getY();
        if (xPosition <= 0 && yPosition <= 0) {
    		// Fall back to the screen origin
        	this.setLocation(0, 0);
        }
        else {
        	this.setLocation(xPosition, yPosition);
        }
	}    
 
    /**
     * The worklist is set and the scanner woken while holding the scanner's monitor, so other code
     * synchronizing on the scanner sees both steps together; the frame is then disposed.
     */
    private void scan() {
    	
    	synchronized (scanner) {
    		scanner.setWorklist(worklist);
    		scanner.notifyThread();
        	dispose();
		}
    	
    }

	/**
	 * Every button stops the countdown. Confirm hands the worklist over and closes, Cancel only
	 * closes, and Wait disables itself, leaving the window open until Confirm or Cancel.
	 */
	public void actionPerformed(ActionEvent e) {
		// stop timer
		timer.setRunning(false);
		if (e.getSource().equals(bOk)) {
			scan();
		}
		if (e.getSource().equals(bCancel)) {
			dispose();
		} else if (e.getSource().equals(bWait)) {
			bWait.setEnabled(false);
		}
	}

	public void timeElapsed(TimerEvent evt) {
		scan();
	}
	
	/**
	 * Overrides Component.setName to set the name label's text, so the frame's own component name
	 * is left unchanged.
	 */
	@Override
    public void setName(String n)
    {
        lName.setText( n);
    }

    public void setExtraInfo(String i)
    {
        lExtraInfo.setText( i);
    }

    public void setExamId(String e)
    {
        lExamId.setText( e);
    }

    public void setSeriesDescription(String e)
    {
        lSeriesDescription.setText( e);
    }
}
