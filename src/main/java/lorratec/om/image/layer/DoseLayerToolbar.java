/*
 * Builds a titled panel that lets the user narrow the displayed dose range of the current dose
 * plane layer, in percent, using a range slider placed between two clickable labels. Each slider
 * change is pushed to the dose plane through modifyMinMaxDoseValue and shown in both labels. A
 * left click on either label opens a dialog in Gy, and the answer is converted back to a
 * percentage for the matching end of the slider. cleanMemory detaches the slider listener and
 * drops the references once the toolbar is discarded.
 */
package lorratec.om.image.layer;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.ClickableValueLabel;
import lorratec.awt.WholeNumberSelectionDialog;
import lorratec.awt.components.RangeSlider;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;
import lorratec.util.MathTools;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class DoseLayerToolbar extends JPanel
{
    /**
     * Works in whole percent of the dose plane's maximum, from 0 up to the maxPercent computed in
     * buildToolbar.
     */
    private RangeSlider rangeSlider;

    private ClickableValueLabel minValue;

    private ClickableValueLabel maxValue;

    private StudyLayerDosePlane studyLayerDosePlane;
    
    private ImageSliceViewer imageSliceViewer;

    /**
     * Kept in a field so that cleanMemory can remove the same listener instance that was added.
     */
    private SliderChangeListener sliderChangeListener = new SliderChangeListener();

    public DoseLayerToolbar(ImageSliceViewer imageSliceViewer)
    {
        buildToolbar(imageSliceViewer);
    }

    private void buildToolbar(ImageSliceViewer imageSliceViewer)
    {
        Border border = new TitledBorder("Dose delimiter");
        setBorder(border);
        BoxLayout layout = new BoxLayout(this, BoxLayout.LINE_AXIS);
        setLayout(layout);
        
        this.imageSliceViewer = imageSliceViewer;
        // The cast needs the current PLANES layer to be a StudyLayerDosePlane; any other type
        // throws ClassCastException, and a null layer fails on the next line.
        this.studyLayerDosePlane = (StudyLayerDosePlane) imageSliceViewer.getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
        
        Integer defaultMinPixel = thisLorratecApplication.getIntProperty("viewer.dose.minPercentDisplayedValue", 0);
        // The maximum pixel is turned into a percentage and rounded, so 107.4 gives a slider top
        // of 107; a result of 0 or less falls back to 100.
        Integer maxPercent = (int)Math.round(studyLayerDosePlane.getPercentageFromPixelValue(studyLayerDosePlane.getMaxPixel()));
        if (maxPercent <= 0)
        {
            maxPercent = 100;
        }
        Integer defaultMaxPixel = thisLorratecApplication.getIntProperty("viewer.dose.maxPercentDisplayedValue", maxPercent);
        // A configured value of -1 means "use the computed maximum"; any other value is used as
        // given, even if it is above maxPercent.
        if (defaultMaxPixel == -1)
        {
            defaultMaxPixel = maxPercent;
        }

        this.rangeSlider = new RangeSlider(0, maxPercent);
        this.minValue = new ClickableValueLabel(defaultMinPixel + "%");
        this.maxValue = new ClickableValueLabel(defaultMaxPixel + "%");

        // The flag tells the listener which end of the slider its label controls: true for the
        // lower end, false for the upper end.
        minValue.getLabelClickEventProducer().addEventListener(new ClickableValueLabelEventListener(true));
        maxValue.getLabelClickEventProducer().addEventListener(new ClickableValueLabelEventListener(false));
        
        rangeSlider.setLowerValue(defaultMinPixel);
        rangeSlider.setUpperValue(defaultMaxPixel);
        rangeSlider.addChangeListener(sliderChangeListener);

        add(minValue);
        add(rangeSlider);
        add(maxValue);
    }

    private class ClickableValueLabelEventListener implements IEventListener
    {
        private boolean minValue;

        private ClickableValueLabelEventListener(boolean minValue)
        {
            this.minValue = minValue;
        }

        /**
         * The event is cast to LabelMouseClickEvent without a check, and only button 1 (the left
         * button) opens the dialog; other buttons are ignored.
         */
        public void eventReceived(Event<?> event)
        {
            /* left click */
            if (1 == ((ClickableValueLabel.LabelMouseClickEvent) event).getMouseButtonClicked())
            {
                createInputDialog(minValue, imageSliceViewer);
            }
        }
    }

    /**
     * The imageSliceViewer is passed here as the dialog's owner Frame. On OK, the value in Gy goes
     * to a pixel value, then to a percentage, and the int cast truncates it: a value that maps to
     * 62.7% sets 62.
     */
    protected void createInputDialog(boolean isMinValue, Frame frame)
    {
        WholeNumberSelectionDialog dialog = new WholeNumberSelectionDialog(frame, Language.translate("Value selection"), WholeNumberSelectionDialog.NumberMode.POSITIVE_DOUBLE);
        dialog.setDescription(Language.translate("Select value in Gy") + " : ");
        Integer value = 0;
        dialog.setDoubleValue(studyLayerDosePlane.getUnitFromPixel(studyLayerDosePlane.getPixelValueFromPercentage(value)));
        dialog.setMinimalValue(0d);
        // The upper bound is the dose of the maximum pixel, passed through
        // MathTools.limitDecimalAsDouble with 2 decimals.
        dialog.setMaximalValue(MathTools.limitDecimalAsDouble(studyLayerDosePlane.getUnitFromPixel(studyLayerDosePlane.getMaxPixel()), 2));
        dialog.setVisible(true);
        if (dialog.isOkResult())
        {
            if (isMinValue)
            {
                rangeSlider.setLowerValue((int)studyLayerDosePlane.getPercentageFromPixelValue(studyLayerDosePlane.getPixelValueFromUnit((float)dialog.getDoubleValue())));
            }
            else
            {
                rangeSlider.setUpperValue((int)studyLayerDosePlane.getPercentageFromPixelValue(studyLayerDosePlane.getPixelValueFromUnit((float)dialog.getDoubleValue())));
            }
            // The labels are rebuilt from the slider itself, with getValue() as the lower end and
            // getValue() + getExtent() as the upper end, which is the same formula the slider
            // listener uses.
            minValue.setText(String.valueOf(rangeSlider.getValue()) + "%");
            maxValue.setText(String.valueOf(rangeSlider.getValue() + rangeSlider.getExtent()) + "%");
        }
    }

    private class SliderChangeListener implements ChangeListener
    {
        public void stateChanged(ChangeEvent e)
        {
            // The dose plane receives both ends as percentages, together with the viewer passed as
            // the last argument.
            studyLayerDosePlane.modifyMinMaxDoseValue(rangeSlider.getValue(), rangeSlider.getValue() + rangeSlider.getExtent(), imageSliceViewer);
            minValue.setText(String.valueOf(rangeSlider.getValue()) + "%");
            maxValue.setText(String.valueOf(rangeSlider.getValue() + rangeSlider.getExtent()) + "%");
        }
    }

    /**
     * The label listeners stay registered while the fields they use become null, so the toolbar
     * must not receive further clicks after this call.
     */
    public void cleanMemory()
    {
        rangeSlider.removeChangeListener(sliderChangeListener);
        rangeSlider = null;
        
        imageSliceViewer = null;
        studyLayerDosePlane = null;
    }
}
