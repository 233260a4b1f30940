package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.entity.tmr.DMManager;

/** Command to forward a document. */
public class ForwardToCommunityCommand extends DMManagerCommand {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  private final List<DocMM> documents;
  private final JFrame parent;
  private final boolean links;

  /**
   * Create command to forward document
   *
   * @param documents documents to forward
   * @param parent parentTopLevel of dialog of progression
   * @param links includes links?
   */
  public ForwardToCommunityCommand(
      final List<DocMM> documents, final JFrame parent, final boolean links) {
    super();

    this.parent = parent;
    this.links = links;
    this.documents = documents;
  }

  /** {@inheritDoc} */
  @Override
  public void performCommand(final DMManager dm) {
    try {
      // The trailing true selects the community variant of forwardADocument; otherwise this
      // matches ForwardCommand.
      dm.setPassResult(dm.forwardADocument(documents, parent, links, true));
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    // This label is the same as ForwardCommand's, so logs cannot tell the two apart.
    return "DMManagerCommand:ForwardDocumentsCommand";
  }
}
