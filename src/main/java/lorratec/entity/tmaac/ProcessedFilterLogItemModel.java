package lorratec.entity.tmaac;

import lorratec.entity.tmaa.log.ProcessedFilterLogItem;

/**
 * Keeps a log item from a TMAA processed examinations log file associated to
 * the TMAA which generated it.
 */
public class ProcessedFilterLogItemModel {

	private final ProcessedFilterLogItem processedFilterLogItem;
	private final String tmaaName;
	/** Logical localized display name associated to the TMAA */
	private final String tmaaDisplayName;

	/**
	 * Ties a log item to the internal TMAA name and its localized display name. All three are
	 * fixed at construction and not checked for null.
	 */
	protected ProcessedFilterLogItemModel(final String tmaaName, final ProcessedFilterLogItem logitem,
			final String tmaaDisplayName) {
		this.tmaaName = tmaaName;
		this.processedFilterLogItem = logitem;
		this.tmaaDisplayName = tmaaDisplayName;
	}

	public ProcessedFilterLogItem getProcessedFilterLogItem() {
		return processedFilterLogItem;
	}

	public String getTmaaName() {
		return tmaaName;
	}

	public String getTmaaDisplayName() {
		return tmaaDisplayName;
	}
}
