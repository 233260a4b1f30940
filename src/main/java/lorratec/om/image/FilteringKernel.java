package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.util.StringTokenizer;

import org.slf4j.Logger;

import lorratec.util.Language;

public class FilteringKernel extends Info {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private int width = 0;
    private int height = 0;

    private float[][] filterData = null;


    /**
     * Get the 2D matrix containing the various coefficients
     * The first dimension is the line number
     * The second dimension is the column number
     *
     * @return a 2D matrix. null if it has not been initialized
     */
    public float[][] getData() {
        return filterData;
    }

    /**
     * Get the matrix width
     *
     * @return
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the matrix height
     *
     * @return
     */
    public int getHeight() {
        return height;
    }

    /**
     * reads a file describing the kernel
     *
     * @param inFile the stream that must be read
     * @throws Exception
     */
    protected void read(BufferedReader inFile) throws Exception {
        String cLine = "";

        name = inFile.readLine();
        cLine = inFile.readLine();
        StringTokenizer st = new StringTokenizer(cLine, " \t");

        // Width comes first and height second, but the matrix is stored as rows of height by
        // columns of width, e.g. "3 2" gives float[2][3].
        width = Integer.parseInt(st.nextToken());
        height = Integer.parseInt(st.nextToken());
        filterData = new float[height][width];
        for (int i = 0; i < height; i++) {
            cLine = inFile.readLine();
            StringTokenizer row = new StringTokenizer(cLine, "\t ");
            // A row with a wrong count aborts the read; the fields already set are left partly
            // filled.
            if (row.countTokens() != width) {
                LOGGER.error("row with wrong width");
                throw new Exception();
            }
            for (int j = 0; j < width; j++)
                filterData[i][j] = new Float(row.nextToken()).floatValue();

        }

    }

    @Override
    public String getDisplayName() {
        // The empty-named kernel stands for no filter and is shown with a translated label.
        if (getName().equals("")) {
            return Language.translate("No filtering");
        } else {
            return super.getDisplayName();
        }
    }

}
