package lorratec.patientModifications;

import java.io.File;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

/** abstract element bound with an URL */
public abstract  class PM_ObjectURL extends TMSerialiser {
    /** object URL, set when such an object is read */
    protected transient String objectURL = null;
    /**
     * The reader is transient like the URL, so a deserialized object has no reader and delete
     * skips the usage count.
     */
    private transient AbstractPatientModificationsReader myReader = null;

    /** get the url of the object */
    public String getObjectURL() {
        return objectURL;
    }

    /** set the object url */
    public void setObjectURL(String objectURL) {
        this.objectURL = objectURL;
    }


	public void setMyReader(AbstractPatientModificationsReader myReader) {
		this.myReader = myReader;
	}

    /**
     * this method allows to delete the object associated to the object URL
     * As the object can be shared by several entries, the reader's usage counter is
     * decremented first: the file is only removed once it is no longer used
     * @return false if the file could not be removed, true otherwise
     */
    public boolean delete() {
        // only remove the file once the reader does not use it anymore
        if (myReader != null) {
            // While another entry still uses the file, deletion counts as done and the file is
            // kept.
            if (myReader.removeFromTables(this) == false) {
                return true;
            }
        }
        // Without a URL there is no file to remove, which counts as success.
        if (getObjectURL() == null) {
            return true;
        }

        try {
            File f = new File(getObjectURL());
            // A file that is still present after File.delete is reported as a failure.
            if (!f.delete() && f.exists()) {
                System_Out_Display.addSaveError("PM_ObjectURL.delete: impossible to remove file [" + getObjectURL() + "]");
                return false;
            }
        } catch (Throwable t) {
            System_Out_Display.addSaveError("PM_ObjectURL.delete: impossible to remove file [" + getObjectURL() + "]");
            return false;
        }

        return true;
    }
}
