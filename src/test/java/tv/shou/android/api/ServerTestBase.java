package tv.shou.android.api;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import standin.server.StandInServer;
import tv.shou.android.api.model.Account;
import tv.shou.android.api.model.User;

/** Starts the stand-in server on a free loopback port and points the app's setting at it. */
public abstract class ServerTestBase {

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_base_url", "http://localhost:" + server.port() + "/").commit();
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void stopServer() {
        RxAndroidPlugins.reset();
        server.stop();
    }

    protected static User signUp(String name) {
        Account account = new Account();
        account.username = name;
        account.email = name + "@example.com";
        account.password = "secret123";
        return new AccountAPI().create(account).blockingFirst();
    }
}
