package lorratec.util;

import java.io.IOException;

/**
 * When the disk is full and you try to write one to it, you get this type of Exception (so that you can distinguish it
 * from other types of IOException.
 */
public class DiskFullException extends IOException {

}
