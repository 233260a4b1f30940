/*
 * Describes a database search: an ordered list of typed criteria, the kind of result wanted, an
 * answer cap, sorting, a search period, a report status, match-any or match-all, and group-by
 * criteria. The addCriteria overloads normalise some criterion values, such as star stripping for
 * type 14 and issuer prefixes for types 2 and 40, before storing them as TmRequestCriteria. There
 * are two stream forms. Default Java serialization goes through writeObject and readObject, which
 * delegate to the overridable writeObj and readObj. The nested TmRequestSerializer writes boxed
 * values framed by start and end TAGs and reads them back with TMSerialiser. The search period is
 * kept both as an object and as its int type id, and the setters keep the two in step.
 */
package lorratec.db;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.generic.searchperiod.SearchPeriod;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.generic.searchperiod.SearchPeriodType;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ConnectionInfo;
import lorratec.util.Condition;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

public class TmRequest implements java.io.Serializable{

	static final long serialVersionUID = 77777;
	
	
	/**
	 * Holds one of the RS_ constants; by default only document ids are requested.
	 */
	private int					mResultType = RS_DOC_ID_ONLY;
	
	/**
	 * Set to -1 by setLimitNumberOfAnswers(false); otherwise it is the answer cap.
	 */
	private int					mMaxNumberOfAnswers = 100;
	
	private boolean				mLimitNumberOfAnswers = true;
	
	private int					mSortCriterion = NO_SORT;
	
	private int					mSortDirection = DIR_ASCENDING;

	/**
	 * Int type id mirroring mSearchPeriod2; writeObj stores only this id, so readObj rebuilds the
	 * period from it with parameter 0.
	 */
	private int					mSearchPeriod = SearchPeriodFactory.ALL_TIMES.getType().getId();

	private SearchPeriod 		mSearchPeriod2 = SearchPeriodFactory.ALL_TIMES;

	private int 				mReportStatus = 0;
	
	/**
	 * Transient and not written by either stream form; readObj recreates it as an empty Vector.
	 */
	private transient Vector	mGroupByCriterias = null;
	
	/**
	 * Shared, not copied, by the copy constructor, and never serialized.
	 */
	transient ConnectionInfo connectionInfo = null;
	
	private boolean 			mMatchingAny = false; // default = false (match all)
	
	/**
	 * Carried over by the copy constructor, but it is not part of either stream form, equals or
	 * hashCode.
	 */
	private boolean 	hadUserCriteria = false;	
	
	/**
	 * Order matters: equals compares criteria by position, while getCriterion and
	 * optimiseSearchPeriod return the first match.
	 */
	private List<TmRequestCriteria> criteria = null;
	
	// Constants for class TmRequest
	public final static byte NO_SORT = 0;
	public final static byte SORT_DATE = 1;
	public final static byte SORT_NAME = 2;
	
	public final static byte SORT_EXAM_INDEX = 3;
	public final static byte SORT_MODALITY = 4;
	public final static byte SORT_PATIENT_NAME = 5;
	public final static byte SORT_PATIENT_BIRTH = 6;
	public final static byte SORT_PATIENT_ID = 7;
	public final static byte SORT_ORDERING_PHYSICIAN = 8;
	
	public final static byte DIR_ASCENDING = 0;
	public final static byte DIR_DESCENDING = 1;
	
	public final static byte RS_DOC_ID_ONLY = 0;
	public final static byte RS_DOC_HEADERS = 1;

	public final static byte RS_PATIENTS  = 4;
	
	public final static byte RS_EL_ID_ONLY  = 5;
	public final static byte RS_DOC_ID_AND_MODIF_DATE  = 6;
	


	/**
	 * Starts with empty lists so that addCriteria and addGroupByCriterion need no null checks.
	 */
	public TmRequest() {
		
		criteria = new ArrayList<TmRequestCriteria>();
		
		mGroupByCriterias = new Vector();
	}
	
	public TmRequest(TmRequest request)
	{
		// A null source yields a request with default settings.
		this();
		if (request==null)
			return;
		
		mResultType = request.getResultType();
		mMaxNumberOfAnswers = request.getMaxNumberOfAnswers();
		mLimitNumberOfAnswers = request.getLimitNumberOfAnswers();
		mSortCriterion = request.getSortCriterion();
		mSortDirection = request.getSortDirection();
		
		// The period object is shared; its int id is refreshed only when the period is non-null,
		// so a null period leaves the ALL_TIMES id in place.
		mSearchPeriod2 = request.getSearchPeriod();
		if(mSearchPeriod2 != null )
			mSearchPeriod = mSearchPeriod2.getType().getId();
		
		mReportStatus = request.getReportStatus();
		
		// Group-by entries are cloned shallowly, and only when the source list is non-empty;
		// otherwise the fresh empty Vector from this() is kept.
		if ((request.getGroupByCriterias() != null) && (!request.getGroupByCriterias().isEmpty()))
			mGroupByCriterias = (Vector)request.getGroupByCriterias().clone();
		
		if (request.connectionInfo!=null)
			connectionInfo = request.connectionInfo;
		
		mMatchingAny = request.isMatchingAny();
		
		hadUserCriteria = request.hadUserCriteria;
		
		//Adds in new array
		if(request.getNumberOfCriteria() > 0) {
			// Each criterion is deep-copied and added without normalisation, so issuer prefixes
			// and star stripping are not applied twice.
			for(TmRequestCriteria criterion:request.getCriterias())
				addCriteria( new TmRequestCriteria(criterion));
		}
	}
	
	/**
	 * Adds a criteria to the request
	 * @return true if correctly added
	 */
	public boolean addCriteria(int type, boolean phonetic, String crit1, String crit2, String crit3) 
	{
		return addCriteria(type, phonetic, crit1, crit2, crit3, false);
	}
	
	/**
	 * Adds a criteria to the request
	 * @param useSecondaryIssuer  if true and type is 40, then
	 *          use the getSecondaryIssuer rather than Global issuer 
	 * @return true if correctly added
	 */
	public boolean addCriteria(int type, boolean phonetic, String crit1, String crit2, String crit3, boolean useSecondaryIssuer)
	{
		// Passes false as reverseTest, so criteria added through this overload are never negated.
		return addCriteria(type, phonetic, crit1, crit2, crit3, false, useSecondaryIssuer);
	}
	
	/**
	 * Adds a criteria to the request
	 * @param reverseTest if true, then not(criteria)
	 * @param useSecondaryIssuer  if true and type is 40, then
	 *          use the getSecondaryIssuer rather than Global issuer 
	 * @return true if correctly added
	 */
	public boolean addCriteria(int type, boolean phonetic, String crit1, String crit2, String crit3, boolean reverseTest, boolean useSecondaryIssuer)
	{
		// removes first and last '*'
		if (type == 14 && crit2 != null) {
			// Strips only one star from each end, so "*abc*" becomes "abc" and "**abc" becomes
			// "*abc".
			if (crit2.startsWith("*")) {
				crit2 = crit2.substring(1);
			}
			if (crit2.endsWith("*")) {
				crit2 = crit2.substring(0, crit2.length()-1);
			}
		}
		
		// The definition is looked up for every type, because its phonetic flag is combined with
		// the caller's flag when the criterion is built.
		SearchCriteriaDefinition typeDefinition = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(type);
		
		// identifier criteria get an issuer prefix
		if (type == 2){
			// Patient identifiers without an explicit issuer get the local issuer.
			crit2 = parseIdentifierWithIssuer(crit2, IssuerManager.getInstance().getLocal());
		}else if (type == 40) {
			// For type 40 with useSecondaryIssuer set, the secondary issuer is used, or the global
			// issuer when no secondary one exists. Otherwise the other-patient-id issuer is used,
			// unless such ids are rejected, in which case the global issuer is used.
			Issuer defaultIssuer;
			if(useSecondaryIssuer) {
				defaultIssuer =  IssuerManager.getSecondaryIssuer();
				if(defaultIssuer == null)
					defaultIssuer = IssuerManager.getInstance().getGlobal();
			} else {
				if (!IssuerManager.getInstance().isRejectOtherPatientId())
					defaultIssuer = IssuerManager.getInstance().getOtherPatientIdIssuer();
				else //only allowed to use Global Issuer  
					defaultIssuer = IssuerManager.getInstance().getGlobal();
			}
			crit2 = parseIdentifierWithIssuer(crit2, defaultIssuer);
		}
		
		// The search is phonetic only when both the caller and the type definition allow it.
		// Criteria are always appended, so the method always returns true.
		criteria.add(new TmRequestCriteria(type,  phonetic & typeDefinition.isPhonetic(), crit1, crit2, crit3, reverseTest));
		return true;
	}

	/**
	 * Splits on "::". Exactly two parts means "display name::value": for "HOSP::123", a known HOSP
	 * is replaced by its oid and an unknown one is left as is. Any other count gets the default
	 * issuer's oid prepended, so "123" becomes "<oid>::123", and so does "a::b::c". "abc::" splits
	 * to a single part because split drops trailing empties, so it also gets a prefix. With a null
	 * default, the value is returned unchanged.
	 */
	private static String parseIdentifierWithIssuer(String crit, Issuer defaultIssuer) {
		String[] split = crit.split("::");
		if (split.length != 2) {
			if (defaultIssuer != null) {
				crit = defaultIssuer.oid + "::" + crit;
			}
			return crit;
		}
		String issuerValue = split[0];
		Issuer issuer = IssuerManager.getInstance().findIssuerFromDisplayName(issuerValue);
		if (issuer != null) {
			split[0] = issuer.oid; 
			crit =  String.join("::",split );
		}
		return crit;
	}
	

	/**
	 * Appends as given, with no star stripping or issuer handling.
	 */
	public void addCriteria(TmRequestCriteria criteria) {
		this.criteria.add(criteria);
	}
	
	/**
	 * Returns the live list, so changes made through it alter this request.
	 */
	public List<TmRequestCriteria> getCriterias()
	{
		return this.criteria;
	}

	public void setMaxNumberOfAnswers(int in_maxNumberOfAnswers)
	{
		mMaxNumberOfAnswers = in_maxNumberOfAnswers;
	}

	public int getReportStatus()
	{
		return mReportStatus;
	}

	public void setReportStatus(int reportStatus)
	{
		mReportStatus = reportStatus;
	}
	
	public int getMaxNumberOfAnswers()
	{
		return mMaxNumberOfAnswers;
	}

	public void setLimitNumberOfAnswers(boolean in_limitNumberOfAnswers)
	{
		mLimitNumberOfAnswers = in_limitNumberOfAnswers;
		// Turning the limit back on later does not restore the previous maximum, which stays -1
		// until setMaxNumberOfAnswers is called.
		if(!mLimitNumberOfAnswers)
			mMaxNumberOfAnswers = -1;
	}

	public boolean getLimitNumberOfAnswers()
	{
		return mLimitNumberOfAnswers;
	}

	public void setSortCriterion(int in_sortCriterion)
	{
		mSortCriterion = in_sortCriterion;
	}

	public int getSortCriterion()
	{
		return mSortCriterion;
	}

	public void setSortDirection(int in_sortDirection)
	{
		mSortDirection = in_sortDirection;
	}

	public int getSortDirection()
	{
		return mSortDirection;
	}

	public int getResultType()
	{
		return mResultType;
	}
	
	public void setResultType(int resultType)
	{
		mResultType = resultType;
	}
	
	public void setSearchPeriod(SearchPeriod s) {
		// s must be non-null, because its type is read at once to update the int id.
		mSearchPeriod2 = s;
		mSearchPeriod = mSearchPeriod2.getType().getId();
	}
	
	public SearchPeriod getSearchPeriod(){
		return mSearchPeriod2;
	}
	
	public void setMatchingAny(boolean any) {
		mMatchingAny = any;
	}
	
	public boolean isMatchingAny() {
		return mMatchingAny;
	}

	public String toString()
	{
		StringBuilder buf = new StringBuilder("TmRequest = [")
		.append(mSearchPeriod2)
		.append(", limit number of answers = ").append(mLimitNumberOfAnswers)
		.append(", max number of answers = ").append(mMaxNumberOfAnswers)
		.append(", sort criterion = ").append(mSortCriterion)
		.append(", sort direction = ").append(mSortDirection);
		if (mMatchingAny)
			buf.append(", matching any");
		else
			buf.append(", matching all");
		buf.append(", report status = ").append(mReportStatus);
		
		if(this.criteria != null) {
			for(int i = 0 ; i < this.criteria.size() ; i++) {
				TmRequestCriteria		current_criterion = this.criteria.get(i);
				
				buf.append(", criterion ").append(i).append(" = [");
				// Shows the dictionary's default parameter name when there is one, otherwise the
				// numeric type; negated criteria are printed as -(value).
				SearchCriteriaDefinition def = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(current_criterion.getType());
				if(def != null && def.getDefaultParameterName() != null)
					buf.append(def.getDefaultParameterName()).append(", ");
				else
					buf.append(current_criterion.getType()).append(", ");

				if(current_criterion.isPhonetic())
					buf.append("phonetic search");
				else
					buf.append("literal search");
				
				buf.append(", ").append(current_criterion.getCriteria1()).append(", ");
				
				if(current_criterion.isReverseTest())
					buf.append("-(").append(current_criterion.getCriteria2()).append(")");
				else 
					buf.append(current_criterion.getCriteria2());
				buf.append(", ").append(current_criterion.getCriteria3()).append("]");
			}
		}

		buf.append(", group by = ");
		if (mGroupByCriterias != null)
		{
			for (int i=0; i<mGroupByCriterias.size(); i++)
			{
				// Entries are appended with no separator, so group-by values 3 and 5 print as
				// "35".
				buf.append(mGroupByCriterias.elementAt(i));
			}
		}
		return (buf.toString());
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObj(out);
	}
	
	// protected so that it can be overridden by subclasses
	protected void writeObj(ObjectOutputStream out) throws IOException {
		// Field order here is the stream format and must match readObj: result type, criteria
		// count as a boxed Integer, each criterion, period type id (ALL_TIMES when null), limit
		// flag, max, sort criterion, sort direction, match-any and report status. The period
		// parameter, group-by list, connection info and hadUserCriteria are not written.
		out.writeInt(mResultType);
		out.writeObject(criteria.size());
		for (int i=0; i < criteria.size(); i++)
		{
			criteria.get(i).writeObject(out);
		}
		out.writeInt(mSearchPeriod2 != null? mSearchPeriod2.getType().getId():SearchPeriodType.ALL_TIMES.getId());
		out.writeBoolean(mLimitNumberOfAnswers);
		out.writeInt(mMaxNumberOfAnswers);
		out.writeInt(mSortCriterion);
		out.writeInt(mSortDirection);
		out.writeBoolean(mMatchingAny);
		out.writeInt(mReportStatus);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObj(in);
	}
		
	// protected so that it can be overridden by subclasses
	protected void readObj(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Transient fields are not restored by default serialization, so the group-by list is
		// rebuilt empty and connectionInfo stays null.
		mGroupByCriterias = new Vector();
		mResultType = in.readInt();
		
		// The count was written with writeObject, so it is read back as an object, not with
		// readInt.
		int size = (Integer)in.readObject();
		criteria = new ArrayList<TmRequestCriteria>();
		for (int i=0; i < size; i++)
		{
			criteria.add(new TmRequestCriteria(in));
		}
		mSearchPeriod = in.readInt();
		mLimitNumberOfAnswers = in.readBoolean();
		mMaxNumberOfAnswers = in.readInt();
		mSortCriterion = in.readInt();
		mSortDirection = in.readInt();
		mMatchingAny = in.readBoolean();
		mReportStatus = in.readInt();
		
		// Only the type id was stored, so the period is rebuilt with parameter 0.
		mSearchPeriod2 = SearchPeriodFactory.getSearchPeriodFromType(mSearchPeriod, 0);
	}
	
	/**
	 * Two requests are equal when their settings, criteria and group-by criteria match
	 */
	public boolean equals(Object o){
		if (o==null) return false;
		if (!(o instanceof TmRequest)) return false;
		TmRequest r2 = (TmRequest)o;
		
		if (mResultType != r2.getResultType()) return false;
		if (mSearchPeriod2 != r2.getSearchPeriod()) return false;
		if (mReportStatus != r2.mReportStatus) return false;
		if (mLimitNumberOfAnswers != r2.getLimitNumberOfAnswers()) return false;
		if (mMaxNumberOfAnswers != r2.getMaxNumberOfAnswers()) return false;
		if (mSortCriterion != r2.getSortCriterion()) return false;
		if (mSortDirection != r2.getSortDirection()) return false;
		if (mMatchingAny != r2.isMatchingAny()) return false;
		
		if((criteria == null && r2.criteria != null) || (criteria != null && r2.criteria == null) ||
				(criteria != null && r2.criteria != null && criteria.size() != r2.criteria.size())) return false;
		
		for (int i=0; i< criteria.size(); i++) {
			TmRequestCriteria c1 = criteria.get(i);
			TmRequestCriteria c2 = r2.criteria.get(i);
			if(!c1.equals(c2)) return false;
		}

		// Group-by criteria must match in both size and order; connectionInfo and hadUserCriteria
		// play no part in equality.
		if ((mGroupByCriterias.size() != r2.mGroupByCriterias.size())) return false;
		
		for (int i=0; i< mGroupByCriterias.size(); i++) 
			if (!r2.mGroupByCriterias.elementAt(i).equals(mGroupByCriterias.elementAt(i))) return false;
		
		return true;	
	}
	/**
	 * To respect equals function
	 */
	public int hashCode(){
		// Uses the same scalar fields as equals, plus the criteria count; the group-by list is
		// left out.
		HashCodeBuilder builder = new HashCodeBuilder(17, 37)
        .append(mResultType)
        .append(mSearchPeriod2)
        .append(mReportStatus)
        .append(mLimitNumberOfAnswers)
        .append(mMaxNumberOfAnswers)
        .append(mSortCriterion)
        .append(mSortDirection)
        .append(mMatchingAny);
		 if (criteria != null) {
			 builder.append(criteria.size());
			 for(TmRequestCriteria crit:criteria) {
				builder.append(criteria.hashCode());
			 }
		 }
		 return builder.toHashCode();
	}
	

	/**
	 * Optimize the search period according to the first criterion of type 4
	 */
	public void optimiseSearchPeriod()
	{
		// Only the first type-4 criterion counts; later ones are ignored. With none, the period
		// stays unchanged.
		int index = -1;
		
		for(int i = 0 ; i< criteria.size() ; i++) {
			TmRequestCriteria c = criteria.get(i);
			
			if(c.getType() == 4){
				index = i;
				break;
			}
		}
		
		if(index != -1){
			TmRequestCriteria dateCriteria = criteria.get(index);
			
			// The criterion's first and second values are passed to the factory, which picks the
			// smallest search period covering them.
			setSearchPeriod(SearchPeriodFactory.getMinSearchPeriodForDates(dateCriteria.getCriteria1(), dateCriteria.getCriteria2()));
		}
		
	}

	
	public boolean hadUserCriteria() {      
	    return hadUserCriteria;
	}
	public void setHadUserCriteria(boolean hadUserCriteria) {      
	    this.hadUserCriteria = hadUserCriteria;
	}
	
	public void addGroupByCriterion(int criterion)
	{
		// The int is autoboxed to Integer, which is what equals and toString then work with.
		mGroupByCriterias.addElement(criterion);
	}
	
	public Vector getGroupByCriterias()
	{
		return mGroupByCriterias;
	}
	
	public int getNumberOfCriteria()
	{
		if (criteria == null) 
			return 0;
		
		return criteria.size();
	}
	
	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	

	/**
	 * Sets absolute limit on number of elements returned by database
	 * @param in_maxNumberOfAnswers: absolute limit; if not positive, the configured default is used
	 */
	public void forceAbsoluteLimitToTheNumberOfAnswers(int in_maxNumberOfAnswers)
	{
		// A non-positive argument falls back to the property "absoluteMaxNumberOfDBAnswers",
		// default 10000. With that cap, an unlimited request (max -1) becomes limited to 10000, a
		// max of 20000 drops to 10000, and a max of 100 is left as is; an existing smaller cap is
		// never raised.
		if (in_maxNumberOfAnswers <= 0) 
			in_maxNumberOfAnswers = thisLorratecApplication.getIntProperty("absoluteMaxNumberOfDBAnswers", 10000);
		if (!getLimitNumberOfAnswers() || 
				(getLimitNumberOfAnswers() && 
						(getMaxNumberOfAnswers() > in_maxNumberOfAnswers)))
		{
			setLimitNumberOfAnswers(true);
			setMaxNumberOfAnswers(in_maxNumberOfAnswers);
		}
	}

	/**
	 * Remove the criteria of type "type" from the request
	 */
	public void removeCriteriaOfType(final int type) {
		// Removes, in place, every criterion whose type equals the argument.
		VectorUtilities.removeIf(criteria, new Condition<TmRequestCriteria>(){

			@Override
			public boolean test(TmRequestCriteria value) {
				return value.getType() == type;
			}});
	}

	
	/**
	 * Wraps a request for the tagged stream form. Unlike writeObj, it also stores the period
	 * parameter, and each criterion is written through its own serializer.
	 */
	public static class TmRequestSerializer implements Serializable {
		private static final long	serialVersionUID	= -4144536568678773585L;
		
		static  final String serialTagName = TmRequestSerializer.class.getName();
		
		private TmRequest request;
		
		public TmRequestSerializer(TmRequest tmRequest) {
			this.request = tmRequest;
		}
		
		private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
			out.writeObject(new TMSerialiser.TAG("s"+serialTagName));

			// Every value is written as a boxed object between the start and end TAGs, in the
			// exact order that readObject reads them back.
			out.writeObject(this.request.getResultType());	
			List<TmRequestCriteria> criteria = this.request.getCriterias();
			out.writeObject(criteria.size());
			for(TmRequestCriteria aCriteria: criteria) {
				out.writeObject(aCriteria.getSerializer());
			}
			out.writeObject(this.request.getSearchPeriod() != null? this.request.getSearchPeriod().getType().getId():SearchPeriodType.ALL_TIMES.getId());
			out.writeObject(this.request.getLimitNumberOfAnswers());
			out.writeObject(this.request.getMaxNumberOfAnswers());
			out.writeObject(this.request.getSortCriterion());
			out.writeObject(this.request.getSortDirection());
			out.writeObject(this.request.isMatchingAny());
			out.writeObject(this.request.getReportStatus());
			// The period parameter is written last, after the report status, and read back at that
			// same position.
			out.writeObject(this.request.getSearchPeriod() != null? this.request.getSearchPeriod().getParameter():0);
			out.writeObject(new TMSerialiser.TAG("e"+serialTagName));
		}
		
		/**
		 * Seeks to the start TAG, then reads each value in write order. A missing tag or truncated
		 * stream becomes a ClassNotFoundException. An EndTAGException is swallowed, leaving any
		 * fields already read in place. Any other Throwable is logged through System_Out_Display
		 * and not rethrown.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException  {	
			this.request = new TmRequest();
			try {
				TMSerialiser.seek(in, "s"+serialTagName);
				
				String serialTag = "e"+serialTagName;

				this.request.setResultType((int)TMSerialiser.getNextObject(in,serialTag));	
				int size = (int)TMSerialiser.getNextObject(in,serialTag);
				this.request.criteria.clear();
				for (int i=0; i < size;  i++)
				{
					TmRequestCriteria.TmRequestCriteriaSerializer nextObject = (TmRequestCriteria.TmRequestCriteriaSerializer) TMSerialiser.getNextObject(in,serialTag);	
					// Each criterion comes from its own serializer and is added without
					// normalisation.
					this.request.addCriteria(nextObject.getCriteria());
				}
				
				int searchPeriodTypeId = (int)TMSerialiser.getNextObject(in,serialTag);	
				// The period is first set with parameter 0, then replaced once the parameter is
				// read below.
				this.request.setSearchPeriod(SearchPeriodFactory.getSearchPeriodFromType(searchPeriodTypeId, 0));
				// Assigned directly rather than through the setters, so the stored maximum is kept
				// even when the limit flag is false.
				this.request.mLimitNumberOfAnswers = (boolean)TMSerialiser.getNextObject(in,serialTag);
				this.request.mMaxNumberOfAnswers = (int)TMSerialiser.getNextObject(in,serialTag);
				this.request.mSortCriterion =(int) TMSerialiser.getNextObject(in,serialTag);
				this.request.mSortDirection = (int) TMSerialiser.getNextObject(in,serialTag);
				this.request.mMatchingAny = (boolean)TMSerialiser.getNextObject(in,serialTag);
				this.request.mReportStatus  = (int) TMSerialiser.getNextObject(in,serialTag);

				int searchPeriodParam = (int) TMSerialiser.getNextObject(in,serialTag);

				this.request.setSearchPeriod(SearchPeriodFactory.getSearchPeriodFromType(searchPeriodTypeId, searchPeriodParam));

				// Moves past the end TAG so that the stream is positioned after this object.
				TMSerialiser.seek(in,serialTag);

			} catch (EOFException | OptionalDataException eof) {
				throw new ClassNotFoundException("TAG ["+serialTagName+"] not found in input stream");
			} catch (TMSerialiser.EndTAGException e) {
			} catch(Throwable t) {
				System_Out_Display.addSaveError(t,"In "+serialTagName);
			}
		}	
		
		public TmRequest getRequest() {
			return this.request;
		}
	}

	/**
	 * Returns the tagged form, which keeps the period parameter that default serialization drops.
	 */
	public Serializable getSerializer() {
		return new TmRequestSerializer(this);
	}

	/**
	 * Test if this request is serializable or not.
	 * A request is not serializable when at least one of its criteria
	 * has type 52, 53 or 54.
	 * @return true if the request may be serialized
	 */
	public boolean isSerializable() {
		for(Object o:getCriterias()) {
			TmRequestCriteria crit = (TmRequestCriteria)o;
			// Criteria of type 52, 53 or 54 make the request unserializable; a request with no
			// criteria counts as serializable.
			if(crit.getType() == 52
					|| crit.getType() == 53
					|| crit.getType() == 54){
				return false;
			}
		}
		return true;
	}

	/**
	 * Finds a criterion by its definition
	 * @param studyPointXX
	 * @return null if not exist
	 */
	TmRequestCriteria getCriterion(String studyPointXX) {
		// Null or empty input returns null.
		if(studyPointXX == null || studyPointXX.isEmpty())
			return null;
		// Only the final '*' is removed before prefix matching, so "AB*" matches names starting
		// with "AB", while "AB**" matches names starting with the literal "AB*". Matching uses
		// each definition's default parameter name, and the first match in list order wins.
		if(studyPointXX.endsWith("*")) {//can be nnnn** or just nnnn*
			String studyPointYY= studyPointXX.substring(0, studyPointXX.length()-1);
			for(TmRequestCriteria criterion: this.criteria) {
				if(criterion.getTypeDefinition().getDefaultParameterName().
					startsWith(studyPointYY))
					return criterion;
			}
		} else {
			for(TmRequestCriteria criterion: this.criteria) {
				if(criterion.getTypeDefinition().getDefaultParameterName().
					equals(studyPointXX))
					return criterion;
			}
		}
		return null;
	}

}
