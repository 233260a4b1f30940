/*
 * Reads a command file whose first line starts with INI or FIN and turns it into an EXAM or
 * CLOSE_ALLDOCS command for the inherited executor, instead of passing the whole file on as the
 * parent class does. For INI, a 16-character field is taken from the first line. Unless
 * onlyFirstLineTreated is set, a field is also taken from each following line that is long enough,
 * and the fields are joined with backslashes.
 */
package telvetro.epr.loop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import lorratec.util.System_Out_Display;

public class LoopEPRClientMicromedica extends LoopEPRClient {

    protected boolean executeCommands(String name) {
        BufferedReader reader = null;
        boolean ret = false;
        try {
            // Waits in 100 ms steps for the executor, as the parent class does.
            while (myTMRCommander == null) {
                try {
                    sleep(100);
                } catch (Exception e) {
                    System_Out_Display.addSaveError("LoopEPRClientMicromedica.executeCommands: no TMRCommander yet");
                }
            }
            System_Out_Display.addSaveMsg("LoopEPRClientMicromedica.executeCommands: reading file " + name);
            reader = new BufferedReader(new FileReader(new File(name)));
            String line = reader.readLine();
            System_Out_Display.addSaveMsg("LoopEPRClientMicromedica.executeCommands: command is " + line);
            if (isOpenCommand(line)) {
                String param = "";
                boolean isFirst = true;
                while (true) {
                    if (isFirst) {
                        // do nothing
                    } else {
                        param += "\\";
                    }
                    // Cutting at 8 and then taking 64 to 80 reads columns 72 to 87 of the raw
                    // line. A first line under 88 characters throws, is logged as too short, and
                    // nothing is sent. Two lines giving fields A and B yield the param A\B.
                    line = line.substring(8);
                    param += line.substring(64, 80).trim();
                    isFirst = false;
                    // Following lines are read only while they are at least 88 characters long, as
                    // each is cut at 8 and then 64 to 80; a shorter line or end of file stops the
                    // loop.
                    if (!onlyFirstLineTreated && (line = reader.readLine()) != null && line.length() >= 88) {
                        // read again ...
                    } else {
                        break;
                    }
                }
                executeCommands(new String[]{"EXAM", param});
                ret = true;
            } else if (isCloseCommand(line)) {
                // A FIN first line closes all documents, and the rest of the file is not read.
                executeCommands(new String[]{"CLOSE_ALLDOCS"});
                ret = true;
            }
        } catch (FileNotFoundException e) {
            System_Out_Display.addSaveError("LoopEPRClientMicromedica.executeCommands: file not found " + name);
        } catch (IOException e) {
            System_Out_Display.addSaveError("LoopEPRClientMicromedica.executeCommands: could not read file " + name);
        } catch (StringIndexOutOfBoundsException e) {
            System_Out_Display.addSaveError("LoopEPRClientMicromedica.executeCommands: first line too short in file " + name);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    System_Out_Display.addSaveError("LoopEPRClientMicromedica.executeCommands: could not close reader for file " + name);
                }
            }
        }
        // false when the file could not be read, when its first line is too short, or when that
        // line starts with neither INI nor FIN.
        return ret;
    }

    private boolean isOpenCommand(String cmd) {
        return cmd != null && cmd.startsWith("INI");
    }

    private boolean isCloseCommand(String cmd) {
        return cmd != null && cmd.startsWith("FIN");
    }
}
