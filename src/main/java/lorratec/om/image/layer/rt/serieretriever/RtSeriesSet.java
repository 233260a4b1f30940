/*
 * Groups the plan, dose, struct and base-series documents of one RT set, each reference null until
 * it is set. The copy constructor copies the four references, so both sets share the same DocMM
 * objects. isAllDocFound and getRtDocList each use only part of the four, and toString reports all
 * of them.
 */
package lorratec.om.image.layer.rt.serieretriever;

import java.util.ArrayList;
import java.util.List;

import lorratec.db.DocMM;

public class RtSeriesSet {

	private DocMM planDoc;
	private DocMM doseDoc;
	private DocMM structDoc;
	private DocMM baseSeriesDoc;
		
	public RtSeriesSet() {
	}
	
	public RtSeriesSet(RtSeriesSet rtSetSource) {
		planDoc = rtSetSource.planDoc;
		doseDoc = rtSetSource.doseDoc;
		structDoc = rtSetSource.structDoc;
		baseSeriesDoc = rtSetSource.baseSeriesDoc;
	}

	protected DocMM getPlanDoc() {
		return planDoc;
	}
	protected void setPlanDoc(DocMM planDoc) {
		this.planDoc = planDoc;
	}

	protected DocMM getDoseDoc() {
		return doseDoc;
	}
	protected void setDoseDoc(DocMM doseDoc) {
		this.doseDoc = doseDoc;
	}
	
	protected DocMM getStructDoc() {
		return structDoc;
	}
	protected void setStructDoc(DocMM structDoc) {
		this.structDoc = structDoc;
	}
	
	protected DocMM getBaseSeriesDoc() {
		return baseSeriesDoc;
	}
	protected void setBaseSeriesDoc(DocMM serieDoc) {
		this.baseSeriesDoc = serieDoc;
	}
	
	protected boolean isBaseSeriesDocSet() {
		return baseSeriesDoc != null;
	}
	
	protected boolean isStructDocSet() {
		return structDoc != null;
	}
	
	protected boolean isDoseDocSet() {
		return doseDoc != null;
	}
	
	protected boolean isPlanDocSet() {
		return planDoc != null;
	}
	
	/**
	 * The plan is not required here; dose, struct and base series must all be set.
	 */
	protected boolean isAllDocFound() {
	   return isDoseDocSet()
       && isStructDocSet()
       && isBaseSeriesDocSet();
	}
	
	/**
	 * Collects the documents in the order dose, plan, struct and skips any that are null; the base
	 * series is never included.
	 */
	public List<DocMM> getRtDocList() {
	  List<DocMM> result = new ArrayList<>();
	  if ( isDoseDocSet() )
	    result.add( getDoseDoc() );
    if ( isPlanDocSet() )
      result.add( getPlanDoc() );
    if ( isStructDocSet() )
      result.add( getStructDoc() );
    
	  return result;
	}
	
	/**
	 * Writes four lines, with "<not set>" for each missing document; the series line also shows
	 * the modality from getModalityOfFirstElement.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( "RTPLAN   : ");
		sb.append( isPlanDocSet()   ? getPlanDoc().getId() : "<not set>" );
		sb.append( "\n" );
		sb.append( "RTSTRUCT : ");
		sb.append( isStructDocSet() ? getStructDoc().getId() : "<not set>" );
		sb.append( "\n" );
		sb.append( "RTDOSE   : ");
		sb.append( isDoseDocSet()   ? getDoseDoc().getId() : "<not set>" );
		sb.append( "\n" );
		sb.append( "Series   : ");
		if ( isBaseSeriesDocSet() ) {
			sb.append( getBaseSeriesDoc().getId() );
			sb.append(" (");
			sb.append( getBaseSeriesDoc().getModalityOfFirstElement() );
			sb.append(")");
		} else
			sb.append( "<not set>" );
		return sb.toString();
	}

}
