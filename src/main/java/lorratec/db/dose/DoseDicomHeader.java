/*
 * Wraps a non-null dicom header and reads single tags from it as typed values. Each getter passes
 * a tag number to one of the protected converters, which fetch the raw value as a string and parse
 * it. They return null when the tag is absent, empty or unparsable, and log parse failures instead
 * of throwing. Sequence items are read by wrapping each item's header in another instance, so the
 * same getters work on nested data.
 */
package lorratec.db.dose;

import java.util.ArrayList;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.System_Out_Display;

public class DoseDicomHeader {
	private dicomHeader dicomHeader;
	/**
	 * Rejecting null here lets every getter call getDicomHeader() without its own null check.
	 */
	public DoseDicomHeader(dicomHeader dh) throws NullDicomHeaderException {
		if(dh == null)
			throw new NullDicomHeaderException("DoseDicomHeader.constructor - the dicom header passed to constructor is null");
		setDicomHeader(dh);
	}
	/**
	 * Wraps each item of the sequence found under the tag below so its series instance UID can be
	 * read. Items whose UID is null or empty are skipped, so the array can be shorter than the
	 * item count. An absent or empty sequence gives a zero-length array, never null.
	 */
	public String[] getPerformedSeqSeriesUIDs(){
		// 4195136 = performed series sequence
		dicomTLV performedSeriesSeq = getDicomHeader().findATLV(0x400340);
		if(performedSeriesSeq != null && performedSeriesSeq.getItemCount() > 0){
			ArrayList<String> seriesUIDs = new ArrayList<String>();
			for(int i = 0; i< performedSeriesSeq.getItemCount(); i++){
				try {
					DoseDicomHeader doseDcmHeader = new DoseDicomHeader(performedSeriesSeq.getItem(i));
					if(doseDcmHeader.getSeriesInstanceUID() != null && !doseDcmHeader.getSeriesInstanceUID().isEmpty())
						// if a seriesInstanceUID exists, use it!
						seriesUIDs.add(doseDcmHeader.getSeriesInstanceUID());
				} catch (NullDicomHeaderException ndhe) {
					System_Out_Display.addSaveError("DoseDicomHeader.getPerformedSeriesSeqSeriesUIDs - tried to construct DoseDicomHeader with null dicomHeader (this should never happen): "+ndhe.getMessage());
				}
			}
			return seriesUIDs.toArray(new String[0]);
		}
		return new String[0];
		
	}
	public String getCassetteSize() { //0x181403
		return getTLVValueAsString(0x181403);
	}
	
	public String getCommentsOnRadiationDose() { // 0x400310
		return getTLVValueAsString(0x400310);
	}
	
	public Double getCTDIVol() { //0x189345
		return getTLVValueAsDouble(0x189345);
	}
	
	public Double getDistanceSourceToDetector(){ //0x181110
		return getTLVValueAsDouble(0x181110);
	}
	public Double getDistanceSourceToEntrance(){ //0x400306
		return getTLVValueAsDouble(0x400306);
	}
	public Double getDistanceSourceToPatient(){ //0x181111
		return getTLVValueAsDouble(0x181111);
	}
	public Double getIntensifierSize(){ //0x181162
		return getTLVValueAsDouble(0x181162);
	}
	public Double getKVP(){ // 18, 60
		return getTLVValueAsDouble(0x180060);
	}
	public Double getEntranceDoseInmGy(){ // 0x408302
		return getTLVValueAsDouble(0x408302);
	}
	public String getExposedArea(){ // 0x400303
		return getTLVValueAsString(0x400303);
	}
	public Double getExposure(){ //0x181153
		// Prefers the value under 0x181153, divided by 1000 (2500 becomes 2.5). Only when that tag
		// is absent or unparsable does it return the unscaled value under 0x181152, which may
		// itself be null.
		Double exposureInMicron = getTLVValueAsDouble(0x181153);
		if(exposureInMicron != null)
			return exposureInMicron / 1000;
		else
			return getTLVValueAsDouble(0x181152);
	}
	public String getExposureModulationType(){ //0x189323
		return getTLVValueAsString(0x189323);
	}
	public Double getExposureTime(){ //0x181150
		return getTLVValueAsDouble(0x181150);
	}
	public String getFieldOfViewDimension(){ //0x181149
		// Reads the tag object directly rather than through getTLVValueAsString, so the result is
		// the tag's own getValueAsString() form, not toString() of the header's stored value.
		dicomTLV fieldOfView = getDicomHeader().findATLV(0x181149);
		return fieldOfView == null ? null : fieldOfView.getValueAsString();
	}
	public Float getImageAreaDoseProduct(){ //0x18115E
		return getTLVValueAsFloat(0x18115E);
	}
	public String getImageType(){ //0x8,0x8
		return getTLVValueAsString(0x80008);
	}
	public String getModality(){ //0x8,0x60
		return getTLVValueAsString(0x80060);
	}
	public String getPatientWeight(){ //0x101030
		return getTLVValueAsString(0x101030);
	}
	public String getPatientSize(){ //0x101020
		return getTLVValueAsString(0x101020);
	}
	public Integer getRelativeXRayExposure(){ //0x181405
		return getTLVValueAsInteger(0x181405);
	}
	public String getRetrieveAET(){ //0x80054
		return getTLVValueAsString(0x80054);
	}
	public Integer getScanLength(){ //0x181302
		return getTLVValueAsInteger(0x181302);
	}
	public String getSeriesDescription(){ //0x8103e
		return getTLVValueAsString(0x8103e);
	}
	public String getSeriesInstanceUID(){ //0x20000e
		return getTLVValueAsString(0x20000e);
	}
	public String getSOPClassUID(){ //0x8,0x16
		return getTLVValueAsString(0x80016);
	}
	public String getSOPInstanceUID(){ //0x8,0x18
		return getTLVValueAsString(0x80018);
	}
	public Integer getTotalNumberOfExposures(){ //0x400301
		return getTLVValueAsInteger(0x400301);
	}
	public Short getTotalTimeOfFluoroscopy(){ //0x400300
		return getTLVValueAsShort(0x400300);
	}
	public Double getXRayTubeCurrent(){ //0x181151
		return getTLVValueAsDouble(0x181151);
	}
	public Integer getReferencedImageSequenceItemCount(){ //0x81140
		// Gives 0 rather than null when the sequence tag is missing, so callers can use the count
		// without a null check.
		dicomTLV referenceImageSequence = getDicomHeader().findATLV(0x81140);
		if(referenceImageSequence != null)
			return referenceImageSequence.getItemCount();
		else
			return new Integer(0);
	}
	public boolean isEmpty(){
		return (getDicomHeader().isEmpty());
	}
	
	public dicomHeader toDicomHeader(){
		// Hands out the result of clone() rather than the wrapped header itself.
		return (dicomHeader)getDicomHeader().clone();
	}
	protected String getTLVValueAsString(int tag){
		// Shared base of the typed readers below: a missing value gives null, and anything else
		// gives its toString().
		Object value = getDicomHeader().getTlvValue(tag);
		if (value == null)
			return null;
		else
			return value.toString();
	}
	/**
	 * Null or empty strings skip parsing and give null. A string such as "abc" is caught, logged
	 * and also gives null, so callers cannot tell a missing tag from a bad one. For example,
	 * "120.5" gives 120.5.
	 */
	protected Double getTLVValueAsDouble(int tag){
		String valueAsString = getTLVValueAsString(tag);
		Double result = null;
		if(valueAsString != null && !valueAsString.isEmpty()){
			try {
				result = Double.parseDouble(valueAsString);
			} catch (NumberFormatException nfe){
				System_Out_Display.addSaveMsg("DoseDicomHeader - getTLVDouble("+tag+") - could not convert to Double, returning:"+result);
			}
		}
		return result;
	}
	/**
	 * Float counterpart of getTLVValueAsDouble, with the same null handling for missing, empty or
	 * unparsable values.
	 */
	protected Float getTLVValueAsFloat(int tag){
		String valueAsString = getTLVValueAsString(tag);
		Float result = null;
		if(valueAsString != null && !valueAsString.isEmpty()){
			try {
				result = Float.parseFloat(valueAsString);
			} catch (NumberFormatException nfe){
				System_Out_Display.addSaveMsg("DoseDicomHeader.getTLVValueAsFloat("+tag+") - could not convert to Float, returning: "+result);
			}
		}
		return result;
	}
	/**
	 * Integer.parseInt rejects decimals, so a stored "3.0" is logged and gives null instead of 3.
	 */
	protected Integer getTLVValueAsInteger(int tag){
		String valueAsString = getTLVValueAsString(tag);
		Integer result = null;
		if(valueAsString != null && !valueAsString.isEmpty()){
			try {
				result = Integer.parseInt(valueAsString); 
			} catch (NumberFormatException nfe){
				System_Out_Display.addSaveMsg("DoseDicomHeader - getTLVInteger("+tag+") - could not convert to Integer, returning: "+result);
			}
		}
		return result;
	}
	/**
	 * Values outside -32768..32767 fail Short.parseShort and, like other bad input, give null
	 * after logging.
	 */
	protected Short getTLVValueAsShort(int tag){
		String valueAsString = getTLVValueAsString(tag);
		Short result = null;
		if(valueAsString != null && !valueAsString.isEmpty()){
			try {
				result = Short.parseShort(valueAsString); 
			} catch (NumberFormatException nfe){
				System_Out_Display.addSaveMsg("DoseDicomHeader - getTLVInteger("+tag+") - could not convert to Integer, returning: "+result);
			}
		}
		return result;
	}
	private void setDicomHeader(dicomHeader dicomHeader) {
		this.dicomHeader = dicomHeader;
	}
	private dicomHeader getDicomHeader() {
		return dicomHeader;
	}
	
	
}
