/*
 * Offers the database's tables to the online-info display as one group with a DatabaseTableInfo
 * entry per table. register adds a single group through OnlineInfoManager and sets a static flag,
 * so later calls return without registering again. The private constructor leaves register as the
 * only way to create an instance. Each getOnlineinfos call re-reads the table names and creates
 * fresh entries, and their models are built only when requested.
 */
package lorratec.db;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

public class DatabaseTableStructureInfoGroup implements IOnlineInfoGroup
{
    /**
     * Shared by all callers of register and never reset, so the SQL object from the first
     * successful registration is the one used.
     */
    private static boolean     registered = false;
    private AbstractLorratecSQL lorratecSql = null;

    /**
     * Method register.
     * @param sql
     */
    public static void register(AbstractLorratecSQL sql)
    {
        // Later calls return here, and their sql argument is ignored.
        if (isRegistered()) return;
        OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(new DatabaseTableStructureInfoGroup(sql));
        // The flag is set only after registration returns, so if registerOnlineInfoGroup throws, a
        // later call tries again.
        setRegistered(true);
    }

    //#############################################################################
    /**
     * Constructor
     * @param sql
     */
    private DatabaseTableStructureInfoGroup(AbstractLorratecSQL sql)
    {
        super();
        setLorratecSql(sql);
    }

    /* (non-Javadoc)
     * @see lorratec.generic.onlineinfo.IOnlineInfoGroup#getOnlineinfos()
     */
    public Vector<IOnlineInfo> getOnlineinfos()
    {
        Vector<IOnlineInfo> result = new Vector<IOnlineInfo>();
        try
        {
            Collection<String> tableNames = DatabaseMetadataToolkit.getTableNames(getLorratecSql());
            Iterator<String> itTbls = tableNames.iterator();
            while (itTbls.hasNext())
            {
                // Each table gets a new DatabaseTableInfo that shares the same SQL object.
                result.addElement(new DatabaseTableInfo(itTbls.next(), getLorratecSql()));
            }
        }
        catch (SQLException | LorratecDBException e)
        {
            System_Out_Display.addSaveError(e);
            // On failure an empty list is returned instead of the entries added before the error.
            result = new Vector<IOnlineInfo>();
        }
        return result;
    }

    //#############################################################################
    /**
     * Method setLorratecSql.
     * @param lorratecSql
     */
    private void setLorratecSql(AbstractLorratecSQL lorratecSql)
    {
        this.lorratecSql = lorratecSql;
    }

    private AbstractLorratecSQL getLorratecSql()
    {
        return lorratecSql;
    }

    /**
     * Method setRegistered.
     * @param registered
     */
    private static void setRegistered(boolean registered)
    {
        DatabaseTableStructureInfoGroup.registered = registered;
    }

    /**
     * Method isRegistered.
     * @return boolean
     */
    private static boolean isRegistered()
    {
        return registered;
    }
}
