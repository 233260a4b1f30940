/*
 * Contract for a reader of database settings: read() loads them, then the other methods return
 * what it found or built.
 */
package lorratec.db;

import lorratec.util.LorratecDBException;

public interface DatabasePropertiesReaderInterface
{
    public abstract DatabaseConnectionProperties getConnectionInfo();

    public abstract String getConfigPath();
    
    public abstract String getDatabaseBackupCommand(String tempBackupPath);

    public abstract void read() throws LorratecDBException;
}
