/*
 * Names a cast, a category and recipients; the constructor stores the caller's list reference, not
 * a copy.
 */
package tv.shou.android.api.model;

import java.util.List;

public class ShareCast {
  public String category;
  public List<String> recipients;
  public String cast_id;

  public ShareCast(String category, List<String> recipients, String cast_id) {
    this.category = category;
    this.recipients = recipients;
    this.cast_id = cast_id;
  }
}
