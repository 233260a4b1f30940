/*
 * Builds the row of label items drawn in one corner of an image slice. getSubTexts takes the
 * labels of the image's study and keeps those visible to the current user. It sorts them, wraps
 * each in a critical or regular item, and stops at a third of the slice width, where a "more" item
 * takes the place of the rest. The list is cached in subTexts and cleared on resize and on any
 * ListDataEvent from the label list this object listens to. The "more" item opens LabelSmallWindow
 * on a single left click, using the label list from the last getSubTexts call.
 */
package lorratec.om.label;

import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import lorratec.awt.ImageIconManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.actors.ISliceActorWithTooltip;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displayedtexts.DisplayedText;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.displayedtexts.DisplayedTextWithSubItems;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

/**
 * This class manages the labels displayed on an image slice.
 * Only the labels visible to the current user are shown.
 * When they don't fit in the slice width, an extra item
 * offers the possibility to show the complete list.
 */
public class DisplayedTextLabel extends DisplayedTextWithSubItems implements ListDataListener {
  /**
   * The last displayed labels.
   */
  protected LabelList lastDisplayedLabels;

  /**
   * The sub text list.
   */
  protected List<DisplayedText> subTexts = null;

  /**
   * Constructor with the default priority.
   * @param imageSlice imageSlice
   * @param corner corner
   */
  public DisplayedTextLabel(final ImageSlice imageSlice, final DisplayedTextList.Corner corner) {
    this(imageSlice, corner, 0);
  }

  /**
   * Constructor with a priority.
   * @param imageSlice imageSlice
   * @param corner corner
   * @param priority priority
   */
  public DisplayedTextLabel(final ImageSlice imageSlice, final DisplayedTextList.Corner corner, final float priority) {
    super(imageSlice, corner, priority);
    // The width limit in getSubTexts is derived from the slice width, so a resize drops the cached
    // items and the next call recomputes them.
    imageSlice.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        subTexts = null;
      }
    });
  }

  @Override
  public List<DisplayedText> getSubTexts() {
    // Callers get the same list instance until a resize or a label list change sets subTexts back
    // to null.
    if (subTexts != null) {
      return subTexts;
    }
    // These early returns give a fresh empty list without filling subTexts, so the next call tries
    // again.
    if (getImageSlice().getDicomImage() == null || getImageSlice().getDicomImage().getState() == 2) {
      return new ArrayList<DisplayedText>();
    }

    LabelList allLabels = getLabels();
    LabelList labels = allLabels != null ? allLabels.getVisibleLabels(thisLorratecApplication.getCurrentUserInstance()) : null;

    // The instances are compared by reference. The listener moves only when a different list
    // object comes back, so changes to the old list stop clearing this cache.
    if (labels != lastDisplayedLabels) {
      if (lastDisplayedLabels != null) {
        lastDisplayedLabels.removeListDataListener(this);
      }
      lastDisplayedLabels = labels;
      if (lastDisplayedLabels != null) {
        lastDisplayedLabels.addListDataListener(this);
      }
    }

    // By this point a null list has already been unregistered and stored as null, so the next
    // non-null list is registered cleanly.
    if (labels == null) {
      return new ArrayList<DisplayedText>();
    }

    FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getImageSlice().getTextFont(getImageSlice().getDefaultFontSize()));
    subTexts = new ArrayList<DisplayedText>();

    Vector<Label> sorted = VectorUtilities.sort(labels, new LabelSortComparator());

    StringBuilder sb = new StringBuilder();
    // For example, a width of 600 gives 200 pixels. A width below 3, such as 0 before layout,
    // gives 0, which is replaced by Integer.MAX_VALUE so every label is kept.
    int maxLength = getImageSlice().getWidth() / 3;
    if (maxLength <= 0) {
      maxLength = Integer.MAX_VALUE;
    }

    for (Label label : sorted) {
      final DisplayedTextAbstractLabel displayedTextLabelItem;
      if (label.isCritical()) {
        displayedTextLabelItem = new DisplayedTextCriticalLabel(getImageSlice(), getCorner(), label);
      } else {
        displayedTextLabelItem = new DisplayedTextRegularLabel(getImageSlice(), getCorner(), label);
      }
      // The builder already holds the current item's text when the width is measured, so the check
      // includes the item about to be added.
      sb.append(displayedTextLabelItem).append(" ");
      // Only reduced items can end the loop; other items are added even past the limit, though
      // their text still counts toward the width. With a 200 pixel limit, if the third item is
      // reduced and brings the width to 210, it is replaced by the "more" item and nothing after
      // it is shown.
      if (displayedTextLabelItem.isReduced() && fontMetrics.stringWidth(sb.toString()) > maxLength) {
        subTexts.add(new DisplayedTextMoreLabels(getImageSlice(), getCorner()));
        break;
      }
      subTexts.add(displayedTextLabelItem);
    }

    // The item list has just been rebuilt, so the corner's actor list is refreshed to match it.
    if (getImageSlice().getDisplayedTextList() != null) {
      getImageSlice().getDisplayedTextList().updateActorList();
    }

    return subTexts;
  }

  @Override
  public boolean isValid() {
    // Labels are drawn only when slice text display is on, ClientLabelManager allows label
    // viewing, and the slice is not in special paint mode.
    if (!super.isValid()) {
      return false;
    }

    if (!getImageSlice().getSliceParam().isTextDisplayed()) {
      return false;
    }

    if (!ClientLabelManager.getInstance().isLabelViewAllowed()) {
      return false;
    }

    return !getImageSlice().isSpecialPaintMode();
  }

  @Override
  public boolean isVisible() {
    // The checks run in this order, and each one returns false as soon as it fails.
    if (!isSliceLargeEnoughToDisplayText()) {
      return false;
    }

    ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();

    if (getImageSlice().getDicomImage() == null || getImageSlice().getDicomImage().getState() == 2) {
      return false;
    }

    if (getImageSlice().getSliceParam() == null) {
      return false;
    }

    if (imageSliceViewer == null) {
      return false;
    }

    if (!super.isVisible()) {
      return false;
    }

    return true;
  }

  /**
   * Returns null when the image or its real study is absent; getSubTexts treats that as no labels.
   */
  public LabelList getLabels() {
    dicomImage image = getImageSlice().getDicomImage();
    if (image == null) {
      return null;
    }

    dicomStudy study = image.getRealDicomStudy();
    if (study == null) {
      return null;
    }

    return study.getLabels();
  }

  @Override
  public void contentsChanged(ListDataEvent e) {
    onLabelListChanged();
  }

  @Override
  public void intervalAdded(ListDataEvent e) {
    onLabelListChanged();
  }

  @Override
  public void intervalRemoved(ListDataEvent e) {
    onLabelListChanged();
  }

  /**
   * Dropping the cache before the refresh makes the repaint rebuild the items from the changed
   * list.
   */
  private void onLabelListChanged() {
    subTexts = null;
    getImageSlice().refresh();
  }

  @Override
  public void cleanMemory() {
    super.cleanMemory();
    // Unregistering stops the label list from calling this object after its memory has been
    // cleaned.
    if (lastDisplayedLabels != null) {
      lastDisplayedLabels.removeListDataListener(this);
    }
  }

  /**
   * Actor shown when not all labels fit; a click opens the complete list.
   */
  public class DisplayedTextMoreLabels
    extends DisplayedTextActor
    implements ISliceActorWithTooltip, DisplayedTextImagePainter.ImageProvider {
    private Image image = null;
    /**
     * The flag records that loading was tried, so a null image is not looked up again on later
     * calls.
     */
    private boolean isImageInitialized = false;
    private MouseAdapter mouseListener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        onMouseClicked(e);
      }
    };

    public DisplayedTextMoreLabels(final ImageSlice imageSlice,
                                   final DisplayedTextList.Corner corner) {
      this(imageSlice, corner, 0);
    }

    public DisplayedTextMoreLabels(final ImageSlice imageSlice,
                                   final DisplayedTextList.Corner corner,
                                   final float priority) {
      super(imageSlice, corner, priority);
      // This item serves both as the actor and as the image provider for its painter.
      setPainter(new DisplayedTextImagePainter(this, this));
    }

    @Override
    public Image getImage() {
      if (!isImageInitialized) {
        isImageInitialized = true;
        image = ImageIconManager.getInstance().retrieveImage("keyobject.gif");
      }
      return image;
    }

    @Override
    public Object getText() {
      return "label++";
    }

    @Override
    public boolean isValid() {
      if (!super.isValid()) {
        return false;
      }

      if (!getImageSlice().getSliceParam().isTextDisplayed()) {
        return false;
      }

      return true;
    }

    @Override
    public boolean isVisible() {
      // The item is hidden while the slice is navigating, whatever isValid says.
      if (getImageSlice().isNavigating()) {
        return false;
      }

      return true;
    }

    @Override
    public MouseListener getMouseListener() {
      return mouseListener;
    }

    private void onMouseClicked(MouseEvent e) {
      // A click that another listener has already consumed opens nothing.
      if (e.isConsumed()) {
        //already consumed somewhere else
        return;
      }
      // Only a single click of the left button opens the window.
      if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 1) {
        return;
      }

      // The window shows lastDisplayedLabels, the filtered list from the last getSubTexts call,
      // and consuming the event keeps other listeners from handling the same click.
      LabelSmallWindow display = new LabelSmallWindow(getImageSlice(), lastDisplayedLabels);
      display.setVisible(true);
      e.consume();
    }

    public KeyListener getKeyListener() {
      return null;
    }

    @Override
    public Point getTooltipPosition(MouseEvent mouseEvent) {
      // The tooltip is anchored at the bottom-left corner of the item; bounds at (10, 20) with
      // height 15 give (10, 35).
      final Point location = getBounds().getLocation();
      location.y += getBounds().height;
      return location;
    }

    @Override
    public String getTooltipText() {
      return Language.translate("Click for the complete list.");
    }
  }
}
