/*
 * Swing tool panel that lets the user pick a MIP method, a slab thickness, a whole-data-range mode
 * and immediate or background computation for the workspace's working slice, and shows computation
 * progress. The widgets are bound to one slice at a time through setCurrentSlice, which moves the
 * params and progress listeners and swaps the delegate of the combo box model. Choosing MIP_NONE
 * in the combo detaches the slice, and choosing any other method attaches the workspace's working
 * panel. Widget changes are written into the slice's MprMipParams, whose MipEvents come back
 * through onMipParamsChanged to resync the widgets. When the panel is removed, it saves the
 * background flag and thickness as user properties if they differ from the stored values.
 */
package telvetro.om.image.mpr.workspaces;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import lorratec.awt.ImageIconManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.MipMethod;
import lorratec.om.image.ToolPanelItemBorder;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprMipParams;
import telvetro.om.image.mpr.VoxelData;
import telvetro.om.image.mpr.events.MipEvent;
import telvetro.om.image.mpr.events.MipProgressEvent;
import telvetro.om.image.mpr.events.PartialDecompressionFinishedEvent;
import telvetro.om.image.mpr.events.PixelSizeEvent;
import telvetro.om.image.mpr.util.DistanceSlider;

public class MipParamsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Params of the attached slice, or null while no slice is attached; setCurrentSlice always
	 * changes it together with currentSlice.
	 */
	private MprMipParams currentMipParams = null;
	
	/**
	 * Combo model whose selection is delegated to either a default model or the attached params'
	 * own model.
	 */
	private MipPanelComboBoxModel mipPanelComboBoxModel = null;
	
	final private IWorkspaceWithWorkingPanel workspace;

	private DistanceSlider slider;

	private IEventListener mipParamsListener;

	private IEventListener mipProgressListener;

	private JProgressBar progressBar = new JProgressBar();

	private MprImageWindowSlice currentSlice;

	private JToggleButton mipBackgroundProcessingButton = new JToggleButton("");

	private JToggleButton wholeBodyButton = new JToggleButton("");

	private final MprImageWindow mprWindow;

	/**
	 * Cached memory check for whole-data mode: null means not yet computed or invalidated by a
	 * pixel size change.
	 */
	private Boolean isWholeAllowed = null;

	/**
	 * True when turning on whole mode also had to switch the method from MIP_NONE to MIP_MAXIMUM,
	 * so turning it off must switch back to MIP_NONE.
	 */
	private boolean isWholeBodyDirectlySelected = false;

	public MipParamsPanel(IWorkspaceWithWorkingPanel workspace, MprImageWindow mprWindow) {
		super();

		this.mprWindow = mprWindow;

		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		this.workspace = workspace;
		
		setBorder(new CompoundBorder(new ToolPanelItemBorder(), new EmptyBorder(4, 4, 4, 4)));

		mipPanelComboBoxModel = new MipPanelComboBoxModel();
		JComboBox modeCombo = new JComboBox(mipPanelComboBoxModel);
		add(modeCombo);
		GridBagConstraints constraint = new GridBagConstraints();
		constraint.gridx = 1;
		constraint.gridy = 0;
		constraint.anchor = GridBagConstraints.WEST;
		constraint.gridheight = 2;
		constraint.ipadx = 5;
		constraint.ipady = 5;
		layout.setConstraints(modeCombo, constraint);
		modeCombo.setFocusable(false);

		slider = new DistanceSlider(mprWindow);
		slider.setEnabled(false);
		slider.setDialogMaximum(600.0);
		slider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				// Slider moves only reach params while a slice is attached, and a zero value is
				// never pushed as a thickness.
				if(currentMipParams != null) {
					if(slider.getValue() > 0) {
						boolean isAdjusting = slider.getValueIsAdjusting();
						currentMipParams.setMipSize(slider.getValue(), isAdjusting);
					}
				}
			}
		});
		slider.setRangeProperties(0.1, 30, 0.1);
		slider.setValue(MprMipParams.getDefaultMipSize());
		slider.setValueFormat("{0,number,###0.0} mm");
		slider.setFocusable(false);
		slider.getValueLabel().setPreferredSize(new Dimension(70, 20));

		// Listener moved from params to params by setCurrentSlice; it resyncs the widgets whenever
		// the attached params change.
		mipParamsListener = new IEventListener() {
			public void eventReceived(Event event) {
				if(event instanceof MipEvent) {
					onMipParamsChanged();
				}
			}
		};

		add(slider);
		GridBagConstraints constraint1 = new GridBagConstraints();
		constraint1.gridx = 2;
		constraint1.gridy = 0;
		constraint1.anchor = GridBagConstraints.WEST;
		constraint1.gridheight = 1;
		constraint1.ipadx = 5;
		constraint1.ipady = 5;
		layout.setConstraints(slider, constraint1);
		
		
		// A letter stands in for the icon when the image cannot be loaded.
		ImageIcon icon = ImageIconManager.getInstance().retrieveIconFromName("mip_whole.gif");
		wholeBodyButton.setText(icon != null ? "" : "W");
		wholeBodyButton.setToolTipText(Language.translate("Whole data range"));
		wholeBodyButton.setIcon(icon);
		wholeBodyButton.setSelectedIcon(ImageIconManager.getInstance().retrieveIconFromName("mip_whole_selected.gif"));
		wholeBodyButton.setEnabled(true);
		wholeBodyButton.setFocusable(false);
		wholeBodyButton.setSelected(false);
		add(wholeBodyButton);
		GridBagConstraints constraint2 = new GridBagConstraints();
		constraint2.gridx = 3;
		constraint2.gridy = 0;
		constraint2.anchor = GridBagConstraints.EAST;
		constraint2.gridheight = 1;
		constraint2.insets = new Insets(0, 10, 0, 0);
		constraint2.ipady = 5;
		layout.setConstraints(wholeBodyButton, constraint2);
		
		wholeBodyButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				boolean selected = e.getStateChange() == ItemEvent.SELECTED;
				
				// With a method already active, the thickness becomes the full extent of the data;
				// otherwise a method is chosen first, which attaches the slice through the combo
				// model.
				if(selected) {
					if(currentMipParams != null && currentMipParams.getMipMethod() != MipMethod.MIP_NONE) {
						currentMipParams.setMipSize(getWholeDataMaximum(), false);
						currentMipParams.setWholeBody(true);
					} else {
						mipPanelComboBoxModel.setSelectedItem(MipMethod.MIP_MAXIMUM);
						isWholeBodyDirectlySelected = true;
					}
					// The label shows a word instead of a number because the whole-mode size is
					// not the slider position.
					slider.getValueLabel().setText(Language.translate("Whole"));
				} else {
					// Deselecting restores the thickness from the slider, which onMipParamsChanged
					// leaves untouched when the whole-mode size exceeds the slider maximum.
					boolean disableMip = isWholeBodyDirectlySelected;
					if(currentMipParams != null) {
						currentMipParams.setMipSize(slider.getValue());
						currentMipParams.setWholeBody(false);
						slider.getValueLabel().setText(slider.computeLabeltext(slider.getValue()));

						if(disableMip) {
							mipPanelComboBoxModel.setSelectedItem(MipMethod.MIP_NONE);
							isWholeBodyDirectlySelected = false;
						}
					}
				}
			}
		});
		wholeBodyButton.setSelected(false);
		// Whole mode is offered only when the processing server reports enough memory.
		wholeBodyButton.setVisible(isWholeDataAllowed());
		
		mprWindow.getCurrentVoxelData().getEventProducer().addEventListener(new IEventListener() {
			public void eventReceived(Event event) {
				// After the first decompression the import may have finished, so the memory check
				// can now produce a cached answer.
				if(event instanceof PartialDecompressionFinishedEvent && ((PartialDecompressionFinishedEvent) event).isFirstDecompression()) {
					wholeBodyButton.setVisible(isWholeDataAllowed());
				}
			}
		});
		mprWindow.getCurrentVoxelData().getPixelSizeManager().addEventListener(new IEventListener() {
			public void eventReceived(Event event) {
				if(event instanceof PixelSizeEvent) {
					// Spacing changes alter the reslice size, so the cached answer is dropped and
					// the check is run again.
					isWholeAllowed = null;
					wholeBodyButton.setVisible(isWholeDataAllowed());
				}
			}
		});
		
		ImageIcon icon1 = ImageIconManager.getInstance().retrieveIconFromName("lock_open.png");
		mipBackgroundProcessingButton.setText(icon1 != null ? "" : "B");
		mipBackgroundProcessingButton.setToolTipText(Language.translate("Immediate Mip Computation"));
		mipBackgroundProcessingButton.setIcon(icon1);
		mipBackgroundProcessingButton.setSelectedIcon(ImageIconManager.getInstance().retrieveIconFromName("lock.png"));
		mipBackgroundProcessingButton.setEnabled(false);
		mipBackgroundProcessingButton.setFocusable(false);
		mipBackgroundProcessingButton.setSelected(false);
		add(mipBackgroundProcessingButton);
		GridBagConstraints constraint3 = new GridBagConstraints();
		constraint3.gridx = 5;
		constraint3.gridy = 0;
		constraint3.anchor = GridBagConstraints.EAST;
		constraint3.gridheight = 1;
		constraint3.insets = new Insets(0, 10, 0, 0);
		constraint3.ipady = 0;
		layout.setConstraints(mipBackgroundProcessingButton, constraint3);
		mipBackgroundProcessingButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if(currentMipParams != null) {
					// The button is labelled as immediate computation, so a selected button means
					// background computation is off.
					currentMipParams.setBackgroundComputation(e.getStateChange() != ItemEvent.SELECTED);
				}
			}
		});

		mipProgressListener = new IEventListener() {
			public void eventReceived(Event event) {
				if(event instanceof MipProgressEvent) {
					MipProgressEvent evt = (MipProgressEvent) event;
					onMipProgress(evt.getMinimum(), evt.getMaximum(), evt.getValue());
				}
			}
		};

		add(progressBar);
		GridBagConstraints constraint4 = new GridBagConstraints();
		constraint4.gridx = 4;
		constraint4.gridy = 0;
		constraint4.anchor = GridBagConstraints.EAST;
		constraint4.gridheight = 1;
		constraint4.insets = new Insets(0, 10, 0, 0);
		constraint4.ipady = 0; // Default.
		// The bar is 50 pixels wide and 70% of its natural height, truncated to an int.
		progressBar.setPreferredSize(new Dimension(50, (int) (progressBar.getPreferredSize().getHeight() * .7)));
		layout.setConstraints(progressBar, constraint4);
		
		// If no slice is attached yet, a MipEvent from the default working panel's params attaches
		// it, so a method set elsewhere is reflected here.
		MprImageWindowSlice defaultWorkingPanel = workspace.getWorkingPanel();
		if(defaultWorkingPanel != null) {
			defaultWorkingPanel.getMipParams().getEventProducer().addEventListener(
				new IEventListener() {
					public void eventReceived(Event event) {
						if(event instanceof MipEvent) {
							if(currentSlice == null) {
								setCurrentSlice(workspace.getWorkingPanel());
								onMipParamsChanged();
							}
						}
					}
				}
			);
		}

		// With no slice attached this resets the slider to the default thickness and clears whole
		// mode.
		onMipParamsChanged();
	}
	
	/**
	 * Runs the server memory check at most once per cache reset, and only once the first import
	 * has finished; before that it returns false and leaves the cache null so that a later call
	 * tries again. The reslice size is the bounds divided by the finest spacing, with X doubled.
	 * For example, bounds (256, 256, 150) and spacings (0.5, 0.5, 1.0) give (512, 512, 300), then
	 * (1024, 512, 300) after truncation to ints.
	 */
	protected boolean isWholeDataAllowed() {
		if(isWholeAllowed == null) {
			VoxelData voxelDataSource = mprWindow.getCurrentVoxelData();
			
			if(voxelDataSource.isFirstImportationFinished()) {
				VoxelPosition3D bounds = voxelDataSource.getBounds();
				double[] spacing = voxelDataSource.getSpacingArray();
				double minSpacing = Math.min(spacing[0], Math.min(spacing[1], spacing[2]));
				
				// Ask the processing server whether a reslice at the finest spacing fits in memory.
				VoxelPosition3D resliceBounds = bounds.divide(minSpacing);
				resliceBounds.setX(2 * resliceBounds.getX());
				
				try {
					isWholeAllowed = voxelDataSource.getProcessingServer().hasEnoughMemory(
						new int[] { (int) resliceBounds.getX(), (int) resliceBounds.getY(), (int) resliceBounds.getZ() },
						voxelDataSource.getDataSize()
					);
				} catch (RemoteException e) {
					// A remote failure is not cached, so the next call asks the server again.
					return false;
				}
			}
		}
		
		return isWholeAllowed != null && isWholeAllowed;
	}

	/**
	 * Progress events may arrive off the event thread, so the bar is updated through invokeLater.
	 */
	private void onMipProgress(final int minimum, final int maximum, final int value) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// With minimum 0 and maximum 100, value 40 shows 40; value 100 resets the bar to 0
				// but leaves it visible, while value 0 hides it.
				progressBar.getModel().setRangeProperties(value == maximum ? minimum : value, 1, minimum, maximum, false);
				progressBar.setVisible(value != minimum);
			}
		});
	}

	private void onMipParamsChanged() {
		MprMipParams params = currentMipParams;
		if(params != null && currentSlice != null) {
			slider.setEnabled(params.isMipEnabled());
			mipBackgroundProcessingButton.setEnabled(params.isMipEnabled());
			mipBackgroundProcessingButton.setSelected(! params.isBackgroundComputation());
			
			// In whole mode the size comes from the slice's filter rather than from the stored
			// thickness.
			double mipSize = params.isWholeBody() ? currentSlice.getFilter().getWholeBodySize() : params.getMipSize();
			// Sizes beyond the slider maximum leave the slider where it is, which preserves the
			// last chosen thickness.
			if(slider.getValue() != mipSize && mipSize <= slider.getMaximum()) {
				slider.setValue(mipSize);
			}
	
			if(mipPanelComboBoxModel != null) {
				mipPanelComboBoxModel.setSelectedItem(params.getMipMethod());
			}
			
			if(currentSlice != null) {
				wholeBodyButton.setSelected(params.isWholeBody());
				// Once params leave whole mode by any route, the reverting flag no longer applies.
				if(! params.isWholeBody()) {
					isWholeBodyDirectlySelected = false;
				}
			}
		} else {
			slider.setValue(MprMipParams.getDefaultMipSize());
			wholeBodyButton.setSelected(false);
			isWholeBodyDirectlySelected = false;
		}
	}
	
	/**
	 * Detaches the listeners from the previous slice and its params, then attaches them to the new
	 * one. Null switches the combo back to the default model and deselects whole mode. Passing the
	 * same slice again does nothing, so listeners are never added twice.
	 */
	private void setCurrentSlice(MprImageWindowSlice workingPanel) {
		if(currentSlice == workingPanel) {
			return ;
		}
					
		if(currentMipParams != null) {
			currentMipParams.getEventProducer().removeEventListener(mipParamsListener);
		}
		
		if(currentSlice != null) {
			currentSlice.getFilter().getEventProducer().removeEventListener(mipProgressListener);
			// The combo drops the old params' model before the new one is attached.
			mipPanelComboBoxModel.setCurrentComboBoxModel(mipPanelComboBoxModel.defaultComboBoxModel);
		}
		
		currentSlice = workingPanel;
		
		if(currentSlice != null) {
			currentMipParams = currentSlice.getMipParams();
			currentMipParams.getEventProducer().addEventListener(mipParamsListener);
			currentSlice.getFilter().getEventProducer().addEventListener(mipProgressListener);
			if(mipPanelComboBoxModel != null) {
				mipPanelComboBoxModel.setCurrentComboBoxModel(currentMipParams.getComboBoxModel());
			}
			// Rechecks availability, since the cache may have been computed before this slice was
			// attached.
			wholeBodyButton.setVisible(isWholeDataAllowed());
		} else {
			progressBar.setValue(progressBar.getMinimum());
			currentMipParams = null;
			if(mipPanelComboBoxModel != null) {
				mipPanelComboBoxModel.setCurrentComboBoxModel(mipPanelComboBoxModel.defaultComboBoxModel);
			}
			wholeBodyButton.setSelected(false);
		}
	}
	
	/**
	 * Lists the items of a default MprMipParams model, but reads and writes the selection through
	 * a delegate that is either that default model or the attached params' model. Delegate list
	 * events are relayed so the combo box repaints. Selecting a method attaches or detaches the
	 * slice as a side effect.
	 */
	private class MipPanelComboBoxModel extends DefaultComboBoxModel {
		private static final long serialVersionUID = 1L;

		/**
		 * Field initializers run before the constructor body, so this model is already filled when
		 * its items are copied.
		 */
		private ComboBoxModel defaultComboBoxModel = new MprMipParams().getComboBoxModel();
		
		private ListDataListener listDataListener = new ListDataListener() {

			public void contentsChanged(ListDataEvent e) {
				MipPanelComboBoxModel.this.fireContentsChanged(e, e.getIndex0(), e.getIndex1());
			}

			public void intervalAdded(ListDataEvent e) {
				MipPanelComboBoxModel.this.fireIntervalAdded(e, e.getIndex0(), e.getIndex1());
			}

			public void intervalRemoved(ListDataEvent e) {
				MipPanelComboBoxModel.this.fireIntervalRemoved(e, e.getIndex0(), e.getIndex1());
			}
			
		};

		private ComboBoxModel currentComboBoxModel = defaultComboBoxModel;
		
		public MipPanelComboBoxModel() {
			for(int i = 0; i < defaultComboBoxModel.getSize(); i++) {
				addElement(defaultComboBoxModel.getElementAt(i));
			}
		}
		
		public void setCurrentComboBoxModel(ComboBoxModel comboBoxModel) {
			if(currentComboBoxModel != comboBoxModel) {
				if(currentComboBoxModel != null) {
					currentComboBoxModel.removeListDataListener(listDataListener);
				}
				
				currentComboBoxModel = comboBoxModel;

				if(currentComboBoxModel != null) {
					currentComboBoxModel.addListDataListener(listDataListener);
				}
			}
		}
		
		public Object getSelectedItem() {
			return currentComboBoxModel.getSelectedItem();
		}

		/**
		 * MIP_NONE is recorded in the attached params before they are detached. Any other method
		 * first attaches the working panel if none is attached; if the workspace has none, the
		 * default model stays current and the selection is dropped.
		 */
		public void setSelectedItem(Object anObject) {
			if(anObject == MipMethod.MIP_NONE) {
				if(currentComboBoxModel != defaultComboBoxModel) {
					currentComboBoxModel.setSelectedItem(anObject);
				}
				setCurrentSlice(null);
			} else {
				if(currentComboBoxModel == defaultComboBoxModel) {
					setCurrentSlice(workspace.getWorkingPanel());
				}
				if(currentComboBoxModel != defaultComboBoxModel) {
					currentComboBoxModel.setSelectedItem(anObject);
				}
			}
		}
	}
	
	@Override
	public void removeNotify() {
		// Only values that differ from the stored properties are written and saved; the thickness
		// comparison is done in float precision.
		super.removeNotify();
		
		if(currentMipParams != null) {
			List<String> propertiesToSave = new ArrayList<String>();
						
			if(thisLorratecApplication.getBooleanProperty("mpr.mip.backgroundComputation", false) != currentMipParams.isBackgroundComputation()) {
				propertiesToSave.add("mpr.mip.backgroundComputation");
				// Boolean properties are stored as the strings yes and no.
				thisLorratecApplication.setProperty("mpr.mip.backgroundComputation", currentMipParams.isBackgroundComputation() ? "yes" : "no");
			}
			
			if(thisLorratecApplication.getFloatProperty("mpr.mip.size", (float) MprMipParams.getDefaultMipSize()) != (float) currentMipParams.getMipSize()) {
				propertiesToSave.add("mpr.mip.size");
				thisLorratecApplication.setProperty("mpr.mip.size", "" + currentMipParams.getMipSize());
			}
			
			if(! propertiesToSave.isEmpty()) {
				thisLorratecApplication.saveUserParameters(mprWindow, propertiesToSave);
			}
		}
	}
	
	/**
	 * Transforms the eight corners of the data bounds into slice space and picks the corner with
	 * the largest absolute Z. Both that corner and its projection onto the Z = 0 plane are mapped
	 * back through voxel positions to patient coordinates. Their distance is doubled, so the slab
	 * reaches that corner on both sides of the slice; a distance of 45 gives 90. A slice must
	 * already be attached, which callers ensure by checking currentMipParams.
	 */
	public double getWholeDataMaximum() {
		VoxelData voxelDataSource = mprWindow.getCurrentVoxelData();
		VoxelPosition3D bounds = voxelDataSource.getBounds();
		
		List<VoxelPosition3D> corners = new ArrayList<VoxelPosition3D>();
		corners.add(new VoxelPosition3D(0.0, 		 0.0, 			0.0));
		corners.add(new VoxelPosition3D(bounds.getX(), 0, 			0));
		corners.add(new VoxelPosition3D(0, 			 bounds.getY(), 0));
		corners.add(new VoxelPosition3D(0, 			 0, 			bounds.getZ()));
		corners.add(new VoxelPosition3D(0, 			 bounds.getY(), bounds.getZ()));
		corners.add(new VoxelPosition3D(bounds.getX(), 0, 			bounds.getZ()));
		corners.add(new VoxelPosition3D(bounds.getX(), bounds.getY(), 0));
		corners.add(new VoxelPosition3D(bounds.getX(), bounds.getY(), bounds.getZ()));
		
		// Starts below any absolute value, so the first corner is always taken.
		double max = -1;
		SpacePosition3D position1 = null;
		SpacePosition3D position2 = null;
		for(VoxelPosition3D voxelPosition3D : corners) {
			SpacePosition3D spacePosition3D = currentSlice.computeSpacePosition3D(voxelPosition3D);
			
			double z = Math.abs(spacePosition3D.getZ());
			
			if(z > max) {
				max = z;
				position1 = spacePosition3D;
				position2 = new SpacePosition3D(spacePosition3D.getX(), spacePosition3D.getY(), 0);
			}
		}
		
		if(position1 != null && position2 != null) {
			VoxelPosition3D pos1 = currentSlice.computeVoxelPosition(position1);
			VoxelPosition3D pos2 = currentSlice.computeVoxelPosition(position2);
			
			PatientPosition3D patientPosition1 = voxelDataSource.getPatientOrientation().computePatientPosition(pos1);
			PatientPosition3D patientPosition2 = voxelDataSource.getPatientOrientation().computePatientPosition(pos2);
			
			return 2 * patientPosition1.computeDistanceTo(patientPosition2);
		}
		
		// Returned only when no corner was picked.
		return 200;
	}

	public MprMipParams getCurrentMipParams() {
		return currentMipParams;
	}
	
	public void setSelectedMipMethod(MipMethod mipMethod) {
		mipPanelComboBoxModel.setSelectedItem(mipMethod);
	}
}
