/*
 * Turns the elements of a DICOM header into five parallel string lists keyed by column name (tag,
 * name, value, VR, length) for subclasses to write out. A field list holding one empty string
 * exports every element of the given list; otherwise each field is a dot-separated path of
 * hexadecimal group/element pairs, resolved pair by pair into nested related elements. When
 * displayHeader is true the constructor recreates the export file; the CSV subclass clears the
 * flag after printing its header rows.
 */
package telvetro.entity.tmr.dicomheaderexport;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;

/**
 * {@link DicomHeaderExport} handles export of one or several {@link dicomHeader} to a file.
 *
 */
public abstract class DicomHeaderExport {

	/** Logger Init */
        private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	protected static String TAG_COLUMN = "tag";
	
	protected static String NAME_COLUMN = "name";
	
	protected static String VALUE_COLUMN = "value";
	
	protected static String VR_COLUMN = "vr";
	
	protected static String LENGTH_COLUMN = "length";
	
	/** The file to which we write or append the documents. **/
	protected File exportFile;
	
	/** The tag paths to export (hexadecimal group/element pairs separated by dots) **/
	protected List<String> fields;
	
	/** Whether the column headers still have to be written; also triggers recreation of the file **/
	protected boolean displayHeader;
	
	/**
	 * Initialises a new {@link DicomHeaderExport} for managing export of dicom headers.
	 */
	public DicomHeaderExport(File exportFile, List<String> fields,boolean displayHeader) {
		this.exportFile= exportFile;
		this.fields = fields;
		this.displayHeader = displayHeader;
		// Only an export that will print column headers starts from a fresh file; with false,
		// output is appended to whatever the file already holds.
		if (displayHeader) {
			initDocument();
		}
	}
	public abstract void appendDocument(dicomHeader header);
	/**
	 * Delete previous file, if exists. Create new empty file. 
	 */
	private void initDocument() {
		if (this.exportFile.exists()) FileUtils.deleteQuietly(this.exportFile);
		try {
			this.exportFile.createNewFile();
		} catch (java.io.IOException e) {
			LOGGER.error(e.getMessage(),e);
		}
	}
	/**
	 * Index i of each list describes the same exported element, so a writer can read the lists as
	 * aligned columns. Tags come out as unpadded hex: group 0x0008 with element 0x0060 gives
	 * "8,60".
	 */
	protected Map<String, List<String>>  constructValues(List<dicomTLV> tlvs) throws IOException {
	    	Map<String, List<String>> datas = new HashMap<String, List<String>>();
			datas.put(TAG_COLUMN,new ArrayList<String>());
			datas.put(NAME_COLUMN,new ArrayList<String>());
			datas.put(VALUE_COLUMN,new ArrayList<String>());
			datas.put(VR_COLUMN,new ArrayList<String>());
			datas.put(LENGTH_COLUMN,new ArrayList<String>());
			List<String> tags = datas.get(TAG_COLUMN);
			List<String> names = datas.get(NAME_COLUMN);
			List<String> values = datas.get(VALUE_COLUMN);
			List<String> vrs = datas.get(VR_COLUMN);
			List<String> lengths = datas.get(LENGTH_COLUMN);
			List<DicomHeaderContainer> tagFields = new ArrayList<DicomHeaderContainer>();
	    	
	    	// A single empty field means export everything in the given list, without following
	    	// relatedTLV into nested elements.
	    	if (this.fields.size()==1 && this.fields.get(0).isEmpty()) {
				for (dicomTLV tlv: tlvs){
					String tlvName = DicomTlvTags.getName(tlv.getTag());
					String tlvValue = tlv.getValueAsString();
					tags.add(Integer.toHexString(tlv.getGroup())+","+Integer.toHexString(tlv.getSubGroup()));
					names.add(tlvName);
					values.add(tlvValue.replace("\r\n"," "));
					vrs.add(tlv.getVRImplicit());
					lengths.add(String.valueOf(tlv.getLength()));
				}
	    	}
	    	else {
	    		for (String field: this.fields) {
	    			tagFields.add(getTag(field,tlvs));
	    		}
	    		for (DicomHeaderContainer container: tagFields ) {
	    			// Null means the path had an odd number of parts or its first pair is unknown
	    			// to the dictionary, so the field is dropped and gets no column.
	    			if (container==null) continue;
	    			if (container.getDicomTlv()!= null) {
	    				dicomTLV tlv = container.getDicomTlv();
	    				String tlvName = DicomTlvTags.getName(tlv.getTag());
	    				String tlvValue = tlv.getValueAsString();
	    				tags.add(Integer.toHexString(tlv.getGroup())+","+Integer.toHexString(tlv.getSubGroup()));
	    				names.add(tlvName);
	    				values.add(tlvValue.replace("\r\n"," "));
	    				vrs.add(tlv.getVRImplicit());
	    				lengths.add(String.valueOf(tlv.getLength()));
	    			}
	    			else {

	    				// A valid path whose element is absent still gets a column with its tag
	    				// and dictionary name but empty value, VR and length.
	    				tags.add(Integer.toHexString(container.getGroup())+","+Integer.toHexString(container.getSubGroup()));
	    				names.add(DicomTlvTags.getName(container.getGroup(),container.getSubGroup()));
	    				values.add("");
	    				vrs.add("");
	    				lengths.add("");
	    			}
	    		}
	    	}
	    	return datas;
	    	
	   }
	private DicomHeaderContainer getTag(String field, List<dicomTLV> tlvs) {
		String[] categories = field.split("\\.");
		// An odd count means an unpaired group, e.g. "0008.0060.0010", and the field is rejected.
		if (categories.length % 2 != 0) return null;
		DicomTlvTags.DicomTlvDefinition definition = DicomTlvTags.getDefinition(Integer.parseInt(categories[0],16),Integer.parseInt(categories[1],16));
		if (definition==null) return null;
		dicomTLV finalTlv = getDicomTLV(Integer.parseInt(categories[0],16), Integer.parseInt(categories[1],16),tlvs);
		Integer group = Integer.parseInt(categories[0],16);
		Integer subGroup = Integer.parseInt(categories[1],16);
		// Only the first item of related elements is searched; if the element or its related list
		// is missing this stays null, so every deeper pair misses.
		List<dicomTLV> currenttlvs= finalTlv==null||finalTlv.relatedTLV==null?null:finalTlv.relatedTLV.get(0);
		for (int i =2; i< categories.length; i+=2) {
			boolean found = false;
			group = Integer.parseInt(categories[i],16);
			subGroup = Integer.parseInt(categories[i+1],16);
			dicomTLV tlv= getDicomTLV(group, subGroup, currenttlvs);
			if (tlv!=null) {
				finalTlv = tlv;
				currenttlvs= finalTlv.relatedTLV==null?null:finalTlv.relatedTLV.get(0);
				found=true;
			}
		    // A miss on the last pair yields an empty container carrying that pair, so the column
		    // is named after the requested element rather than an ancestor.
		    if (!found &&  i+2 ==categories.length){
				return new DicomHeaderContainer(null,group,subGroup);
			}
		}
		return new DicomHeaderContainer(finalTlv, group, subGroup);
	}

	private dicomTLV getDicomTLV(Integer group, Integer subGroup, List<dicomTLV> tlvs) {
		if (tlvs==null) return null;
		for (dicomTLV tlv:tlvs) {
			if (tlv.getGroup() == group && subGroup==tlv.getSubGroup()) return tlv;
		}
		return null;
	}
	
	private class DicomHeaderContainer {
		private dicomTLV dicomTlv;
		private Integer group;
		private Integer subGroup;
		
		public DicomHeaderContainer(dicomTLV dicomTlv, Integer group,
				Integer subGroup) {
			this.dicomTlv = dicomTlv;
			this.group = group;
			this.subGroup = subGroup;
		}

		public dicomTLV getDicomTlv() {
			return dicomTlv;
		}

		public Integer getGroup() {
			return group;
		}

		public Integer getSubGroup() {
			return subGroup;
		}
		

		
	}

}
