/*
 * Routing requests that fan out to one receiverArray per destination server are built, saved,
 * reloaded and retired here. Constructors either expand comma-separated addresses into per-server
 * entries, sending them through a forward hop server when the remote server list provides one, or
 * take a plain list of server IPs; each constructor sets the expiry to timeoutHours from now.
 * saveToDisk writes a fixed text header, then the subclass's own lines, then uuencoded payload
 * data, and the static readFromFile parses the same sequence back, picking the subclass from the
 * serial type line. readFromFiles reloads every saved request in priority order, and deleteEntity
 * removes a handled server, rewriting the file or deleting it once the list is empty.
 */
package lorratec.om.routingDm;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.db.UserParam;
import lorratec.db.util_2;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.om.routingDm.dose.InsertMppsReceiverVector;
import lorratec.profile.entityProfile;
import lorratec.util.DateUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.charset.Charsets;
import lorratec.util.receiverArray;

/**
 * Persistent routing request: a list of receiverArray entries keyed by server IP, saved as a
 * .lorratec.rim file so pending work survives a restart; an entry is removed once handled, and the
 * file is deleted when none remain.
 */
public abstract class AbstractReceiverVector {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private static final long MAX_EXPIRATION_DATE_VALUE = 4102441200000L;

    /**
     * getDm declares this exception; since it extends IOException, callers that catch IOException
     * also catch it.
     */
    protected static class DocDeletedException extends IOException {
        public DocDeletedException() {
            super();
        }

        public DocDeletedException(String message) {
            super(message);
        }

    }

    /**
     * Maps an emergency code to the first failure message recorded for it; treatHandlingError uses
     * its presence to tell a first failure from a repeated one.
     */
    protected Hashtable<String, String> failures = new Hashtable<>();
    /**
     * Liste d'adresses serveurs.
     */
    protected List<receiverArray> vector;

    /**
     * Suffix that readFromFiles filters on and that computeNewFile appends after the counter.
     */
    public static String EXT = ".lorratec.rim";
    /**
     * Shared by all instances and filled once by setDirectory; it ends with the platform
     * separator.
     */
    protected static String directory = null;
    /**
     * Null until the first saveToDisk picks a name through computeNewFile; readFromFile sets it to
     * the loaded file, and delete resets it to null.
     */
    private File file = null;
    /**
     * Set to construction time plus timeoutHours; readFromFile replaces it with the value stored
     * in the file.
     */
    protected Calendar expirationDate;
    protected static int timeoutHours;
    /**
     * Written as the first line of every file; readFromFile rejects files below 3 and reads the
     * reload priority line only from version 4 on.
     */
    protected static final int savedFormatVersion = 5;
    /**
     * Primary ascending sort key used when requests are reloaded, and saved on its own line.
     */
    protected float reloadPriority = 0.0f;
    /**
     * saveToDisk does not write this flag, so a reloaded request starts from the value its
     * constructor leaves, false here.
     */
    private boolean isHighPriority = false;

    /**
     * saveToDisk does not write this flag either, so a reloaded request starts from true unless
     * the subclass changes it.
     */
    private boolean isRetryable = true;

    static {
        timeoutHours = 72;
        // The default of 72 hours stays when the property is absent, which is silently ignored, or
        // when it is not a number, which is logged.
        try {
            timeoutHours = thisLorratecApplication.getIntProperty("routingDmMaxTimeout");
        } catch (LorratecProperties.NoSuchPropertyException e) {
            // Nothing to do
        } catch (LorratecProperties.PropertyNumberFormatException e) {
            LOGGER.error("property " + e.getProperty() + " is not a number. " + e.getValue());
        }
    }

    {
        // The instance initializer runs before every constructor body, so each instance, including
        // one being reloaded, starts with an empty list.
        vector = new ArrayList<>();
    }

    /**
     * Mise à jour de la variable statique définissant le répertoire
     * de sauvegarde des demandes de transmission d'objets DICOM.
     */
    protected static void setDirectory() {
        // Only the first call resolves the path; later calls see a non-null value and return at
        // once.
        if (directory == null) {
            directory = thisLorratecApplication.getProperties("localReceiverVectorPath", "routingDm") + File.separator;
            File file = new File(directory);
            if (file.exists() == false) {
                new File(directory).mkdirs();
            }
            // A path that could not be created or is not a directory is only logged; directory
            // stays set and is not checked again on later calls.
            if ((file.exists() == false) || (file.isDirectory() == false)) {
                LOGGER.error("localReceiverVectorPath [" + directory + "] doesn't exist or is not a directory");
            }
        }
    }

    /**
     * Constructeur permettant d'enregistrer une demande de transfert d'objets
     * DICOM.
     *
     * @param defaultAddress The default address to which <code>to</code> are added
     * @param to             A list a comma separated addresses receiving the DICOM objects.
     */
    public AbstractReceiverVector(String defaultAddress, Vector to) {
        setDirectory();
        expirationDate = Calendar.getInstance();
        expirationDate.add(Calendar.HOUR, timeoutHours);

        String destinations = "";
        // Each element of to is a string of comma-separated addresses, e.g. ["a,b", "c"] yields
        // the tokens a, b and c in that order.
        for (Object aTo : to) {
            StringTokenizer token = new StringTokenizer((String) aTo, ",");
            while (token.hasMoreTokens()) {
                String address = (String) (token.nextElement());
                // Login names are normalized against defaultAddress only when one is given;
                // otherwise the token is used as it stands.
                if (defaultAddress != null) {
                    address = UserParam.normalizeUserLoginName(address, defaultAddress);
                }
                String ip = UserParam.getServerNameOfLogin(address);
                receiverArray array = getEntity(ip);
                // An existing entry for this server is reused directly, which skips the validity
                // check and the hop lookup; that is why only the first address per server goes
                // through this block.
                if (array == null) {
                    // Calcul the Ip.
                    try {
                        // An invalid address throws and leaves array null, which tells the hop
                        // lookup below that the destination is not known.
                        RemoteDestinationManager.checkForAddressValidityAndReturnEntityProfile(ip);
                        array = new receiverArray(ip);
                    } catch (routingDm.InvalidAddressException ex) {
                    }

                    RemoteServersList remoteServersList = RemoteServersList.getInstance();
                    // The second argument tells the lookup whether a direct entry could be built;
                    // when a hop server is returned, the address is attached to the hop's entry
                    // and any direct entry built above is dropped.
                    RemoteServer forwardHopServer = remoteServersList.getForwardHopServerForAddress(address, array != null);
                    if (forwardHopServer != null) {
                        if (array == null) {
                            LOGGER.info("Forward to unknown destination [" + address + "]"
                                    + " will pass through the Hop [" + forwardHopServer.getLorratecName() + "]");
                        } else {
                            LOGGER.info("Forward to destination [" + address + "] will pass through the Hop [" + forwardHopServer.getLorratecName() + "]");
                        }

                        // Update "array" to send to the Hop server
                        array = getEntity(forwardHopServer.getLorratecName());
                        if (array == null) {
                            array = new receiverArray(forwardHopServer.getLorratecName());
                        }
                    }
                    // With neither a direct entry nor a hop, the address is skipped: it is added
                    // to no entry and not to the debug list.
                    if (array == null) {
                        // Should not happen but we need to send back this error somehow
                        LOGGER.error("Impossible to deal with unknown address [" + address + "] (" + this + ")");
                        continue;
                    }
                    // We try once more to find the entity
                    // : if it is present, then we do not need
                    // to create it (it's already in the vector)
                    if (getEntity(array.getIp()) == null) {
                        vector.add(array);
                    }
                }
                // destinations feeds only the debug log below and keeps a trailing comma.
                destinations += address + ",";
                array.addAddress(address);
            }
        }

        if (destinations.isEmpty() == false) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Destination =" + destinations);
            }
        }
    }

    /**
     * constructeur permettant d'éclater un vecteur en plusieurs autres.
     *
     * @param dest liste des IP des vecteurs de destination.
     */
    public AbstractReceiverVector(List<String> dest) {
        setDirectory();
        expirationDate = Calendar.getInstance();
        expirationDate.add(Calendar.HOUR, timeoutHours);

        if (Objects.nonNull(dest)) {
            setDestinationServers(dest);
        }
    }

    /**
     * IPs already present, compared case-insensitively, are skipped; no addresses are added to the
     * new entries.
     */
    public void setDestinationServers(List<String> dest) {
        for (String ip : dest) {
            receiverArray array = getEntity(ip);
            if (array == null) {
                array = new receiverArray(ip);
                vector.add(array);
            }
        }
    }

    /**
     * Sets only the directory and the expiry and adds no entries.
     */
    protected AbstractReceiverVector() {
        setDirectory();
        expirationDate = Calendar.getInstance();
        expirationDate.add(Calendar.HOUR, timeoutHours);
    }

    /**
     * Linear case-insensitive search by IP; a null IP or an empty list gives null. size and
     * elementAt re-enter the same monitor, which Java allows.
     */
    public synchronized receiverArray getEntity(String ip) {
        if (ip == null) {
            return null;
        }
        if (vector.isEmpty()) {
            return null;
        } else {
            for (int i = 0; i < size(); i++) {
                receiverArray array = elementAt(i);
                if (array.ip.equalsIgnoreCase(ip)) {
                    return array;
                }
            }
        }
        return null;
    }

    /**
     * Removes every entry whose IP matches case-insensitively, then rewrites the file if entries
     * remain or deletes it when the list is empty; notify then wakes one thread waiting on this
     * object.
     */
    synchronized void deleteEntity(String IPAddress) {
        vector.removeIf(array -> array.ip.equalsIgnoreCase(IPAddress));
        if (isEmpty() == false) {
            saveToDisk();
        } else {
            delete();
        }
        synchronized (this) {
            notify();
        }
    }

    public boolean isExpired() {
        // Strictly after: a request is not expired at the exact expiry instant.
        return Calendar.getInstance().after(expirationDate);
    }

    /**
     * Permet de determiner le nom du fichier dans lequel le vecteur va être écrit.
     * Ce nom doit être unique afin de ne pas surpasser les messages routing précédents.
     * Méthode utilisée dans saveToDisk.
     *
     * @return le nouveau fichier
     */
    protected File computeNewFile(String destination) {
        // The base name is destination + "_" + getName(), or getName() alone when destination is
        // null, passed through convertStringToFileName; the counter grows until no such file
        // exists, e.g. X.0.lorratec.rim, then X.1.lorratec.rim if the first exists.
        for (int i = 0; true; i++) {
            File f = new File(directory, FileUtilities.convertStringToFileName((destination == null ? "" : destination + "_") + getName()) + "." + i + AbstractReceiverVector.EXT);
            if (f.exists() == false) {
                return f;
            }
        }
    }

    /**
     * Permet de recharger le vecteur à partir d'un fichier fichier.
     *
     * @param file le fichier de chargement
     * @return le vecteur rechargé, ou null s'il ne peut être chargé
     */
    static AbstractReceiverVector readFromFile(File file) {
        AbstractReceiverVector result = null;
        BufferedReader refFile = null;

        String temp = null;
        int size = 0;
        receiverArray r = null;
        try {
            refFile = new BufferedReader(new FileReader(file));
            // The layout is version, serial type, expiry, reload priority (from version 4), entry
            // count, one line per entry, the subclass lines, and then uuencoded data up to the end
            // of the file.
            int fileFormatVersion = Integer.parseInt(refFile.readLine());
            if (fileFormatVersion < 3) {
                // The thrown exception is caught below, so an old file yields null and is skipped,
                // not deleted.
                throw new Exception("RoutingDm: Old version of a .rim file found; file is ignored:" + file);
            }

            // The serial type line selects the subclass; the VIP status type is matched against a
            // literal string rather than a constant.
            String type = refFile.readLine().trim();
            if (type.equals(ForwardReceiverVector.serialType)) {
                result = new ForwardReceiverVector();
            } else if (type.equals(SynchronizeReceiverVector.serialType)) {
                result = new SynchronizeReceiverVector();
            } else if (type.equals(UpdateReportStatusReceiverVector.serialType)) {
                result = new UpdateReportStatusReceiverVector();
            } else if (type.equals(PatientModifReceiverVector.serialType)) {
                result = new PatientModifReceiverVector();
            } else if (type.equals(DeleteDocumentReceiverVector.serialType)) {
                result = new DeleteDocumentReceiverVector();
            } else if (type.equals(SeriesUpdateReceiverVector.serialType)) {
                result = new SeriesUpdateReceiverVector();
            } else if (type.equals(UpdateElementStatusReceiverVector.serialType)) {
                result = new UpdateElementStatusReceiverVector();
            } else if (type.equals(UpdateElementReceiverVector.serialType)) {
                result = new UpdateElementReceiverVector();
            } else if (type.equals(PrintMediaReceiverVector.serialType)) {
                result = new PrintMediaReceiverVector();
            } else if (type.equals(LinkElementsReceiverVector.serialType)) {
                result = new LinkElementsReceiverVector();
            } else if (type.equals(AddRemoveLabelReceiverVector.serialType)) {
                result = new AddRemoveLabelReceiverVector();
            } else if (type.equals(ModifyLabelReceiverVector.serialType)) {
                result = new ModifyLabelReceiverVector();
            } else if (type.equals(DicomInstanceAvailabilityReceiverVector.serialType)) {
                result = new DicomInstanceAvailabilityReceiverVector();
            } else if (type.equals(StoreWorklistReceiverVector.serialType)) {
                result = new StoreWorklistReceiverVector();
            } else if (type.equals(InsertMppsReceiverVector.SERIAL_TYPE)) {
                result = new InsertMppsReceiverVector();
            } else if (type.equals("VipStatusModification")) {
                result = new VipStatusModificationMessageReceiverVector();
            } else if (type.equals(VipAccessJustificationMessageReceiverVector.SERIAL_TYPE)) {
                result = new VipAccessJustificationMessageReceiverVector();
            } else {
                try {
                    // Any other type is taken as a class name, which needs a no-argument
                    // constructor; a failure is logged, and the exception below then makes the
                    // method return null.
                    Class<?> clazz = Class.forName(type);
                    result = (AbstractReceiverVector) clazz.newInstance();
                } catch (Exception e) {
                    LOGGER.error("Error", e);
                }
                if (result == null) {
                    throw new IllegalArgumentException("unknown type in .rim file :" + type);
                }
            }
            // Keeping the loaded file makes later saves overwrite it instead of choosing a new
            // name; clearing the list drops any entries the subclass constructor may have added.
            result.file = file;
            result.vector.clear();
            String date = refFile.readLine();
            result.expirationDate = util_2.getCalendarFromString(date, 1);
            if (fileFormatVersion >= 4) {
                // The priority line is parsed as a float, the form saveToDisk writes through
                // string concatenation.
                result.setReloadPriority(new Float(refFile.readLine()));
            }
            size = Integer.parseInt(refFile.readLine());
            // Exactly size lines are read as entries, so the count line must match the number of
            // entry lines that follow.
            for (int i = 0; i < size; i++) {
                temp = refFile.readLine();
                r = receiverArray.createFromString(temp);
                result.vector.add(r);
            }
            // The subclass must consume exactly the lines its own saveToDisk wrote, since every
            // remaining line is passed to the uuencode decoder.
            result.readFromFile(refFile, fileFormatVersion);

            // reading data
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = refFile.readLine()) != null) {
                buffer.append(line + FileUtilities.lineSeparator);
            }
            // An empty line is appended after the collected lines before the buffer is decoded as
            // uuencode.
            buffer.append("" + FileUtilities.lineSeparator);

            InputStream decodeInputStream = MimeUtility.decode(new ByteArrayInputStream(buffer.toString().getBytes()), "uuencode");
            result.readDataFromFile(decodeInputStream, fileFormatVersion);
        } catch (FileNotFoundException e) {
            LOGGER.error("ReceiverVector file not present. The file " + file + " is unfindeable : " + e.toString());
            return null;
        } catch (Throwable e) {
            LOGGER.error("file = [" + file + "]", e);
            return null;
        } finally {
            try {
                refFile.close();
            } catch (Throwable e) {
                LOGGER.error("Impossible to close file: " + e.toString());
            }
        }
        return result;
    }

    /**
     * Permet de charger le vecteur a partir d'un fichier.
     * Cette méthode doit être redéfinie dans les classes filles en fonction
     * du type de but du vecteur.
     *
     * @param refFile file from which we initialize.
     * @throws Exception if something can't be read
     */
    protected abstract void readFromFile(BufferedReader refFile, int fileFormatVersion) throws Exception;

    /**
     * Permet de charger le buffer dans lequel les données à router sont stoquées.
     *
     * @param inputStream stream from which we initialize.
     * @throws Exception if something can't be read
     */
    protected void readDataFromFile(InputStream inputStream, int fileFormatVersion) throws Exception {
    }

    /**
     * Permet de charger tous les fichiers .rim dans un vecteur mis à jour par la
     * classe appelante.
     *
     * @return un Vector des vecteurs recherchés
     */
    public static Vector readFromFiles() {
        Vector<AbstractReceiverVector> result = new Vector<>();

        setDirectory();

        // Only names ending in EXT are loaded; a null listing, such as a missing directory, gives
        // an empty result.
        String[] listFile = new File(directory).list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(AbstractReceiverVector.EXT);
            }
        });
        if (null != listFile) {
            for (int i = 0; i < listFile.length; i++) {
                // every 100 entities
                if (i % 100 == 0) {
                    LOGGER.info("reading file " + i + "/" + listFile.length);
                }
                AbstractReceiverVector recv = readFromFile(new File(directory, listFile[i]));
                if (recv != null) {
                    result.addElement(recv);
                }
            }
        }
        result = sortOnReloadPriority(result);
        return result;
    }

    /**
     * Sorts in place and returns the same Vector: lower reload priority first, then the earlier
     * expiry, e.g. priorities 1.0 and 0.0 put the 0.0 request first, and equal priorities put the
     * sooner-expiring one first.
     */
    static Vector sortOnReloadPriority(Vector<AbstractReceiverVector> rims) {
        rims.sort(Comparator.
                comparing(AbstractReceiverVector::getReloadPriority).                // first criteria to compare
                        thenComparing(AbstractReceiverVector::getExpirationDate));   // second criteria to compare
        return rims;
    }

    protected void saveToDisk() {
        DataOutputStream refFile = null;
        // The name is chosen only on the first save, using the IP of the first entry, or no prefix
        // when there is none; later saves rewrite the whole file in place.
        if (file == null) {
            String destination = null;
            if (size() > 0 && elementAt(0) != null) {
                destination = elementAt(0).ip;
            }
            file = computeNewFile(destination);
        }
        try {
            refFile = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            // Must match the read order in readFromFile.
            refFile.writeBytes(savedFormatVersion + "\n");
            refFile.writeBytes(getSerialType() + "\n");
            refFile.writeBytes(util_2.getStringFromCalendar(expirationDate, 1) + "\n");
            refFile.writeBytes(getReloadPriority() + "\n");
            // Entry count, then one toString line per entry, which readFromFile parses back with
            // receiverArray.createFromString.
            refFile.writeBytes(size() + "\n");
            for (int i = 0; i < size(); i++) {
                refFile.writeBytes(elementAt(i).toString() + "\n");
            }
            saveToDisk(refFile);
            // Payload data is encoded into an in-memory buffer first, then written as text after
            // the subclass lines.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            OutputStream encode = MimeUtility.encode(byteArrayOutputStream, "uuencode");
            saveDataToDisk(encode);
            String continuedReferences = byteArrayOutputStream.toString(Charsets.UTF_8.name());
            refFile.writeBytes(continuedReferences);
            refFile.writeBytes(FileUtilities.lineSeparator);
        } catch (Throwable e) {
            LOGGER.error("Impossible to save receive vector: " + e.toString());
        }
        try {
            refFile.close();
        } catch (Exception e) {
            LOGGER.error("Impossible to save receive vector: " + e.toString());
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Saved " + getName());
        }
    }

    protected abstract String getSerialType();

    /**
     * An index outside 0 to size() - 1 throws from List.get.
     */
    public synchronized receiverArray elementAt(int i) {
        return vector.get(i);
    }

    public int size() {
        return vector.size();
    }

    public boolean isEmpty() {
        return vector.isEmpty();

    }

    public File getFile() {
        return file;
    }

    /**
     * Returns a new array that holds the same entry objects as the list.
     */
    public synchronized receiverArray[] getReceiverArrays() {
        receiverArray[] result = new receiverArray[size()];

        for (int i = 0; i < vector.size(); i++) {
            receiverArray array = vector.get(i);
            result[i] = array;
        }
        return result;
    }

    public Calendar getExpirationDate() {
        return expirationDate;
    }

    protected abstract void saveToDisk(DataOutputStream refFile) throws Exception;

    protected void saveDataToDisk(OutputStream outputStream) throws Exception {
    }

    public abstract String getName();

    public abstract Patient getPatient();

    public abstract dm getDm() throws DocDeletedException;

    public abstract String getDmId();

    /**
     * The file field is reset even when File.delete returns false, and true is still returned;
     * false comes only from an exception, and true also when there is no file.
     */
    public boolean delete() {
        if (file != null) {
            try {
                if (!file.delete()) {
                    LOGGER.error(file.getAbsolutePath() + " file could not be deleted");
                }
                file = null;
                return true;
            } catch (Exception e) {
                LOGGER.error("Impossible to delete receive vector: " + e.toString());
                return false;
            }
        }
        return true;
    }

    protected void log(String string) {
        if (LOGGER.isDebugEnabled() == true) {
            LOGGER.debug(string);
        }
    }

    public abstract boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) throws NoDBconnectionException, Exception;

    public abstract boolean performRemotely(LorratecSQL lorratecSql,
                                            RemoteServer remoteServer,
                                            receiverArray rcvArray,
                                            momo currentMomo,
                                            entityProfile destProfile) throws RemoteException, Exception;

    protected abstract void traceNotDelivered(String address);

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean notifyTmrs(receiverArray rcvArray) {
        return false;
    }

    public float getReloadPriority() {
        return reloadPriority;
    }

    public void setReloadPriority(final float reloadPriority) {
        this.reloadPriority = reloadPriority;
    }

    /**
     * The first failure for a code is only recorded; each later one raises an alert, through the
     * watchdog when it is enabled (and logged), otherwise as a console emergency. For example,
     * code X fails once silently and alerts on the second failure.
     */
    protected void treatHandlingError(String emergencyCode, String message) {
        if (failures.containsKey(emergencyCode)) {
            if (WatchdogManager.getInstance().isEnabled() == true) {
                LOGGER.error(message);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), emergencyCode, "", message);
            } else {
                System_Out_Display.addEmergency(emergencyCode, message);
            }
        } else {
            failures.put(emergencyCode, message);
        }
    }

    /**
     * Acts only for codes that failed before: it sends a completion notice to the watchdog, or
     * clears the console emergency.
     */
    protected void handleIfWasPreviouslyInError(String emergencyCode) {
        if (!failures.containsKey(emergencyCode)) {
            return;
        }
        String msg = "Document [" + emergencyCode + "] correctly handled";
        if (WatchdogManager.getInstance().isEnabled() == true) {
            WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), emergencyCode, "", msg);
        } else {
            System_Out_Display.removeEmergency(emergencyCode, msg);
        }
    }

    /**
     * Resolves the directory first, so the result is never the unset null value.
     */
    public static String getDirectory() {
        setDirectory();
        return directory;
    }

    public boolean isHighPriority() {
        return isHighPriority;
    }

    public void setHighPriority(boolean isHighPriority) {
        this.isHighPriority = isHighPriority;
    }

    public boolean isRetryable() {
        return isRetryable;
    }

    public void setRetryable(boolean isRetryable) {
        this.isRetryable = isRetryable;
    }

    void setFile(File file) {
        this.file = file;
    }

    /**
     * Returns the raw serial type unchanged, the same text written to the second line of the file.
     */
    public String getFormatedSerialType() {
        return getSerialType();
    }

    public String getFormatedName() {
        return getName();
    }


    @Override
    public String toString() {
        // Shows the serial type, the formatted expiry and the reload priority.
        return "ReceiverVector " + getSerialType()
                + " - Exp@" + DateUtilities.calendarToStandardDateAndTimeFormat(getExpirationDate())
                + " - Reload priority = " + getReloadPriority();
    }
}
