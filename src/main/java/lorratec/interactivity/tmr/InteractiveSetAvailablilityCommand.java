/*
 * Command that, when run against a DMManager, passes its availability flag, phone string and
 * silent flag to the InteractiveSlave singleton without using the DMManager argument.
 */
package lorratec.interactivity.tmr;

import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.DMManagerCommand;

public class InteractiveSetAvailablilityCommand extends DMManagerCommand {

    private final boolean availability;
    private final String phone;
    private final boolean silent;

    public InteractiveSetAvailablilityCommand(boolean availability, String phone, boolean silent) {
        this.availability = availability;
        this.phone = phone;
        this.silent = silent;
    }

    @Override
    public void performCommand(DMManager dm) {
        InteractiveSlave.getInstance().setInteractivityAskedByUser(this.availability, this.phone, this.silent);
    }

}
