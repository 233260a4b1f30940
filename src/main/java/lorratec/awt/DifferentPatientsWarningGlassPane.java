/*
 * A transparent overlay panel that warns when viewers for different patients are open. A
 * DifferentPatientsChecker decides whether the warning applies. The pane listens to it and to the
 * viewer manager's event producer, and each DifferentPatientsEvent refreshes a warning button in
 * the bottom-right corner. The top of the pane shows the critical labels, painted once at
 * construction into a fixed image.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lorratec.om.image.DifferentPatientsChecker;
import lorratec.om.image.DifferentPatientsEvent;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.label.DisplayedTextLabel;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class DifferentPatientsWarningGlassPane extends JPanel implements IEventListener{

	private static final String WARNING_IMAGE = "warning_different_patients.gif";
	private JButton warningButton;
	
	/**
	 * Checks if there are more than one patient opened.
	 *
	 */
	private DifferentPatientsChecker differentPatientsChecker;
	/**
	 * Keeps only the critical labels from the constructor argument, and stays empty when that
	 * argument is null.
	 */
	private LabelList labels = new LabelList();

	public DifferentPatientsWarningGlassPane(LabelList labels) {
		if (labels != null) {
			for (Label label : labels) {
				if (label.isCritical()) {
					// Only add critical labels, or else a dicom image is opened and take forever to render
					this.labels.add(label);
				}
			}
		}
		// The checker has to exist before buildUI runs, because buildUI ends with updateState,
		// which queries it.
		differentPatientsChecker = new DifferentPatientsChecker();
		differentPatientsChecker.addListener(new WeakEventListener(this));
		buildUI();
		// Events from both sources reach eventReceived, which ignores every event except
		// DifferentPatientsEvent.
		ViewerManager.getEventProducer().addEventListener(new WeakEventListener(this));
	}
	
	/**
	 * Creates the UI.
	 */
	private final void buildUI() {
		setOpaque(false);
		setLayout(new BorderLayout());
				
		warningButton = new JButton(ImageIconManager.getInstance().retrieveIconFromName(WARNING_IMAGE));
		warningButton.setOpaque(false);
		warningButton.setContentAreaFilled(false);
		warningButton.setBorderPainted(false);
		warningButton.setBorder(null);
		warningButton.setRolloverEnabled(false);
		warningButton.setToolTipText("toto");
		
		JPanel southPanel = new JPanel();
		southPanel.setOpaque(false);
		//should leave some space between the warning and the border,
		//in order to have a "nice" effect.
		southPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 20));
		
		southPanel.setLayout(new BorderLayout());
		southPanel.add(warningButton, BorderLayout.EAST);
		
		add(southPanel, BorderLayout.SOUTH);
		
		// The label text is rendered once into a 500x100 image. A detached slice shows a dicom
		// image whose study carries only the critical labels, and its top-left text block is
		// painted in white at (100,10).
		ImageSlice imageSlice = new ImageSlice(null);
		imageSlice.setSize(new Dimension(500, 100));
		dicomImage di = new dicomImage(500, 100);
		dicomStudy ds = new dicomStudy();
		ds.setLabels(labels);
		di.setDicomStudy(ds);
		di.setState(0);
		DisplayedImage displayedImage = new DisplayedImage(di);
		imageSlice.replaceDisplayedImage(displayedImage);
		BufferedImage img = new BufferedImage(500, 100, BufferedImage.TYPE_INT_ARGB);
		DisplayedTextLabel displayedText = new DisplayedTextLabel(imageSlice, DisplayedTextList.Corner.TOPLEFT, 10f);
		displayedText.paint(img.getGraphics(), Color.WHITE, DisplayedTextList.Corner.TOPLEFT, new Point(100,10), displayedText.getText());
		add(new JLabel(new ImageIcon(img)), BorderLayout.NORTH);
		
		setVisible(true);
		
		// Sets the button's initial visibility and tooltip from the checker's current state.
		updateState();
	}
	
	@Override
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
	}
	
	/**
	 * updates the state of the checker. 
	 */
	private void updateState(){
		setVisible(true);
		// The button shows only when the warning is activated and different patients are open.
		// Otherwise it is hidden and its tooltip is left unchanged.
		boolean displayWarning = differentPatientsChecker.isWarningActivated() && differentPatientsChecker.areDifferentPatientsOpened();
		warningButton.setVisible(displayWarning);
		if(displayWarning){
			StringBuilder text = new StringBuilder();
			text.append("<html>");
			text.append(Language.translate("There are viewers opened for different patients")).append(": ");
			// Patient entries separated by " :: " become HTML line breaks, so "A :: B" shows A and
			// B on two lines.
			text.append(differentPatientsChecker.formatPatientsList().replaceAll(" :: ", "<br/>"));
			text.append("</html>");
			warningButton.setToolTipText(text.toString());

		}
	}
	
	@Override
	public void eventReceived(Event event) {
		if(event instanceof DifferentPatientsEvent){
			updateState();
		}
	}
}
