package lorratec.om.image.mammo.history;

import java.time.LocalDate;
import java.util.List;

/**
 * Supplies the earlier study dates used for mammography history.
 */
public interface HistoryInformationExtractor {

    /**
     * The previous dates for this study.
     * 
     * @return all the historic dates for this study.
     */
    List<LocalDate> getHistoryDates();
}
