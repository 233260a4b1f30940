package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import org.slf4j.Logger;

/**
 * A DICOM tag held as a group and element pair; equal pairs are equal and hash alike, so it can be
 * a map key.
 */
public class DicomGroupSubgroup {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    private int  group;
    private int  sgroup;
    
    /**
     * Create a new DicomGroupSubgroup based on two
     * Strings that contain the numerical representation
     * of the associated tags, in decimal or hex formatting
     * @param group Tag representing a DICOM group
     * @param sgroup Tag representing a DICOM subgroup
     */
    public DicomGroupSubgroup(String group,String sgroup){
    	try{
    		// decode accepts "0x0010" as hex and "16" as decimal; a leading "0" means octal.
    		this.group=Integer.decode(group.trim());
    		this.sgroup=Integer.decode(sgroup.trim());
    	}
    	catch(NumberFormatException e){
    		// On a bad string the failing field and any later one keep 0 instead of throwing; a
    		// null string throws rather than being caught.
    		LOGGER.error("The provided string ["+group+"] & ["+sgroup+"] are not valid integer!",e);
    	}
    }
    
    /**
     * Create a new DicomGroupSubgroup based on a tag
     * containing both the group and the sub-group,
     * packed into an integer
     * @param tag Integer containing the packed tag representation
     */
    public DicomGroupSubgroup(int tag){
    	group=DicomTlvTags.getGroup(tag);
    	sgroup=DicomTlvTags.getSubGroup(tag);
    }
    
    public int getGroup(){
    	return group;
    }
    
    public int getSgroup(){
    	return sgroup;
    }
    
    public String toString(){
    	// Prints lowercase hex without padding, e.g. "0x10 - 0x10".
    	return new String("0x"+Integer.toHexString(group)+" - 0x"+Integer.toHexString(sgroup));
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + group;
		result = prime * result + sgroup;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DicomGroupSubgroup other = (DicomGroupSubgroup) obj;
		if (group != other.group)
			return false;
		if (sgroup != other.sgroup)
			return false;
		return true;
	}
}
