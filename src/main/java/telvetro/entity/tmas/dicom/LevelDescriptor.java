/*
 * Holds one level's group and subgroup strings, which DicomStructure trims and passes to
 * Integer.decode to find the tag whose value fills that folder name.
 */
package telvetro.entity.tmas.dicom;

public class LevelDescriptor extends telvetro.entity.tmas.AbstractLevelDescriptor {
   
	/**
	 * Kept as read from the tab-separated LEVEL line, untrimmed and undecoded.
	 */
	String	group 		= null;
	String	sgroup	= null;
	
	public void setGroup(String v) {
		group = v;
	}

	public void setSgroup(String v) {
		sgroup = v;
	}

	public String getGroup() {
		return group;
	}

	public String getSgroup() {
		return sgroup;
	}

	@Override
	public String getType() {
		return null;
	}
}
