package lorratec.synchronization;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import lorratec.entity.tms.remoteService.RemoteServiceMessage;
import lorratec.generic.thisLorratecApplication;

/**
 * One synchronization instruction sent by the master entity to a slave: empty a folder, write or
 * delete a file, or set one parameter of a configuration file. Paths travel relative to the base
 * path (property localBasePath) of the master, and the slave resolves them against its own.
 */
public class SynchronizationMessage implements RemoteServiceMessage {
	private static final long serialVersionUID = 1L;

	public enum SynchroType {
		/** Empty the folder at the relative path. */
		DELETE_FOLDER,
		/** Write the file (its bytes) into the folder at the relative path. */
		FILE,
		/** Delete the file. */
		DELETE_FILE,
		/** Set one parameter (name, value, comment, annotations) in the file at the relative path. */
		PARTIAL
	}

	private final SynchroType type;

	private final String relativePath;

	private File file;

	private byte[] bytes;

	private String name;

	private String value;

	private String comment;

	private Collection<String> annotations;

	/**
	 * An instruction on a folder.
	 */
	public SynchronizationMessage(SynchroType type, String folderPath) {
		this.type = type;
		// The path is made relative on the master when the message is built, using the master's
		// localBasePath.
		this.relativePath = toRelativePath(folderPath);
	}

	/**
	 * An instruction on a whole file: the relative path is the one of the folder holding it.
	 * 
	 * @param filePath the path of the file on the master
	 * @param bytes the content of the file, null for a deletion
	 */
	public SynchronizationMessage(SynchroType type, File file, String filePath, byte[] bytes) {
		this.type = type;
		this.file = file;
		// getParent returns null for a bare file name, which is replaced by the empty string
		// before conversion.
		String parent = new File(filePath).getParent();
		this.relativePath = toRelativePath(parent != null ? parent : "");
		this.bytes = bytes;
	}

	/**
	 * An instruction on one parameter of a configuration file.
	 */
	public SynchronizationMessage(SynchroType type, String name, String value, String comment, Collection<String> annotations, String filePath) {
		this.type = type;
		this.name = name;
		this.value = value;
		this.comment = comment;
		// The annotations are copied into an ArrayList of the message's own, so later changes by
		// the caller do not alter it. Null becomes an empty list.
		this.annotations = annotations != null ? new ArrayList<>(annotations) : new ArrayList<>();
		this.relativePath = toRelativePath(filePath);
	}

	/**
	 * The path relative to the base path of this entity when it lies beneath it, the path as
	 * given otherwise.
	 */
	private static String toRelativePath(String path) {
		String basePath = thisLorratecApplication.getProperties("localBasePath");
		// A null path, or a missing or empty base, is passed through unchanged.
		if (path == null || basePath == null || basePath.isEmpty()) {
			return path;
		}
		// Paths are compared as absolute, not canonical, strings. A path that reaches the base
		// through .. or a link is returned as given.
		String absoluteBase = new File(basePath).getAbsolutePath();
		String absolutePath = new File(path).getAbsolutePath();
		if (absolutePath.equals(absoluteBase)) {
			return "";
		}
		// The separator is required after the base, so that /a/base2 is not taken as lying under
		// /a/base.
		if (absolutePath.startsWith(absoluteBase + File.separator)) {
			// The +1 drops the separator: with base /a/base, /a/base/cfg/x gives cfg/x.
			return absolutePath.substring(absoluteBase.length() + 1);
		}
		// A path outside the base keeps the master's form, as given.
		return path;
	}

	public SynchroType getType() {
		return type;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public File getFile() {
		return file;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getComment() {
		return comment;
	}

	public Collection<String> getAnnotations() {
		return annotations;
	}
}
