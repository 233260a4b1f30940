package lorratec.generic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * One property of a {@link lorratec.util.LorratecProperties} table: its name, its value, the
 * comment written with it, where it comes from (a file, the server...) and the annotations
 * written after its name ("name(a;b) = value").
 */
public class LorratecProperty implements Serializable {
	/**
	 * Changing this number makes properties serialized before the change unreadable.
	 */
	private static final long serialVersionUID = 123456L;

	private final String name;
	private String value;
	private String comment;
	/**
	 * Transient: the source is not serialized, so a deserialized property has a null source.
	 */
	private transient Object source;
	private final Collection<String> annotations;
	/** True when the value is kept in step with the server. */
	private boolean synchronizedWithServer;

	/**
	 * @param name the name of the property
	 * @param value its value
	 * @param comment its comment, may be null
	 * @param source where it comes from, may be null
	 * @param annotations its annotations, may be null
	 */
	public LorratecProperty(String name, String value, String comment, Object source, Collection<String> annotations) {
		this.name = name;
		this.value = value;
		this.comment = comment;
		this.source = source;
		// Copied, so later changes to the caller's collection do not reach the property; null
		// becomes an empty list.
		this.annotations = (annotations == null) ? new ArrayList<String>() : new ArrayList<String>(annotations);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @return where the property comes from (a File for a configuration file), may be null
	 */
	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	/**
	 * @return the annotations of the property (read-only)
	 */
	public Collection<String> getAnnotations() {
		// Callers get a read-only view; adding or removing through it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableCollection(annotations);
	}

	public boolean isSynchronized() {
		return synchronizedWithServer;
	}

	public void setSynchronized(boolean isSynchronized) {
		this.synchronizedWithServer = isSynchronized;
	}

	@Override
	public String toString() {
		// Only name and value are shown; comment, source and annotations are left out.
		return name + " = " + value;
	}
}
