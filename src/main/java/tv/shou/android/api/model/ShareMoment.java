/*
 * Names a moment, a category and recipients; the constructor stores the caller's list reference,
 * not a copy.
 */
package tv.shou.android.api.model;

import java.util.List;

public class ShareMoment {
  public String category;
  public List<String> recipients;
  public String moment_id;

  public ShareMoment(String category, List<String> recipients, String moment_id) {
    this.category = category;
    this.recipients = recipients;
    this.moment_id = moment_id;
  }
}
