/*
 * Holds the result of pairing displayed slices: each couple is a list of matched slices, and rest
 * collects slices left unpaired; callers fill both through the add methods and read back the same
 * live lists.
 */
package lorratec.om.image.mammo;

import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.ImageSlice;

public class CoupleSlices {
    List<List<ImageSlice>> couples = new ArrayList<>();
    List<ImageSlice> rest = new ArrayList<>();

    public void addCouple(List<ImageSlice> couple) {
        couples.add(couple);
    }

    public void addToRest(ImageSlice slice) {
        rest.add(slice);
    }

    public List<List<ImageSlice>> getCouples() {
        return couples;
    }

    public List<ImageSlice> getRest() {
        return rest;
    }
}
