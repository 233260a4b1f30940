/*
 * Holds text lines in memory and stores them in a file as encrypted records. Callers fill the list
 * with setNextLine and write it with writeCyphered, or load it with readCyphered and then walk it
 * with getFirstLine and getNextLine, which share one cursor. Each record is two serialized
 * objects: the line's plaintext byte count as an Integer, then the encrypted bytes. Reading tries
 * DES on the first record and, if that fails, switches to the configured symmetric algorithm for
 * the whole file.
 */
package lorratec.security;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.SafeFileOutputStream;
import lorratec.util.SentinelFileInputStream;

public class CypheredFile {
    /**
     * Lines in insertion order; the raw Vector holds Strings and they are cast back on read.
     */
    private Vector      lines         = null;

    private int         currentPos    = -1;

    /**
     * Passphrase from which every encryption and decryption key is derived through
     * generateKeyFromString.
     */
    private String      cypheringKey  = null;

    public CypheredFile(final String pKey) {
        cypheringKey = pKey;
        lines = new Vector();
    }

    /**
     * Appends at the end; readCyphered also uses this for each decrypted record.
     */
    public void setNextLine(final String line) {
        lines.addElement(line);
    }

    /**
     * Empties the list but leaves the cursor as it is; readCyphered resets the cursor itself.
     */
    public void clear() {
        lines.removeAllElements();
    }

    public int nbLines() {
        return lines.size();
    }

    /**
     * Moves the cursor to 0; on an empty list it returns null and leaves the cursor unchanged.
     */
    public String getFirstLine() {
        if (!lines.isEmpty()) {
            currentPos = 0;
            return (String) lines.elementAt(0);
        } else return null;
    }

    public String getNextLine() {
        if (currentPos < lines.size() - 1) {
            currentPos++;
            return (String) lines.elementAt(currentPos);
        } else return null;
    }

    /**
     * Replaces the current lines with the file's decrypted records. The first record decides the
     * algorithm. DES is tried first; if it fails, the key is rebuilt for the algorithm named by
     * store.algorithms.symetricCrypto. Later records use only that choice, and any decryption
     * failure there aborts the read. An empty file leaves the list empty.
     */
    public void readCyphered(final String fileName) throws Exception {
        byte[] tempByteD = null;

        int lineSize = 0;
        boolean done = false;

        ObjectInputStream ois = null;
        // If the constructor throws, ois is still null, so the close attempt fails quietly and
        // only the wrapped open error reaches the caller.
        try {
            ois = new ObjectInputStream(new SentinelFileInputStream(
                    fileName));
        } catch (final Exception f) {
            try {
                ois.close();
            } catch (final Exception e) {}
            throw new Exception("Impossible to open the file : "
                    + f.toString());
        }
        // The list is cleared only after the file has opened, so an open failure keeps the
        // previous lines.
        clear();
        currentPos = -1;
        final SecurityToolbox secTbx = SecurityToolboxManager.getToolbox();
        Key key = null;
        int size = 0;
        byte[] decryptedtext = null;
        // Flags recording which algorithm decoded the first record; TripleDESInt stands for the
        // configured fallback, whatever its name.
        final int DESInt = 0;
        final int TripleDESInt = 1;
        int algoUsed = DESInt;
        String localSymetricAlgo = null;
        localSymetricAlgo = thisLorratecApplication
                .getProperties("store.algorithms.symetricCrypto");
        try {
            key = secTbx.generateKeyFromString("decrypt/DES", cypheringKey);
            try {
                lineSize = ((Integer) ois.readObject()).intValue();
                tempByteD = (byte[]) ois.readObject();
            } catch (final EOFException eof) {
                done = true;
                ois.close();
                return;
            } catch (final Exception f) {
                try {
                    ois.close();
                } catch (final Exception e) {}
                throw new Exception(
                        "Impossible to read next line of the cyphered file : "
                                + f.toString());
            }
            // querySize sizes the output buffer; decryptData returns the actual count, but the
            // line is cut to the stored plaintext length instead.
            size = secTbx.querySize("decrypt/DES", key, tempByteD.length);
            decryptedtext = new byte[size];
            try {
                size = secTbx.decryptData("decrypt/DES", key, tempByteD,
                        decryptedtext);
            } catch (final Exception DESe) {
                // DES failed: fall back to the configured symmetric algorithm
                algoUsed = TripleDESInt;
                key = secTbx.generateKeyFromString(
                        "decrypt/" + localSymetricAlgo, cypheringKey);
                size = secTbx.querySize("decrypt/" + localSymetricAlgo, key,
                        tempByteD.length);
                decryptedtext = new byte[size];
                try {
                    size = secTbx.decryptData("decrypt/" + localSymetricAlgo,
                            key, tempByteD, decryptedtext);
                } catch (final Exception TripleDESe) {
                    throw new Exception("The decyphering is impossible: "
                            + TripleDESe.toString());
                }
            }
            // Example: a stored length of 5 with an 8-byte buffer keeps the first 5 decrypted
            // bytes, decoded with the platform charset.
            setNextLine(new String(decryptedtext, 0, lineSize));
        } catch (final Exception e) {
            throw new Exception("The decyphering is impossible: "
                    + e.toString());
        }
        // Remaining records are read until end of file, each decrypted with the DES key kept from
        // the first record.
        if (algoUsed == DESInt) {

            while (!done) {
                try {
                    lineSize = ((Integer) ois.readObject()).intValue();
                    tempByteD = (byte[]) ois.readObject();
                } catch (final EOFException eof) {
                    done = true;
                    break;
                } catch (final Exception f) {
                    try {
                        ois.close();
                    } catch (final Exception e) {}
                    throw new Exception(
                            "Impossible to read next line of the cyphered file : "
                                    + f.toString());
                }

                size = secTbx.querySize("decrypt/DES", key, tempByteD.length);
                decryptedtext = new byte[size];
                try {
                    size = secTbx.decryptData("decrypt/DES", key, tempByteD,
                            decryptedtext);
                } catch (final Exception DESe) {
                    throw new Exception("The decyphering is impossible blabla1: "
                            + DESe.toString());
                }
                setNextLine(new String(decryptedtext, 0, lineSize));
            }

        }
        // Same loop with the fallback algorithm and key; only one of the two loops runs, because
        // algoUsed is fixed by the first record.
        if (algoUsed == TripleDESInt) {

            while (!done) {
                try {
                    lineSize = ((Integer) ois.readObject()).intValue();
                    tempByteD = (byte[]) ois.readObject();
                } catch (final EOFException eof) {
                    done = true;
                    break;
                } catch (final Exception f) {
                    try {
                        ois.close();
                    } catch (final Exception e) {}
                    throw new Exception(
                            "Impossible to read next line of the cyphered file : "
                                    + f.toString());
                }

                size = secTbx.querySize("decrypt/" + localSymetricAlgo, key,
                        tempByteD.length);
                decryptedtext = new byte[size];
                try {
                    size = secTbx.decryptData("decrypt/" + localSymetricAlgo,
                            key, tempByteD, decryptedtext);
                } catch (final Exception DESe) {
                    throw new Exception("The decyphering is impossible blabla1: "
                            + DESe.toString());
                }
                setNextLine(new String(decryptedtext, 0,
                        lineSize));
            }

        }
        try {
            ois.close();
        } catch (final Exception f) {
            throw new Exception("Impossible to close the file : "
                    + f.toString());
        }
    }

    /**
     * Encrypts each line with a DES key derived from the passphrase and writes the
     * length-then-ciphertext pair that readCyphered expects. Each ciphertext is also decrypted
     * once, and a failure there aborts the write.
     */
    public void writeCyphered(final String fileName) throws Exception {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new SafeFileOutputStream(
                    fileName));
        } catch (final Exception f) {
            try {
                oos.close();
            } catch (final Exception e) {}
            throw new Exception("Impossible to write the file : "
                    + f.toString());
        }
        final SecurityToolbox secTbx = SecurityToolboxManager.getToolbox();
        byte[] privateByte = null;
        try {
            for (int i = 0; i < lines.size(); i++) {
                // getBytes uses the platform charset; the byte length, not the character count, is
                // stored so that readCyphered can trim the decrypted buffer.
                privateByte = ((String) lines.elementAt(i)).getBytes();
                byte[] cryptBytes = null;
                byte[] dataBytes = null;
                Key key = null;
                int size = 0;
                try {

                    // The key is rebuilt for every line from the same passphrase.
                    key = secTbx
                            .generateKeyFromString("encrypt/DES", cypheringKey);

                    size = secTbx.querySize("encrypt/DES", key, privateByte.length);
                    cryptBytes = new byte[size];
                    secTbx.encryptData("encrypt/DES", key, privateByte, cryptBytes);
                } catch (final Exception e) {
                    try {
                        oos.close();
                    } catch (final Exception e1) {}
                    throw new Exception("Impossible to generate the keys: "
                            + e.toString());
                }

                // Round trip of the fresh ciphertext; its output is not written, but any error
                // closes the stream and stops the write.
                try {
                    size = secTbx.querySize("decrypt/DES", key, cryptBytes.length);
                    dataBytes = new byte[size];
                    size = secTbx.decryptData("decrypt/DES", key, cryptBytes,
                            dataBytes);
                } catch (final Exception e) {
                    try {
                        oos.close();
                    } catch (final Exception e1) {}
                    throw new Exception(
                            "Impossible to instantiate the decryption cyphering: "
                                    + e.toString());
                }
                try {

                    // Record layout: the Integer plaintext length, then the ciphertext array.
                    oos.writeObject(Integer.valueOf((privateByte.length)));
                    oos.writeObject(cryptBytes);
                } catch (final Exception f) {
                    try {
                        oos.close();
                    } catch (final Exception e) {}
                    throw new Exception(
                            "Impossible to write the line to the file : "
                                    + f.toString());
                }
            }
            // Flush and close once all lines are written; with no lines, the file holds only the
            // object stream header.
            try {
                oos.flush();
                oos.close();
            } catch (final Exception f) {
                try {
                    oos.close();
                } catch (final Exception e) {}
                throw new Exception("Impossible to write the file : "
                        + f.toString());
            }
        } catch (final Exception e) {
            try {
                oos.close();
            } catch (final Exception e1) {}
            throw new Exception("impossible to write the cyphered file : "
                    + e.toString());
        }
    }
}
