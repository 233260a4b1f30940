/*
 * Shows a scanned image next to the patient and study details of one or more worklist entries and
 * asks the user to confirm sending it. The constructor lays out the frame. setImage then scales
 * the image, assembles the final panel tree and starts the countdown timer. When the timer fires
 * or Confirm is pressed, the window is disposed and a background thread imports the scan file once
 * per worklist entry. Pressing Wait, Cancel or a rotation button stops the countdown, and Cancel
 * also closes the window without sending. The OrderScan is shared state: each rotation writes the
 * new image back into it.
 */
package lorratec.util.scanner.gui;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.entity.tma.FilesImport;
import lorratec.entity.tmr.camera.FileToImport;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.enums.DicomDestinationType;
import lorratec.util.DateUtilities;
import lorratec.util.Language;
import lorratec.util.scanner.ImageRotation;
import lorratec.util.scanner.OrderScan;

/**
 * Acts as its own listener for the three bottom buttons and for the countdown timer, so
 * actionPerformed and timeElapsed are the two entry points that end or pause the confirmation.
 */
public class ScanConfirmationUI extends JFrame implements ActionListener, TimerListener {
	
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	
	/**
	 * Bound in pixels for the longer side of the image when it is first displayed, whether that
	 * side is the width or the height.
	 */
	private static final int IMAGE_HEIGHT = 700;
	
	/**
	 * Holds the image and the worklist entries; it is read when building the labels and when
	 * sending, and updated by each rotation.
	 */
	private OrderScan orderScan;
	
	private JPanel upPanel = new JPanel(new BorderLayout());
	/**
	 * Image view whose laid-out size is reused as the bound when a rotated image is rescaled.
	 */
	private MagnifierPanel pImage = new MagnifierPanel();
	private JPanel pOrder = new JPanel();
	/**
	 * Six rows by two columns; five label pairs are added, one per displayed field.
	 */
	private JPanel pWorklist = new JPanel(new GridLayout(6, 2));
	private JPanel pButton = new JPanel(new FlowLayout());
	private JPanel pRotation = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	
	private JButton bOk = new JButton(Language.translate("Confirm"));
	private JButton bCancel = new JButton(Language.translate("Cancel"));
	private JButton bWait = new JButton(Language.translate("Wait"));
	private JButton rotateLeftButton;
	private JButton rotateRightButton;
	
	/**
	 * Countdown that sends the scan when it elapses; setImage starts it, and any button or a
	 * rotation stops it.
	 */
	private TimerBean timer;

	
	public ScanConfirmationUI(OrderScan o) {
		super(Language.translate("Scan confirmation"));

		long timeout;
		try {
			// The configured duration is used as milliseconds; if reading it throws for any
			// reason, 5000 ms is used and the error is logged.
			timeout = thisLorratecApplication.getDurationProperty("scanningSecondConfirmationTimeout");
		} catch(Exception e) {
			timeout = 5000; // 5 seconds by default
			LOGGER.error("Error during reading configuration parameter for scanning (Setting default value : "+timeout+" ms)", e);
		}
		
		orderScan = o;
		
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		// Magnifier panel
		TitledBorder title = BorderFactory.createTitledBorder(Language.translate("Image"));
		title.setTitlePosition(TitledBorder.ABOVE_TOP);
		title.setTitleColor(Color.BLACK);
		pOrder.setBorder(title);
		pOrder.add(pImage);
		upPanel.add(pOrder, BorderLayout.CENTER);
		
		upPanel.add(pRotation, BorderLayout.SOUTH);
        // Each rotation button falls back to a text label when its icon cannot be loaded.
        ImageIcon icon = ImageIconManager.getInstance().retrieveIconFromName("AntiClockRotation.gif");
        if (icon != null) {
        	rotateLeftButton = new JButton(icon);
        } else {
        	rotateLeftButton = new JButton("-90°");
        }
        rotateLeftButton.setToolTipText(Language.translate("Anti-clock rotation"));
        rotateLeftButton.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		onRotateLeft();
        	}
        });
        pRotation.add(rotateLeftButton);
        icon = ImageIconManager.getInstance().retrieveIconFromName("ClockRotation.gif");
        if (icon != null) {
        	rotateRightButton = new JButton(icon);
        } else {
        	rotateRightButton = new JButton("+90°");
        }
        rotateRightButton.setToolTipText(Language.translate("Clock rotation"));
        rotateRightButton.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		onRotateRight();
        	}
        });
        pRotation.add(rotateRightButton);
	
		// Worklist panel
		initWorklistPanel();
		
		// Button panel
		pButton.add(bWait);
		pButton.add(bOk);
		pButton.add(bCancel);
		bWait.addActionListener(this);
		bOk.addActionListener(this);
		bCancel.addActionListener(this);
		// Timer
		timer = new TimerBean(bWait, (int)timeout/1000);
		timer.addTimerListener(this);
		
		// Must run after the timer is created, since setImage starts it, and before pack, since it
		// adds the panels that pack measures.
		setImage(orderScan.getImage());
		
		pack();
		// Placed after pack so the centring uses the packed size.
		setPosition();
		// Focus starts on Wait, so activating the focused button from the keyboard pauses the
		// countdown rather than confirming.
		bWait.requestFocusInWindow();
		setResizable(false);
		setVisible(true);
	}

	/**
	 * Requires at least one worklist entry, since entry 0 seeds every field. Later entries are
	 * joined with " - ": accession numbers are always appended, while the other fields are
	 * appended only if their text is not already a substring of what has been built. For example,
	 * two entries for the same patient show the ID once, and an ID 12 that follows 123 is not
	 * repeated.
	 */
	private void initWorklistPanel() {
	
		TitledBorder title = BorderFactory.createTitledBorder(Language.translate("Worklist"));
		title.setTitlePosition(TitledBorder.ABOVE_TOP);
		title.setTitleColor( new JLabel().getForeground() );
		pWorklist.setBorder(title);
		
		final int INFO_FONT_SIZE = 18;
		
		String accessionNumber = orderScan.getWorklist(0).getAccessionNumber();
		String idPatient = orderScan.getWorklist(0).getPatientId();
		String namePatient = orderScan.getWorklist(0).getPatientName();
		// The birthdate is parsed to a calendar and reformatted, and later entries go through the
		// same conversion, so the comparisons use one format.
		String birthdate = DateUtilities.calendarToStandardDateFormat(DateUtilities.dateStringToCalendar(orderScan.getWorklist(0).getPatientBirthdate()));
		String seriesDescription = orderScan.getWorklist(0).getSeriesDescription();
		
		for (int i = 1; i < orderScan.getWorklist().size(); i++) {
			accessionNumber = accessionNumber + " - " + orderScan.getWorklist(i).getAccessionNumber();
			if (!idPatient.contains(orderScan.getWorklist(i).getPatientId())) {
				idPatient = idPatient + " - " + orderScan.getWorklist(i).getPatientId();
			}
			if (!namePatient.contains(orderScan.getWorklist(i).getPatientName())) {
				namePatient = namePatient + " - " + orderScan.getWorklist(i).getPatientName();
			}
			if (!birthdate.contains(DateUtilities.calendarToStandardDateFormat(DateUtilities.dateStringToCalendar(orderScan.getWorklist(i).getPatientBirthdate())))) {
				birthdate = birthdate + " - " + DateUtilities.calendarToStandardDateFormat(DateUtilities.dateStringToCalendar(orderScan.getWorklist(i).getPatientBirthdate()));
			}
			if (!seriesDescription.contains( orderScan.getWorklist(i).getSeriesDescription() )) {
				seriesDescription = seriesDescription + " - " + orderScan.getWorklist(i).getSeriesDescription();
			}
		}
		
		JLabel label;
		
		pWorklist.add(new JLabel(Language.translate("ID") + " :"));
		label = new JLabel(idPatient);
		label.setFont(new Font("sansserif", Font.BOLD, INFO_FONT_SIZE));
		pWorklist.add(label);
		pWorklist.add(new JLabel(Language.translate("Name") + " :"));
		label = new JLabel(namePatient); 
		label.setFont(new Font("sansserif", Font.BOLD, INFO_FONT_SIZE));
		pWorklist.add(label);
		pWorklist.add(new JLabel(Language.translate("Birthdate") + " :"));
		label = new JLabel(birthdate);
		label.setFont(new Font("sansserif", Font.BOLD, INFO_FONT_SIZE));
		pWorklist.add(label);
		pWorklist.add(new JLabel(Language.translate("Study ID") + " :"));
		label = new JLabel(accessionNumber);
		label.setFont(new Font("sansserif", Font.BOLD, INFO_FONT_SIZE));
		pWorklist.add(label);
		pWorklist.add(new JLabel(Language.translate("Type") + " :"));
		label = new JLabel(seriesDescription);
		label.setFont(new Font("sansserif", Font.BOLD, INFO_FONT_SIZE));
		pWorklist.add(label);

		pWorklist.setMaximumSize(this.getSize());
		
	}
	
	/**
	 * Scales the image so its longer side is IMAGE_HEIGHT pixels while keeping the aspect ratio.
	 * For example, a 1000 x 500 image gives width 700 and height round(0.7 x 500) = 350, and a 600
	 * x 1200 image gives height 700 and width 350. It then places the worklist, image and button
	 * panels in the root pane and starts the countdown. The constructor calls it once.
	 */
	private void setImage(Image img) {
		
		// We need to calculate the size of the image we want to display
		float imageWidth = img.getWidth(null);
		float imageHeight = img.getHeight(null);
		
		int width, height;
		// A square image takes the else branch and is shown at 700 x 700.
		if (imageWidth > imageHeight) {
			width = IMAGE_HEIGHT;
			height = Math.round((IMAGE_HEIGHT / imageWidth) * imageHeight);
		} else {
			height = IMAGE_HEIGHT;
			width = Math.round((IMAGE_HEIGHT / imageHeight) * imageWidth);
		}
		
        pImage.setImage(img, width, height);
        pImage.repaint();
		
		// Main panel
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		// Right panel
		JPanel pRight = new JPanel();
		pRight.setLayout(new BorderLayout());
		
		// Left panel
		JPanel pLeft = new JPanel();
		pLeft.setLayout(new BorderLayout());
		pLeft.add(pWorklist, BorderLayout.NORTH);
		
		pRight.add(upPanel, BorderLayout.NORTH);
		
		p.add(pLeft, BorderLayout.WEST);
		p.add(pRight, BorderLayout.EAST);
		p.add(pButton, BorderLayout.SOUTH);
		
		getRootPane().setLayout(new BorderLayout());
		getRootPane().add(p, BorderLayout.CENTER);
		
		// start timer
		timer.setRunning(true);
		
	}
	
	/**
	 * Centres the frame over the application's reference frame. With a 1920 x 1080 reference at
	 * (0, 0) and an 800 x 600 frame, the location is (560, 240). Only when both coordinates are
	 * zero or negative does it fall back to (0, 0); a single negative coordinate is used as is.
	 */
	private void setPosition() {
		
		int xPosition= (thisLorratecApplication.getReferenceFrame().getWidth()-this.getWidth())/2 + thisLorratecApplication.getReferenceFrame().getX();
		int yPosition= (thisLorratecApplication.getReferenceFrame().getHeight()-this.getHeight())/2 + thisLorratecApplication.getReferenceFrame().getY();
        if (xPosition <= 0 && yPosition <= 0) {
    		// Fall back to the screen origin
        	this.setLocation(0, 0);
        }
        else {
        	this.setLocation(xPosition, yPosition);
        }
		
	}
	
	/**
	 * Any of the three buttons stops the countdown first. Confirm closes the window and sends on a
	 * new thread, so the event thread is not held by the import. Cancel only closes. Wait disables
	 * itself and leaves the window open with the timer stopped, so only Confirm or Cancel can end
	 * it.
	 */
	public void actionPerformed(ActionEvent e) {
		// stop timer
		timer.setRunning(false);
		if (e.getSource().equals(bOk)) {
			dispose();
			new Thread(new Runnable() {
				@Override
				public void run() {
					sendScanning();
				}}).start();
		} else if (e.getSource().equals(bCancel)) {
			dispose();
		} else if (e.getSource().equals(bWait)) {
			bWait.setEnabled(false);
		}
	}

	/**
	 * Timer expiry acts like Confirm: the window is closed and the scan is sent on a new thread.
	 */
	public void timeElapsed(TimerEvent evt) {
		dispose();
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendScanning();
			}}).start();
	}
	
	/**
	 * Waits one second, then imports the scan file once for each worklist entry, reusing one
	 * FilesImport and one file list and switching the worklist before each call. An interruption
	 * during the wait is printed and the send still goes ahead. The caught import exceptions are
	 * logged and reported in an error dialog, which is posted to the event thread because this
	 * method runs on a background thread.
	 */
	private void sendScanning() {
		try {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (orderScan != null) {
				List<FileToImport> selectedFilesToImport = new ArrayList<>();
				// The file sent is always last_scan.jpg in the localTempPath directory, not the
				// in-memory image held by orderScan.
				FileToImport fileToImport = new FileToImport(new File(thisLorratecApplication.getProperties("localTempPath"), "last_scan.jpg"));
				selectedFilesToImport.add(fileToImport);
				FilesImport filesImport = new FilesImport();
				for (int i = 0; i < orderScan.getWorklist().size(); i++) {
					filesImport.setWorklist(orderScan.getWorklist(i));
					filesImport.handleFilesToImport(selectedFilesToImport, true, false, DicomDestinationType.SCAN);
				}
			}
		} catch (FileNotFoundException | FileToImport.FileImportUnknownFormatException | FileToImport.FileImportAccessDeniedException e) {
			LOGGER.error("Error during sending of the scan", e);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(null, Language.translate("The scan could not be sent"), Language.translate("Scan confirmation"), JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}
	
	/**
	 * Rotating first stops a running countdown and disables Wait, so once the image is turned it
	 * is sent only on Confirm.
	 */
	private void onRotateRight() {
		// we need to stop the timer
		if(timer.isRunning()) {
			timer.setRunning(false);
			bWait.setEnabled(false);
		}
		// The clockwise button passes +π/2; the anti-clockwise one passes -π/2.
		processRotation(Math.PI/2.0);
	}

	private void onRotateLeft() {
		// we need to stop the timer
		if(timer.isRunning()) {
			timer.setRunning(false);
			bWait.setEnabled(false);
		}
		processRotation(-Math.PI/2.0);
	}
	
	/**
	 * Rotates the image currently held by orderScan and saves it through ImageRotation. It then
	 * stores the result back, so later rotations build on it. Unlike setImage, it rescales to the
	 * image panel's current size rather than to IMAGE_HEIGHT. For a 700 x 350 panel and a rotated
	 * 500 x 1000 image, the portrait branch gives height 350 and width round(350 / 1000 x 500) =
	 * 175.
	 */
	private void processRotation(double rotation) {
		final ImageRotation img = new ImageRotation(orderScan.getImage());
		// rotation by the given angle
		img.rotate(rotation);
		img.saveOnDisk();
		orderScan.setImage(img.getImage());
		// We need to calculate the size of the image we want to display
		
		final int panelWidth = pImage.getWidth();
		final int panelHeight = pImage.getHeight();
		
		float imageWidth = img.getImage().getWidth(null);
		float imageHeight = img.getImage().getHeight(null);
		
		int width, height;
		if (imageWidth > imageHeight) {
			width = panelWidth;
			height = Math.round((panelWidth / imageWidth) * imageHeight);
		} else {
			height = panelHeight;
			width = Math.round((panelHeight / imageHeight) * imageWidth);
		}
		
        pImage.setImage(img.getImage(), width, height);
        pImage.repaint();
	}
	
}
