/*
 * Holds four backup path strings: the current path plus the yesterday, previous Sunday and monthly
 * paths. Only getBackupPath is public; the other getters and all setters are protected, so the
 * paths are filled in and read from this package or subclasses. Each path stays null until its
 * setter is called.
 */
package lorratec.db;

public class BackupPaths {
	private String mBackupPath=null;
	
	private String mBackupPathYesterday=null;
	private String mBackupPathPreviousSunday=null;
	private String mBackupPathMonthly=null;
	
	public String getBackupPath() {
        return mBackupPath;
    }
    protected void setBackupPath(String backupPath) {
        this.mBackupPath = backupPath;
    }
	
    protected String getBackupPathYesterday() {
        return mBackupPathYesterday;
    }
    protected void setBackupPathYesterday(String backupPathYesterday) {
        this.mBackupPathYesterday = backupPathYesterday;
    }

    protected String getBackupPathPreviousSunday() {
        return mBackupPathPreviousSunday;
    }
    protected void setBackupPathPreviousSunday(String backupPathPreviousSunday) {
        this.mBackupPathPreviousSunday = backupPathPreviousSunday;
    }
    
    protected String getBackupPathMonthly() {
        return mBackupPathMonthly;
    }
    protected void setBackupPathMonthly(String backupPathMonthly) {
        this.mBackupPathMonthly = backupPathMonthly;
    }
}
