/*
 * Narrows lists of DocMM documents by testing each document's element headers against Archivable
 * criteria, where isToBeArchived decides a match. Each filter keeps a document as soon as one of
 * its elements passes, so a document with no elements is always dropped. Elements whose status
 * contains "[DUMMY]" in any letter case count as excluded, as not concerned by a sub-action and as
 * not openable automatically. An exception from a criterion is logged and resolved toward
 * exclusion, toward concern by the sub-action, or toward allowing automatic opening, depending on
 * the check.
 */
package lorratec.om.hangingprotocol.utils;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.util.Archivable;

public final class HangingProtocolFilter {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final String IMPOSSIBLE_TO_TEST_MESSAGE = "Impossible to test [";
    
    private HangingProtocolFilter() {
        
    }
	
	/**
	 * A null input list gives an empty result. A null protocol, or one without do-not-preview
	 * criteria, keeps every document that has at least one element.
	 */
	public static List<DocMM> excludeDocuments(final HangingProtocolData hangingProtocol, final List<DocMM> inputDocMMs) {
		List<DocMM> docMMs = new ArrayList<DocMM>();
		Collection<String> excludedDocIds = new ArrayList<String>();
        
        if (inputDocMMs != null) {
            for (DocMM doc : inputDocMMs) {
                for (basicElHeader bel : doc.getElementsVector()) {
                    if (!HangingProtocolFilter.mustThisSeriesBeExcludedByHP(hangingProtocol, bel)) {
                        docMMs.add(doc);
                        break;
                    } else {
                    	// An id is recorded for each excluded element before a passing one is
                    	// found. The logged list can therefore repeat an id, or name a document
                    	// that a later element keeps.
                    	excludedDocIds.add(doc.getId());
                    }
                }
            }
        }
        
	    if(!excludedDocIds.isEmpty() && LOGGER.isDebugEnabled()) {
	        LOGGER.debug("HP conditions exclude doc(s) "+excludedDocIds);    
	    }
	    
        return docMMs;
	}
	
	/**
	 * The input list must not be null. The result keeps documents with at least one element not
	 * concerned by the sub-action, so a null criterion keeps every document that has elements.
	 */
	public static List<DocMM> excludeSubActionDocuments(final Archivable subActionCriterion, final List<DocMM> inputDocMMs) {
		List<DocMM> docMMs = new ArrayList<DocMM>();
		
		for (DocMM doc : inputDocMMs) {
		    for (basicElHeader bel : doc.getElementsVector()) {
		        if (!HangingProtocolFilter.isDocConcernedBySubAction(subActionCriterion,bel)) {
		            docMMs.add(doc);
		            break;
		        }
		    }
		}
	    
		return docMMs;
	}
	
	/**
	 * A null criterion keeps every document with elements. Otherwise a document survives if any
	 * element may be opened automatically.
	 */
	public static List<DocMM> excludeDoNotOpenDocuments(final Archivable doNotOpenCriteria, final List<DocMM> inputDocMMs) {
		List<DocMM> docMMs = new ArrayList<DocMM>();
		
		for (DocMM doc : inputDocMMs) {
		    for (basicElHeader bel : doc.getElementsVector()) {
		        if (HangingProtocolFilter.checkIfMayOpenAutomaticallySeries(doNotOpenCriteria,bel)) {
		            docMMs.add(doc);
		            break;
		        }
		    }
		}
	    
		return docMMs;
	}
	
	/**
	 * Opening is allowed only when the element does not match the do-not-open criterion. A failing
	 * test falls back to allowing it.
	 */
	public static boolean checkIfMayOpenAutomaticallySeries(final Archivable doNotOpenCriteria, final basicElHeader bel){
	    if (doNotOpenCriteria == null) {
	        return true;
	    }
	    
	    if (StringUtils.isNotEmpty(bel.getStatus()) && bel.getStatus().toUpperCase().contains("[DUMMY]")) {
            return false;
        }
        
        try {
            return !doNotOpenCriteria.isToBeArchived(bel);
        } catch(Exception e) {
            LOGGER.error(IMPOSSIBLE_TO_TEST_MESSAGE+bel+"] while checking if series may be opened automatically", e);
            return true;
        }
	}
	
	/**
	 * A null criterion concerns nothing. A failing test counts the element as concerned.
	 */
	private static boolean isDocConcernedBySubAction(final Archivable subActionCriterion, final basicElHeader bel) {
	    if (subActionCriterion == null) {
	        return false;
	    }
	    
	    if (StringUtils.isNotEmpty(bel.getStatus()) && bel.getStatus().toUpperCase().contains("[DUMMY]")) {
	        return false;
	    }
	    
	    try {
            return subActionCriterion.isToBeArchived(bel);
        } catch(Exception e) {
            LOGGER.error(IMPOSSIBLE_TO_TEST_MESSAGE+bel+"] while checking if doc is concerned by subaction", e);
            return true;
        }
	}
	
	/**
	 * Both the protocol and its criteria must be present for anything to be excluded. A failing
	 * test excludes the series.
	 */
	private static boolean mustThisSeriesBeExcludedByHP(final HangingProtocolData hangingProtocol, final basicElHeader bel) {
	    if (hangingProtocol != null && hangingProtocol.getDoNotPreviewCriteria() != null) {
	        if (StringUtils.isNotEmpty(bel.getStatus()) && bel.getStatus().toUpperCase().contains("[DUMMY]")) {
	            return true;
            }
	        try {
	            return hangingProtocol.getDoNotPreviewCriteria().isToBeArchived(bel);
	        } catch(Exception e) {
	            LOGGER.error(IMPOSSIBLE_TO_TEST_MESSAGE+bel+"] while checking if series must be excluded", e);
	            return true;
	        }
	    }
        
        return false;
    }
	
	/**
	 * This is the complement of excludeSubActionDocuments per element, not per document. A
	 * document with both concerned and unconcerned elements appears in both results.
	 */
	public static List<DocMM> extractSubActionDocuments(final Archivable subActionCriterion, final List<DocMM> inputDocMMs) {
		List<DocMM> docMMs = new ArrayList<DocMM>();
		
		for (DocMM doc : inputDocMMs) 
			for (basicElHeader bel : doc.getElementsVector()) {
				if (HangingProtocolFilter.isDocConcernedBySubAction(subActionCriterion,bel)){
					docMMs.add(doc);
					break;
				}
			}
		
		return docMMs;
	}
	

}
