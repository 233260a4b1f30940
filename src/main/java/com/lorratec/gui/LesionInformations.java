/*
 * A rounded, translucent information panel for one lesion; it starts hidden and may be given a
 * null lesion. buildGUI fills a label and value grid: an editable name, a position row only in dev
 * mode, target or non-target type, the measure type, and, for computable lesion types, every
 * measure value sorted by the comparator. Confirmed name edits go through the listener to the
 * client's editLesionName. While the name is being edited, setVisible and canBeHidden refuse to
 * hide the panel.
 */
package com.lorratec.gui;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.core.measure.model.MeasureValueModel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.core.measure.model.comparator.MeasureValueModelComparator;
import com.lorratec.model.MeasureTrackerLesion;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import lorratec.awt.EditableLabel;
import lorratec.awt.GBC;
import lorratec.util.LanguageCommon;
import lorratec.util.thisLorratecApplicationCommon;

/**
 * Lesion information displayed in {@link LesionView}
 * 
 */
public class LesionInformations extends JPanel
{
  /**
   * A raw comparator used to order the measure values before they are listed.
   */
  private static final Comparator KEY_VALUE_COMPARATOR = new MeasureValueModelComparator();

  private MeasureTrackerLesion lesion;

  private JLabel lesionTypeValue;

  private JLabel lesionPositionValue;

  private EditableLabel lesionNameValue;

  /**
   * Every label whose colour updateLesionInformations resets; the list is not cleared when
   * buildGUI runs again, and measure rows are added twice.
   */
  private List<JLabel> labels;

  public LesionInformations(MeasureTrackerLesion lesion)
  {
    this.lesion = lesion;

    labels = new ArrayList<>();
    // Runs before buildGUI, while lesionNameValue is still null, so the override hides the panel
    // straight away.
    setVisible(false);
    setOpaque(false);
    setLayout(new GridBagLayout());

    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    buildGUI();
  }

  void buildGUI()
  {
    // Clearing first lets buildGUI be called again to rebuild the grid.
    removeAll();

    Font labelFont = MeasureTrackerLookAndFeel.FONT;
    Font valueFont = labelFont.deriveFont(Font.BOLD);
    Color fontColor = MeasureTrackerLookAndFeel.FOREGROUND;

    JLabel lesionNameLabel = new JLabel(LanguageCommon.translate("Name"));
    labels.add(lesionNameLabel);
    lesionNameLabel.setForeground(fontColor);
    lesionNameLabel.setFont(labelFont);
    // gbc.gridy serves as the row counter; each new row below uses the previous gridy plus one,
    // and each value reuses the same row.
    GBC gbc = new GBC(0, 0).setAnchor(GBC.LAST_LINE_START).setWeight(0, 0).setInsets(0, 0, 0, 10);
    add(lesionNameLabel, gbc);
    lesionNameValue = new EditableLabel(LanguageCommon.translate("Lesion name"), lesion == null ? "" : lesion.getName(), new EditLesionNameActionListener(), null);
    lesionNameValue.setLabelFont(valueFont);
    lesionNameValue.setLabelColor(fontColor);
    // Names cannot be edited once the client reports that the measure tracker is closed.
    lesionNameValue.setEditable(!MeasureTrackerClient.getInstance().isMeasureTrackerClosed());
    gbc = new GBC(1, 0).setAnchor(GBC.LINE_START).setWeight(1, 0).setFill(GBC.HORIZONTAL);
    add(lesionNameValue, gbc);

    // Outside dev mode lesionPositionValue stays null, which updateLesionInformations checks.
    if (thisLorratecApplicationCommon.isDevModeEnabled())
    {
      JLabel lesionPositionLabel = new JLabel(LanguageCommon.translate("Position"));
      labels.add(lesionPositionLabel);
      lesionPositionLabel.setFont(labelFont);
      lesionPositionLabel.setForeground(fontColor);
      gbc = new GBC(0, gbc.gridy + 1).setAnchor(GBC.LINE_START).setWeight(0, 0).setInsets(0, 0, 0, 10);
      add(lesionPositionLabel, gbc);
      lesionPositionValue = new JLabel();
      labels.add(lesionPositionValue);
      lesionPositionValue.setFont(valueFont);
      lesionPositionValue.setForeground(fontColor);
      gbc = new GBC(1, gbc.gridy).setAnchor(GBC.LINE_START).setWeight(1, 0).setFill(GBC.HORIZONTAL);
      add(lesionPositionValue, gbc);
    }

    JLabel lesionTypeLabel = new JLabel(LanguageCommon.translate("Type"));
    labels.add(lesionTypeLabel);
    lesionTypeLabel.setFont(labelFont);
    lesionTypeLabel.setForeground(fontColor);
    gbc = new GBC(0, gbc.gridy + 1).setAnchor(GBC.LINE_START).setWeight(0, 0).setInsets(0, 0, 0, 10);
    add(lesionTypeLabel, gbc);
    lesionTypeValue = new JLabel();
    labels.add(lesionTypeValue);
    lesionTypeValue.setFont(valueFont);
    lesionTypeValue.setForeground(fontColor);
    gbc = new GBC(1, gbc.gridy).setAnchor(GBC.LINE_START).setWeight(1, 0).setFill(GBC.HORIZONTAL);
    add(lesionTypeValue, gbc);

    JLabel measureTypeLabel = new JLabel(LanguageCommon.translate("Measure"));
    labels.add(measureTypeLabel);
    measureTypeLabel.setFont(labelFont);
    measureTypeLabel.setForeground(fontColor);
    gbc = new GBC(0, gbc.gridy + 1).setAnchor(GBC.LINE_START).setWeight(0, 0).setInsets(0, 0, 0, 10);
    add(measureTypeLabel, gbc);

    // Without a measure, the Measure row has a label but no value.
    if (lesion != null && lesion.getMeasure() != null)
    {
      JLabel measureTypeValue = new JLabel(LanguageCommon.translate(lesion.getMeasure().getType().getLabel()));
      labels.add(measureTypeValue);
      measureTypeValue.setFont(valueFont);
      measureTypeValue.setForeground(fontColor);
      gbc = new GBC(1, gbc.gridy).setAnchor(GBC.LINE_START).setWeight(1, 0);
      add(measureTypeValue, gbc);
    }

    Map<MeasureValueType, MeasureValueModel> values = null;
    if (lesion != null && lesion.getMeasure() != null)
    {
      values = lesion.getMeasure().getValues();
    }

    // Values are listed only when the lesion's type identifier is computable and a measure exists.
    if (lesion != null && lesion.getLesionTypeIdentifier() != null && lesion.getLesionTypeIdentifier().isComputable() && values != null)
    {
      List<MeasureValueModel> sortedValues = new ArrayList<>(values.values());
      Collections.sort(sortedValues, KEY_VALUE_COMPARATOR);
      for (MeasureValueModel value : sortedValues)
      {
        // A single value is always highlighted; among several, only master values are. For
        // example, with two values of which one is the master, only the master row is underlined
        // and shown in full colour.
        boolean mustBeHighlighted = values.size() == 1 || (values.size() > 1 && value.isMasterValue());

        Border border = mustBeHighlighted ? BorderFactory.createMatteBorder(0, 0, 1, 0, fontColor) : null;
        Color colorToUse = mustBeHighlighted ? fontColor : fontColor.darker().darker();

        JLabel measureLabel = new JLabel(LanguageCommon.translate(value.getType().getLabel()));
        labels.add(measureLabel);
        measureLabel.setFont(labelFont);
        measureLabel.setForeground(colorToUse);
        measureLabel.setBorder(border);
        gbc = new GBC(0, gbc.gridy + 1).setAnchor(GBC.LINE_START).setWeight(0, 0).setInsets(0, 0, 0, 10);
        add(measureLabel, gbc);
        labels.add(measureLabel);

        JLabel measureValue = new JLabel(value.getValue() + " " + value.getUnit());
        labels.add(measureValue);
        measureValue.setFont(valueFont);
        measureValue.setForeground(colorToUse);
        measureValue.setBorder(border);
        gbc = new GBC(1, gbc.gridy).setAnchor(GBC.LINE_START).setWeight(1, 0);
        add(measureValue, gbc);
        labels.add(measureValue);
      }
    }

    // This resets every collected label to FOREGROUND, so the darker colour set for
    // non-highlighted rows is replaced and only the underline still marks the highlighted ones.
    updateLesionInformations();
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    Graphics2D g2 = (Graphics2D) g;

    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    Dimension size = getSize();

    int radix = 20;

    g2.setColor(new Color(25, 25, 25, 225));
    // The fill uses an arc of 20 and a height one pixel short, and the outline is drawn within
    // width - 1 and height - 1 so that it stays inside the panel.
    g2.fillRoundRect(0, 0, size.width, size.height - 1, radix, radix);

    g2.setColor(Color.GRAY);
    g2.drawRoundRect(0, 0, size.width - 1, size.height - 1, radix, radix);
  }

  @Override
  public void setVisible(boolean isVisible)
  {
    // Hiding is blocked while the name is being edited; showing is always passed through.
    if (lesionNameValue != null && !isVisible)
    {
      if (!lesionNameValue.isEditing())
      {
        super.setVisible(isVisible);
      }
    }
    else
    {
      super.setVisible(isVisible);
    }
  }

  public void updateLesionInformations()
  {
    // A null lesion shows empty strings for the name, type and position.
    lesionNameValue.setValue(lesion == null ? "" : lesion.getName());
    lesionTypeValue.setText(lesion == null ? "" : (lesion.isTarget() ? LanguageCommon.translate("Target") : LanguageCommon.translate("Non-target")));
    if (lesionPositionValue != null)
    {
      lesionPositionValue.setText(lesion == null ? "" : Integer.toString(lesion.getPosition()));
    }
    lesionNameValue.setLabelColor(MeasureTrackerLookAndFeel.FOREGROUND);
    for (JLabel label : labels)
    {
      label.setForeground(MeasureTrackerLookAndFeel.FOREGROUND);
    }
  }

  public boolean canBeHidden()
  {
    // The same rule setVisible applies when asked to hide.
    return !lesionNameValue.isEditing();
  }

  private class EditLesionNameActionListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Sends the lesion and the label's current value to the client, which performs the rename.
      MeasureTrackerClient.getInstance().editLesionName(lesion, LesionInformations.this.lesionNameValue.getValue());
    }

  }
}
