package telvetro.entity.tmas.sunraster;

import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.Structure;
import lorratec.entity.tmas.interfaces.ASDBMain;
import lorratec.util.System_Out_Display;
import lorratec.util.couple;

import telvetro.entity.tmas.coloredImage.ColoredImageStructure;

// Specialization for sunraster images

public class SunrasterStructure extends Structure {

	static final String creatorExtensionName = "telvetro.entity.tmas.sunraster.CreateADocument";

	Vector levelStatus = null;

	public SunrasterStructure() {
		super();
		matching = new Vector();
		levelDescVect = new Vector();
		levelStatus = new Vector();
	}

	/*
	 * Returned object could be null (file does not belong to this structure or
	 * cannot be read). Otherwise, it is a filled rough info.
	 */

	@Override
	public RoughInfo testAndCreate(String File) {

		try {
			// To check that the file belongs to this structure
			if (extension != null)
				// Interesting case : a dir in which extension does not appear
				// and
				// contains files with a proper extension is excluded
				if (!File.trim().endsWith(extension.trim()))
					return null;

			SunrasterRoughInfo df = new SunrasterRoughInfo(File);

			if (!isMatching(df))
				return null;

			// Then create the roughInfo and fill it with all
			// Information (Level, ...)
			SunrasterRoughInfo ri;
			ri = (SunrasterRoughInfo) createRoughInfoAndFolder(df);

			return ri;
		} catch (Exception e) {
			return null;
		}
	}

	// Just a translation to import SunrasterRoughInfo instead of RoughInfo
	protected RoughInfo createRoughInfoAndFolder(SunrasterRoughInfo ds) {
		SunrasterRoughInfo ri;

		ri = (SunrasterRoughInfo) createRoughInfo(ds);

		return super.createRoughInfoAndFolder(ri);
	}

	/*
	 * Check if matching information appears in the header of the file or in the
	 * filename.
	 */

	public boolean isMatching(SunrasterRoughInfo df) {
		// id is a vector of two
		Vector val = null;
		boolean res = false;
		String type = null;
		String value = null;

		try {
			for (int i = 0; i < matching.size(); i++) {
				type = (String) ((couple) matching.elementAt(i)).getFirst();

				value = df.getValue(type);

				val = (Vector) ((couple) matching.elementAt(i)).getSecond();

				// if not a file checked from the file itself.
				if (value == null) {
					return false;
				}

				// Look into the vector of allowed values
				res = false;
				// Values are compared exactly and case-sensitively; any one allowed value
				// satisfies that criterion.
				for (int j = 0; j < val.size(); j++)
					if (((String) val.elementAt(j)).compareTo(value) == 0) {
						res = true;
						break;
					}
				if (!res)
					return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/*
	 * This creates a rough info from the given file.
	 */

	public RoughInfo createRoughInfo(String file) {
		RoughInfo ri = null;

		try {
			ri = new SunrasterRoughInfo(file);
		} catch (Exception e) {
			System_Out_Display.addSaveError("SunrasterStructure : Exception in createRoughInfo " + e.toString());
		}

		return ri;
	}

	/* This method fills a SunrasterRoughInfo from an existing one */
	/* It fills: PatientName, Descriptor, Modality, Date */

	public RoughInfo createRoughInfo(SunrasterRoughInfo dfm) {
		try {
			// A missing value is concatenated as the text "null", so a missing first name gives
			// "Smith null".
			dfm.setPatientName(dfm.getValue("Last name") + " " + dfm.getValue("First Name"));

			dfm.setDescriptor("Sunraster picture");

			dfm.setModality("NM");

			dfm.setDate(dfm.getValue("Date of file") + " " + dfm.getValue("Time of file"));

			return dfm;

		} catch (Exception e) {
			System_Out_Display.addSaveError("createRoughInfo " + e.toString());
		}

		return null;
	}

	/**
	 * Creates the directory hierarchy in the asdb database for this roughInfo.
	 *
	 * @param ri
	 * @param Folders
	 *            a vector which elements are string composed like : level + tab
	 *            + text + tab + text (tab separated elements)
	 * @return
	 */
	@Override
	public boolean createHierarchy(RoughInfo ri, Vector Folders, ASDBMain asdb) {
		return ColoredImageStructure.createHierarchyHelper(this, ri, Folders, asdb);
	}

	/*
	 * Set the level from a tab separated "LEVEL" line
	 */

	@Override
	public boolean setLevel(String name) {

		// Expected form is LEVEL, number, status, type, then optional pre, post and convert, all
		// tab separated.
		StringTokenizer st = new StringTokenizer(name, "\t");
		LevelDescriptor ld = new LevelDescriptor();

		// Parse it and add it in levelDescVector
		if (st.nextToken().trim().compareTo("LEVEL") != 0) {
			System_Out_Display.addSaveError("SunrasterStructure error level : Error in receiver coding " + name);
			return false;
		}

		try {
			ld.setLevel(Integer.valueOf(st.nextToken()));
			// maxLevel is raised before the line is fully parsed, so a line failing later still
			// moves it.
			maxLevel = Math.max(ld.getLevel(), maxLevel);
			// LEVEL 5 Status
			setTheStatus(ld.getLevel(), st.nextToken());
			ld.setType(st.nextToken());
			if (st.hasMoreTokens())
				ld.setPre(st.nextToken());
			else
				ld.setPre("");
			if (st.hasMoreTokens())
				ld.setPost(st.nextToken());
			else
				ld.setPost("");
			if (st.hasMoreTokens()) {
				ld.setConvert(st.nextToken());
			} else
				ld.setConvert("");

			levelDescVect.addElement(ld);
			return true;
		} catch (Exception e) {
			System_Out_Display.addSaveError("SunrasterStructure error level end : Error in receiver coding " + name);
			return false;
		}
	}
}
