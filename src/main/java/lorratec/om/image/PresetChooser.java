/*
 * Runs a modal dialog over an ImageSliceViewer for picking contrast and brightness (center and
 * width) presets. The list shows the presets found in the study's images first, then those of the
 * ColorInfoPresetManager, through one combined model, and a row index is mapped back to either
 * source by subtracting the internal count. The lastAction field decides what Apply uses: typing
 * in a field or taking the current values makes it manual, so the parsed fields are used, while
 * clicking the list makes it select, so the highlighted row is used. Save stores the typed values
 * as a new named manager preset, and Remove deletes a manager preset.
 */
package lorratec.om.image;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

import lorratec.awt.AbstractDialog;
import lorratec.awt.SaveNewPreset;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Dialog to choose, save and remove contrast and brightness presets.
 *
 */

public class PresetChooser extends JDialog
	implements AdjustmentListener {
	/**
	 * The owning viewer. It supplies the study's internal presets, receives applyCB on Apply, and
	 * is the parent of the message dialogs.
	 */
	ImageSliceViewer dw;
	private JList list1;
	private CBListModel listModel;
	private JTextField WidthText;
	private JTextField CenterText;


	private SymMouse aSymMouse;

    /**
     * the internal presets found in the images.
     */
    Vector internalPresets;
    

    
    /**
     * Values of lastAction; applyOnDicomWindow compares lastAction with the literal 1, so
     * LAST_ACTION_MANUAL must stay 1.
     */
    private static final int LAST_ACTION_SELECT = 0;
    private static final int LAST_ACTION_MANUAL = 1;
    
    /**
     * Starts as select, so an Apply before any typing uses the list selection.
     */
    private int lastAction = LAST_ACTION_SELECT;
    /**
     * Gives the viewer's current center and width for "From current"; may be null, which
     * Select_Action handles.
     */
    private ImageSliceViewer.ICurrentCbPreseSelect currentPresetSelect;

	/**
	 * Creates a modal dialog for the given viewer.
	 *
	 * @param  o  the viewer owning the dialog
	 *
	 */
	public PresetChooser(ImageSliceViewer o,ImageSliceViewer.ICurrentCbPreseSelect cbPreseSelect) {
		 super(o, Language.translate("Choose a Contrast and Brighness preset"),
		 	true);

		dw = o;
		currentPresetSelect = cbPreseSelect;
		// Read once, before buildTheGUI, because the list model and the cell renderer both index
		// and search this vector.
		this.internalPresets = dw.getDicomStudy().findCBPresetsInImages ();
		this.buildTheGUI();
	}

	/**
	 * Builds the components of the dialog.
	 */
	private void buildTheGUI() {
		aSymMouse = new SymMouse();

		JPanel centralPanel = new JPanel();
		centralPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 5));
		BorderLayout centralLayout = new BorderLayout();
		centralLayout.setVgap(20);
		centralPanel.setLayout(centralLayout);
		// Wraps the manager's own list model, so manager presets appear after the internal ones.
		listModel = new CBListModel (ColorInfoPresetManager.getInstance().getListModel());

		list1 = new JList(listModel);
		list1.setCellRenderer (new CBCellRenderer());

		list1.addMouseListener(aSymMouse);
		JScrollPane scrollList = new JScrollPane(list1);
		centralPanel.add("Center", scrollList);

		JPanel textsPanel = new JPanel();
		GridLayout textsLayout = new GridLayout(2, 2);
		textsLayout.setHgap(10);
		textsLayout.setVgap(10);
		textsPanel.setLayout(textsLayout);

		JLabel WidthLabel = new JLabel(Language.translate("Width"));
		textsPanel.add(WidthLabel);

		WidthText = new JTextField();
		// Typing in the width or center field switches to the manual preset.
		WidthText.addKeyListener(new KeyAdapter() {
		    /**
             * Typing a width switches to the manual preset.
             */
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                lastAction = LAST_ACTION_MANUAL;
            }
		});
		textsPanel.add(WidthText);

		JLabel CenterLabel = new JLabel(Language.translate("Center"));
		textsPanel.add(CenterLabel);

		CenterText = new JTextField();
		CenterText.addKeyListener(new KeyAdapter() {
		    /**
             * Typing a center switches to the manual preset.
             */
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                lastAction = LAST_ACTION_MANUAL;
            }
		});
		textsPanel.add(CenterText);
		centralPanel.add("South", textsPanel);

		JPanel buttonsPanel = new JPanel();
		GridLayout buttonsLayout = new GridLayout(0, 1);
		buttonsLayout.setVgap(10);
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 10));
		buttonsPanel.setLayout(buttonsLayout);

		// Copies the current slice's values into the fields and switches to manual mode, so a
		// following Apply uses them.
		JButton buttonSelect = new JButton(Language.translate("From current"));
		buttonSelect.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					Select_Action();
				}
			} );
		buttonSelect.setMinimumSize(new Dimension(70, 20));
		buttonSelect.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(buttonSelect);

		JButton buttonSave = new JButton(Language.translate("Save") + " ...");
		buttonSave.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					Save_Action();
				}
			} );
		buttonSave.setMinimumSize(new Dimension(70, 20));
		buttonSave.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(buttonSave);

		JButton buttonDelete = new JButton(Language.translate("Remove"));
		buttonDelete.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					Remove_Action();
				}
			} );


		buttonDelete.setMinimumSize(new Dimension(70, 20));
		buttonDelete.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(buttonDelete);

		JLabel dummyLabel = new JLabel("  ");
		buttonsPanel.add(dummyLabel);

		JButton buttonOK = new JButton(Language.translate("Apply"));
		buttonOK.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					Done_Action(e);
				}
			} );
		buttonOK.setDefaultCapable(true);
		// Makes Apply the default button, so Enter in either text field applies the preset.
		getRootPane().setDefaultButton(buttonOK);


		buttonOK.setMinimumSize(new Dimension(70, 20));
		buttonOK.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(buttonOK);

		JButton buttonCancel = new JButton(Language.translate("Close"));
		buttonCancel.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					closingWindow();
				}
			} );
		buttonCancel.setMinimumSize(new Dimension(70, 20));
		buttonCancel.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(buttonCancel);

		BorderLayout mainLayout = new BorderLayout();
		mainLayout.setHgap(15);
		getContentPane().setLayout(mainLayout);

		getRootPane().setBorder(BorderFactory.createBevelBorder(10));

		getContentPane().add("Center", centralPanel);
		getContentPane().add("East", buttonsPanel);
		pack();
		// pack() runs first so the dialog has its final size when it is placed relative to the
		// viewer.
		AbstractDialog.positionRelativeToOwner(this,dw);
	}

	
    /**
     * The cell renderer of the list.
     *  @see javax.swing.DefaultListCellRenderer
     */
    private class CBCellRenderer extends DefaultListCellRenderer {
        /** 
         * The method to override.
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, 
                boolean cellHasFocus) {
            // Non-Info values are drawn from their toString; Info values use their display name.
            String s;
            if(!(value instanceof Info)) {
                //do the super class for the other elements.
                s = (value != null) ? value.toString(): null;
            } else {
                Info info = (Info) value;
                s = (info != null)? info.getDisplayName() : "";
                // Internal rows are tagged by membership (equals) in internalPresets, so a manager
                // preset equal to an internal one would be tagged too.
                if(internalPresets.contains (info)) {
                    s = s + " (INTERNAL)";
                }
            }
            return super.getListCellRendererComponent(list, s , index, isSelected,
                    cellHasFocus);
        }
    }
	
    /**
     * ListModel that contains the color info and the internal ones.
     */
    private class CBListModel extends AbstractListModel {
        private ListModel model;
        public CBListModel(ListModel model) {
            this.model = model;
        }
        /**
         * @see javax.swing.ListModel#getElementAt(int)
         */
        public Object getElementAt(int index) {
            // Example: with 2 internal presets and 3 manager presets, getSize gives 5; index 1
            // returns the second internal preset and index 3 returns manager element 3 - 2 = 1.
            if(index < internalPresets.size ()) {
                return internalPresets.get (index);
            } else {
                return model.getElementAt (index-internalPresets.size ());
            }
        }

        /**
         * @see javax.swing.ListModel#getSize()
         */
        public int getSize() {
            return internalPresets.size() + model.getSize ();
        }

        /**
         * @see javax.swing.ListModel#addListDataListener(javax.swing.event.ListDataListener)
         */
        public void addListDataListener(ListDataListener l) {
            // Listeners are attached only to the manager's model, so the JList repaints when
            // manager presets are added or removed; internalPresets is fixed after construction.
            model.addListDataListener (l);
        }

        /**
         * @see javax.swing.ListModel#removeListDataListener(javax.swing.event.ListDataListener)
         */
        public void removeListDataListener(ListDataListener l) {
            model.removeListDataListener (l);
            
        }
        
        
    }
	/**
	 * Applies the current preset.
	 *
	 * @param  event  Event
	 */
	void Done_Action(ActionEvent event) {
	    applyOnDicomWindow();
	    
	}

	/**
	 * Fills the fields on a click in the list and applies on a double click.
	 *
	 */
	class SymMouse extends MouseAdapter {
		/**
		 * @param  event  Event
		 */
		public void mouseClicked(MouseEvent event) {
			if (event.getSource() == list1) {
				// A click first resets to select mode and fills the fields from the clicked row;
				// the second click of a double click then applies that row.
				adjustmentValueChanged(null);
				if(event.getClickCount () == 2){
				    applyOnDicomWindow();
				}
				return;
			}
		}
	}

	/**
	 * Fill the parameters
	 */
	void fillParameters() {
		CBPreset cb = this.getSelectedPreset ();
		// Only colorInfo presets show their center and width; any other preset, or no selection,
		// clears both fields.
		if (cb != null && cb instanceof colorInfo ) {
			CenterText.setText("" + ((colorInfo) cb).cbCenter);
			WidthText.setText("" + ((colorInfo) cb).cbWidth);
		} else
		{
			CenterText.setText("");
			WidthText.setText("");
		}

		return;
	}


    private void applyOnDicomWindow() {
        CBPreset cb = null;
        // Manual mode applies the parsed text fields; otherwise the highlighted row. A null result
        // (bad numbers or no selection) applies nothing.
        if(lastAction == 1) {
            cb = getManualPreset();
        } else {
            cb = getSelectedPreset ();
        }
        if(cb == null) {
            return;
        }
        dw.applyCB (cb);
    }

    private CBPreset getSelectedPreset () {
        // getSelectedIndex is -1 when no row is selected; -1 is below any size, so it falls to the
        // internal branch, where the range check returns null.
        int offset = list1.getSelectedIndex();
       
        if(offset >= internalPresets.size ()) {
            offset -= internalPresets.size ();
            //not an internal we get it from the colorpresetmanager.
            String presetToSet = ColorInfoPresetManager.getInstance ().getPresetNamesList ()[offset];
            return (colorInfo) ColorInfoPresetManager.getInstance().getPreset(presetToSet);
        } else {
            // The internal presets are the ones read in the constructor and shown in the list.
            Vector presets = internalPresets;
            if(offset >= 0 && offset < presets.size ()) {
                return (CBPreset.StudyCBPreset) presets.elementAt(offset);
            } else {
                return null;
            }
        }
    }
    
	/**
	 * Return the manualPreset
	 * @return the value of the manual preset or null if not valid
	 */
	private colorInfo getManualPreset() {
	    try {
            // Any failure, such as an empty field or non-numeric text, is caught and gives null.
            // Example: center "40" and width "400" give colorInfo(40.0, 400.0, "").
            float lhf = (new Float(CenterText.getText())).floatValue();
            float laf = (new Float(WidthText.getText())).
                    floatValue();
            return new colorInfo(lhf,laf,"");
        } catch (Throwable e) {
            return null;
        }
	    
	}
	/**
	 * Saves the manual preset under a name asked to the user.
	 */
	void Save_Action() {
	    
	    // The preset is built from the fields before the name dialog opens, so nothing is saved if
	    // either field does not parse.
	    final colorInfo ci = getManualPreset();
	    if(ci == null) {
	        return;
	    }
	    
	    SaveNewPreset sp = new SaveNewPreset(
		  ColorInfoPresetManager.getInstance(),
		  Language.translate("Save a preset"), 
		  Language.translate("Enter the name of the new preset"),dw){
	        protected boolean validateInput() throws Exception {
	            if(!super.validateInput()) {
	                return false;
	            }
	            // Runs only after the base validation accepts the name; the entered text becomes
	            // the preset name, then the preset is added to the manager, which updates the list
	            // through the shared model.
	            ci.setName(getText());
	            ColorInfoPresetManager.getInstance().addNewPreset(ci);
	            return true;
	        }
	    }
	    ;
		sp.setVisible(true);
	}

	/**
	 * Fills the fields with the contrast and brightness of the current slice.
	 *
	 */
	void Select_Action() {
	    CBPreset.CBCenterWidth cb = null;
	    if(currentPresetSelect != null) {
	        // The callback may return null when there is no current slice; that case shows the
	        // error dialog below.
	        cb = currentPresetSelect.getCurrentCB ();
	    }
		if (cb != null) {
			WidthText.setText("" + cb.getCbWidth());
			CenterText.setText("" + cb.getCbCenter());
			lastAction = LAST_ACTION_MANUAL;
		}
		else {
		    LorratecDialog.dialog(Language.translate("Selection error"),
		            Language.translate("No current slice") + "\n" + Language.translate("Select first a slice"),
		            Language.translate("OK"),null,dw,LorratecDialog.ICON_ERROR);	           
		}
	}

	/**
	 * Removes the selected preset after confirmation.
	 *
	 */
	void Remove_Action() {
		if(LorratecDialog.dialog(Language.translate("Delete a preset"),
				Language.translate("Do you want to delete this preset ?"),
				Language.translate("OK"),Language.translate("Cancel"),dw,
				LorratecDialog.ICON_QUESTION) != 0) {
			return;
		}
		CBPreset cb = this.getSelectedPreset ();
		// Only colorInfo presets are passed to the manager for deletion; for any other selection,
		// or none, nothing is removed.
		if(cb instanceof colorInfo) {
		    ColorInfoPresetManager.getInstance ().destroyInfo(cb);
		}
	}

	/**
	 * Fills the fields from the selected preset.
	 *
	 * @param  e  Argument
	 */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		try {
		    // lastAction is reset before the fields are filled, so a row click always overrides an
		    // earlier manual edit, and any exception while filling is ignored.
		    lastAction = LAST_ACTION_SELECT;
			fillParameters();
		}
		catch (Exception e1) {}
	}

	/**
	 * Closes the dialog.
	 */
	public void closingWindow() {
	    // The dialog is disposed first, then the manager notifies its listeners with this dialog
	    // as the event source.
	    this.dispose();
	    //fire an event to specify close.
	    ColorInfoPresetManager.getInstance().fireEvent(new ColorInfoPresetManager.ColorInfoEvent(this));
	}
}
