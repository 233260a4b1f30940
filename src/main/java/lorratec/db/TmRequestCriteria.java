package lorratec.db;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.InvalidPropertiesFormatException;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.util.System_Out_Display;

/**
 * Simple search criterion. Serves as a low category criterion to build search queries
 * @see lorratec.generic.SearchCriteriaDictionary
 */
public class TmRequestCriteria implements Serializable {
	private static final long serialVersionUID = 296468756737551188L;

	private int type = -1;
	private boolean phonetic = false;
	private boolean reverseTest = false;
	private String criteria1 = null;
	private String criteria2 = null;
	private String criteria3 = null;

	/**
	 * Constructor with all fields used, including the reverse test
	 * @param type
	 * @param phonetic
	 * @param criteria1
	 * @param criteria2
	 * @param criteria3
	 * @param reverseTest
	 */
	public TmRequestCriteria(int type, boolean phonetic, String criteria1, String criteria2, String criteria3, boolean reverseTest) {
		this.type=type;
		this.phonetic=phonetic;
		this.criteria1=criteria1;
		this.criteria2=criteria2;
		this.criteria3=criteria3;
		this.reverseTest = reverseTest;
	}

	/**
	 * Constructor for most common criterion building 
	 * @param type
	 * @param phonetic
	 * @param criteria1
	 * @param criteria2
	 * @param criteria3
	 */
	public TmRequestCriteria(int type, boolean phonetic, String criteria1, String criteria2, String criteria3) {
		this(type, phonetic, criteria1, criteria2, criteria3, false);
	}

	/**
	 * Copy constructor 
	 * @param criterion
	 */
	public TmRequestCriteria(TmRequestCriteria criterion) {
		this.type=criterion.getType();
		this.phonetic=criterion.isPhonetic();
		this.reverseTest = criterion.isReverseTest();
		
		this.criteria1=criterion.getCriteria1();
		this.criteria2=criterion.getCriteria2();
		this.criteria3=criterion.getCriteria3();
	}

	/**
	 * Unserializer constructor reading the plain criterion fields 
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public TmRequestCriteria(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super();
		// Reads in the order writeObject writes: type, phonetic, criteria1, criteria2, criteria3.
		// Any reverse test comes back only as the "!" prefix in criteria2.
		this.type=(Integer)in.readObject();
		this.phonetic=(Boolean)in.readObject();
		this.criteria1=(String)in.readObject();
		this.criteria2=(String)in.readObject();
		this.criteria3=(String)in.readObject();
		this.reverseTest = false;
	}

	/**
	 * Empty constructor
	 */
	private TmRequestCriteria() {
		super();
	}

	/**
	 * Property file value  constructor 
	 * @see #toString
	 * @param propertyValue properties value   study.xxx,'value'  or  study.xxx,!'value' 
	 * @throws java.util.InvalidPropertiesFormatException
	 */
	public TmRequestCriteria(String propertyValue) throws java.util.InvalidPropertiesFormatException {
		super();
		if (propertyValue==null || propertyValue.isEmpty()) {
			throw new InvalidPropertiesFormatException("TmRequestCriteria(property): value must be defined");
		}
		// Exactly one comma is accepted, so a value that itself contains a comma is rejected
		// rather than cut short.
		String []splitted = propertyValue.split(",");
		if (splitted == null || splitted.length != 2)
			throw new InvalidPropertiesFormatException("TmRequestCriteria(property): value must be    study.xxx,'value'  or study.xxx,!'value'");
		SearchCriteriaDefinition criteriaDefinition = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(splitted[0].trim());
		// An id of 0 is treated the same as an unknown name; both fail.
		if (criteriaDefinition  == null || criteriaDefinition.getId()==0) {
			throw new InvalidPropertiesFormatException("TmRequestCriteria(property): invalid property ["+splitted[0]);
		}
		String value = splitted[1].trim();
		this.reverseTest = false;
		// The "!" is read before the quotes are stripped, so the form is study.xxx,!'value'; a "!"
		// inside the quotes stays part of the value.
		if (value.startsWith("!")) {
			this.reverseTest = true;
			value=value.substring(1);
		}
		// Quotes are removed only when the same kind opens and closes the value; one unmatched
		// quote is kept as text.
		if ((value.startsWith("'") && value.endsWith("'")) || (value.startsWith("\"") && value.endsWith("\""))) {
			value=value.substring(1, value.length()-1);
		}

		this.type=criteriaDefinition.getId();
		this.criteria3=null;
		this.criteria1=null;
		// A property always gives an equality criterion: the value goes to criteria2, with no
		// range bounds and no phonetic search.
		this.criteria2=value;
		this.phonetic = false;
	}
	
	
	/**
	 * @return Returns the criteria1.
	 */
	public String getCriteria1() {
		return criteria1;
	}
	
	/**
	 * @return Returns the criteria2.
	 */
	public String getCriteria2() {
		// The reverse marker may be stored inside criteria2 as "!", "%!" or "*!"; it is hidden
		// here so callers get the plain value, e.g. "%!abc" gives "%abc".
		if (this.criteria2!=null) {
			if (this.criteria2.startsWith("!")) return this.criteria2.substring(1);
			if (this.criteria2.startsWith("%!")) return "%"+this.criteria2.substring(2);
			if (this.criteria2.startsWith("*!")) return "*"+this.criteria2.substring(2);
		}
		return criteria2;
	}

	
	/** 
	 * Sets criteria2
	 * @param criteria2
	 */
	public void setCriteria2(String criteria2) {
		this.criteria2 = criteria2;
	}

	/**
	 * @return Returns the criteria3.
	 */
	public String getCriteria3() {
		return criteria3;
	}
	
	/**
	 * Sets the lower bound of a range criterion
	 * @param value
	 */
	public void addCriteria1(String value) { criteria1 = value; }

	/**
	 * Adds the equal criteria
	 * @param value
	 */
	public void addCriteria2(String value) { criteria2 = value; }

	/**
	 * Sets the upper bound of a range criterion
	 * @param value
	 */
	public void addCriteria3(String value) { criteria3 = value; }
	
	/**
	 * @return true if phonetic search
	 */
	public boolean isPhonetic() { return phonetic; }

	/**
	 * @return criteria type
	 */
	public int getType() { return type; }
	
	/**
	 * @return true if the value criterion must be applied in reverse (i.e. selects records that do not respect the criterion value)
	 */
	public boolean isReverseTest() { 
		if ( reverseTest ) return true;
		// Besides the flag, a marker prefix in criteria2 also means reverse, which is the only way
		// a deserialized criterion can carry it, since reading always clears the flag.
		if ((criteria2!=null) && (criteria2.startsWith("!") || criteria2.startsWith("%!") || criteria2.startsWith("*!") )) {
			return true;
		}
		
		return false; 
	}		
	
	
	/**
	 * Writes the criterion fields, encoding the reverse test as a "!" prefix of criteria2
	 * @param out
	 * @throws IOException
	 */
	public void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(this.getType());
		out.writeObject(this.isPhonetic());
		out.writeObject(this.criteria1);
		// The stream has no field for the flag, so it travels as a "!" prefix on criteria2; it is
		// not added again when a marker is already there. With the flag set, a null criteria2
		// throws NullPointerException here.
		if (this.reverseTest
				&& ( (!this.criteria2.startsWith("!")) && (!this.criteria2.startsWith("%!")) && (!this.criteria2.startsWith("*!"))	)
				) {
			out.writeObject("!"+this.criteria2);
		} else {
			out.writeObject(this.criteria2);
		}
		out.writeObject(this.criteria3);
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// For a non-criterion argument this falls back to identity, so the result is always false.
		if ( ! (obj instanceof TmRequestCriteria) ) return super.equals(obj);
		TmRequestCriteria other = (TmRequestCriteria)obj;
		if (this.type != other.type) return false;
		if (this.phonetic != other.phonetic)  return false;
		if (!(this.criteria1 == null && other.criteria1 == null
				|| (this.criteria1 != null && other.criteria1 != null && this.criteria1.compareTo(other.criteria1) == 0))
		)  return false;
		if (!(this.criteria2 == null && other.criteria2 == null
				|| (this.criteria2 != null && other.criteria2 != null && this.criteria2.compareTo(other.criteria2) == 0))
		)  return false;
		if (!(this.criteria3 == null && other.criteria3 == null
				|| (this.criteria3 != null && other.criteria3 != null && this.criteria3.compareTo(other.criteria3) == 0))
		)  return false;
		// The raw flag and raw criteria2 are compared, so a criterion flagged reverse and one
		// holding "!value" differ even when isReverseTest and getCriteria2 agree.
		if (this.reverseTest != other.reverseTest) return false;
		
		return true;
	}
	
	@Override
	public int hashCode() {
		// Uses the same fields as equals, raw criteria2 included, so equal objects hash alike.
		return new HashCodeBuilder(17, 37).
				append(type).
				append(phonetic).
				append(criteria1).
				append(criteria2).
				append(criteria3).
				append(reverseTest).
				toHashCode();
	}
	

	/**
	 * Serialiser class
	 */
	public static class TmRequestCriteriaSerializer implements Serializable {
		private static final long serialVersionUID = -4144536568678773585L;
		/**
		 * The tag is built from the TmRequest serializer class name, not this class; readers and
		 * writers must use the same name.
		 */
		static final String serialTagName = TmRequest.TmRequestSerializer.class.getName();
		private TmRequestCriteria criteria;
		
		/**
		 * Constructor
		 * @param criteria
		 */
		public TmRequestCriteriaSerializer(TmRequestCriteria criteria) {
			super();
			this.criteria = criteria;
		}

		/**
		 * @return criteria
		 */
		public TmRequestCriteria getCriteria() { return criteria; }
		
		/**
		 * Object serializer method. This method is secured by a TAG
		 * @param out
		 * @throws IOException
		 * @throws ClassNotFoundException
		 */
		private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
			// Fields are framed by start and end tags so the reader can find the block and skip
			// any extra data up to the end tag.
			out.writeObject(new TMSerialiser.TAG("s"+serialTagName));
			out.writeObject(this.criteria.getType());
			out.writeObject(this.criteria.isPhonetic());
			out.writeObject(this.criteria.criteria1);
			// Same prefix encoding as the outer writeObject; criteria2 must not be null when the
			// flag is set.
			if (this.criteria.reverseTest ) {
				if ( (!this.criteria.criteria2.startsWith("!")) && (!this.criteria.criteria2.startsWith("%!")) && (!this.criteria.criteria2.startsWith("*!")) ) {
					out.writeObject("!"+this.criteria.criteria2);
				} else {
					out.writeObject(this.criteria.criteria2);
				}
			} else {
				out.writeObject(this.criteria.criteria2);
			}
			out.writeObject(this.criteria.criteria3);
			out.writeObject(new TMSerialiser.TAG("e"+serialTagName));
		}
		
		/**
		 * Object unserializer method. This method is secured by a TAG
		 * @param in
		 * @throws IOException
		 * @throws ClassNotFoundException
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			criteria = new TmRequestCriteria();
			try {
				// A missing start tag ends in EOF or optional data, which is reported as
				// ClassNotFoundException.
				TMSerialiser.seek(in, "s"+serialTagName);
				String serialTag = "e"+serialTagName;
				criteria.type = (Integer)TMSerialiser.getNextObject(in, serialTag);
				criteria.phonetic = (Boolean)TMSerialiser.getNextObject(in, serialTag);
				criteria.criteria1 = (String)TMSerialiser.getNextObject(in, serialTag);
				criteria.criteria2 = (String)TMSerialiser.getNextObject(in, serialTag);
				criteria.criteria3 = (String)TMSerialiser.getNextObject(in, serialTag);
				criteria.reverseTest = false;
				// Skips anything left before the end tag, so a longer record still stays in step
				// with the stream.
				TMSerialiser.seek(in, serialTag);
			} catch (final EOFException eof) {
				throw new ClassNotFoundException("TAG ["+serialTagName+"] not found in input stream");
			} catch (final OptionalDataException od) {
				throw new ClassNotFoundException("TAG ["+serialTagName+"] not found in input stream");
			} catch (final TMSerialiser.EndTAGException et) {
				//expected
			} catch (final Throwable t){
				System_Out_Display.addSaveError(t, "In "+serialTagName);
			}
		}
	}

	public Serializable getSerializer() {
		return new TmRequestCriteriaSerializer(this);
	}

	/**
	 * Returns the type definition associated to the criterion type. Calls the SearchCriteriaDictionary reader
	 * @return type definition
	 * @see SearchCriteriaDictionary
	 * @see SearchCriteriaDefinition
	 */
	public SearchCriteriaDefinition getTypeDefinition() {
		return SearchCriteriaDictionary.getInstance().getCriteriaDefinition(type);
	}
	

	/**
	 * ToString method. Returns a readable description of the criterion 
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Throws if the type has no definition in the dictionary.
		sb.append(getTypeDefinition().getDefaultParameterName()).append(" ");
		if ( criteria2 !=null ) {
			sb.append(!reverseTest ? "== " : "!= ").append(criteria2).append(" ");
		} else if ( criteria1 !=null && criteria3 == null) {
			sb.append("> ").append(criteria1).append(" ");
		} else if ( criteria1 ==null && criteria3 != null) {
			sb.append("< ").append(criteria3).append(" ");
		} else {
			// Reached also when criteria1, criteria2 and criteria3 are all null, printing "> null
			// && < null".
			sb.append("> ").append(criteria1).append(" && < ").append(criteria3).append(" ");
		}
		return sb.toString();
	}
	
	public static TmRequestCriteria getDontFindAnyThingCriterion(String message) {
		// 5 is used as the type id of the criterion meant to match nothing; a null message gets
		// the default text.
		return new TmRequestCriteria(5, false, null, message == null ? "BADLY FORMED CRITERION WON'T FIND ANYTHING" : message, null);
	}

}
