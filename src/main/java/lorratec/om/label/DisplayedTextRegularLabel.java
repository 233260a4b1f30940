package lorratec.om.label;

import java.awt.Color;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedTextList;

/**
 * This class manages a line of text with a label description
 * and a colored rectangle with the label color.
 */
public class DisplayedTextRegularLabel extends DisplayedTextAbstractLabel {

  /**
   * Constructor for a DisplayedTextRegularLabel for a given label.
   * @param imageSlice Image slice.
   * @param corner Corner for the text.
   * @param label The label to display.
   */
  public DisplayedTextRegularLabel(final ImageSlice imageSlice, final DisplayedTextList.Corner corner, final Label label) {
    super(imageSlice, corner, label);
  }

  @Override
  Color getBackgroundColorLabel() {
    // -1 means no color was set, and it is drawn on a black background.
    if (label.getColor() != -1) {
      return new Color(label.getColor());
    } else {
      return new Color(0x000000);
    }
  }

  @Override
  Color getForegroundColorLabel() {
    return label.getForegroundColor();
  }

  @Override
  public boolean isReduced() {
    return true;
  }
}
