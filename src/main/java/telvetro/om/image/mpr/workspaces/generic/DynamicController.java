package telvetro.om.image.mpr.workspaces.generic;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.ViewerManager;
import lorratec.om.MultiPhaseNavigation;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithWorkingPanel;

/**
 * Controller of the dynamic (multi-phase) section of the control panel: a slider and two buttons
 * choose the phase shown by the MPR window, and the slider follows phase changes made elsewhere.
 */
public class DynamicController implements MprControlPanel.MprController {

	private static final String TOOL_NAME = "DYN";

	private final MprImageWindow mprWindow;

	private JPanel mainPanel;

	private JSlider phaseSlider;

	private JLabel phaseLabel;

	/** True while the slider is set from the window, so that it does not change the phase back. */
	private boolean updatingFromWindow = false;

	private final IEventListener phaseChangeListener;

	public DynamicController(MprImageWindow mprWindow, IWorkspaceWithWorkingPanel workspace) {
		this.mprWindow = mprWindow;
		// The listener is kept in a field so that clearMemory removes this same instance. The
		// producer is static, so a listener left in it keeps the window reachable after it closes.
		phaseChangeListener = new IEventListener() {
			@Override
			public void eventReceived(Event event) {
				// Phase changes of other viewers are ignored.
				if (event instanceof ViewerManager.CurrentPhaseChangeEvent
						&& ((ViewerManager.CurrentPhaseChangeEvent) event).getCurrentViewer() == DynamicController.this.mprWindow) {
					// The event may come from another thread, so the slider is only touched on the
					// Swing thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							initializeParameters();
						}
					});
				}
			}
		};
		ViewerManager.getEventProducer().addEventListener(phaseChangeListener);
	}

	@Override
	public String getName() {
		return TOOL_NAME;
	}

	@Override
	public JComponent getControlComponent() {
		// Each call builds a new panel and replaces the fields, so an earlier panel is no longer
		// updated.
		mainPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

		JLabel label = new JLabel(Language.translate("Phase"));
		label.setPreferredSize(new Dimension(LABEL_WIDTH, ROW_HEIGHT));
		mainPanel.add(label);

		JButton previousButton = new ImageSliceViewer.NonFocusButton();
		previousButton.setText("<");
		previousButton.setToolTipText(Language.translate("Change previous phase"));
		previousButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mprWindow.changePhase(false);
			}
		});
		mainPanel.add(previousButton);

		// The range stays 0..0 until initializeParameters sets it from the navigation.
		phaseSlider = new JSlider(0, 0, 0);
		phaseSlider.setFocusable(false);
		phaseSlider.setPreferredSize(new Dimension(SLIDER_WIDTH, ROW_HEIGHT));
		phaseSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// While dragging, the label follows the slider. The phase itself only changes on
				// release.
				showPhaseNumber();
				// The phase is changed once the user releases the slider.
				if (!updatingFromWindow && !phaseSlider.getValueIsAdjusting()
						&& phaseSlider.getValue() != mprWindow.getMultiPhaseNavigation().getCurrentIndex()) {
					mprWindow.changePhase(phaseSlider.getValue());
				}
			}
		});
		mainPanel.add(phaseSlider);

		JButton nextButton = new ImageSliceViewer.NonFocusButton();
		nextButton.setText(">");
		nextButton.setToolTipText(Language.translate("Change next phase"));
		nextButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mprWindow.changePhase(true);
			}
		});
		mainPanel.add(nextButton);

		phaseLabel = new JLabel();
		mainPanel.add(phaseLabel);

		initializeParameters();
		return mainPanel;
	}

	/**
	 * Sets the slider range to the phases of the window and its value to the current phase.
	 */
	@Override
	public void initializeParameters() {
		// Phase events that arrive before getControlComponent find no slider and are dropped.
		if (phaseSlider == null) {
			return;
		}
		MultiPhaseNavigation navigation = mprWindow.getMultiPhaseNavigation();
		// setMaximum and setValue fire stateChanged. The flag stops that listener from changing
		// the phase back.
		updatingFromWindow = true;
		try {
			// Math.max covers an empty navigation: size 0 gives maximum 0 and index -1 gives value
			// 0, so the label reads "1/1". With 5 phases and index 2, the slider runs 0..4 at 2
			// and the label reads "3/5".
			phaseSlider.setMaximum(Math.max(0, navigation.getSize() - 1));
			phaseSlider.setValue(Math.max(0, navigation.getCurrentIndex()));
		} finally {
			updatingFromWindow = false;
		}
		showPhaseNumber();
	}

	private void showPhaseNumber() {
		// Phases are shown counted from 1.
		phaseLabel.setText((phaseSlider.getValue() + 1) + "/" + (phaseSlider.getMaximum() + 1));
	}

	@Override
	public void clearMemory() {
		// Must be called when the window closes, otherwise the static producer keeps this
		// controller and its window.
		ViewerManager.getEventProducer().removeEventListener(phaseChangeListener);
	}

	/**
	 * Disabling hides the section; before getControlComponent the call does nothing.
	 */
	public void setEnabled(boolean enabled) {
		if (mainPanel != null) {
			mainPanel.setVisible(enabled);
			if (enabled) {
				initializeParameters();
			}
		}
	}
}
