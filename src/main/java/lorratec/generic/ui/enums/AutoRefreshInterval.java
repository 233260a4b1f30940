/*
 * Fixed set of auto-refresh choices, each pairing a display label with a period and its TimeUnit.
 * For example, ONE_MINUTE gives period 1 in MINUTES and THIRTY_SECONDS gives 30 in SECONDS, so a
 * scheduler can take both values together.
 */
package lorratec.generic.ui.enums;

import java.util.concurrent.TimeUnit;

public enum AutoRefreshInterval {
   
   ONE_SECOND("1 second", 1, TimeUnit.SECONDS),
   FIVE_SECONDS("5 seconds", 5, TimeUnit.SECONDS),
   TEN_SECONDS("10 seconds", 10, TimeUnit.SECONDS),
   THIRTY_SECONDS("30 seconds", 30, TimeUnit.SECONDS),
   ONE_MINUTE("1 minute", 1, TimeUnit.MINUTES),
   FIVE_MINUTES("5 minutes", 5, TimeUnit.MINUTES);

   private final String label;
   private final long period;
   private final TimeUnit timeUnit;
   
   private AutoRefreshInterval(String label, long period, TimeUnit timeUnit) {
      this.label = label;
      this.period = period;
      this.timeUnit = timeUnit;
   }

   /**
    * Returns the label so a list or combo box of these constants shows text such as "5 minutes"
    * rather than the constant name.
    */
   @Override
   public String toString() {
      return label;
   }

   public long getPeriod() {
      return period;
   }

   public TimeUnit getTimeUnit() {
      return timeUnit;
   }
   
}
