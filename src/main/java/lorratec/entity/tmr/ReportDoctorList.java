/*
 * Keeps one shared list of report doctors that feeds Swing lists and combo boxes and is also shown
 * as an online-info table. The list is loaded when a MOMO-open event arrives and the user may
 * assign reports: first from the server through the MOMO, and if that gives nothing or fails, from
 * an XML file named by the localReportDoctors property. The default doctor is either the current
 * user, when defaultReportDoctor is "<current_user>", or a name matched case-insensitively against
 * the list, and an unknown name is inserted for the session. Every change is announced through the
 * shared list model, whose listeners also serve each combo-box model.
 */
package lorratec.entity.tmr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.db.ReportDoctor;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.momo.momo;
import lorratec.net.ClientSessionManager;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.XmlUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class ReportDoctorList implements IOnlineInfoGroup, IOnlineInfo {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static ReportDoctorList theList = null;

    public static ReportDoctorList getInstance() {
        if (theList == null) {
            theList = reportDoctorListFactory();
        }
        return theList;
    }

    /**
     * Shared model whose listener set receives every change event, including listeners registered
     * through the combo-box models.
     */
    private ReportDoctorListModel listModel = null;

    // vector of ReportDoctor
    private Vector<ReportDoctor> doctors = new Vector<ReportDoctor>();

    // Cached default report doctor name and the property file it was read from.

    private String defaultReportDoctorDefinitionFile = null;

    /**
     * Set only by setDefaultReportDoctor and cleared on each MOMO open; while it is null,
     * getDefaultReportDoctor reads the property on every call.
     */
    private String defaultReportDoctor = null;

    /**
     * Doctor inserted by getDefaultReportDoctor because its name was missing from the list; kept
     * so the next such insertion replaces it instead of adding a second one.
     */
    private ReportDoctor defaultReportDoctorAddedToTheList = null;

    private ReportDoctorList() {
        // Retrieve doctors from server when a MOMO is opened
        ClientSessionManager.getEventProducer().addEventListener(new IEventListener() {
            @Override
            public void eventReceived(Event event) {
                if (event instanceof momo.MomoOpenEvent) {
                    if (thisLorratecApplication.hasReportAssignPermission()) {
                        // Reloads the list only when the user may assign reports, tells the views,
                        // then clears the cached default name so it is read again from the
                        // properties.
                        int oldSize = doctors.size();
                        // The old size must be taken before this call, because retrieving clears
                        // the vector first; fireListReplaced needs it to announce removal of the
                        // old rows.
                        retrieveDoctorListFromServer(((momo.MomoOpenEvent) event).getMomo());
                        listModel.fireListReplaced(oldSize);
                        defaultReportDoctor = null;
                    }
                }
            }
        });

        listModel = new ReportDoctorListModel();
    }

    /**
     * Clears the list and inserts each server doctor in name order; a null collection, an empty
     * result or any exception all fall through to the XML file, which clears the list again.
     */
    private void retrieveDoctorListFromServer(momo momoSource) {
        try {
            System_Out_Display.addSaveMsg("Trying to load report doctor list from server.");
            doctors.clear();
            @SuppressWarnings("unchecked")
            Collection<? extends ReportDoctor> reportDoctors = momoSource.getReportDoctors();
            if (reportDoctors != null) {
                for (ReportDoctor reportDoctor : reportDoctors) {
                    addReportDoctor(reportDoctor);
                }
                // An empty server result is treated like a failure so the local file still gets a
                // chance.
                if (!doctors.isEmpty()) {
                    return;
                }
            }
        } catch (Exception e) {
            System_Out_Display.addSaveError(e,
                    "Impossible to get the list from the server ==> building list from local data.");
        }
        buildListFromFiles();
    }

    public ReportDoctor elementAt(int i) {
        return doctors.elementAt(i);
    }

    public int size() {
        return doctors.size();
    }

    private static ReportDoctorList reportDoctorListFactory() {
        return new ReportDoctorList();
    }

    /**
     * Reads each doctor element's name and performing name from the XML file into the list; the
     * list only registers as an online-info group when this file path parses without error.
     */
    private void buildListFromFiles() {
        String reportDoctorFileName = null;
        try {
            reportDoctorFileName = thisLorratecApplication.getMandatoryProperty("localReportDoctors");

            // Report doctor list stored in an XML file
            File file = new File(reportDoctorFileName);
            System_Out_Display.addSaveMsg("Trying to load report doctor list from file:" + file.getAbsolutePath());
            XmlUtilities xml = new XmlUtilities(file);
            // Clearing again drops any doctors the server path added before it threw.
            doctors.clear();
            Vector doctorNodes = xml.GetChildNodesByTagName(xml.getDocumentElement(), "doctor");
            for (int i = 0; i < doctorNodes.size(); i++) {
                Element doctor = (Element) doctorNodes.elementAt(i);
                String name = xml.getElementCData(doctor, "name", false);
                String performingName = xml.getElementCData(doctor, "performing", true);
                addReportDoctor(new ReportDoctor(name, performingName));
            }

            // Reached only after the whole file was read, so a failed load leaves the list
            // unregistered.
            OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(this);
        } catch (LorratecProperties.NoSuchPropertyException e) {
            System_Out_Display.addSaveError(e.toString());
        } catch (FileNotFoundException e) {
            System_Out_Display.addSaveError("File not found :" + reportDoctorFileName);
        } catch (XmlUtilities.XMLParsingException | IOException e) {
            System_Out_Display.addSaveError(e, e.toString());
        }

        // sort the vector by name
        doctors = VectorUtilities.sort(doctors, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                ReportDoctor rd1 = (ReportDoctor) o1;
                ReportDoctor rd2 = (ReportDoctor) o2;
                return rd1.getName().compareTo(rd2.getName());
            }
        });
    }

    /**
     * Each call returns a new model with its own selection, while the doctors and listeners stay
     * shared.
     */
    public ComboBoxModel getComboBoxModel() {
        return new ReportDoctorListComboBoxModel();
    }

    public ListModel getListModel() {
        return listModel;
    }

    /**
     * Returns null when no name is configured or the property is missing.
     */
    public ReportDoctor getDefaultReportDoctor() {
        try {
            if (useCurrentUserAsReportDoctor()) {
                UserInstance currentUserInstance = thisLorratecApplication.getCurrentUserInstance();
                if (currentUserInstance != null) {
                    // A trimmed name must have at least two characters, so a one-character name
                    // such as "X" falls back to the login.
                    if (currentUserInstance.getName().trim().length() > 1) {
                        // return current user as ReportDoctor
                        return new ReportDoctor(currentUserInstance.getName().trim());

                    } else {
                        // return current user as ReportDoctor using login
                        return new ReportDoctor(currentUserInstance.getLogin());
                    }
                } else {
                    // no current user instance -> get user from the profile
                    return new ReportDoctor(thisLorratecApplication.getProfile().getLogin());
                }
            }

            // else take the default report doctor from the properties
            String value = defaultReportDoctor;
            // The property is re-read when no name is cached or when the file that defines
            // defaultReportDoctor differs from the one it was last read from; the value read is
            // not stored in defaultReportDoctor.
            if (value == null || ((defaultReportDoctorDefinitionFile != null) && !defaultReportDoctorDefinitionFile
                    .equals(thisLorratecApplication.getPropertyFile("defaultReportDoctor")))) {
                value = thisLorratecApplication.getMandatoryProperty("defaultReportDoctor");
                defaultReportDoctorDefinitionFile = thisLorratecApplication.getPropertyFile("defaultReportDoctor");
            }

            // Case-insensitive match that returns the list's own instance, so combo-box selection
            // compares against the same object.
            for (int i = 0; i < doctors.size(); i++) {
                ReportDoctor tmp = doctors.elementAt(i);
                if (StringUtils.equalsIgnoreCase(tmp.getName(), value)) {
                    return tmp;
                }
            }

            // Special case: defaultReportDoctor is not null but can't be found in the list.
            // Add it to the list and use this new instance.
            if (value == null || value.isEmpty()) {
                return null;
            } else {
                System_Out_Display.addSaveMsg("WARNING: defaultReportDoctor [" + value
                        + "] not present in doctors.xml. Will be added for this session");
                ReportDoctor defaultRD = new ReportDoctor(value);
                // The inserted doctor replaces any doctor added earlier by this path, and the
                // views are refreshed.
                addDefaultReportDoctor(defaultRD);
                return defaultRD;
            }
        } catch (LorratecProperties.NoSuchPropertyException e) {
            System_Out_Display.addSaveError(e.getMessage());
            return null;
        }
    }

    /**
     * A missing property is logged and gives false, after which getDefaultReportDoctor hits the
     * same missing property and returns null.
     */
    public static boolean useCurrentUserAsReportDoctor() {
        try {
            return "<current_user>".equalsIgnoreCase(thisLorratecApplication.getMandatoryProperty("defaultReportDoctor"));
        } catch (LorratecProperties.NoSuchPropertyException e) {
            System_Out_Display.addSaveError(e);
            return false;
        }
    }

    /**
     * oldSize is counted before the earlier default is removed, so the removed interval covers
     * every row the views showed.
     */
    private void addDefaultReportDoctor(ReportDoctor defaultRD) {
        int oldSize = doctors.size();
        if (defaultReportDoctorAddedToTheList != null) {
            // Remove previous
            doctors.remove(defaultReportDoctorAddedToTheList);
        }
        defaultReportDoctorAddedToTheList = defaultRD;
        addReportDoctor(defaultRD);
        listModel.fireListReplaced(oldSize);
    }

    private void addReportDoctor(ReportDoctor doctorToAdd) {
        // Uses the same case-sensitive name order as the sort in buildListFromFiles, so the two
        // stay consistent.
        VectorUtilities.addInSortedVector(doctors, doctorToAdd, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                ReportDoctor rd1 = (ReportDoctor) o1;
                ReportDoctor rd2 = (ReportDoctor) o2;
                return rd1.getName().compareTo(rd2.getName());
            }
        });

    }

    /**
     * Only the name is kept; it has no effect while the property asks for the current user.
     */
    public void setDefaultReportDoctor(ReportDoctor doc) {
        if (doc == null) {
            throw new IllegalArgumentException("Null 'doc' argument to setDefaultReportDoctor!");
        }

        defaultReportDoctor = doc.getName();
    }

    /*
     * Inner Classes
     */

    private class ReportDoctorListModel extends AbstractListModel {
        /**
         * Tells the views (lists and combo boxes) that the oldSize doctors they showed were
         * replaced by the current ones.
         */
        void fireListReplaced(int oldSize) {
            // Example: 3 old rows and 5 new ones fire removal of rows 0–2, then addition of rows
            // 0–4; the guards avoid an interval ending at -1 when either side is empty.
            if (oldSize > 0) {
                fireIntervalRemoved(this, 0, oldSize - 1);
            }
            if (!doctors.isEmpty()) {
                fireIntervalAdded(this, 0, doctors.size() - 1);
            }
        }

        /*
         * Methods for AbstractListModel
         */
        @Override
        public int getSize() {
            return doctors.size();
        }

        @Override
        public Object getElementAt(int index) {
            // An out-of-range index gives null rather than an exception.
            if (index >= 0 && index < getSize()) {
                return doctors.elementAt(index);
            } else {
                return null;
            }
        }
    }

    private class ReportDoctorListComboBoxModel implements ComboBoxModel {
        ReportDoctor selectedItem = null;

        /*
         * Methods for ComboBoxModel
         */
        @Override
        public Object getSelectedItem() {
            // The selection is taken lazily from the default; if that is null, the next call tries
            // again.
            if (selectedItem == null) {
                selectedItem = getDefaultReportDoctor();
            }
            return selectedItem;
        }

        @Override
        public void setSelectedItem(Object anItem) {
            // Anything that is not a ReportDoctor fails the cast with ClassCastException.
            selectedItem = (ReportDoctor) anItem;
        }

        /*
         * Methods for ListModel
         */
        @Override
        public int getSize() {
            return doctors.size();
        }

        @Override
        public Object getElementAt(int index) {
            if (index >= 0 && index < getSize()) {
                return doctors.elementAt(index);
            } else {
                return null;
            }
        }

        @Override
        public void addListDataListener(ListDataListener l) {
            // Registering on the shared list model means fireListReplaced also reaches every combo
            // box.
            listModel.addListDataListener(l);
        }

        @Override
        public void removeListDataListener(ListDataListener l) {
            listModel.removeListDataListener(l);
        }

    }

    /*
     * IOnlineInfoGroup
     */

    @Override
    public Vector getOnlineinfos() {
        // The group contains this list as its single online info.
        Vector infos = new Vector();
        infos.addElement(this);
        return infos;
    }

    @Override
    public Vector getPath() {
        Vector v = new Vector();
        v.addElement("Lorratec");
        return v;
    }

    /*
     * IOnlineInfo
     */

    @Override
    public TableModel getTableModel() {
        // Build a TableModel
        String[] header = { "Name" };
        // Read-only table with one Name column and one row per doctor, in list order.
        DefaultTableModel model = new DefaultReadOnlyTableModel(header, 0);
        for (int i = 0; i < doctors.size(); i++) {
            ReportDoctor doctor = doctors.elementAt(i);
            model.addRow(new String[] { doctor.getName() });
        }
        return model;
    }

    @Override
    public int[] getColumnWidth() {
        // Returning null leaves the column widths unspecified.
        return null;
    }

    @Override
    public String getName() {
        return Language.translate("Report doctors");
    }

}
