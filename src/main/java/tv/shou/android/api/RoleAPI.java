package tv.shou.android.api;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import tv.shou.android.api.model.Role;
import tv.shou.android.api.model.User;

/**
 * Wraps IRoleAPI: grants, removes and reads the roles ("hater", "moderator") that users hold in a
 * broadcaster's room.
 */
public class RoleAPI extends ShouAPI {
    private final IRoleAPI mRoleAPI;

    public RoleAPI() {
        mRoleAPI = getInstance().create(IRoleAPI.class);
    }

    /**
     * role.id names the user who gets the role in user_id's room.
     */
    public Observable<User> create(String user_id, Role role) {
        return mRoleAPI.create(user_id, role).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<User> delete(String user_id, String other_user_id) {
        return mRoleAPI.delete(user_id, other_user_id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<User> show(String owner_id, String user_id) {
        return mRoleAPI.show(owner_id, user_id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
