package lorratec.db;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base of the objects written to an object stream as a tagged block: a start TAG ("s" + name),
 * the fields in a fixed order, then an end TAG ("e" + name). A reader takes the fields with
 * getNextObject up to the end tag, so that an older block with fewer fields ends early
 * (EndTAGException), and skips with seek the fields a newer writer appended.
 */
public abstract class TMSerialiser implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Marks the start or the end of a block in the stream.
	 */
	public static class TAG implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String name;

		public TAG(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public boolean equals(Object obj) {
			// A tag with a null name equals no tag, itself included, and hashCode gives it 0.
			return obj instanceof TAG && name != null && name.equals(((TAG) obj).name);
		}

		@Override
		public int hashCode() {
			return name == null ? 0 : name.hashCode();
		}

		@Override
		public String toString() {
			return "TAG [" + name + "]";
		}
	}

	/**
	 * Thrown when the end tag of the block is met while a field was expected: the block was
	 * written with fewer fields, the remaining ones keep their values.
	 */
	public static class EndTAGException extends Exception {
		private static final long serialVersionUID = 1L;

		public EndTAGException(String endTagName) {
			super("End TAG [" + endTagName + "] reached");
		}
	}

	/**
	 * Reads the stream up to and including the tag of the given name.
	 * 
	 * @throws java.io.EOFException if the stream ends before the tag
	 */
	public static void seek(ObjectInputStream ois, String tagName) throws IOException, ClassNotFoundException {
		Object obj;
		// Everything before the tag is read and dropped, whole nested blocks included.
		do {
			obj = ois.readObject();
		} while (!isTag(obj, tagName));
	}

	/**
	 * Reads the stream up to and including the tag of the given name, unless the end tag of the
	 * enclosing block comes first: the block then has no such tag.
	 * 
	 * @throws EndTAGException if the end tag of the enclosing block is met first
	 */
	public static void seek(ObjectInputStream ois, String tagName, String endParentTagName)
			throws IOException, ClassNotFoundException, EndTAGException {
		while (true) {
			Object obj = ois.readObject();
			// The tag is tested before the end tag, so when both names are the same the call
			// returns normally.
			if (isTag(obj, tagName)) {
				return;
			}
			if (isTag(obj, endParentTagName)) {
				throw new EndTAGException(endParentTagName);
			}
		}
	}

	/**
	 * Reads the next field of the block. Other tags met on the way (the end tag of a nested block
	 * read without its closing seek) are no fields and are passed over.
	 * 
	 * @throws EndTAGException if the next object is the end tag of the block
	 */
	public static Object getNextObject(ObjectInputStream ois, String endTagName)
			throws IOException, ClassNotFoundException, EndTAGException {
		Object obj;
		// Any tag other than the end tag is passed over. Example: "x", TAG "eChild", "y", TAG
		// "eParent" with end "eParent" gives "x", then "y", then EndTAGException.
		do {
			obj = ois.readObject();
			if (isTag(obj, endTagName)) {
				throw new EndTAGException(endTagName);
			}
		} while (obj instanceof TAG);
		return obj;
	}

	private static boolean isTag(Object obj, String tagName) {
		// A null name matches no tag. seek with a null name then reads to the end of the stream,
		// and a null endParentTagName never throws EndTAGException.
		return obj instanceof TAG && tagName != null && tagName.equals(((TAG) obj).getName());
	}

	/**
	 * Writes the object as a tagged block. Each serialiser written this way defines its block;
	 * there is no default one.
	 */
	public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws Exception {
		// The signatures declare Exception so that overriding blocks may throw whatever their
		// fields need.
		throw new UnsupportedOperationException(getClass().getName() + " defines no tagged block to write");
	}

	/**
	 * Fills the object from its tagged block. Each serialiser read this way defines its block;
	 * there is no default one.
	 */
	public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws Exception {
		throw new UnsupportedOperationException(getClass().getName() + " defines no tagged block to read");
	}
}
