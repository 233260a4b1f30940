/*
 * Decides, for each screen, whether the single toolbar sits on the left or the right. The
 * positions array is sized once at construction, by default from the screen count reported by
 * ScreenUtilities. constructFromStrategyString clears the state, parses a strategy id, falls back
 * to EXTREMITY when the id is unknown, and fills every screen from that strategy. Single screens
 * can then be overridden with setSingleToolbarPositionForScreen, which does not change the stored
 * strategy.
 */
package lorratec.om.image.toolbar;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.util.Language;

public class SingleToolbarArrangement
{
    private static final Logger SINGLE_TOOLBAR_LOGGER = LoggerFactory.getInstance().getLogger(
        LoggerCategory.TM_SINGLE_TOOLBAR);

    /**
     * Constant which represent the default strategy, used when the provided strategy is unknown
     */
    public static final SingleToolbarStrategy DEFAULT_STRATEGY = SingleToolbarStrategy.EXTREMITY;

    public enum SingleToolbarStrategy
    {
        ALL_LEFT, ALL_RIGHT, EXTREMITY;

        /**
         * Trims and upper-cases before matching, so " all_left " gives ALL_LEFT. A null or unknown
         * id gives null rather than a default.
         */
        public static SingleToolbarStrategy getStrategyFromId(String id)
        {
            if (id == null)
            {
                return null;
            }

            id = id.trim().toUpperCase();

            switch (id)
            {
                case "ALL_LEFT":
                    return ALL_LEFT;
                case "ALL_RIGHT":
                    return ALL_RIGHT;
                case "EXTREMITY":
                    return EXTREMITY;
                default:
                    return null;
            }
        }

        /**
         * Returns a translated label for display, so it cannot be parsed back; getIdString is the
         * round-trip form.
         */
        @Override
        public String toString()
        {
            switch (this)
            {
                case ALL_LEFT:
                    return Language.translate("All on the left");
                case ALL_RIGHT:
                    return Language.translate("All on the right");
                case EXTREMITY:
                    return Language.translate("All on the extremities");
                default:
                    return "";
            }
        }

        /**
         * Returns exactly the text that getStrategyFromId accepts back for the same constant.
         */
        public String getIdString()
        {
            switch (this)
            {
                case ALL_LEFT:
                    return "ALL_LEFT";
                case ALL_RIGHT:
                    return "ALL_RIGHT";
                case EXTREMITY:
                    return "EXTREMITY";
                default:
                    return "";
            }
        }
    }

    public enum SingleToolbarPosition
    {
        LEFT, RIGHT;

        /**
         * The id must not be null, since trim is called on it directly; unknown text, after
         * trimming and upper-casing, gives null.
         */
        public static SingleToolbarPosition getPositionFromId(String id)
        {
            id = id.trim().toUpperCase();

            switch (id)
            {
                case "RIGHT":
                    return RIGHT;
                case "LEFT":
                    return LEFT;
                default:
                    return null;
            }
        }
    }

    private SingleToolbarStrategy strategy;

    /**
     * Indexed by screen; entries stay null until a strategy fills them or a position is set
     * explicitly.
     */
    private SingleToolbarPosition[] positions;

    public SingleToolbarArrangement()
    {
        this(ScreenUtilities.getNumberOfScreen());
    }

    /**
     * The screen count fixes the array length for the life of the object; a negative count throws
     * NegativeArraySizeException.
     */
    public SingleToolbarArrangement(int nbScreens)
    {
        this.positions = new SingleToolbarPosition[nbScreens];

        resetInternalState();
    }

    public SingleToolbarArrangement(String value)
    {
        this();
        constructFromStrategyString(value);
    }

    public SingleToolbarArrangement(String value, int nbScreens)
    {
        this(nbScreens);
        constructFromStrategyString(value);
    }

    /**
     * A null source gives a zero-length array and a null strategy; the loop then never runs, so
     * the source is not dereferenced. The new array is separate, so later changes to either object
     * do not affect the other.
     */
    public SingleToolbarArrangement(SingleToolbarArrangement sta)
    {
        this(sta != null ? sta.getNbOfPositions() : 0);

        for (int i = 0; i < positions.length; i++)
        {
            this.positions[i] = sta.getSingleToolbarPositionForScreen(i);
        }

        this.strategy = sta != null ? sta.strategy : null;
    }

    /**
     * Example with three screens: "extremity" gives LEFT, RIGHT, LEFT; "all_right" gives three
     * RIGHT; null or "diagonal" falls back to EXTREMITY. Every slot is overwritten, so earlier
     * per-screen overrides are lost.
     */
    public void constructFromStrategyString(String value)
    {
        SINGLE_TOOLBAR_LOGGER.debug("Parsing SingleToolbarArrangement from strategy placement string [" + value + "]");

        resetInternalState();

        this.strategy = SingleToolbarStrategy.getStrategyFromId(value);

        if (strategy == null)
        {
            SINGLE_TOOLBAR_LOGGER.debug("Provided strategy [" + value + "] unknown, use the default ["
                + DEFAULT_STRATEGY.getIdString() + "]");

            strategy = DEFAULT_STRATEGY;
        }

        /*
         * On passe la strategy choisie et en fonction on actualise la position
         */
        switch (strategy)
        {
            case ALL_LEFT:
                for (int i = 0; i < this.getNbOfPositions(); i++)
                {
                    this.positions[i] = SingleToolbarPosition.LEFT;
                }
                break;
            case ALL_RIGHT:
                for (int i = 0; i < this.getNbOfPositions(); i++)
                {
                    this.positions[i] = SingleToolbarPosition.RIGHT;
                }
                break;
            case EXTREMITY:
                for (int i = 0; i < this.getNbOfPositions(); i++)
                {
                    // Even screen indexes get LEFT and odd ones RIGHT, starting with LEFT on
                    // screen 0.
                    this.positions[i] = i % 2 == 0 ? SingleToolbarPosition.LEFT : SingleToolbarPosition.RIGHT;
                }
                break;
        }
    }

    /**
     * Out-of-range indexes return null with a debug log, whereas the setter throws for the same
     * input.
     */
    public SingleToolbarPosition getSingleToolbarPositionForScreen(int screenIndex)
    {
        if (screenIndex < positions.length && screenIndex >= 0)
        {
            return positions[screenIndex];
        }

        if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
        {
            SINGLE_TOOLBAR_LOGGER.debug("The screen index requested [" + screenIndex + "] is out of bounds [lenght = "
                + positions.length + "]");
        }

        return null;
    }

    /**
     * Throws IllegalArgumentException for an index outside the array. The strategy field is left
     * unchanged, so it may no longer describe the positions.
     */
    public void setSingleToolbarPositionForScreen(int screenIndex, SingleToolbarPosition position)
    {
        if (screenIndex < positions.length && screenIndex >= 0)
        {
            positions[screenIndex] = position;
        }
        else
        {
            throw new IllegalArgumentException("The screen index requested [" + screenIndex
                + "] is out of bounds [lenght = " + positions.length + "]");
        }
    }

    /**
     * Keeps the array length and only nulls the strategy and every position.
     */
    public void resetInternalState()
    {
        this.strategy = null;

        for (int i = 0; i < positions.length; i++)
        {
            this.positions[i] = null;
        }
    }

    public int getNbOfPositions()
    {
        if (this.positions == null)
        {
            return 0;
        }

        return this.positions.length;
    }

    public SingleToolbarStrategy getStrategy()
    {
        return this.strategy;
    }
}
