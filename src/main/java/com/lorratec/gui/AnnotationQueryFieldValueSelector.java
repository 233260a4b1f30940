/*
 * Shows one query field as a heading with a remove button, above a wrapping set of toggle buttons,
 * one per value of that field. The constructor stores the field and builds the GUI at once. The
 * toggle buttons come from AnnotationQueryViewContentPanel.buildTermButtons, and the map that call
 * returns is what getSelectedValues reads. Pressing the remove button asks the client window's
 * content panel to drop the selector for this field.
 */
package com.lorratec.gui;

import com.lorratec.client.AnnotationQueryClient;
import com.lorratec.core.measure.model.ConceptDescriptor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.awt.layouts.WrapLayout;
import lorratec.entity.LookAndFeelManager;
import lorratec.util.StringUtilities;

public class AnnotationQueryFieldValueSelector extends JPanel
{
	private static final long serialVersionUID = 7765745493329558397L;

	private ConceptDescriptor queryField = null;
	/**
	 * Maps each value concept to its toggle button. buildGUI replaces this empty map with the one
	 * buildTermButtons returns.
	 */
	private Map<ConceptDescriptor, JToggleButton> queryFieldValueButtonMap = new HashMap<>(); 
	
	public AnnotationQueryFieldValueSelector(ConceptDescriptor queryField, List<ConceptDescriptor> queryFieldValueList)
	{
		super(new GridBagLayout());
		this.queryField = queryField;
		buildGUI(queryFieldValueList);
	}

	public ConceptDescriptor getQueryField()
	{
		return queryField;
	}
	
	/**
	 * Iterates a HashMap, so the result does not follow the sorted button order. It is empty when
	 * nothing is selected, and entries with a null button are skipped.
	 */
	public List<ConceptDescriptor> getSelectedValues()
	{
		List<ConceptDescriptor> selectedValues = new ArrayList<>();
		for (Map.Entry<ConceptDescriptor, JToggleButton> queryFieldValueButton : queryFieldValueButtonMap.entrySet())
		{
			JToggleButton button = queryFieldValueButton.getValue();
			if (button != null && button.isSelected())
				selectedValues.add(queryFieldValueButton.getKey());
		}
		return selectedValues;
	}
	
	private void buildGUI(List<ConceptDescriptor> queryFieldValueList)
	{
		// 'query field' heading
		final JPanel headingPanel = new JPanel(new GridBagLayout());
		String fieldNameText = StringUtilities.changeCharCase(queryField.getCodeMeaning(), 0, true);
		final JLabel headingText = new JLabel(fieldNameText);
		// Heading colors are looked up by the default look-and-feel id in the theme maps of
		// AnnotationQueryLookAndFeel.
		headingPanel.setBackground(AnnotationQueryLookAndFeel.HEADING1_BACKGROUND_COLOR
				.get(LookAndFeelManager.getInstance().getDefault().getId()));
		// Size and style are applied by two separate deriveFont calls, one taking a float size and
		// one taking an int style.
		headingText.setFont(headingText.getFont().deriveFont(AnnotationQueryLookAndFeel.HEADING1_FONT_SIZE)
				.deriveFont(AnnotationQueryLookAndFeel.HEADING1_FONT_STYLE));
		headingText.setForeground(
				AnnotationQueryLookAndFeel.HEADING1_COLOR.get(LookAndFeelManager.getInstance().getDefault().getId()));
		JButton removeButton = new JButton();
		// The icon image is scaled to 16x16 with smooth scaling before being wrapped in a new
		// ImageIcon.
		removeButton.setIcon(new ImageIcon(ImageIconManager.getInstance().retrieveDefaultIcon("mt_cancel.png").getImage()
				.getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH)));
		// These three settings make only the icon visible, with no button background or border.
		removeButton.setOpaque(false);
		removeButton.setContentAreaFilled(false);
		removeButton.setBorderPainted(false);
		removeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The selector is identified by its field concept, so the content panel removes it
				// by queryField and not by this panel.
				AnnotationQueryClient.getInstance().getWindow().getContentPanel().removeQueryFieldValueSelector(queryField);
			}
		});
		// The label takes all spare width (weight 1), which pushes the remove button to the right
		// edge.
		headingPanel.add(headingText, new GBC(0, 0).setAnchor(GridBagConstraints.LINE_START).setInsets(7, 10, 7, 10).setWeight(1, 1));
		headingPanel.add(removeButton, new GBC(1, 0).setAnchor(GridBagConstraints.LINE_END).setInsets(7, 10, 7, 10).setWeight(0, 1));
		add(headingPanel, new GBC(0, 0).setAnchor(GridBagConstraints.FIRST_LINE_START).setFill(GridBagConstraints.HORIZONTAL).setWeight(1, 0));
		
		// button for each 'query field value'
		Collections.sort(queryFieldValueList);
		final JPanel queryFieldValues = new JPanel();
		final WrapLayout wrapLayout = new WrapLayout();
		wrapLayout.setFillHeight(false);
		wrapLayout.setAlignment(3);
		queryFieldValues.setLayout(wrapLayout);
		// The returned map becomes the source for getSelectedValues.
		queryFieldValueButtonMap = (Map<ConceptDescriptor, JToggleButton>) AnnotationQueryViewContentPanel.buildTermButtons(queryFieldValueList, true, queryFieldValues);
		add(queryFieldValues, new GBC(0, 1).setAnchor(GridBagConstraints.FIRST_LINE_START).setFill(GridBagConstraints.HORIZONTAL).setInsets(7, 10, 7, 10).setWeight(1, 1));
	}
	
	
}
