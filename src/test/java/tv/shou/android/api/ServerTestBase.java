package tv.shou.android.api;


import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import io.vec.ngl.NGLWorker;
import io.vec.ngl.NGLWorkerListener;
import standin.server.StandInServer;
import tv.shou.android.api.model.Account;
import tv.shou.android.api.model.User;

/** Starts the stand-in server on a free loopback port and points the app's setting at it. */
public abstract class ServerTestBase {

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("server", 0).edit()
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

    /**
     * Goes live as the engine does: its stream starts at the ingest address that the server gives
     * the signed-in user. Returns the id of the cast that the engine reports.
     */
    protected static String goLive() throws InterruptedException {
        BlockingQueue<String> castIds = new LinkedBlockingQueue<>();
        NGLWorker worker = NGLWorker.create(0);
        worker.setUrl(new ServerAPI().getServerAddress("auto").blockingFirst().address + "&token=", ShouAPI.getHeaders());
        worker.setListener(new NGLWorkerListener() {
            @Override
            public void onStatusChanged(int status, int additionalInfo) {
            }

            @Override
            public void onCastSessionCreated(String sessionId) {
                castIds.add(sessionId);
            }
        });
        worker.start();
        return castIds.poll(5, TimeUnit.SECONDS);
    }
}
