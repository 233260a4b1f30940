package lorratec.entity.tmas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import lorratec.entity.tmas.interfaces.ASDBMain;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.util.Condition;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

/**
 * This class is a utility to store and manage {@link Structure} Objects representing supported
 * formats in the Framework.
 *
 */
public class StructureManager {
	private static StructureManager instance = null;
	private Vector data = new Vector();

	/**
	 * Lazy and not synchronized; init runs extensions that are expected to call addStructure.
	 */
	public static StructureManager getInstance() {
		if (instance == null) {
			instance = new StructureManager();
			instance.init();
		}
		return instance;
	}

	private StructureManager() {

	}

	void init(){
		List<Extension> ext = ExtensionManager.getExtension("lorratec.extention.RoughManager");
		for (Iterator iterator = ext.iterator(); iterator.hasNext();) {
			Extension anExt = (Extension) iterator.next();
			anExt.init(null);
		}
	}

	/**
	 * Add a new Structure to the list of handled and supported structures in Lorratec Framework.
	 * <p>
	 * The order of the structure is the same as the order of insertion, except that structures with putAtTheEnd are
	 * moved to the end.
	 *
	 * @param s the new Structure
	 */
	public void addStructure(Structure s) {
		data.addElement(s);
		// Sorts again on every add, so putAtTheEnd structures always end up last, keeping their
		// relative order.
		orderStructures();
	}

	/**
	 * A vector containing the Structure Objects representing the supported structure in Lorratec Framework.
	 *
	 * @return a Vector, containing Structure Objects, which have been previously inserted.
	 */
	public Vector getStructures() {
		return data;
	}

	/**
	 * Check if a structure handling a given extension exist
	 */
	public boolean isKnownExtension(final String file) {
		final String extension = FileUtilities.getExtension(file);
		return VectorUtilities.atLeastOne(data, new Condition<Structure>() {
			public boolean test(Structure structure) {
				return extension != null && !extension.isEmpty() && structure.supportsExtension(extension);
			}
		});
	}

	/**
	 * Find which {@link Structure} of the supported hierarchies is matching the file, and use it to build the RoughInfo and, if
	 * the Hierarchy manager is not null, build the hierarchy inside it (which can be seen as a database).
	 * <p>
	 * If the {@link ASDBMain} is {@code null}, this method will search within every supported structure if it support it and
	 * build the RoughInfo object, but no hierarchy will be build.
	 *
	 * @param asdb the ASDBMain object or null (in that case, only the rough information will be stored)
	 * @param file the filename (absolute, constructed from base dir) to test
	 * @return a RoughInfo containing relevant information about the current file, or {@code null} if the structure is not
	 *         supported.
	 */
	public RoughInfo findHierarchy(ASDBMain asdb, String file) {
		if (data == null)
			System_Out_Display.addSaveError("StructureManager.findHierarchy data is null");
		String extension = FileUtilities.getExtension(file);
		List<Structure> otherStructures = new ArrayList<Structure>();
		List<Structure> matchingStructures = new ArrayList<Structure>();
		for (int i = 0; i < data.size(); i++) {
			Structure structure = (Structure) data.elementAt(i);
			if (extension == null || extension.isEmpty() || !structure.supportsExtension(extension))
				otherStructures.add(structure);
			else
				matchingStructures.add(structure);
		}
		// Test first structures with correct extension, to avoid bad search of the file
		List<Structure> structuresToTest = new ArrayList<Structure>();
		structuresToTest.addAll(matchingStructures);
		structuresToTest.addAll(otherStructures);
		for (Structure structure : structuresToTest) {
			// A name without extension gives ""; isExtensionIgnored is only consulted when there is
			// one, since every ignored extension ends with "".
			if (extension != null && !extension.isEmpty() && structure.isExtensionIgnored(extension))
				continue; // In that case skip to the next one
			RoughInfo ri = structure.testAndCreate(file);
			if (ri != null) {
				if (asdb != null) {
					// If building the hierarchy fails, the next structure is tried.
					if (structure.createHierarchy(ri, asdb.getRootFolders(), asdb)) {
						return ri;
					}
				}
				else
					return ri;
			} // end if ri
		} // end for data
	 return null;
	}

	@SuppressWarnings("unchecked")
	/**
	 * Put all the structure with attribute putAtTheEnd at the end of the data vector. It avoids to have structure that may match
	 * twice to be tested too early.
	 */
	public void orderStructures() {
		if (data == null)
	  		return;
	  Structure st = null;

	  // Visit each original element once; a moved element shifts the next one into position i
	  int i = 0;
	  // Counts down from the original size, so each moved element is not looked at again and the
	  // loop ends.
	  for (int remaining = data.size(); remaining > 0; remaining--) {
	 if (((Structure) data.elementAt(i)).putAtTheEnd) {
	   st = (Structure) data.elementAt(i);
	   data.removeElementAt(i);
	   data.addElement(st);
	 } else
	   i++;
	  }
	}

}
