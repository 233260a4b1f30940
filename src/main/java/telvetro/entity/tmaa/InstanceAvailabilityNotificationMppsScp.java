package telvetro.entity.tmaa;

import java.util.List;

import lorratec.om.MedicalFile;

/**
 * Interface used to notify third party applications of instance availability for an MPPS
 * 
 *
 */
public interface InstanceAvailabilityNotificationMppsScp {
	/**
	 * Notify
	 * @param curInstance
	 * @param medicalFiles
	 */
	public void notify(MPPSObjectSequence curInstance,List<? extends MedicalFile> medicalFiles);
}
