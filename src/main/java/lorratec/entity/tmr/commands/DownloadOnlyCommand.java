/*
 * Runs a single download of one document by handing it, with its mailbox displayer and an optional
 * display range, to DMManager.downloadOnly. Any exception from the download is logged and rethrown
 * unchecked.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.entity.tmr.DMManager;
import lorratec.om.MailboxDisplayer;
import lorratec.util.triple;

/** Command to download only a document. */
public class DownloadOnlyCommand extends DMManagerCommand {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  private DocMM docmm;

  private MailboxDisplayer mailboxDisplayer;

  /**
   * Stays null unless setControlerDisplayRange is called before performCommand; null is passed on
   * unchanged.
   */
  private triple controlerDisplayRange;

  /**
   * Download only a document.
   *
   * @param docmm document to download
   * @param mailboxDisplayer mailbox displayer
   */
  public DownloadOnlyCommand(DocMM docmm, MailboxDisplayer mailboxDisplayer) {
    super();
    this.docmm = docmm;
    this.mailboxDisplayer = mailboxDisplayer;
  }

  /** {@inheritDoc} */
  @Override
  public void performCommand(DMManager dm) {
    try {
      dm.downloadOnly(docmm, mailboxDisplayer, controlerDisplayRange);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return "DMManagerCommand:DownloadOnlyCommand";
  }

  public void setControlerDisplayRange(triple range) {
    controlerDisplayRange = range;
  }
}
