/*
 * Server-side extension that registers data-module listeners read from a configuration file.
 * startEPRLink loads telvetro.epr.basic.MyEPRServer.cfg from the localCfgPath folder into props.
 * instantiateListeners then reads four comma-separated property lists, builds each named class by
 * reflection, configures it and registers it with dm. startEPRLink must succeed before
 * instantiateListeners is called, because props is null until then. closeEPRLink and
 * removeListeners return true without doing anything.
 */
package telvetro.epr.basic;

import com.lorratec.log.factory.LoggerFactory;

import java.util.StringTokenizer;

import org.slf4j.Logger;

import lorratec.entity.tms.EPRServerExtension;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.DBAwareListener;
import lorratec.om.DeleteListener;
import lorratec.om.InsertListener;
import lorratec.om.ModifyListener;
import lorratec.om.dm;
import lorratec.util.LorratecProperties;

/**
 * <h1>MyEPRServer</h1>
 * <b>Hub module </b>what to do in EPR server ?
 */
public class MyEPRServer implements EPRServerExtension
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Null until startEPRLink loads the configuration.
     */
    LorratecProperties props = null;

    public boolean closeEPRLink()
    {
        return true;
    }

    public boolean instantiateListeners()
    {
        // Each of the first three lists is a comma-separated set of class names; each class needs
        // a no-argument constructor and receives the whole props before it is registered with dm.
        StringTokenizer st = new StringTokenizer( props.getProperty( "InsertListener" ), "," );
        String name = null;
        InsertListener il = null;
        while (st.hasMoreElements())
        {
            name = st.nextToken();
            try
            {
                il = (InsertListener) Class.forName( name ).newInstance();
                il.handleParameters( props );
                dm.addInsertListener( il );
            }
            catch (Exception e)
            {
                // A class that fails to load, build or cast is logged and skipped, and the rest of
                // its list still loads.
                LOGGER.error( "MyEPRServer.instantiateListeners: impossible to load the InsertListener " + name + " "
                        + e.toString() );
            }
        }

        st = new StringTokenizer( props.getProperty( "DeleteListener" ), "," );
        name = null;
        DeleteListener dl = null;
        while (st.hasMoreElements())
        {
            name = st.nextToken();
            try
            {
                dl = (DeleteListener) Class.forName( name ).newInstance();
                dl.handleParameters( props );
                dm.addDeleteListener( dl );
            }
            catch (Exception e)
            {
                LOGGER.error( "MyEPRServer.instantiateListeners: impossible to load the DeleteListener " + name + " "
                        + e.toString() );
            }
        }

        st = new StringTokenizer( props.getProperty( "ModifyListener" ), "," );
        name = null;
        ModifyListener ml = null;
        while (st.hasMoreElements())
        {
            name = st.nextToken();
            try
            {
                ml = (ModifyListener) Class.forName( name ).newInstance();
                ml.handleParameters( props );
                dm.addModifyListener( ml );
            }
            catch (Exception e)
            {
                LOGGER.error( "MyEPRServer.instantiateListeners: impossible to load the ModifyListener " + name + " "
                        + e.toString() );
            }
        }

        // the tokens following the class name are passed to the listener as its parameters
        st = new StringTokenizer( props.getProperty( "MppsInsertListener" ), "," );
        name = null;
        DBAwareListener messageListener = null;
        while (st.hasMoreTokens())
        {
            name = st.nextToken();
            try
            {
                messageListener = (DBAwareListener) Class.forName( name ).newInstance();
                // Because this drains the tokenizer, the loop ends after one class, so this
                // property names a single listener.
                messageListener.handleParameters( createAdditionalParametersFromST( st ) );

                dm.addDBAwareListener( messageListener );
            }
            catch (Exception e)
            {
                LOGGER.error( "MyEPRServer.instantiateListeners: impossible to load the ModifyListener " + name + " : {}", e );
            }
        }

        return true;
    }

    /**
     * Collects every remaining token in order; for example, MppsInsertListener=a.B,x,y gives class
     * a.B and parameters {"x","y"}, and a lone class name gives an empty array.
     */
    private static String[] createAdditionalParametersFromST(StringTokenizer st)
    {
        String[] additionalParameters = new String[st.countTokens()];
        int t = 0;
        while (st.hasMoreTokens())
        {
            additionalParameters[t] = st.nextToken();
            t++;
        }
        return additionalParameters;
    }

    public boolean removeListeners()
    {
        return true;
    }

    /**
     * Returns false and leaves props null when the file cannot be loaded.
     */
    public boolean startEPRLink()
    {
        LorratecProperties properties = ConfigurationFile.loadConfigurationFile(
                thisLorratecApplication.getProperties( "localCfgPath" ), "telvetro.epr.basic.MyEPRServer.cfg", "=" );
        if( properties != null )
        {
            props = properties;
            return true;
        }
        LOGGER.error( "MyEPRServer.instantiateListeners: impossible to load property file for telvetro.epr.basic.MyEPRServer" );
        return false;
    }
}
