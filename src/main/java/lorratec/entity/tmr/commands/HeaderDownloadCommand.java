/*
 * Wraps a header download as a command run against a DMManager. performCommand hands the stored
 * document ids, displayer and server, plus the inherited cancel monitor, to the manager's header
 * loader and stores what it returns as the manager's pass result.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;
import lorratec.om.MailboxDisplayer;
import lorratec.service.RemoteSearchServerInfo;

public class HeaderDownloadCommand extends DMManagerCommand {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private List documentIds;

	private MailboxDisplayer md;

	private RemoteSearchServerInfo server;

	public HeaderDownloadCommand(List documentIds, RemoteSearchServerInfo server, MailboxDisplayer md) {
		this.documentIds = documentIds;
		this.md = md;
		this.server = server;
	}

	@Override
	public void performCommand(DMManager dm) {
		try {
			dm.setPassResult(dm.loadAndDisplayHeaders(documentIds, md, server, getCancelMonitor()));
		} catch (Exception e) {
			LOGGER.error("HeaderDownloadCommand.performCommand error: " + e.getMessage(), e);
			// On failure the error is logged, the displayer is told the summary failed, and the
			// exception is rethrown unchecked so the caller still sees it.
			dm.mailboxSummaryError(md, null, null);
			throw new RuntimeException("HeaderDownloadCommand.performCommand error: " + e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return "DMManagerCommand:HeaderDownloadCommand (" + documentIds + ") from (" + server + "). "
				+ "Displayer = " + (md != null ? md.getClass().getName() : "null");
	}
}
