/*
 * Reuses the Rimage CD device behaviour, but its factory override makes every job order built for
 * it an Epson order.
 */
package telvetro.entity.tmpTool.epsondevice;

import telvetro.entity.tmpTool.cdtool.CdSession;
import telvetro.entity.tmpTool.rimagedevice.RimageCdDevice;
import telvetro.entity.tmpTool.rimagedevice.RimageOrder;

public class EpsonCdDevice extends RimageCdDevice {

    @Override
    protected RimageOrder createOrder(CdSession session) {
        return EpsonOrder.getOrder(session, this);
    }
}
