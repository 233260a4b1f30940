/*
 * Holds the community id prefix, read once at class load with "TMC-" as the default, which MmelDao
 * puts in front of rewritten exam indexes; the singleton instance has no other members.
 */
package lorratec.community.db.dao;

import lorratec.generic.thisLorratecApplication;

public final class TemporaryPidDao {


    public static final String COMMUNITY_ID_PREFIX = thisLorratecApplication.getProperties("tm.community.automatic.reconciliation.patient.prefix", "TMC-");

    private static final TemporaryPidDao INSTANCE = new TemporaryPidDao();

    public static TemporaryPidDao getInstance() {
        return INSTANCE;
    }

    private TemporaryPidDao() {
    }

}
