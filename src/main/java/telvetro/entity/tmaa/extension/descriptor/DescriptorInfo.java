/*
 * Carries the details of one descriptor submission as a mutable bean: the files involved, a
 * worklist object, the descriptor file, a comment, the user login, where the request came from and
 * a list of recipients. Values go in through setters, except recipients, which callers fill
 * through the list that getRecipients returns. clone makes a deep copy by serializing and
 * deserializing the whole object, so everything reachable from its fields must be serializable.
 */
package telvetro.entity.tmaa.extension.descriptor;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

import lorratec.worklist.WkObjectExtended;

public class DescriptorInfo implements Cloneable, Serializable
{
    private List<File> files;
    private WkObjectExtended wkObject;
    private File descriptorFile;
    private boolean outerFiles;
    private String comment;
    private String userLogin;
    /**
     * Source IP and name start as "Unknown" until a setter replaces them; a setter can also store
     * null here.
     */
    private String sourceIp = "Unknown";
    private String sourceName = "Unknown";
    /**
     * Final and created with the object; there is no setter, so getRecipients hands out this very
     * list and changes made through it stay in the object.
     */
    private final List<String> recipients = new ArrayList<>();

    public List<File> getFiles()
    {
        return files;
    }

    public void setFiles(List<File> files)
    {
        this.files = files;
    }

    public WkObjectExtended getWkObject()
    {
        return wkObject;
    }

    public void setWkObject(WkObjectExtended wkObject)
    {
        this.wkObject = wkObject;
    }

    public boolean isOuterFiles()
    {
        return outerFiles;
    }

    public void setOuterFiles(boolean outerFiles)
    {
        this.outerFiles = outerFiles;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public List<String> getRecipients()
    {
        return recipients;
    }

    public File getDescriptorFile()
    {
        return descriptorFile;
    }

    public void setDescriptorFile(File descriptorFile)
    {
        this.descriptorFile = descriptorFile;
    }

    public String getUserLogin()
    {
        return userLogin;
    }

    public void setUserLogin(String userLogin)
    {
        this.userLogin = userLogin;
    }

    public String getSourceIp()
    {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp)
    {
        this.sourceIp = sourceIp;
    }

    public String getSourceName()
    {
        return sourceName;
    }

    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }


    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // SerializationUtils.clone round-trips the object through Java serialization, so the copy
        // shares no mutable state with the original; a non-serializable object reachable from the
        // fields makes it throw SerializationException rather than CloneNotSupportedException.
        return SerializationUtils.clone(this);
    }

    @Override
    public String toString()
    {
        // With two files the result reads "DescriptorInfo: <wkObject>, 2 files: [a.txt][b.txt]"; a
        // null list gives the "no files associated" suffix, while an empty list gives ", 0 files:
        // ".
        String s = "DescriptorInfo: " + wkObject;
        if (files != null)
        {
            s += ", " + files.size() + " files: ";
            for (File file : files)
            {
                s += "[" + file + "]";
            }
        }
        else
            s += ", no files associated";
        return s;
    }
}
