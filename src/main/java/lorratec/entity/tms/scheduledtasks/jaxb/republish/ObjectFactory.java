/*
 * Registers the republish daily_action classes with JAXB, which finds this @XmlRegistry class in
 * the package. Its create methods, one per bound class down the nesting, each return a new
 * instance with every field unset.
 */
package lorratec.entity.tms.scheduledtasks.jaxb.republish;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * A public no-argument constructor lets JAXB instantiate the registry itself.
     */
    public ObjectFactory() {
    }

    public DailyAction createDailyAction() {
        return new DailyAction();
    }

    public DailyAction.Republishing createDailyActionRepublishing() {
        return new DailyAction.Republishing();
    }

    public DailyAction.Republishing.ExternalQr createDailyActionRepublishingExternalQr() {
        return new DailyAction.Republishing.ExternalQr();
    }

    public DailyAction.Republishing.Lorratec createDailyActionRepublishingLorratec() {
        return new DailyAction.Republishing.Lorratec();
    }

    public DailyAction.Republishing.ExternalQr.RepubDicomSource createDailyActionRepublishingExternalQrRepubDicomSource() {
        return new DailyAction.Republishing.ExternalQr.RepubDicomSource();
    }

    public DailyAction.Republishing.ExternalQr.RepubDicomDestination createDailyActionRepublishingExternalQrRepubDicomDestination() {
        return new DailyAction.Republishing.ExternalQr.RepubDicomDestination();
    }

}
