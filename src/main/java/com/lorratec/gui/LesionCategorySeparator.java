/*
 * A bold, underlined heading label for one category of lesions. Subclasses supply the position of
 * the category's first lesion, and a value of -1 means the heading should not be shown.
 */
package com.lorratec.gui;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Separator for lesions.
 *
 */
public abstract class LesionCategorySeparator extends JLabel
{
  private String text;

  public LesionCategorySeparator(String text)
  {
    this.text = text;
    setText(text);
    setForeground(MeasureTrackerLookAndFeel.LESION_CATEGORY_SEPARATOR_FOREGROUND);
    setFont(getFont().deriveFont(18f));
    setFont(getFont().deriveFont(Font.BOLD));
    setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, MeasureTrackerLookAndFeel.NON_TARGET_BORDER_COLOR));
  }

  @Override
  public String getText()
  {
    // Returns the text given at construction rather than the label's own text.
    return text;
  }
  
  public boolean mustBeDisplayed()
  {
    return getPositionOfFirstLesion() != -1;
  }
  
  public abstract int getPositionOfFirstLesion();
}
