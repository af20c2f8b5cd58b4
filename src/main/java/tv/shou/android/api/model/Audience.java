/*
 * Groups liker and viewer lists, each with a total and a user array.
 */
package tv.shou.android.api.model;

public class Audience {

    public class AudienceData {
        public int total;
        public User[] data;
    }

    public AudienceData likers;
    public AudienceData viewers;
}
