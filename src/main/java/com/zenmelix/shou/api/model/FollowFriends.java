/*
 * Request body holding an array of user ids in the ids field.
 */
package com.zenmelix.shou.api.model;

public class FollowFriends {
    public FollowFriends(String[] user_ids) {
        ids = user_ids;
    }

    public String[] ids;
}
