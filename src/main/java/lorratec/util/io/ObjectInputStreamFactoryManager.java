package lorratec.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Gives the factory of the streams the serialized objects (of the network messages) are read
 * with.
 */
public final class ObjectInputStreamFactoryManager {

	/**
	 * Makes the streams serialized objects are read from.
	 */
	public interface ObjectInputStreamFactory {
		/**
		 * @param in the serialized data
		 * @return a stream reading objects from it
		 * @throws IOException if the stream header cannot be read
		 */
		ObjectInputStream newObjectInputStream(InputStream in) throws IOException;
	}

	/**
	 * Created when the class loads, so getInstance needs no locking and every caller gets the same
	 * manager.
	 */
	private static final ObjectInputStreamFactoryManager INSTANCE = new ObjectInputStreamFactoryManager();

	private final ObjectInputStreamFactory factory = new ObjectInputStreamFactory() {
		@Override
		public ObjectInputStream newObjectInputStream(InputStream in) throws IOException {
			// The ObjectInputStream constructor reads the stream header at once, which is why
			// creating a stream can throw IOException.
			return new ObjectInputStream(in);
		}
	};

	private ObjectInputStreamFactoryManager() {
	}

	public static ObjectInputStreamFactoryManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the factory of the streams
	 */
	public ObjectInputStreamFactory getFactory() {
		return factory;
	}
}
