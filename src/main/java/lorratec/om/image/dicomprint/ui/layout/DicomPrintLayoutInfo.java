/*
 * A layout preset for DICOM printing: a grid of rows by columns, an orientation, a description and
 * a list of boxes, each covering a rectangle of cells. write saves the fields as key/value pairs
 * through ConfigurationFile. read loads them back, with ConfigurationFile calling
 * onPropertyDefinition once per property, and it rebuilds the plain one-box-per-cell grid when no
 * boxes were loaded. stretchBox works on a deep copy: it merges or trims boxes, removes boxes that
 * overlap the result and fills uncovered cells with single-cell boxes. The original layout is left
 * unchanged. getIcon and the two-argument getBounds turn the boxes into a thumbnail and into pixel
 * rectangles.
 */
package lorratec.om.image.dicomprint.ui.layout;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import lorratec.generic.ConfigurationFile;
import lorratec.om.image.Info;
import lorratec.util.Condition;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;

public class DicomPrintLayoutInfo extends Info implements ConfigurationFileCommon.IConfigurationFileListener
{

    public static final int NUMBER_REMEMBERED_LAYOUT = 5;

    private int rows;
    private int columns;
    private boolean portrait;
    private String description;
    private List<DicomPrintLayoutBox> boxes;
    private boolean assymetric;

    /**
     * All fields keep their defaults here, with boxes null, until copy or read fills them in.
     */
    public DicomPrintLayoutInfo()
    {
        super();
    }

    public DicomPrintLayoutInfo( int rows, int columns, boolean portrait )
    {
        super( "" );
        this.name = "";
        this.rows = rows;
        this.columns = columns;
        this.portrait = portrait;
        this.description = "";
        // This must come after rows and columns are set, because it loops over them.
        addStandardBoxes();
    }

    private void addStandardBoxes()
    {
        // Cells are numbered row-major. In a 2x3 grid the cell in row 1, column 2 gets 2 + 1 * 3 =
        // 5, and the boxes are 0 to 5, each one cell.
        boxes = new ArrayList<DicomPrintLayoutBox>();
        assymetric = false;
        for ( int i = 0; i < rows; i++ )
        {
            for ( int j = 0; j < columns; j++ )
            {
                int boxIndex = j + i * columns;
                boxes.add( new DicomPrintLayoutBox( boxIndex, boxIndex ) );
            }
        }
    }

    public void copy( DicomPrintLayoutInfo info )
    {
        name = info.name;
        rows = info.rows;
        columns = info.columns;
        portrait = info.portrait;
        description = info.description;
        // The box list and each box are copied, so editing the copy's list in stretchBox never
        // changes this layout's list.
        boxes = new ArrayList<DicomPrintLayoutBox>();
        assymetric = info.assymetric;
        for ( DicomPrintLayoutBox box : info.boxes )
        {
            boxes.add( box.copy() );
        }
    }

    @Override
    protected void read( BufferedReader inFile ) throws Exception
    {
        ConfigurationFile file = new ConfigurationFile( inFile );
        file.load( this );
        // When no boxes property was loaded, the rows and columns read from the file are used to
        // rebuild the standard grid.
        if ( boxes == null || boxes.isEmpty() )
        {
            addStandardBoxes();
        }
    }

    @Override
    public String toString()
    {
        return "DicomPrintLayoutInfo " + name + " " + rows + " x " + columns + " "
                + ( portrait ? "portrait" : "landscape" );
    }

    @Override
    protected void write( BufferedWriter inFile ) throws Exception
    {
        // write the object to file
        ConfigurationFile f = new ConfigurationFile( (BufferedReader) null );
        // The values are ordered as alternating key and value pairs.
        String[] values =
        { "name", getName(), "rows", "" + rows, "columns", "" + columns, "portrait", "" + portrait, "description",
                description, "boxes", getBoxesProperty() };
        f.save( values, inFile );
    }

    private String getBoxesProperty()
    {
        String result = "";
        // A layout that is not assymetric writes an empty boxes string. Its boxes are exactly the
        // one-per-cell grid that rows and columns define.
        if ( isAssymetric() )
        {
            for ( DicomPrintLayoutBox box : boxes )
            {
                if ( !result.isEmpty() )
                {
                    result += ",";
                }
                // The format is the same as DicomPrintLayoutBox.toString, such as "0,1-4,5".
                if ( box.getLowerRight() == box.getUpperLeft() )
                {
                    result += "" + box.getUpperLeft();
                }
                else
                {
                    result += box.getUpperLeft() + "-" + box.getLowerRight();
                }
            }
        }
        return result;
    }

    @Override
    public boolean onPropertyDefinition( ConfigurationFileCommon.IConfigurationFileListener.Property prop )
            throws ConfigurationFileCommon.ParsingException
    {
        try
        {
            // Property names are matched case-insensitively. Unknown names are ignored but still
            // return true.
            if ( "name".equals( prop.getName().toLowerCase() ) )
            {
                this.name = prop.getValue();
            }
            else if ( "rows".equals( prop.getName().toLowerCase() ) )
            {
                rows = Integer.parseInt( prop.getValue() );
            }
            else if ( "columns".equals( prop.getName().toLowerCase() ) )
            {
                columns = Integer.parseInt( prop.getValue() );
            }
            else if ( "portrait".equals( prop.getName().toLowerCase() ) )
            {
                // Any value other than "true", in any case, gives landscape.
                portrait = "true".equals( prop.getValue().toLowerCase() );
            }
            else if ( "description".equals( prop.getName().toLowerCase() ) )
            {
                description = prop.getValue();
            }
            else if ( "boxes".equals( prop.getName().toLowerCase() ) )
            {
                // "1-4" gives the box (1, 4). "3" gives (3, 3), because token 0 is reused when
                // there is only one token. Loading this property always marks the layout
                // assymetric.
                List<String> boxesList = StringUtilities.getTokensList( prop.getValue(), "," );
                boxes = new ArrayList<DicomPrintLayoutBox>();
                for ( String boxText : boxesList )
                {
                    List<String> boxLimits = StringUtilities.getTokensList( boxText, "-" );
                    boxes.add( new DicomPrintLayoutBox( Integer.valueOf( boxLimits.get( 0 ) ),
                            Integer.valueOf( boxLimits.get( boxLimits.size() > 1 ? 1 : 0 ) ) ) );
                }
                assymetric = true;
            }
            return true;
        }
        catch ( NumberFormatException e )
        {
            // A malformed number becomes a ParsingException that carries the original message.
            throw new ConfigurationFileCommon.ParsingException( e.getMessage() );
        }
    }

    @Override
    public void openDialog( Frame owner )
    {
        // The properties dialog edits this instance itself.
        new DicomPrintLayoutPropertiesDialog( owner, this ).setVisible( true );

    }

    public int getColumns()
    {
        return columns;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isPortrait()
    {
        return portrait;
    }

    public int getRows()
    {
        return rows;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public void setPortrait( boolean portrait )
    {
        this.portrait = portrait;
    }

    public Icon getIcon()
    {
        // The icon keeps a reference to this object's box list, so it draws the boxes as they
        // stand when it paints.
        return new DicomPrintLayoutIcon( portrait, rows, columns, boxes );
    }

    private Rectangle getBounds( DicomPrintLayoutBox box )
    {
        // The result is in cell units. For example, with 3 columns the box 1-5 becomes
        // Rectangle(1, 0, 2, 2).
        int x0 = box.getUpperLeft() % columns;
        int y0 = box.getUpperLeft() / columns;
        int x1 = box.getLowerRight() % columns;
        int y1 = box.getLowerRight() / columns;
        return new Rectangle( x0, y0, x1 - x0 + 1, y1 - y0 + 1 );
    }

    private DicomPrintLayoutBox fromBounds( Rectangle bounds )
    {
        // This is the inverse of getBounds. With 3 columns, Rectangle(1, 0, 2, 2) gives an
        // upper-left of 1 and a lower-right of 1 + 2 - 1 + (0 + 2 - 1) * 3 = 5.
        int upperLeft = bounds.x + ( bounds.y ) * columns;
        int lowerRight = bounds.x + bounds.width - 1 + ( bounds.y + bounds.height - 1 ) * columns;
        return new DicomPrintLayoutBox( upperLeft, lowerRight );
    }

    public List<DicomPrintLayoutBox> getBoxes()
    {
        // This returns the live list; stretchBox edits the copy's boxes through it.
        return boxes;
    }

    public boolean isAssymetric()
    {
        return assymetric;
    }

    public Rectangle getBounds( DicomPrintLayoutBox box, Dimension parentDim )
    {
        Rectangle bounds = getBounds( box );
        // Integer division already truncates, so any leftover pixels stay unused. For example, a
        // width of 1000 with 3 columns gives 333-pixel cells ending at 999.
        int singleBoxWidth = (int) Math.floor( parentDim.width / columns );
        int singleBoxHeight = (int) Math.floor( parentDim.height / rows );

        return new Rectangle( bounds.x * singleBoxWidth, bounds.y * singleBoxHeight, bounds.width * singleBoxWidth,
                bounds.height * singleBoxHeight );
    }

    private DicomPrintLayoutBox getBoxAt( Point p )
    {
        // The point is in cell coordinates. The first box that covers it wins, and null means no
        // box covers that cell.
        for ( DicomPrintLayoutBox box : boxes )
        {
            if ( getBounds( box ).contains( p ) )
            {
                return box;
            }
        }
        return null;
    }

    /**
     * The new layout is returned and this layout is not modified. Boxes are located through this
     * layout's boxes, not through the copy's.
     */
    public DicomPrintLayoutInfo stretchBox( DicomPrintLayoutBox fromBox, DicomPrintLayoutBox toBox )
    {
        DicomPrintLayoutInfo newLayout = new DicomPrintLayoutInfo();

        newLayout.copy( this );
        // The copy is marked assymetric so write saves its explicit box list.
        newLayout.assymetric = true;
        List<DicomPrintLayoutBox> newBoxes = newLayout.getBoxes();

        // These are the boxes of this layout that contain the upper-left cells of fromBox and
        // toBox.
        DicomPrintLayoutBox startBox = getBoxAt( getBounds( fromBox ).getLocation() );
        DicomPrintLayoutBox endBox = getBoxAt( getBounds( toBox ).getLocation() );

        DicomPrintLayoutBox newBox;
        if ( startBox == endBox )
        {
            // if both fromBox and toBox are part of the same box
            Rectangle bounds = getBounds( fromBox );
            Rectangle bounds2 = getBounds( toBox );
            Rectangle startBoxBounds = getBounds( startBox );
            // A drag inside one merged box trims it by the drag distance. For example, with
            // startBox at (0, 0, 2, 2), from (0, 0) and to (1, 0), the result is (1, 0, 1, 2).
            Rectangle newBounds = new Rectangle( startBoxBounds.x + ( bounds2.x > bounds.x ? bounds2.x - bounds.x : 0 ), startBoxBounds.y
                    + ( bounds2.y > bounds.y ? bounds2.y - bounds.y : 0 ), startBoxBounds.width
                    - Math.abs( bounds.x - bounds2.x ), startBoxBounds.height - Math.abs( bounds.y - bounds2.y ) );
            newBox = fromBounds( newBounds );
        }
        else
        {
            // fromBox and toBox belong to two different boxes
            Rectangle bounds = getBounds( startBox );
            Rectangle bounds2 = getBounds( toBox );
            int newX = Math.min( bounds.x, bounds2.x );
            int newY = Math.min( bounds.y, bounds2.y );
            // This is the smallest rectangle covering both. For example, (0, 0, 1, 1) and (1, 1,
            // 1, 1) give (0, 0, 2, 2).
            Rectangle newBounds = new Rectangle( newX, newY, Math.max( bounds.x + bounds.width, bounds2.x + bounds2.width )
                    - newX, Math.max( bounds.y + bounds.height, bounds2.y + bounds2.height ) - newY );
            newBox = fromBounds( newBounds );
        }
        newBoxes.add( newBox );

        final DicomPrintLayoutBox addedBox = newBox;
        VectorUtilities.removeIf( newBoxes, new Condition<DicomPrintLayoutBox>()
        {
            @Override
            public boolean test( DicomPrintLayoutBox candidate )
            {
                // The identity check keeps the new box itself. Both layouts share the same column
                // count, so their bounds agree.
                if ( candidate != addedBox )
                {
                    Rectangle candidateBounds = newLayout.getBounds( candidate );
                    if ( candidateBounds.intersects( DicomPrintLayoutInfo.this.getBounds( addedBox ) ) )
                    {
                        return true;
                    }
                }
                return false;
            }
        } );

        // Uncovered cells get single-cell boxes. The list holds boxes in row-major order of their
        // first cell, and contains compares instances, so a merged box found in several cells is
        // added once.
        List<DicomPrintLayoutBox> filledBoxes = new ArrayList<>();
        for ( int y = 0; y < newLayout.getRows(); y++ )
        {
            for ( int x = 0; x < newLayout.getColumns(); x++ )
            {
                DicomPrintLayoutBox cell = newLayout.getBoxAt( new Point( x, y ) );
                if ( cell == null )
                {
                    cell = newLayout.fromBounds( new Rectangle( x, y, 1, 1 ) );
                }
                if ( !filledBoxes.contains( cell ) )
                {
                    filledBoxes.add( cell );
                }
            }
        }
        // The copy's list is refilled in place, because newBoxes is that same list.
        newBoxes.clear();
        newBoxes.addAll( filledBoxes );
        return newLayout;
    }

}
