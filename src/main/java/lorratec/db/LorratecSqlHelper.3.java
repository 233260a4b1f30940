package lorratec.db;

import java.io.File;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lorratec.db.dose.DoseTmSQLUtils;
import lorratec.db.dose.images.DoseSeries;
import lorratec.db.dose.images.ImageDose;
import lorratec.db.dose.images.RxOrDynamicImageDose;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.ServerLabelManager;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;

public final class LorratecSqlHelper {

    /**
     * creates the SQL commands storing the element, its labels, its dose information and its elUserAccesses, and adds them to sqlCommands.
     * The usersI for which an elUserAccess entry is created are put in the map usersI.
     *
     * @param tSql the LorratecDatabaseStoreInterface implementation
     * @param doc to store
     * @param nextElI to start from
     * @param i_el the real index of the image being created
     * @param usersI indexes of the users for which an elUserAccess entry is created
     * @param sqlCommands the list the SQL commands are added to
     * @param createdElIs to be filled and returned
     * @param el the element
     * @param joinDocEl the string to insert in the joinTable for this document and element
     * @param patientI the patient's index
     * @param elI the new el index
     * @return the number of recipients of the element
     * @throws lorratec.util.LorratecDBException
     * @throws NoDBconnectionException
     *
     */
    static int storeDoc_sub_createSqlForMMel(final LorratecDatabaseStoreInterface tSql, final DocMM doc, int nextElI, int i_el, final Map<Integer, Integer> usersI, final List<String> sqlCommands, final Vector<Integer> createdElIs, basicElHeader el, final String joinDocEl, final int patientI, final int elI) throws LorratecDBException, NoDBconnectionException {

        // 1. ------------------------------------------ create the el insert statement ---------------------------------------------------------------
        String storeEl = "INSERT INTO MMel SET elI=" + elI; 
        storeEl += ", elId=" + util_2.Quote(el.getId()) + ", name=" + util_2.Quote(el.getName());

        // creator : first check if it's a User, then an Entity
        if (Users.getUserIFromTmAddress(el.getCreator()) != 0) {
            storeEl += ", creatorUserI=" + Users.getUserIFromTmAddress(el.getCreator());
        } else if (EntityList.getEntityIFromTmAddress(el.getCreator()) != 0) {
            storeEl += ", creatorEntityI=" + EntityList.getEntityIFromTmAddress(el.getCreator());
        } else // otherwise we create a very basic creator
         if (addBasicCreator(tSql, el.getCreator())) {
                storeEl += ", creatorUserI=" + Users.getUserIFromTmAddress(el.getCreator());
            } else if (EntityList.getEntityIFromTmAddress(el.getCreator()) != 0) {
                storeEl += ", creatorEntityI=" + EntityList.getEntityIFromTmAddress(el.getCreator());
            }

        storeEl += ", creationDate='" + util_2.getStringFromCalendar(el.getCreationDate(), 0) + "'";
        if (el.getUrl() != null) {
            storeEl += ", url=" + util_2.Quote(el.getUrl()) + ", blobSize=";
            // A final blob size of -1 means unknown. The size then comes from the file at the url,
            // or from the byte array length when there is no url.
            if (el.getFinalBlobSize() == -1l) // final blob size unknown: use the length of the file
            {
                File f = StorageUtilities.getFileFromUrl(el.getUrl());
                storeEl += f.length();
            } else {
                storeEl += el.getFinalBlobSize();
            }
        } else if ((el.getByteArray() != null)) {
            if ((el.getFinalBlobSize() == -1l)) {
                storeEl += ", blobSize=" + el.getByteArray().length;
            } else {
                storeEl += ", blobSize=" + el.getFinalBlobSize();
            }
        } else if ((el.getFinalBlobSize() != -1l)) {
            storeEl += ", blobSize=" + el.getFinalBlobSize();
        }
        if (el.getBackupURL() != null) {
            storeEl += ", urlBackup=" + util_2.Quote(el.getBackupURL());
        }
        storeEl += ", dicomHeaderSize=" + el.getDicomHeaderSize();
        // A negative index from the subtable lookup means no row applies, and the column is left
        // out.
        int descrI = getFieldIForMMelSubTable(tSql, "MM_description", "descriptionI", "description", el.getDescription());
        if (descrI >= 0) {
            storeEl += ", descriptionI=" + descrI;
        }
        if (el.getStatus() != null) {
            storeEl += ", status=" + util_2.Quote(el.getStatus());
        }
        // The mask keeps all 64 bits, so the stored value equals the CRC as returned by the
        // getter.
        storeEl += ", contentCRC=" + (~0L & el.getContentCRC());
        if (el.getFilterName() != null) {
            storeEl += ", filterName=" + util_2.Quote(el.getFilterName());
        }
        if (el.getDicomStudyId() != null) {
            storeEl += ", dicomStudyId=" + util_2.Quote(el.getDicomStudyId());
        }
        if (el.getSite() != null) {
            storeEl += ", site=" + util_2.Quote(el.getSite());
        }
        if (el.getTechnician() != null) {
            storeEl += ", technician=" + util_2.Quote(el.getTechnician());
        }
        // A missing photometric interpretation is stored as an empty quoted value instead of being
        // left out.
        String photometricInterpretation = (el.getPhotometricInterpretation() != null) ? el.getPhotometricInterpretation().getValue() : "";
        storeEl += ", photometricInterpretation=" + util_2.Quote(photometricInterpretation);

        if (el instanceof El2D) {
            storeEl += ", elementType=" + Correspondancies.getIFromElementType("2D image");
        } else if (el instanceof ElObjects) {
            storeEl += ", elementType=" + Correspondancies.getIFromElementType("Objects");
        } else if (el instanceof ElBundle) {
            storeEl += ", elementType=" + Correspondancies.getIFromElementType("Bundle");
        }

        // Report fields are written only when the report doctor has a name.
        if ((el.getReportDoctor() != null) && (el.getReportDoctor().getName() != null)) {
            storeEl += ", reportDoctor=" + util_2.Quote(el.getReportDoctor().getName()) + ", reportStatus=" + el.getReportStatus();
            final int repComI = getFieldIForMMelSubTable(tSql, "MM_ReportComment", "repComI", "reportComment", el.getReportComment());
            if (repComI >= 0) {
                storeEl += ", repComI=" + repComI;
            }
            if (el.getReportDate() != null) {
                storeEl += ", reportDate=" + util_2.Quote(util_2.getStringFromCalendar(el.getReportDate(), 1));
            }

            if ((el.getPathology() != null) && (!el.getPathology().isEmpty())) {
                storeEl += ", pathology=" + util_2.Quote(el.getPathology().getUniqueId());
            }
        }

        // ------------- here we check if the fields from ElMM are concerned ---------------------------//
        if (el instanceof ElMM) {
            final ElMM mEl = (ElMM) el;

            // ------ Add labels if needed
            if ((mEl.getLabels() != null) && (!mEl.getLabels().isEmpty())) {
                String id;
                String name;
                LabelList labelsFromName;
                final LabelList labelsToCheck = new LabelList();
                for (final Label label : mEl.getLabels()) {
                    id = null;
                    // we first check if the label has an id.
                    if ((label.getId() != null) && (!label.getId().isEmpty())) {
                        id = label.getId();
                        labelsToCheck.add(label);
                    } // a private label without id is skipped
                    else if (!label.isPrivate()) {
                        // look the label up by its name among the public labels of the server
                        name = label.getName();
                        labelsFromName = ServerLabelManager.getInstance().getLabelList().getPublicLabels().getLabelsFromName(name);
                        // we found no label from that name
                        if (labelsFromName.isEmpty()) {
                            System_Out_Display.addSaveError("LorratecSqlHelper.storeDoc_sub_createSqlForMMel: no public label found with name:" + name);
                        } // the name must match exactly one label
                        else if (labelsFromName.size() > 1) {
                            System_Out_Display.addSaveError("LorratecSqlHelper.storeDoc_sub_createSqlForMMel: more than one label found with name:" + name);
                        } else {
                            id = labelsFromName.get(0).getId();
                        }
                    }
                    // if we found a label id, add it to the query
                    if ((id != null) && (!id.isEmpty())) {
                        // INSERT IGNORE together with addElementUnique keeps a repeated label from
                        // producing a duplicate link.
                        VectorUtilities.addElementUnique(sqlCommands, "INSERT IGNORE INTO JoinElLabel SET labelId=" + util_2.Quote(id) + ", elI=" + (nextElI + i_el));
                    }
                }
                // make sure those labels are stored in db !
                new ServerLabelDAO(tSql, new LorratecSQLLabelIdGenerator(tSql)).checkThatAllLabelsAreStoredInTheDB(labelsToCheck);
            }
            // ------------

            String tmpSt;
            tmpSt = util_2.getStringFromCalendar(mEl.getAcquisitionDate(), 0);
            // When no acquisition date can be formatted, the current time is stored instead, so
            // the column is always set for an ElMM.
            if (tmpSt != null) {
                storeEl += ", acquisitionDate='" + tmpSt + "'";
            } else // no acquisition date: use the current date
            {
                storeEl += ", acquisitionDate='" + util_2.getStringFromCalendar(Calendar.getInstance(), 0) + "'";
            }
            if (mEl.getExamIndex() != null) {
                storeEl += ", examIndex=" + util_2.trimAndQuote(mEl.getExamIndex());
            }
            if (patientI != 0) {
                storeEl += ", patientI=" + patientI;
            }
            if (mEl.getOrderingPhysician() != null) {
                final int ordPhysI = LorratecSqlHelper.getFieldForOrderingPhysician(tSql, mEl.getOrderingPhysician().getName(), mEl.getOrderingPhysician().getMedicalNumber());
                if (ordPhysI >= 0) {
                    storeEl += ", ordPhysI=" + ordPhysI;
                }
            }
            final int perfPhysI = getFieldIForMMelSubTable(tSql, "MM_perfPhys", "perfPhysI", "performingPhysician", mEl.getPerformingPhysician() != null ? mEl.getPerformingPhysician().getName() : null);
            if (perfPhysI >= 0) {
                storeEl += ", perfPhysI=" + perfPhysI;
            }
            if (mEl.getManufacturerModelName() != null) {
                storeEl += ",manufacturerModel=" + util_2.Quote(mEl.getManufacturerModelName());
            }
            if (mEl.getSeriesInstanceUID() != null) {
                storeEl += ",seriesIUID=" + util_2.Quote(mEl.getSeriesInstanceUID());
            }
            descrI = getFieldIForMMelSubTable(tSql, "MM_seriesDescription", "seriesDescI", "seriesDescription", mEl.getSeriesDescription());
            if (descrI >= 0) {
                storeEl += ", seriesDescI=" + descrI;
            }

            if (mEl.getStudyInstanceUID() != null) {
                storeEl += ",studyIUID=" + util_2.Quote(mEl.getStudyInstanceUID());
            }
            descrI = getFieldIForMMelSubTable(tSql, "MM_studyDescription", "studyDescI", "studyDescription", mEl.getStudyDescription());
            if (descrI >= 0) {
                storeEl += ", studyDescI=" + descrI;
            }
            if (mEl.getImageType() != null) {
                storeEl += ",imageType=" + util_2.Quote(mEl.getImageType());
            }
            int index = getFieldIForMMelSubTable(tSql, "MM_ExamType", "examTypeI", "examType", mEl.getExamType());
            if (index >= 0) {
                storeEl += ", examTypeI=" + index;
            }
            if (mEl.getRefFrameInstanceUID() != null) {
                storeEl += ",referenceFrameIUID=" + util_2.Quote(mEl.getRefFrameInstanceUID());
            }
            if (mEl.getDicomSOPClassUID() != null) {
                storeEl += ",dicomSOPClassUID  =" + util_2.Quote(mEl.getDicomSOPClassUID());
            }

            if (mEl.getRoom() != null) {
                storeEl += ",room=" + util_2.Quote(mEl.getRoom());
            }
            if (mEl.getRequestNumber() != null) {
                storeEl += ", studyDemandNumber=" + util_2.Quote(mEl.getRequestNumber());
            }
            index = getFieldIForMMelSubTable(tSql, "MM_ExamOrient", "examOrientI", "examOrientation", mEl.getExamOrientation());
            if (index >= 0) {
                storeEl += ", examOrientI=" + index;
            }
            if (mEl.getIndexName() != null) {
                storeEl += ", indexName=" + util_2.Quote(mEl.getIndexName());
            }

            if (mEl.getMammoClassification() != null) {
                storeEl += ", mammoclassification=" + util_2.Quote(mEl.getMammoClassification().getValue());
            }

            if (mEl.getCommunityStatus() != null) {
                storeEl += ", communityStatus=" + util_2.Quote(mEl.getCommunityStatus().getStatus());
            }
        }

        if (el instanceof El2D) {
            final El2D mEl = (El2D) el;
            storeEl += ", compressionType=" + mEl.getCompressionType() + ", compressionVersion=" + mEl.getCompressionVersion();
            if (mEl.getModality() != null) {
                storeEl += ", modality=" + util_2.Quote(mEl.getModality());
            }
            storeEl += ", xSize=" + mEl.getXSize() + ", ySize=" + mEl.getYSize() + ", zSize=" + mEl.getNbSlices() + ", originalNbFiles=" + mEl.getOriginalNbFiles() + ", bitsStored=" + mEl.getBitsStored() + ", seriesNumber=" + mEl.getSeriesNumber();
            if (mEl.getIconUrl() != null) {
                storeEl += ", iconUrl=" + util_2.Quote(mEl.getIconUrl());
            }
        }
        if (el instanceof ElObjects) {
            final ElObjects mEl = (ElObjects) el;
            storeEl += ", compressionType=" + mEl.getCompressionType() + ", compressionVersion=" + mEl.getCompressionVersion();
            if (mEl.getModality() != null) {
                storeEl += ", modality=" + util_2.Quote(mEl.getModality());
            }
            storeEl += ", zSize=" + mEl.getNbSlices() + ", originalNbFiles=" + mEl.getOriginalNbFiles();
            if (mEl.getIconUrl() != null) {
                storeEl += ", iconUrl=" + util_2.Quote(mEl.getIconUrl());
            }
        }
        if (el instanceof ElBundle) {
            final ElBundle mEl = (ElBundle) el;
            storeEl += ", compressionType=" + mEl.getCompressionType() + ", compressionVersion=" + mEl.getCompressionVersion();
            storeEl += ", modality=" + util_2.Quote(mEl.getModality());
            // The bundle file name is requested at the DB field length.
            storeEl += ", bundleFileName=" + util_2.Quote(mEl.getOriginalFileName(tSql.getMMelBundleFileNameFieldLength()));
            if (mEl.getIconUrl() != null) {
                storeEl += ", iconUrl=" + util_2.Quote(mEl.getIconUrl());
            }
            // the original file size is spread over xSize, ySize and zSize (16 bits each)
            long fileSize = mEl.getOriginalFileSize();
            long xSize = fileSize & 0xFFFF;
            if (mEl.getXSize() != null) {
                // An explicit xSize from the element replaces the low 16 bits of the file size;
                // only its low 16 bits are kept.
                xSize = mEl.getXSize() & 0xFFFF;
            }
            fileSize >>= 16;
            long ySize = fileSize & 0xFFFF;
            if (mEl.getYSize() != null) {
                ySize = mEl.getYSize() & 0xFFFF;
            }
            fileSize >>= 16;
            // Bits 32 to 46 of the original file size go to zSize; for example a size of
            // 0x0001_0002_0003 gives xSize=3, ySize=2, zSize=1.
            long zSize = fileSize & 0x7FFF;
            fileSize >>= 16;
            // If any bit from 48 upward is set, the size cannot be split into these fields, so
            // zSize is set to 65535 as a marker.
            if (fileSize != 0) {
                zSize = 65535;
            }
            storeEl += ", xSize=" + xSize;
            storeEl += ", ySize=" + ySize;
            storeEl += ", zSize=" + zSize;
        }

        // The statement is closed here. The dose statements below are separate commands and add
        // nothing to the element insert.
        storeEl += ";";

        // save DOSE information
        if (el instanceof El2D) {
            final El2D element = (El2D) el;
            final DoseSeries doseSeries = element.getDoseSeries();
            if (doseSeries != null) {
                System_Out_Display.addSaveMsg("LorratecSqlHelper.storeDoc_sub_createSqlForMMel: Dose information found for this El2D element.");
                boolean first = true;
                System_Out_Display.addSaveMsg(thisLorratecApplication.getApplicationName() + ": " + doseSeries.getImageDoseInformationArray().length + " doses to be stored");
                String doseValuesCt = "";
                for (final ImageDose info : doseSeries.getImageDoseInformationArray()) {
                    // Only the first image dose supplies the global dose row, so one
                    // doseinformation row is written per element.
                    if (first) {
                        // the global dose information is taken from the first image dose
                        System_Out_Display.addSaveMsg("LorratecSqlHelper.storeDoc_sub_createSqlForMMel: saving global dose information to DB");
                        final String doseInformationQuery = 
                                "INSERT INTO doseinformation(" + 
                                        "elI" + "," +
                                        "patient_weight," +
                                        "patient_height," +
                                        "distance_source_to_detector," +
                                        "distance_source_to_entrance," +
                                        "entrance_dose_in_mgy," +
                                        "exposed_area," +
                                        "total_time_of_fluoroscopy" +
                                ") VALUES(" + 
                                        elI + "," +
                                        ((info.getPatientWeight() != null) ? DoseTmSQLUtils.getSQLQuotedStringFromStringWithoutZeros(info.getPatientWeight()) : "null") + ", " +
                                        ((info.getPatientHeight() != null) ? DoseTmSQLUtils.getSQLQuotedStringFromStringWithoutZeros(info.getPatientHeight()) : "null") + ", " +
                                        info.getDistanceSourceToDetector() + ", " +
                                        info.getDistanceSourceToEntrance() + ", " +
                                        info.getEntranceDoseINmGy() + ", " +
                                        DoseTmSQLUtils.getSQLQuotedStringFromString(info.getExposedArea()) + ", " +
                                        info.getTotalTimeOfFluoroscopy() +
                                ");";
                        VectorUtilities.addElementUnique(sqlCommands, doseInformationQuery);
                        first = false;
                    }
                    // Every dose that is not CT is cast to RxOrDynamicImageDose, so other non-CT
                    // types would fail here. CT doses add no per-image row.
                    if (!info.getModalityGroup().equals("CT")) {
                        final RxOrDynamicImageDose rxInfo = (RxOrDynamicImageDose) info;
                        final String rxDoseInformationQuery = 
                                "INSERT IGNORE INTO doseinformationrx(" + 
                                        "elI" + ", " +
                                        "sopInstanceUID, " +
                                        "image_area_dose_product, " +
                                        "distance_source_to_patient, " +
                                        "relative_x_ray_exposure, " +
                                        "field_of_view_dimensions, " +
                                        "cassette_size, " +
                                        "intensifier_size, " +
                                        "kvp, " +
                                        "mas" +
                                ") VALUES(" + 
                                        elI + "," +
                                        DoseTmSQLUtils.getSQLQuotedStringFromString(rxInfo.getSopInstanceUID()) + "," +
                                        DoseTmSQLUtils.getSQLQuotedStringFromString(rxInfo.getDoseAreaProduct()) + "," +
                                        DoseTmSQLUtils.getSQLNumberFromDoubleWithNullCheck(rxInfo.getDistanceSourceToPatient()) + ", " +
                                        DoseTmSQLUtils.getSQLNumberFromIntegerWithNullCheck(rxInfo.getRelativeXRayExposure()) + "," +
                                        DoseTmSQLUtils.getSQLQuotedStringFromString(rxInfo.getFieldOfViewDimensions()) + "," +
                                        DoseTmSQLUtils.getSQLQuotedStringFromString(rxInfo.getCassetteSize()) + "," +
                                        DoseTmSQLUtils.getSQLNumberFromDoubleWithNullCheck(rxInfo.getIntensifierSize()) + "," +
                                        rxInfo.getKvp() + "," +
                                        DoseTmSQLUtils.getSQLNumberFromDoubleWithNullCheck(rxInfo.getmAs()) +
                                ");";
                        VectorUtilities.addElementUnique(sqlCommands, rxDoseInformationQuery);
                    }
                }

            } else {
                System_Out_Display.addSaveMsg("LorratecSqlHelper.storeDoc_sub_createSqlForMMel: No dose information found for this element.");
            }
        }

        // 2. ------------------------------------------ create the elUserAccesses insert statements ---------------------------------------------------

        String StoreElUserAccess, euaRollback;
        List<ElUserAccess> euas = el.getRecipients();
        ElUserAccess eua = null;
        int i = 0;
        int j = -1;

        // check that we don't store more than one elUserAccess per user or group
        final Hashtable<String, ElUserAccess> euasH = new Hashtable<String, ElUserAccess>();
        // Duplicate recipients with the same address are merged into one entry. State, ack and
        // nbAccess each take the highest value seen, so repeating a recipient never lowers its
        // access. Each put replaces the earlier entry for that key with the merged one.
        for (i = 0; i < euas.size(); i++) {
            eua = euas.get(i);
            final String key = eua.getUserTmAddress();
            if (euasH.containsKey(key)) {
                final ElUserAccess euaD = euasH.get(key);
                eua.setState((byte) Math.max(eua.getState(), euaD.getState()));
                eua.setAck((byte) Math.max(eua.getAck(), euaD.getAck()));
                eua.setNbAccess(Math.max(eua.getNbAccess(), euaD.getNbAccess()));
            }
            euasH.put(key, eua);
        }

        // add the elUserAccess insert statements to the SqlCommand Strings.
        final Enumeration<ElUserAccess> euasE = euasH.elements();
        // The Hashtable enumeration has no defined order, so the ElUserAccess inserts can appear
        // in any order in sqlCommands.
        while (euasE.hasMoreElements()) {
            eua = euasE.nextElement();
            if (eua != null) {
                StoreElUserAccess = "INSERT INTO ElUserAccess SET elI=" + (nextElI + i_el);
                j = -1;
                if (eua.getUserTmAddress() != null) {
                    j = Users.getUserIFromTmAddress(eua.getUserTmAddress());
                    // A result of 0 means the address is unknown. A reload is tried first, and a
                    // basic user is created only if the address is still unknown. A failing reload
                    // is only logged and does not stop the store.
                    if (j == 0) {
                        // unknown user: reload its parameters, and create a basic user if it is still unknown
                        UserParam checkUser = null;
                        try {
                            checkUser = Users.getUserParams(eua.getUserTmAddress());
                        } catch (final Exception e) {
                            System_Out_Display.addSaveError("LorratecSqlHelper.storeDoc_sub_createSqlForMMel: while checkUser = Users.getUserParams : " + e.toString());
                        }
                        if (checkUser != null) {
                            j = Users.getUserIFromTmAddress(eua.getUserTmAddress());
                        }
                        if (j == 0) {
                            addBasicUser(tSql, eua.getUserTmAddress(), false);
                            j = Users.getUserIFromTmAddress(eua.getUserTmAddress());
                        }
                    }
                    StoreElUserAccess += ", userI=" + j;
                }
                // When the document has an original doc id, every recipient is stored with state
                // 1, whatever state was merged above.
                if ((doc.getOriginalDocId() != null) && (!doc.getOriginalDocId().isEmpty())) {
                    eua.setState((byte) 1);
                }
                StoreElUserAccess += ", state=" + eua.getState() + ", ack=" + eua.getAck() + ", nbAccess=" + eua.getNbAccess();
                if (eua.getLastAccessDate() != null) {
                    StoreElUserAccess += ", lastAccessDate='" + util_2.getStringFromCalendar(eua.getLastAccessDate(), 0) + "'";
                }
                StoreElUserAccess += ";";
                VectorUtilities.addElementUnique(sqlCommands, StoreElUserAccess);
                // euaRollback is built but not added to sqlCommands.
                euaRollback = "DELETE FROM ElUserAccess WHERE elI=" + (nextElI + i_el);

                if (eua.getUserTmAddress() != null) {
                    euaRollback = euaRollback + " AND userI=" + Users.getUserIFromTmAddress(eua.getUserTmAddress()) + ";";
                }
                // j stays -1 only when the recipient has no address. In that case the row has no
                // userI and the user is not reported in usersI.
                if (j != -1) {
                    usersI.put(j, j);
                }
            }
            eua = null;
        }
        euas = null;
        if (el instanceof ElMM) {
            tSql.storeDicomUidList(((ElMM) el).getDicomUidList(), "" + (nextElI + i_el), sqlCommands);
        }
        // The element's index is always nextElI + i_el. The same value is used for the label
        // joins, the access rows and the dicom UID list.
        createdElIs.addElement(nextElI + i_el);
        // The element insert is added after the dose, access and label statements. Any reordering
        // of sqlCommands before it runs is left to the caller.
        VectorUtilities.addElementUnique(sqlCommands, storeEl);
        // 3. ------ Link M-M el  and Doc <-> MMel --------------------------------------------------------------------
        VectorUtilities.addElementUnique(sqlCommands, joinDocEl);
        // i equals euas.size() after the merge loop, so duplicates still count here even though
        // each address gets only one ElUserAccess row. It counts every entry in the recipient
        // list, not the number of distinct users.
        return i;
    }
}
