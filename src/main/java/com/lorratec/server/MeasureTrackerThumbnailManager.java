package com.lorratec.server;

import com.lorratec.exception.ThumbnailManagerException;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.LesionThumbnail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ConfigurationFileCommon;

/**
 * Class used to store/retrieve the thumbnails used in the measure tracker.<br />
 * This manager stores the thumbnails in the folder defined by the
 * value of the property {@link #BASE_PATH_PROPERTY_NAME} contained in the file
 * {@link #CONFIG_FILE_PATH}.
 */
public class MeasureTrackerThumbnailManager {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

    /** Name of the property that defines the base folder of the manager */
    public static final String BASE_PATH_PROPERTY_NAME = "measureTrackerThumbPath";

    /** Path of the configuration file */
    public static final String CONFIG_FILE_PATH = thisLorratecApplication.getProperties("localCfgPath")
            + File.separator + "database.properties";

    private File basePath;

    /**
     * Creates a new instance of {@link MeasureTrackerThumbnailManager}
     */
    public MeasureTrackerThumbnailManager() {
        // A failed configuration load is only logged, so the instance is still built with a null
        // basePath; every later save or get then fails on the base path check instead of here.
        try {
            loadConfiguration();
        } catch (ThumbnailManagerException e) {
            LOGGER.error("Error during initialization of the thumbnail manager", e);
        }
    }

    /**
     * Saves the given thumbnail in the folder {@link #basePath}.<br />
     * Given the new file generated to store the thumbnail, the relative path
     * (related to {@link #basePath} is set into the field
     * {@link LesionThumbnail#getUrl()}.
     * @param thumb the thumbnail as an entity (cannot be null)
     * @throws ThumbnailManagerException if an error occurs during the store of
     *         the file
     * @return true if the thumbnail has been saved.
     */
    public boolean saveThumbnail(LesionThumbnail thumb) throws ThumbnailManagerException {
        // Null data is refused along with a null thumbnail, because IOUtils.write would otherwise
        // have nothing to write.
        if ((thumb == null) || (thumb.getDatas() == null)) {
            throw new IllegalArgumentException("The provided thumbnail cannot be null !");
        }
        if ((basePath == null) || !basePath.exists()) {
            LOGGER.error("The base path [" + basePath + "] is not valid");
            throw new ThumbnailManagerException(
                    "The base path used to store the thumbnails of the measure tracker is not defined");
        }
        FileOutputStream output = null;
        try {
            // The name comes from System.nanoTime() and nothing checks whether the file already
            // exists, so two saves in the same nanosecond and month folder would write to one
            // file.
            File f = new File(generateNewFile(), System.nanoTime() + ".tmi");
            output = new FileOutputStream(f);
            IOUtils.write(thumb.getDatas(), output);
            // The URL stored is the absolute path with the base folder prefix removed, for example
            // "/202405/123456789.tmi", which begins with a separator and is later resolved against
            // basePath by getThumbnail and deleteThumbnail.
            String relativePath = f.getAbsolutePath().replace(basePath.getAbsolutePath(), "");
            thumb.setUrl(relativePath);
            LOGGER.debug("The thumbnails [" + f.getAbsolutePath() + "] has been saved on disk");
            return true;
        } catch (Exception e) {
            LOGGER.error("Error during the saving of a lesion thumbnail", e);
            throw new ThumbnailManagerException("Error during the storage of the thumbnail", e);
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
                // closing errors are ignored
            }
        }
    }

    /**
     * Gets the thumbnail [if any] with the given path (relative to
     * {@link #basePath}) defined as parameter.
     * @param path the path (relative to {@link #basePath}) of the thumbnail to
     *        return
     * @return {@link LesionThumbnail} if exists, null otherwise
     * @throws ThumbnailManagerException if the base path is not valid or if an
     *         error occurs during the load of the thumbnail as an entity
     * @see LesionThumbnail
     */
    public LesionThumbnail getThumbnail(String path) throws ThumbnailManagerException {
        if ((basePath == null) || !basePath.exists()) {
            LOGGER.error("The base path [" + basePath + "] is not valid");
            throw new ThumbnailManagerException(
                    "The base path used to retrieve the thumbnails of the measure tracker is not defined");
        }
        File f = new File(basePath, path);
        // A path that resolves outside the base folder is handled like a missing file: it is
        // logged and null is returned, with no exception.
        if (!isInsideBasePath(f) || !f.exists()) {
            LOGGER.error("Error during the retrieve of the lesion thumbnail [" + path + "]");
            return null;
        }
        InputStream input = null;
        try {
            LesionThumbnail lesion = new LesionThumbnail();
            input = new FileInputStream(f);
            lesion.setDatas(IOUtils.toByteArray(input));
            LOGGER.debug("The lesion thumbnail [" + path + "] has been found");
            return lesion;
        } catch (Exception e) {
            LOGGER.error("Error during the loading of the lesion thumbnail [" + path + "]", e);
            throw new ThumbnailManagerException("Error during the loading of the thumbnail ["
                    + f.getAbsolutePath() + "]", e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                // closing errors are ignored
            }
        }
    }

    /**
     * Deletes the thumbnail with the given path (related to the field
     * {@link #basePath}.
     * @param path the relative (to {@link #basePath}) path of the thumbnail to
     *        delete.
     * @return true if the thumbnail has been deleted ; false if the file
     *         does not exist or could not be deleted
     */
    public boolean deleteThumbnail(String path) {
        // With a null basePath, new File(null, path) resolves path alone; isInsideBasePath then
        // returns false, so nothing is deleted.
        File thumb = new File(basePath, path);
        if (!isInsideBasePath(thumb) || !thumb.exists()) {
            return false;
        }
        // The result of delete() is ignored; success is judged by whether the file still exists
        // afterwards.
        thumb.delete();
        if (!thumb.exists()) {
            LOGGER.debug("The thumbnail [" + path + "] has been deleted");
            return true;
        }
        LOGGER.warn("Unable to delete the thumbnail [" + path + "]");
        return false;
    }

    /*
     * Returns true if the given file is located inside the base folder
     */
    private boolean isInsideBasePath(File f) {
        if (basePath == null) {
            return false;
        }
        try {
            String base = basePath.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            // Both sides are canonical and the base ends with a separator, so a relative path such
            // as "../x" or a sibling folder like "thumbs2" next to "thumbs" is rejected.
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /*
     * Returns the (yyyyMM) directory where the new thumbnail has to be stored,
     * creating it if needed
     */
    private File generateNewFile() throws ThumbnailManagerException {
        if (basePath == null) {
            throw new ThumbnailManagerException("The base path is not initialized !");
        }
        Calendar fileDate = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1; May 2024 gives "2024" + "05" = "202405".
        String yyyymm = fileDate.get(Calendar.YEAR)
                + util_2.zeroPrepend(fileDate.get(Calendar.MONTH) + 1, 2);
        File directory = new File(basePath, yyyymm);
        // The result of mkdirs() is not checked, so a folder that cannot be created shows up later
        // as an error when the output stream is opened.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /*
     * Loads the configuration of the current service
     */
    private void loadConfiguration() throws ThumbnailManagerException {
        try {
            new ConfigurationFile(new File(CONFIG_FILE_PATH))
                    .load(new ConfigurationFileCommon.IConfigurationFileListener() {
                        @Override
                        public boolean onPropertyDefinition(
                                ConfigurationFileCommon.IConfigurationFileListener.Property prop)
                                throws ConfigurationFileCommon.ParsingException {
                            // Only the property named by BASE_PATH_PROPERTY_NAME is handled here;
                            // returning false leaves every other property unhandled.
                            if ((prop == null) || !prop.getName().equals(BASE_PATH_PROPERTY_NAME)) {
                                return false;
                            }
                            if (prop.getValue() != null) {
                                // If the property is defined more than once, the last definition
                                // with a value wins, and its folder is created if it is missing.
                                basePath = new File(prop.getValue());
                                if (!basePath.exists()) {
                                    basePath.mkdirs();
                                }
                                return true;
                            }
                            return false;
                        }
                    });
        } catch (Throwable e) {
            LOGGER.error("Error during the loading of the configuration of the MeasureTrackerThumbnailManager",
                    e);
            throw new ThumbnailManagerException("Error during reading the configuration !", e);
        }
    }
}
