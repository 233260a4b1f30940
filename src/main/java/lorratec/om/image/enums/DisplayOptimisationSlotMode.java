package lorratec.om.image.enums;

/**
 * How a display group is split into slots when images are laid out.
 */
public enum DisplayOptimisationSlotMode
{
    OPTIMIZE_SLOT_STACK,            // le groupe est simplement utilise comme une "pile
    OPTIMIZE_SLOT_HORIZONTAL_SPLIT, // le groupe est horizontalement divise en 2 "slots"
    OPTIMIZE_SLOT_VERTICAL_SPLIT,   // le groupe est verticalement divise en 2 "slots"
    OPTIMIZE_SLOT_ARRAY_SPLIT       // le groupe est divise en plusieurs "slots" en nombre egal a celui des images qui le contienne
}
