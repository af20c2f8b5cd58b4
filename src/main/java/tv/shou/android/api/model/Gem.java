/*
 * Pairs a type string with a count, both set through the constructor.
 */
package tv.shou.android.api.model;

public class Gem {

  public Gem(String type, int count) {
    this.type = type;
    this.count = count;
  }

  public String type;
  public int count;
}
