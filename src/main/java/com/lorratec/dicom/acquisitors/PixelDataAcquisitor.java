/*
 * Defines a source that produces raw pixel bytes from an input of type InputType and a number of
 * slices.
 */
package com.lorratec.dicom.acquisitors;

public interface PixelDataAcquisitor<InputType> {

    public byte[] fetchPixelDataFromAcquisitor();

    public void setInputOfAcquisitor(InputType input);

    public InputType getInputOfAcquisitor();

    public void setNumberOfSlice(int numberOfSlice);
}
