package lorratec.util;

import java.io.IOException;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;

public class ProcessGetter {

    public ProcessGetter() {
    }

    public Vector<String> getProcessName() {
        return getProcessNameStartWith("");
    }

    /**
     * @param startProcessName A filter which removes all process which names does
     * not starts with startProcessName string
     * @return a Vector of string, each string is a process name
     */
    public Vector<String> getProcessNameStartWith(String startProcessName) {
        Vector<String> vName = new Vector<String>();
        try {
            String command = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("findProcessCommandLine"));

            String processList = "";
            ExecuteCommand exec = new ExecuteCommand(command + " " + startProcessName);
            exec.run();
            if (exec.getExitCode() != 0) {
                processList = exec.getOutput();
            } else {
                if (exec.getExitCode() == 0) {
                    processList = exec.getOutput();
                }
            }

            int deb = 0;
            int end = 0;
            // Each match cuts the text just after "Process Name = ". The loop ends when no marker
            // is left. A name is added only when "process ID" follows it with at least one
            // character before it.
            while (deb != -1) {
                deb = processList.indexOf("Process Name = ");
                if (deb != -1) {
                    deb = deb + "Process Name = ".length();
                    processList = processList.substring(deb, processList.length());

                    end = processList.indexOf("process ID");
                    if (end > 0) {
                        vName.add(processList.substring(0, end).trim());
                    } // add name
                }// end of if (deb != -1) // else no more process entry in the command result
            }// end of loop on the command result to find the list of process names

        }// end of try
        catch (LorratecProperties.NoSuchPropertyException | IOException e) {
            e.printStackTrace();
        }
        return vName;
    }
}
