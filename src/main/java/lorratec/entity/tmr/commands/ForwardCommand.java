package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;

/** Command to forward a document. */
public class ForwardCommand extends DMManagerCommand {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  private final Object documents;
  private final JFrame parent;
  private final boolean links;

  /**
   * Create command to forward document
   *
   * @param documents document to forward
   * @param parent JFrame
   * @param links includes links?
   */
  public ForwardCommand(final Object documents, final JFrame parent, final boolean links) {
    super();

    this.parent = parent;
    this.links = links;
    this.documents = documents;
  }

  /** {@inheritDoc} */
  @Override
  public void performCommand(final DMManager dm) {
    try {
      // The result is stored on the manager rather than returned; exceptions are logged and
      // rethrown unchecked.
      dm.setPassResult(dm.forwardADocument(documents, parent, links));
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    // This label is also used by ForwardToCommunityCommand and ExportBundleCommand.
    return "DMManagerCommand:ForwardDocumentsCommand";
  }
}
