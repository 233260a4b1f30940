/*
 * Describes a folder resource with a file count, stored as JSON in a ResourceEntity. An optional
 * root dir, set through setResourceRootDir, makes getFolder resolve the folder's last name under
 * that root, while serialization writes the stored value. Two static helpers convert paths between
 * absolute and root-relative forms.
 */
package com.lorratec.model.core.resources;

import com.lorratec.model.core.json.JacksonTMObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class LinkedTmsDcmResource extends Resource {

    private static final long serialVersionUID = -2457449586598575324L;

    /**
     * Blank means getFolder returns folder unchanged. The root is part of equals and hashCode, so
     * two copies that differ only in root are unequal.
     */
    private String resourceRootPath;
    private String folder;
    private int nbFiles;

    public LinkedTmsDcmResource() {
        this.type = ResourceType.DICOM_TMS;
    }

    /**
     * Chains to the no-arg constructor so the type is DICOM_TMS before the fields are filled.
     */
    public LinkedTmsDcmResource(String folder, int nbFiles, String resourceId) {
        this();
        this.folder = folder;
        this.nbFiles = nbFiles;
        this.resourceId = resourceId;
    }

    public String getFolder() {
        if (StringUtils.isBlank(resourceRootPath)) {
            // No resource root dir set: return the folder as stored
            return folder;
        }

        // Resolve the last folder name against the resource root dir
        int lastBackslash = folder.lastIndexOf('\\');

        // Only backslashes split the path, and a backslash at index 0 keeps the whole string. For
        // "C:\data\study1" under root "/mnt/res" the result is "/mnt/res/study1", while
        // "data/study1" is appended whole as "/mnt/res/data/study1".
        String folderName = lastBackslash > 0 ? folder.substring(lastBackslash + 1) : folder;

        return getAbsolutePath(resourceRootPath, folderName);
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public int getNbFiles() {
        return nbFiles;
    }

    public void setNbFiles(int nbFiles) {
        this.nbFiles = nbFiles;
    }

    /**
     * Serializes the whole object with this mapper; the root is cleared meanwhile so the JSON
     * holds the raw folder, not the resolved path.
     */
    @Override
    public void fillResourceEntity(ResourceEntity resourceEntity) throws InvalidContentTypeException, InvalidContentException {
        // Saved here and restored in finally, so the root dir survives even when writing fails.
        String rootPath = resourceRootPath;
        try {
            // Writing the resource as JSON, with the raw folder
            resourceRootPath = null;
            byte[] bytes = new JacksonTMObjectMapper().writeValueAsBytes(this);

            resourceEntity.setInputStream((new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new InvalidContentException("A error occurs during the deserialization of the JSON content", e);
        } finally {
            resourceRootPath = rootPath;
        }
    }

    @Override
    public void fromResourceEntity(ResourceEntity entity) throws InvalidContentTypeException, InvalidContentException {
        // A null entity, or one of another resource type, is rejected before the content type is
        // looked at.
        if (entity == null || entity.getResourceType() != this.type) {
            throw new InvalidContentException("The provided resource entity is not valid for this kind of resource");
        }

        if (!"application/json".equals(entity.getContentType())) {
            throw new InvalidContentTypeException(
                    "The content type [" + entity.getContentType() + "] is not supported by a Dicom TMS resource");
        }

        try {
            LinkedTmsDcmResource res = new JacksonTMObjectMapper().readValue(entity.getInputStream(), LinkedTmsDcmResource.class);

            // Only folder, count and id are copied; this object's root dir and type stay as they
            // were.
            this.folder = res.getFolder();
            this.nbFiles = res.getNbFiles();
            this.resourceId = res.getResourceId();
        } catch (IOException e) {
            throw new InvalidContentException("A error occurs during the deserialization of the JSON content", e);
        }
    }

    @Override
    public String toString() {
        return "LinkedTmsDcmResource{" + "resourceRootPath='" + resourceRootPath + '\'' + ", folder='" + folder + '\'' + ", nbFiles=" + nbFiles + ", resourceId='" + resourceId + '\'' + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        LinkedTmsDcmResource that = (LinkedTmsDcmResource) o;
        return nbFiles == that.nbFiles && Objects.equals(resourceRootPath, that.resourceRootPath) && Objects.equals(folder, that.folder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), resourceRootPath, folder, nbFiles);
    }

    public void setResourceRootDir(String rootDirString) {
        resourceRootPath = rootDirString;
    }


    /**
     * Returns the child relative to the root after normalizing both: root "/data" with child
     * "/data/a/../b" gives "b". A blank root returns the child unchanged, and a child outside the
     * root throws IllegalArgumentException.
     */
    public static String getRelativePath(String rootDirString, String childDirString) {

        if (StringUtils.isBlank(rootDirString)) {
            return childDirString;
        }
        Path rootPath = Paths.get(rootDirString).normalize();
        Path childPath = Paths.get(childDirString).normalize();

        // Path.startsWith compares whole name elements, so "/data2/x" does not count as under
        // "/data".
        if (!childPath.startsWith(rootPath)) {
            throw new IllegalArgumentException("childPathString (" + childDirString + ") is no child of root dir (" + rootDirString + ")");
        }

        return rootPath.relativize(childPath).toString();
    }

    /**
     * A blank root returns the child and a blank child returns the root as given; otherwise the
     * two are joined and normalized, e.g. "/data" with "a/../b" gives "/data/b".
     */
    public static String getAbsolutePath(String rootDirString, String childDirString) {
        if (StringUtils.isBlank(rootDirString)) {
            return childDirString;
        }
        if (StringUtils.isBlank(childDirString)) {
            return rootDirString;
        }
        return Paths.get(rootDirString, childDirString).normalize().toString();
    }
}
