/*
 * Stores two integer index lists for laying out template components, with plain getters and
 * setters and no checks on their contents.
 */
package com.lorratec.model.atb2;

import java.util.ArrayList;
import java.util.List;

/**
 * Template component layout information wrapper.
 */
public class TemplateLayout {

    /**
     * These start as empty lists, but the constructor and setters replace them with their
     * arguments as given, so null can still end up stored.
     */
    private List<Integer> cardsSplitIndexes = new ArrayList<>();
    private List<Integer> inSameRowIndexes = new ArrayList<>();

    public TemplateLayout(List<Integer> cardsSplitIndexes, List<Integer> inSameRowIndexes) {
        this.cardsSplitIndexes = cardsSplitIndexes;
        this.inSameRowIndexes = inSameRowIndexes;
    }

    public List<Integer> getCardsSplitIndexes() {
        return cardsSplitIndexes;
    }

    public void setCardsSplitIndexes(List<Integer> cardsSplitIndexes) {
        this.cardsSplitIndexes = cardsSplitIndexes;
    }

    public List<Integer> getInSameRowIndexes() {
        return inSameRowIndexes;
    }

    public void setInSameRowIndexes(List<Integer> inSameRowIndexes) {
        this.inSameRowIndexes = inSameRowIndexes;
    }

}
