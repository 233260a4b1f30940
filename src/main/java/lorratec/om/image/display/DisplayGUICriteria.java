/*
 * Builds the first page of a wizard for an automatic display configuration: a name field plus
 * seven selectable criteria rows taken from the DisplayLayoutGui, each with a help button. A
 * Hashtable of pending errors is seeded with both error kinds in the constructor, then pruned by
 * the name and criteria checks. The name check runs when the field loses focus and the criteria
 * check on property actions. After each check the wizard's Next button is enabled only while no
 * error remains, with one pending message as its tooltip. getPropertiesName and getPropertiesValue
 * return parallel arrays from which a caller reads the entered configuration.
 */
package lorratec.om.image.display;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import lorratec.awt.WizardPanelDescriptor;
import lorratec.awt.property.DisplayableProperty;
import lorratec.util.Language;

public class DisplayGUICriteria extends WizardPanelDescriptor implements FocusListener, ActionListener, AbstractDisplayLayout.IDisplayUpdater
	{
	private DisplayLayoutGui    theDisplay       = null;
    /** Is a modification */
	private boolean             isModification   = false;
    /** Panel name */	
	public static final String  PANEL_IDENTIFIER = "Display_GUI_Criteria";
    /** Name text of the configuration */
    private JTextField          nameText         = null;
    
    /**
     * Maps each pending error id to its translated message; an empty table means the page is
     * valid. The check methods put or remove entries by id, so each id appears at most once.
     */
    private Hashtable           errors           = new Hashtable();
    private static final String ERROR_NAME_NOT_DEFINED = "ERROR_NAME_NOT_DEFINED";
    private static final String ERROR_NO_CRITERIA      = "ERROR_NO_CRITERIA";
    /**
     * Translated once when the class is initialised, so these texts are fixed for the life of the
     * class.
     */
    private static       String ERROR_NAME_NOT_DEFINED_TEXT = Language.translate("The name of the configuration must be defined");
    private static       String ERROR_NO_CRITERIA_TEXT      = Language.translate("You must define at least one criteria");
    
    /**
     * The order here fixes the index of each value returned by getPropertiesValue; NAME comes from
     * the text field, every other entry from a property of the display.
     */
    private static final String[] propertyNames = new String[] {
            "NAME",
            "MODALITY",
            "MATCHING_CRITERIA",
            "EXAM_TYPE",
            "EXAM_ORIENTATION",
            "DESCRIPTION",
            "ADVANCED_CONDITION",
            "SLICE_ID"
            };
    
    public DisplayGUICriteria(DisplayLayoutGui theDisplay, boolean modif)
        {
        super();
        
        this.theDisplay     = theDisplay;
        this.isModification = modif;
        
        // Both errors start pending, and the checks run inside buildThePanel then clear whichever
        // no longer applies.
        errors.put(ERROR_NAME_NOT_DEFINED, ERROR_NAME_NOT_DEFINED_TEXT);
        errors.put(ERROR_NO_CRITERIA     , ERROR_NO_CRITERIA_TEXT);
        
        setPanelDescriptorIdentifier(PANEL_IDENTIFIER);
        // Building the panel also runs the name and criteria checks, which rely on the errors
        // table filled above.
        setPanelComponent(buildThePanel());
        }

	/* (non-Javadoc)
	 * @see lorratec.awt.WizardPanelDescriptor#getNextPanelDescriptor()
	 */
	public Object getNextPanelDescriptor()
		{
		// Identifier of the wizard page shown after this one.
		return "Display_GUI_Disposition";
		}

    /* (non-Javadoc)
     * @see lorratec.awt.WizardPanelDescriptor#getBackPanelDescriptor()
     */
    public Object getBackPanelDescriptor() 
        {
        // No page precedes this one.
        return null;
        }

    /* (non-Javadoc)
     * @see lorratec.awt.WizardPanelDescriptor#aboutToDisplayPanel()
     */
    public void aboutToDisplayPanel() 
        {
        }

    /* (non-Javadoc)
     * @see lorratec.awt.WizardPanelDescriptor#displayingPanel()
     */
    public void displayingPanel() 
        {
        // Re-applies the error state each time the page is shown, since the checks run during
        // construction may have found no wizard to update.
        checkGlobalError();
        }

    /* (non-Javadoc)
     * @see lorratec.awt.WizardPanelDescriptor#aboutToHidePanel()
     */
    public void aboutToHidePanel() 
        {
        }

	public boolean isFinishEnabled()
		{
		// This page never allows finishing; the user must go on to the next page.
		return false;
		}
	
	private JPanel buildThePanel()
	    {
	    JPanel extPanel;
	    
	    extPanel = new JPanel(new BorderLayout());
	    
	    // Create the title
	    JLabel title = new JLabel(isModification ? Language.translate("Change an automatic display configuration") :
                                                   Language.translate("Create a new automatic display configuration"));
	    
	    // Set the font of the title
	    Font tmpFont     = title.getFont();
	    // Bold and a quarter larger than the label default, e.g. 12 point becomes (int)15.0 = 15;
	    // the same font is reused for the criteria heading.
	    Font mainTitleFont = new Font(tmpFont.getName(), Font.BOLD, (int)(tmpFont.getSize() * 1.25));
	    title.setFont(mainTitleFont);
	    
	    // Set the position
	    title.setAlignmentX(0.5f);
	    // Add it to the panel
	    JPanel titlePanel = new JPanel(new BorderLayout());
	    // Draws only a 2-pixel bottom line, in the color the look and feel holds under this key.
	    titlePanel.setBorder(BorderFactory.createMatteBorder(0,0,2,0, UIManager.getColor("Lorratec.general.foreground")));
	    titlePanel.add(title);
	    titlePanel.setAlignmentX(0.5f);
	    
	    extPanel.add(titlePanel, BorderLayout.NORTH);
	    
	    JPanel mainPanel = new JPanel();
	    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
	    
	    extPanel.add(mainPanel, BorderLayout.CENTER);
	    mainPanel.add(Box.createRigidArea(new Dimension(0, 25)),  BorderLayout.SOUTH);
	    
	    
	    // Add the name
	    JPanel namePanel = new JPanel();
	    namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
	    
	    JLabel nameLabel = new JLabel(Language.translate("Enter a name for this configuration"));
	    namePanel.add(nameLabel);
	    namePanel.add(Box.createRigidArea(new Dimension(20,10)));
	    // Prefills the current name when editing; with no display the field starts empty and the
	    // name error stays pending.
	    nameText = new JTextField(theDisplay != null ? theDisplay.getName() : "");
	    nameText.setMaximumSize(new Dimension(200,25));
	    namePanel.add(nameText);
	    namePanel.setAlignmentX(0.f);
	    // Name validity is rechecked only when the field loses focus, not on each keystroke.
	    nameText.addFocusListener(this);
	    // help
	    namePanel.add(buildHelpButton("DISPLAY_NAME"));
	    mainPanel.add(namePanel);
	    mainPanel.add(Box.createRigidArea(new Dimension(0,10)));
	    
	    mainPanel.add(Box.createRigidArea(new Dimension(0, 25)));
	    // Now add the different criteria
	    JLabel titleCriteria = new JLabel("1. " + Language.translate("Criteria: apply this configuration to which images ?"));
	    titleCriteria.setFont(mainTitleFont);
	    titleCriteria.setAlignmentX(0.f);
	    mainPanel.add(titleCriteria);
	    // Add the criteria lines
	    addPropertyLine("MODALITY",          "DISPLAY_MODALITY", mainPanel);
	    addPropertyLine("MATCHING_CRITERIA", "DISPLAY_MATCHING_CRITERIA", mainPanel);
	    addPropertyLine("EXAM_TYPE",         "DISPLAY_EXAM_TYPE", mainPanel);
	    addPropertyLine("EXAM_ORIENTATION",  "DISPLAY_EXAM_ORIENTATION", mainPanel);
	    addPropertyLine("DESCRIPTION",       "DISPLAY_DESCRIPTION", mainPanel);
	    addPropertyLine("ADVANCED_CONDITION","DISPLAY_ADV_CONDITION", mainPanel);
	    addPropertyLine("SLICE_ID",          "DISPLAY_SLICEID_CONDITION", mainPanel);
	    
	    mainPanel.add(Box.createRigidArea(new Dimension(0, 12)));
	    
	    mainPanel.add(Box.createVerticalGlue());

        // Settles the initial error table from the prefilled name and the preselected criteria.
        checkNameValidity();
        checkCriteriaErrors();
	    
	    return extPanel;
		}

    /*************************************************************************/
    private DisplayableProperty addPropertyLine(String property_name, String helpButtonId, JPanel panel)
        {
        // First get and init, the property
        DisplayableProperty displayProp = theDisplay.getProperty(property_name);
        displayProp.freePanel();
        // The row's checkbox starts ticked only when the property already holds a non-empty value,
        // so an existing configuration shows its active criteria.
        displayProp.setSelectionCheckBox(true, (displayProp.getValue() != null && !displayProp.getValue().isEmpty()));
        displayProp.setEqualSize(false);
        // Actions on the row reach actionPerformed, which rechecks whether at least one criterion
        // is selected.
        displayProp.addActionListener(this);
        displayProp.init();
        // Add an info button
        displayProp.addButton(buildHelpButton(helpButtonId));
        displayProp.setAlignmentX(0.f);
        // And add it to the panel
        panel.add(displayProp);

        return displayProp;
        }
    
    private void checkGlobalError()
        {
        String error = null;
        // Takes only the first message the Hashtable yields; its enumeration order is not
        // insertion order, so with both errors pending either text may appear. With none pending,
        // error stays null.
        for (Enumeration err = errors.keys(); err.hasMoreElements();)
            {
            error = (String)errors.get(err.nextElement());
            break;
            }

        // The wizard may not be attached yet, as during construction; displayingPanel repeats this
        // once it is.
        if (getWizard() != null)
            {
            getWizard().setNextButtonTooltip(error);
            // Next is enabled exactly when no error is pending.
            getWizard().setNextButtonEnabled(error == null);
            }
        }

    private void checkNameValidity()
        {
        // Any non-empty text is accepted, including text made only of spaces.
        if (!nameText.getText().isEmpty())
            {
            errors.remove(ERROR_NAME_NOT_DEFINED);
            }
        else
            {
            errors.put(ERROR_NAME_NOT_DEFINED, ERROR_NAME_NOT_DEFINED_TEXT);
            }
        
        checkGlobalError();
        }
    
    private void checkCriteriaErrors()
        {
        boolean atLeastOneCriterion = false;
        // The else-if chain stops at the first selected criterion; its order differs from the
        // display order but does not matter, since any one suffices.
        if (theDisplay.getProperty("MODALITY"          ).isSelected()) atLeastOneCriterion = true;
        else
        if (theDisplay.getProperty("MATCHING_CRITERIA" ).isSelected()) atLeastOneCriterion = true;
        else
        if (theDisplay.getProperty("EXAM_ORIENTATION"  ).isSelected()) atLeastOneCriterion = true;
        else
        if (theDisplay.getProperty("EXAM_TYPE"         ).isSelected()) atLeastOneCriterion = true;
        else
        if (theDisplay.getProperty("DESCRIPTION"       ).isSelected()) atLeastOneCriterion = true;
        else
        if (theDisplay.getProperty("ADVANCED_CONDITION").isSelected()) atLeastOneCriterion = true;
        else
        if (theDisplay.getProperty("SLICE_ID"          ).isSelected()) atLeastOneCriterion = true;
        
        // Updates the table in both directions, so unticking the last criterion restores the
        // error.
        if (atLeastOneCriterion)
            {
            errors.remove(ERROR_NO_CRITERIA);
            }
        else
            {
            errors.put(ERROR_NO_CRITERIA, ERROR_NO_CRITERIA_TEXT);
            }
        
        checkGlobalError();
        }

    public String[]   getPropertiesName()
        {
        return propertyNames;
        }
    
    public String[]   getPropertiesValue()
        {
        // Fills values aligned with propertyNames; for example an unticked MODALITY yields "" at
        // index 1 while a ticked one yields its value.
        String[] result = new String[propertyNames.length];
        for (int i=0; i < result.length; i++)
            {
            if (propertyNames[i].equals("NAME"))
                {
                result[i] = nameText.getText();        
                }
            else
                {
                DisplayableProperty prop = theDisplay.getProperty(propertyNames[i]);
                if (prop.isSelected())
                    {
                    result[i] = prop.getValue();
                    }
                else
                    {
                    result[i]="";
                    }
                }
            }
        return result;
        }

    public void focusGained(FocusEvent e)
        {
        // do nothing
        }

    public void focusLost(FocusEvent e)
        {
        // Only the name field is registered with this listener in this class, and only its focus
        // loss triggers a check.
        if (e.getSource() == nameText)
            {
            checkNameValidity();
            }
        }

    public void actionPerformed(ActionEvent e)
        {
        String actionCommand = e.getActionCommand();
        // Events carrying the DISPLAY_NAME command are ignored; every other action command
        // triggers a criteria recheck.
        if (!"DISPLAY_NAME".equals(actionCommand))
            {
            checkCriteriaErrors();
            }
        }
	}
