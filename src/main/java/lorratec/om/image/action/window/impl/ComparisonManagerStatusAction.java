/*
 * Writes the comparison manager singleton's toString to the TM_REGISTRATION logger when
 * Ctrl+Shift+L is pressed. The action only logs and does nothing to the viewer.
 */
package lorratec.om.image.action.window.impl;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.slf4j.Logger;

import lorratec.om.image.ComparisonManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.util.Language;

/**
 * Logs the detailed status of the {@link ComparisonManager}
 *
 */
public class ComparisonManagerStatusAction  extends ImageSliceViewerAction {
  /** Class serialversionuid. */
  private static final long serialVersionUID = 1L;

  /** Class ID. */
  public static final String ID = "ComparisonManagerStatus";

  /** Class LOGGER. */
  protected static final Logger COMP_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);

  /**
	 * Instanciates a new {@link ComparisonManagerStatusAction}
	 *
	 * @param iw the iw
	 */
	public ComparisonManagerStatusAction(ImageSliceViewer iw) {
    super(iw, ID, Language.translate("Comparison Manager Status"), "dialog-question_32.png");
    // Uses the InputEvent *_DOWN_MASK modifiers, whereas the sibling actions pass java.awt.Event
    // masks.
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK));
	}

  @Override
  public void actionPerformed(ActionEvent event) {
    // Logged at info level, so the output appears only when that logger category has info enabled.
    COMP_LOGGER.info("ComparisonManager status:\n{}", ComparisonManager.getInstance().toString());
  }

}
