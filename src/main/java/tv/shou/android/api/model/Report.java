/*
 * Holds one reason string, set through the constructor or left null by the no-argument one; the
 * constants list predefined reason values.
 */
package tv.shou.android.api.model;

public class Report {
  public static final String HATEFUL = "hateful";
  public static final String HARMFUL = "HARMFUL";
  public static final String VIOLENT = "violent";
  public static final String SEXUAL = "sexual";
  public static final String MISLEADING = "misleading";
  public static final String PLAYBACK = "playback";

  public String reason;

  public Report() {
  }

  public Report(String reason) {
    this.reason = reason;
  }
}
