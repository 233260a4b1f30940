/*
 * Describes where exported image bytes go: either a directory and file name, or a socket output
 * stream, depending on the constructor used. sendAndClearByteArray writes only to the stream.
 */
package lorratec.om.image.export;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import lorratec.util.SocketUtilities;

public class ImageOutputContainer {
    private OutputStream socketOutputStream = null;
    private String dir = null;
    private String fileName = null;

    public ImageOutputContainer(String dir, String fileName) {
        this.dir = dir;
        this.fileName = fileName;
    }

    public ImageOutputContainer(File file) {
        setFile(file);
    }

    public ImageOutputContainer(OutputStream socketOutputStream) {
        this.socketOutputStream = socketOutputStream;
    }

    public OutputStream getSocketOutputStream() {
        return this.socketOutputStream;
    }

    public String getDir() {
        return this.dir;
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Returns null when no directory is set, for example when built from a stream or from a File
     * with no parent.
     */
    public File getFile() {
        if (this.dir != null) {
            return new File(this.dir, this.fileName);
        } else {
            return null;
        }
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFile(File file) {
        // A null file leaves the current directory and name unchanged.
        if (file != null) {
            this.dir = file.getParent();
            this.fileName = file.getName();
        }
    }

    public void sendAndClearByteArray(byte[] byteArray) throws IOException {
        if (byteArray == null) {
            return;
        }

        // Writes the DICOM_IMAGE string, then the length, then the raw bytes, in that order. For
        // example, a 1024-byte array sends the tag, 1024, then 1024 bytes.
        SocketUtilities.writeString(this.socketOutputStream, "DICOM_IMAGE");
        SocketUtilities.writeInt(this.socketOutputStream, byteArray.length);
        SocketUtilities.writeByteArray(this.socketOutputStream, byteArray);
        byteArray = null;
    }
}
