/*
 * Applies the SUV auto-contrast preset to the image shown in the viewer's default slice. The
 * preset is parsed from the "SUVAutoContrastMinMax" application property when the action is built.
 * A listener re-parses it whenever that property changes, so actionPerformed uses the stored
 * values. reevaluateEnabledAction binds the plain A key to the action only while SUV is valid and
 * enabled and the current study uses min-max SUV windowing.
 */
package lorratec.om.image.suv.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.generic.PropertiesChangeListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.om.image.suv.SUVContrastParameters;
import lorratec.om.image.suv.SUVParameters;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class SUVApplyMinMaxAction extends ImageSliceViewerAction {
    public static final String ID = "SUVEditMinMax";

    /**
     * Shared by actionPerformed and the property listener. The listener reloads this object in
     * place rather than replacing it.
     */
    private SUVContrastParameters suvContrast = new SUVContrastParameters(thisLorratecApplication.getProperties("SUVAutoContrastMinMax"));

    private IEventListener propertyListener;


    /**
     * @param isv ImageSliceViewer
     */
    public SUVApplyMinMaxAction(ImageSliceViewer isv) {
        super(isv, ID, Language.translate("Auto contrast SUV"));

        List<String> propertiesList = new ArrayList<String>();
        propertiesList.add("SUVAutoContrastMinMax");
        // Registered for this one property key only; its events trigger the reload below.
        PropertiesChangeListener propertiesListener = new PropertiesChangeListener(propertiesList);
        // Kept in a field because the WeakEventListener holds it only weakly, so it lives as
        // long as this action.
        propertyListener = new IEventListener() {
            public void eventReceived(Event event) {
                suvContrast.loadFromString(thisLorratecApplication.getProperties("SUVAutoContrastMinMax"));
            }
        };

        propertiesListener.addEventListener(new WeakEventListener(propertyListener));

    }
    public void actionPerformed(ActionEvent e) {
        suvContrast.applySUVContrast(getImageSliceViewer(),getImageSliceViewer().getDefaultImageSlice().getCurrentlyDisplayedDicomImage());
    }

    public boolean isValid() {
        return getImageSliceViewer().isSUVValid() && SUVParameters.isSUVEnabled();
    }

    @Override public boolean isActionEnabled() {
        return getImageSliceViewer().isSUVEnabled();
    }

    public void reevaluateEnabledAction() {
        super.reevaluateEnabledAction();

        // The conditions short-circuit, so the current displayed study is read only after the
        // three SUV checks pass. When any check fails, the accelerator is cleared and the A key no
        // longer triggers this action.
        if (getImageSliceViewer().isSUVValid() &&
                SUVParameters.isSUVEnabled() && getImageSliceViewer().isSUVEnabled() &&
                getImageSliceViewer().getCurrentDisplayedStudy().getImageWindowParam().isMinMaxSUV()) {
            setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, 0));
        } else {
            setDefaultAccelerator(null);
        }
    }
}
