/*
 * Pairs two DICOM tag definitions read from one rule element; perform() copies a trigger entry's
 * value for the triggerValueField tag into the study query key for the dicomQueryField tag.
 */
package lorratec.entity.tms.dailyactions.prefetcher;

import lorratec.om.image.DicomTlvTags;

public class PrefetcherDicomQueryRules
{
	private DicomTlvTags.DicomTlvDefinition dicomQueryField;
	private DicomTlvTags.DicomTlvDefinition triggerValueField;

	public PrefetcherDicomQueryRules(DicomTlvTags.DicomTlvDefinition dicomQueryField, DicomTlvTags.DicomTlvDefinition triggerField)
	{
		this.dicomQueryField = dicomQueryField;
		this.triggerValueField = triggerField;
	}

	public DicomTlvTags.DicomTlvDefinition getDicomQueryField()
	{
		return dicomQueryField;
	}

	public DicomTlvTags.DicomTlvDefinition getTriggerValueField()
	{
		return triggerValueField;
	}
}
