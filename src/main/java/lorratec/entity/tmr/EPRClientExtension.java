/*
 * Extension hooks for start-up parameters, TMRCommander attachment and closing, each returning a
 * boolean.
 */
package lorratec.entity.tmr;

public interface EPRClientExtension 
{
    public boolean handleStartUpParameters(String[] param);
    public boolean setTMRCommander(TMRCommander theTMRCommander);
    public boolean close();

}
