/*
 * Plain holder of id, username, email, password and type strings.
 */
package tv.shou.android.api.model;

public class Verification {

    public String id;
    public String username;
    public String email;
    public String password;
    public String type;


}
