package lorratec.entity.tmp;

import java.util.Vector;

public class MediumInCreationInfo extends AbstractMediaCreationInfo {
	static final long serialVersionUID = 123456L;
	
	private Vector<String> elIds;

	/**
	 * Method returns the elIds
	 * @return Returns the elIds
	 */
	public Vector<String> getElIdsForThisMedium() {
		return elIds;
	}
	/**
	 * Method sets the elIds
	 * @param elIdsForThisMedium The elIds to set.
	 */
	public void setElIdsForThisMedium(Vector<String> elIdsForThisMedium) {
		this.elIds = elIdsForThisMedium;
	}

	/**
	 * Method fillFromMediaInCreationInfo
	 * @param media the media info to copy from
	 * @param index the index of the medium whose element ids are taken
	 */
	public void fillFromMediaInCreationInfo(MediaInCreationInfo media, int index) throws IllegalArgumentException, IndexOutOfBoundsException {
		// index must lie in [0, getNbMedia()[.
		if (media==null)
			throw new IllegalArgumentException("MediumInCreationInfo.fillFromMediaInCreationInfo: media may not be null");
		if (index<0 || index>=media.getNbMedia()) 
			throw new IndexOutOfBoundsException("MediumInCreationInfo.fillFromMediaInCreationInfo: index ["+index+"] not in [0,"+media.getNbMedia()+"[");
		setLayoutName(media.getLayoutName());
		setReferring(media.getReferring());
		setQueueName(media.getQueueName());
		setMediaName(media.getMediaName());
		setLanguage(media.getLanguage());
		setNbCopies(media.getNbCopies());
		setAnonymizationInfo(media.getAnonymizationInfo());
		// Each entry of getElIdsForEachMedium holds the element ids of one medium. This takes the
		// vector itself, not a copy.
		setElIdsForThisMedium(media.getElIdsForEachMedium().elementAt(index));
		setContainerTmsForElements(media.getContainerTms());
		setAuditInfo(media.getAuditInfo());
	}

	public String toString() {
		return "FUTURE MEDIUM: "+super.toString()+", elements=["+elIds+"]";
	}
}
