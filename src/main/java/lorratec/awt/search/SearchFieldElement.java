package lorratec.awt.search;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lorratec.awt.FlatComboBox;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaValidator;
import lorratec.generic.SearchFieldValue;
import lorratec.generic.SearchModel;
import lorratec.generic.thisLorratecApplication;

/**
 * Pairs a criterion combo box with a SearchFieldText input in a two-row panel and keeps both in
 * step with the search model at one index. Picking an entry in the combo calls
 * renderForClickedField. That method records the choice in the model and switches the input to the
 * criterion's type. It then rebuilds the input's values with wildcards stripped and defaults
 * filled in, and reattaches the criterion's validator before validating.
 */
public class SearchFieldElement extends JPanel {
    
    private FlatComboBox combo;
    private SearchFieldText field;
    private int index;
    private final SearchGUI searchGui; 
    
    public SearchFieldElement(int index, SearchGUI searchGui, KeyListener searchKeyboardAdapter) {
        super();
        this.index = index;
        this.searchGui = searchGui;
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(4, 4, 2, 4);
        int fontSize = searchGui.getFontSize();
        combo = new FlatComboBox(getModel().getComboBoxModel(), false);
        // Width scales with the font and height never drops below COMBO_HEIGHT; at font size 12
        // the combo asks for 168 pixels by max(COMBO_HEIGHT, 17).
        combo.setPreferredSize(new Dimension(fontSize*14, Math.max(SearchGUI.COMBO_HEIGHT, fontSize + 5))); 
        combo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // False keeps whatever the user typed, carried over to the newly chosen criterion.
                renderForClickedField(false);
            }
        });
        add(combo, c);
        
        field = new SearchFieldText();
        field.addKeyListener(searchKeyboardAdapter);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(2, 4, 4, 4);
        add(field, c);
    }
    
    public void updateComboBox() {
    	combo.updateLabelDisplay();
    }
    
    private SearchModel getModel() {
        return searchGui.getModel();
    }
    
    public int getIndex() {
        return index;
    }
    
    public SearchFieldValue[] getValues() {
        return field.getTextValues();
    }
    
    public void setValues(SearchFieldValue[] values) {
        field.setTextValues(values);
    }
    
    public void requestFocusOnComponent() {
        field.requestFocusOnComponent();
    }
    
    public SearchCriteriaDefinition getSelectedCriteriaDefinition() {
        return (SearchCriteriaDefinition)combo.getSelectedItem();
    }
    
    public void setSelectedCriteriaDefinition(SearchCriteriaDefinition definition) {
        combo.setSelectedItem(definition);
    }
    
    public void setBackground(Color bg) {
        super.setBackground(bg);
        // The null checks matter because the JPanel constructor can call this override before
        // combo and field are assigned.
        if (combo != null)
            combo.setBackground(bg);
        if (field != null)
            field.setBackground(bg);
    }

	private String reverseAutoApplyStarToSearch(String text, SearchCriteriaDefinition def) {
		String result = text;
		if (text == null)
			return text;
		// Strips at most one leading and one trailing "*", and only when the property is on
		// (default true) and the definition applies that wildcard itself; "*smith*" with both
		// flags gives "smith", and "*" alone gives an empty string.
		if (thisLorratecApplication.getBooleanProperty("autoApplyStarToSearch", true)) {
			result = null;
			if (text.startsWith("*") && def.isApplyStartingWildcard()) {
				result = text.substring(1);
			} else {
				result = text;
			}
			if (result.endsWith("*") && def.isApplyEndingWildcard()) {
				result = result.substring(0, result.length() - 1);
			}
		} 
		return result;
	}
    
    public void renderForClickedField(boolean fromModel) {
        SearchCriteriaDefinition critDefinition = getSelectedCriteriaDefinition();
        int clickedFieldIndex = getIndex();
        // The model is told the new definition before any values are read back from it.
        getModel().setField(clickedFieldIndex, critDefinition);
        // Definition id 0 hides the input and leaves its values untouched.
        if (critDefinition.getId() == 0) {
            field.setVisible(false);
        } else {
            SearchFieldValue[] modelValues =
            	fromModel ? getModel().getFieldValues(clickedFieldIndex) : field.getTextValues();
            SearchFieldValue[] newValues = null;
            if (modelValues != null) {
                newValues = new SearchFieldValue[modelValues.length];
                for (int i = 0; i < modelValues.length; i++) {
                	String text = modelValues[i].getText();
						// Only operator 0 values get wildcard stripping and default substitution;
						// other operators keep their text as is.
						if (modelValues[i].getOperator() == 0) {
							text = reverseAutoApplyStarToSearch(text, critDefinition);
							// A null or blank text is replaced by the definition's computed
							// default, unless that default is null or empty.
							if ((text != null && "".equals(text.trim())) || text == null) {
								String defaultValue = critDefinition.computeDefaultValue();
								if (defaultValue != null && !"".equals(defaultValue)) {
									text = defaultValue;
								}
							}
					}
                    newValues[i] = new SearchFieldValue(modelValues[i].getOperator(), text);
                }
            }
            field.setType(critDefinition.getType(), critDefinition.getDbTable(),
                          critDefinition.getDbField());
            field.setTextValues(newValues);
            // The new definition's validator is installed before validating, so the check uses the
            // current criterion's rules.
            updateValidator();
            validateField();
            field.setVisible(true);
            requestFocusOnComponent();
        }
        setToolTipText(critDefinition.getTooltip());
        invalidate();
        // Parent revalidation is queued on the event thread so it runs after the current event,
        // and it is skipped if the search GUI has no parent yet.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	if (searchGui.getParent() != null)
            		searchGui.getParent().validate();
            }
        });
    }
    
    protected void updateValidator() {
        SearchCriteriaValidator validator = getSelectedCriteriaDefinition().getValidator();
        field.setValidator(validator);
    }
    
    public boolean validateField() {
        return field.validateField();
    }
    
    public void setDisplayBalloon(boolean display) {
        field.setDisplayBalloon(display);
    }

    public void forceValidation() {
        field.forceValidation();
    }
    
    public boolean isFieldValid() {
        return field.isFieldValid();
    }
}
