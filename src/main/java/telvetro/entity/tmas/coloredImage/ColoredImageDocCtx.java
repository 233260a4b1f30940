package telvetro.entity.tmas.coloredImage;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.entity.tmas.Ctx;
import lorratec.entity.tmas.DocCtx;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.RoughInfo;
import lorratec.util.System_Out_Display;

public class ColoredImageDocCtx extends DocCtx implements Cloneable, Serializable {

	@Override
	public Ctx associateAFolder(Folder f, RoughInfo ri) {
		Ctx dc;
		try {
			((ColoredImageRoughInfo) ri).dump();
			if (!isMatching((ColoredImageRoughInfo) ri)) {
				return null;
			}
			System_Out_Display.addMsg("    Matched ");
			dc = createDocCtx((ColoredImageRoughInfo) ri);
			f.addContext(dc);
		} catch (Exception e) {
			return null;
		}
		return dc;
	} // returns null if the folder doesn't match

	@Override
	public void setForceName(String n) {
		setForceNameForImage(n);
	}

	/**
	 * verifies that the roughinfo matches too!
	 *
	 * @return false if the roughinfo does not match!
	 */
	public boolean isMatching(ColoredImageRoughInfo df) {
		String realName = df.getRealName();

		try {
			// Match is a case-insensitive suffix test on the file name; a null extension throws
			// and counts as no match.
			if (!realName.toLowerCase().trim().endsWith(extension.toLowerCase().trim()))
				return false;
			return true; // ok so far
		} catch (Exception e) {
			return false;
		}
	}

	public ColoredImageDocCtx createDocCtx(ColoredImageRoughInfo df) {
		ColoredImageDocCtx newddc = null;
		String type = null, insideName;

		try {
			newddc = (ColoredImageDocCtx) this.clone();
			// With no name parts the clone keeps the name it was copied from; otherwise each part
			// becomes before + value + after plus a trailing space.
			if (!newddc.nameData.isEmpty()) { // third step can be optional
				String specificFoundName = "";
				for (int k = 0; k < newddc.nameData.size(); k++) {
					type = (String) (newddc.nameData.elementAt(k));
					insideName = df.getValue(type).trim();
					insideName = newddc.postProcessingName(insideName, (String) (newddc.postProcessingFile
							.elementAt(k)));
					specificFoundName += newddc.beforeName.elementAt(k) + insideName + (String) newddc.afterName.elementAt(k);
					specificFoundName += " ";
				} // for
				newddc.name = specificFoundName;
			} // if nameData
			newddc.setReceivers(df);
			System_Out_Display.addMsg("create doc ctx " + newddc.toString());
		} catch (Exception e) {
			System_Out_Display.addSaveError("ddc : cloning error " + e.toString());
		}
		return newddc;
	}

	// return true if everything is parsed well
	@Override
	public boolean setReceiver(String name) {
		// Expected lines are tab-separated: RECEIVER, PARSE, two values, or RECEIVER, NAME, one
		// value. Any other type is ignored yet returns true.
		StringTokenizer st = new StringTokenizer(name, "\t");
		Vector v;
		String t, typ;

		if (st.nextToken().compareTo("RECEIVER") != 0) {
			System_Out_Display.addSaveError("SunrasterDocCtx : set receiver Error in receiver coding " + name);
			return false;
		}
		try {
			typ = st.nextToken();
			if (typ.compareTo("PARSE") == 0) {
				v = new Vector();
				v.addElement(st.nextToken());
				v.addElement(st.nextToken());
				toParseReceiver.addElement(v);
			} // PARSE case
			else if (typ.compareTo("NAME") == 0) {
				t = st.nextToken();
				receiver.addElement(t);
			} // NAME case
			return true;
		} catch (Exception e) {
			System_Out_Display.addSaveError("SunrasterDocCtx : set receiver end Error in receiver coding " + name);
			return false;
		}
	}

	/**
	 * @param f the calling folder This method checks if the folder is full, and if the folder shall be processed immediately
	 * @return true if the folder shall be processed immediately, false otherwise
	 */
	@Override
	public boolean isReadyToGo(Folder f) {
		// A negative numberOfEm means no size limit. This always returns true; reaching the limit
		// only marks status 7.
		if (numberOfEm < 0)
			return true;
		if (f.getRefFolder().size() >= numberOfEm) {
			// mark the folder as ready to go
			f.getFolderInfo().setStatus(7);
		}

		return true;
	}

	@Override
	public boolean canANewSubFolderBeAdded(Folder f) {
		return true;
	}

	@Override
	public boolean notifyHandling(Folder f) {
		return true;
	}

	@Override
	public boolean isFull(Folder f) {
		// tests if the numberOfEm is reached
		// if so, it sets the status of the folder to ready to go !
		if (numberOfEm < 0)
			return false;
		if (f.getRefFolder().size() >= numberOfEm) {
			f.getFolderInfo().setStatus(7);
			return true;
		}
		return false;
	}

}
