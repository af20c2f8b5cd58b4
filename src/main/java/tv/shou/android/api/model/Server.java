package tv.shou.android.api.model;

/**
 * A live server. address is the URL a broadcast is sent to; it already carries a query part, as
 * callers append "&token=..." to it.
 */
public class Server {
  public String address;
}
