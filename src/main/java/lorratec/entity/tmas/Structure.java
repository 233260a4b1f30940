/*
 * Reads a tab-separated spec file of MATCHING, LEVEL, EXTENSION and EXTENSION_TO_IGNORE lines into
 * matching rules, level descriptors and extension sets, which subclasses then use in testAndCreate
 * and createHierarchy. createRoughInfoAndFolder builds a RoughInfo's folder description by passing
 * each level descriptor's type through RoughInfo.getValue, the extension display-name map and an
 * optional conversion file. supportsExtension and isExtensionIgnored let a caller choose which
 * structures to try on a file. matching and levelDescVect start null, so a subclass has to create
 * them before loadFromFile or createRoughInfoAndFolder use them.
 */
package lorratec.entity.tmas;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.entity.tmas.interfaces.ASDBMain;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Condition;
import lorratec.util.FileUtilities;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;

import telvetro.entity.tmas.AbstractLevelDescriptor;

public abstract class Structure {
	/**
	 * When set, StructureManager.orderStructures moves this structure behind the others, so it is
	 * tried later.
	 */
	public boolean putAtTheEnd = false;
	protected Vector levelDescVect = null;
	protected int maxLevel = 0;
	protected Vector matching = null;
	protected String extension = null;
	/**
	 * Keys are lower-cased extensions from EXTENSION lines that have a third field; a getValue
	 * result equal to a key is replaced by its value in folder names, and getExtensions returns
	 * the key set.
	 */
	protected Map<String, String> extensionsDisplayName = new HashMap<String, String>();
	protected Collection<String> extensionsToIgnore = new ArrayList<String>();

	/**
	 * Status word per level; level l is stored at index l-1.
	 */
	protected Vector levelStatus = new Vector();

	public Structure() {
		levelStatus = new Vector();
	}

	/**
	 * Lines starting with # are skipped and unknown prefixes are only logged; false is returned
	 * only when the file cannot be opened or closed.
	 */
	public boolean loadFromFile(String filename) {
		DataInputStream inFileSpec = null;
		String n;
		boolean done;

		try {
			inFileSpec = new DataInputStream(new BufferedInputStream(new SentinelFileInputStream(filename), 128));
			n = null;
			done = false;
		} catch (FileNotFoundException e) {
			System_Out_Display.addSaveError("Impossible to open " + thisLorratecApplication.getProperties("localCfgPath")
					+ File.separator + "dicom.spec" + e.toString());
			return false;
		}
		while (!done) {
			try {
				n = inFileSpec.readLine();
				if (n != null) {
					if (n.startsWith("#"))
						continue;
					if (n.startsWith("MATCHING"))
						setMatching(n);
					else if (n.startsWith("LEVEL"))
						setLevel(n);
					// Tested before EXTENSION, which is a prefix of it
					else if (n.startsWith("EXTENSION_TO_IGNORE"))
						addExtensionToIgnore(n);
					else if (n.startsWith("EXTENSION"))
						setExtension(n);
					else
						System_Out_Display.addSaveError("Structure.java: Unknown property" + n + " in " + filename);
				}
				else
					done = true;
			} catch (Exception e) {
				// Any exception ends reading and the method still returns true; lines parsed
				// before it stay applied.
				done = true;
			}
		}
		try {
			inFileSpec.close();
		} catch (Exception e) {
			System_Out_Display.addSaveError("Impossible to open " + thisLorratecApplication.getProperties("localCfgPath")
					+ File.separator + "dicom.spec" + e.toString());
			return false;
		}
		return true;
	}

	public abstract RoughInfo testAndCreate(String filename);

	public abstract boolean createHierarchy(RoughInfo ri, Vector rootFolders, ASDBMain db);

	/**
	 * Appends maxLevel empty slots, then each descriptor appends pre + converted value + post to
	 * the slot of its level, so two descriptors on level 2 are concatenated. Example: type
	 * EXTENSION on "scan.DCM" gives ".dcm", which the spec line EXTENSION, .dcm, DICOM turns into
	 * "DICOM". Slot level-1 is the new one only if the folder description was empty on entry.
	 */
	@SuppressWarnings("unchecked")
	protected RoughInfo createRoughInfoAndFolder(RoughInfo ri) {
		if (ri == null)
			return null;

		for (int j = 0; j < maxLevel; j++)
			ri.getFolderDescription().addElement("");

		AbstractLevelDescriptor ld = null;
		String current = null;
		String value = null;
		for (int i = 0; i < levelDescVect.size(); i++) {
			ld = (AbstractLevelDescriptor) levelDescVect.elementAt(i);
			value = ri.getValue(ld.getType().trim());
			if (extensionsDisplayName.containsKey(value.toLowerCase()))
				value = extensionsDisplayName.get(value.toLowerCase());

			// ld.getLevel() must lie in 1..maxLevel, otherwise elementAt throws.
			current = ri.getFolderDescription().elementAt(ld.getLevel() - 1).trim();

			current = current + ld.getPre() + postProcessingName(value, ld.getConvert()) + ld.getPost();
			ri.getFolderDescription().setElementAt(current, ld.getLevel() - 1);

			// Sométimes we do not have info, we use the folder's names
			if ("DIRECTORY".equals(ld.getType().trim())) {
				String pn = ri.getPatientName();
				ri.setPatientName(FileUtilities.getLastDirectoryName(ri.getRealName()));
				if (ri.getPatientName() == null || ri.getPatientName().isEmpty())
					ri.setPatientName(pn);// We keep the nasty one

			}
		}
		return ri;
	}

	/**
	 * Reads the file pp under localCfgPath as key=replacement lines; the first key that is a
	 * prefix of n wins, so "CT=Scanner" turns "CT_HEAD" into "Scanner". An empty pp, no matching
	 * key or any exception or error, such as a key without "=", returns n unchanged.
	 */
	public String postProcessingName(String n, String pp) {
		if (pp == null || pp.isEmpty())
			return n;
		Vector result = new Vector();
		BufferedReader bufr = null;
		try {
			bufr = new BufferedReader(new FileReader(
					thisLorratecApplication.getProperties("localCfgPath") + File.separator + pp));
			while (bufr.ready())
				result.addElement(bufr.readLine());
			bufr.close();
			for (int i = 0; i < result.size(); i++) {
				StringTokenizer st = new StringTokenizer((String) result.elementAt(i), "=");
				if (st.hasMoreElements()) {
					String val = st.nextToken().trim();
					if (n.startsWith(val))
						return st.nextToken();
				}
			}
			return n;
		} catch (Exception e) {
			return n;
		} catch (Error f) {
			return n;
		}
	}

	@SuppressWarnings("unchecked")
	protected boolean setMatching(String name) {
		StringTokenizer st = new StringTokenizer(name, "\t");
		if (st.nextToken().trim().compareTo("MATCHING") != 0) {
			System_Out_Display.addSaveError("SunrasterDocCtx : set matching Error in receiver coding " + name);
			return false;
		}
		try {
			String type = st.nextToken();
			if (type.trim().compareTo("EQUALS") == 0) {
				String item = st.nextToken();
				Vector v = new Vector();
				v.addElement(st.nextToken());
				couple c = new couple(item, v);
				matching.addElement(c);
			} else if (type.trim().compareTo("ISIN") == 0) {
				String item = st.nextToken();
				Vector ve = DocCtx.putAFileInVector(st.nextToken());
				if (ve != null) {
					couple c = new couple(item, ve);
					matching.addElement(c);
				}
			} else
				System_Out_Display.addSaveError("SunrasterDocCtx : unknown matching type");
			return true;
		} catch (Exception e) {
			System_Out_Display.addSaveError("SunrasterDocCtx : set matching end Error in receiver coding " + name + " "
					+ e.toString());
			return false;
		}
	}

	public abstract boolean setLevel(String line);

	/**
	 * Format is EXTENSION, extension and an optional display name; each such line overwrites the
	 * extension field, while display names accumulate in the map.
	 */
	protected boolean setExtension(String name) {
		StringTokenizer st = new StringTokenizer(name, "\t");
		if (st.nextToken().trim().compareTo("EXTENSION") != 0) {
			System_Out_Display.addSaveError("SunrasterDocCtx : set extension Error in receiver coding " + name);
			return false;
		}
		try {
			extension = st.nextToken();
			if (st.hasMoreTokens()) {
				String conversion = st.nextToken().trim();
				extensionsDisplayName.put(extension.toLowerCase(), conversion);
			}
			return true;
		} catch (Exception e) {
			System_Out_Display.addSaveError("SunrasterDocCtx : set extension end Error in receiver coding " + name + " "
					+ e.toString());
			return false;
		}
	}

	/**
	 * Duplicate entries are kept.
	 */
	protected boolean addExtensionToIgnore(String name) {
		StringTokenizer st = new StringTokenizer(name, "\t");
		if (st.nextToken().trim().compareTo("EXTENSION_TO_IGNORE") != 0) {
			System_Out_Display.addSaveError("SunrasterDocCtx : set extension Error in receiver coding " + name);
			return false;
		}
		try {
			extensionsToIgnore.add(st.nextToken());
			return true;
		} catch (Exception e) {
			System_Out_Display.addSaveError("SunrasterDocCtx : set extension end Error in receiver coding " + name + " "
					+ e.toString());
			return false;
		}
	}

	public Set<String> getExtensions() {
		return extensionsDisplayName.keySet();
	}

	/**
	 * Suffix test on the lower-cased argument: a spec entry ".dcm" matches "dcm", ".DCM" or "cm".
	 * The extension field keeps its spec case, the map keys are lower case.
	 */
	public boolean supportsExtension(final String extension) {
		String ext = extension.toLowerCase();
		if (this.extension != null && this.extension.endsWith(ext))
			return true;
		for (String supportedExtension : getExtensions()) {
			if (supportedExtension.endsWith(ext))
				return true;
		}
		return false;
	}

	/**
	 * True when any ignored entry ends with the argument, compared without lower-casing; an empty
	 * argument matches every entry.
	 */
	public boolean isExtensionIgnored(final String extension) {
		return VectorUtilities.atLeastOne(extensionsToIgnore, new Condition<String>() {
			public boolean test(String extToIgnore) {
				return extToIgnore.endsWith(extension);
			}
		});
	}

	/**
	 * Inserts at l-1 and shifts later entries up; ensureCapacity adds no elements, so l-1 may not
	 * exceed the current size or insertElementAt throws. Calling for levels 1, 2, 3 in order fills
	 * indexes 0, 1, 2.
	 */
	public final void setTheStatus(int l, String s) {
		if (levelStatus.size() < l)
			levelStatus.ensureCapacity(l);
		levelStatus.insertElementAt(s, l - 1);
	}

	/**
	 * Level 0 gives 2; a level past the stored statuses or marked DOCUMENT gives 0, ELEMENT gives
	 * 1, any other word 2.
	 */
	public final int getStructureTypeForThisLevel(int lev) {
		if (lev == 0)
			return 2;
		if (lev > levelStatus.size())
			return 0;
		String leve = ((String) levelStatus.elementAt(lev - 1)).trim();
		if (leve == null)
			return 0;
		if (leve.compareTo("DOCUMENT") == 0)
			return 0;
		else if (leve.compareTo("ELEMENT") == 0)
			return 1;
		else
			return 2;
	}

	/**
	 * The first two hand the folder and ri to the doc or element context manager and return its
	 * result; createTheFolderManager ignores ri, registers the folder and returns true.
	 */
	public final boolean createTheDocContext(RoughInfo ri, Folder tem) {
		return DocCtxManager.getInstance().associateTheDocCtx(tem, ri);
	}

	public final boolean createTheElementContext(RoughInfo ri, Folder tem) {
		return ElementCtxManager.getInstance().associateTheElementCtx(tem, ri);
	}

	public final boolean createTheFolderManager(RoughInfo ri, Folder tem) {
		FolderManager.getInstance().addFolder(tem);
		return true;
	}

}
