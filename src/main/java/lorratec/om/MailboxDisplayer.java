/*
 * Callbacks a view implements to follow mailbox summary retrieval from search servers. They report
 * the start, querying of each server, errors with a code, the summaries and the finish. Others
 * react to new headers or documents, added thumbnails, documents entering or leaving the cache,
 * and report status changes. The raw List parameters carry no element type.
 */
package lorratec.om;

import java.util.List;

import lorratec.db.DocMM;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.util.ICancelMonitor;

public interface MailboxDisplayer {

    public void mailboxSummaryStarted();

    public void mailboxSummaryFinished(List summaries, boolean dicomSource);

    public void mailboxSummaryError(RemoteSearchServerInfo server, int code, String error);

    public void mailboxSummaryQuerying(RemoteSearchServerInfo server);

    public boolean setMailboxSummary(List summary, List docList, RemoteSearchServerInfo server, ICancelMonitor canceller);

    public void setNewHeaders(List<DocMM> docs, boolean dicomSource, RemoteSearchServerInfo server);

    public boolean notifyNewDocuments(List docs);

    public boolean thumbnailsAddedToDoc(DocMM docMM);

    public void documentAddedToCache(DocMM docMM);

    public void documentRemovedFromCache(DocMM docMM);

    public void onReportStatusChanged(UpdateReportStatusInfo result);
}
