package tv.shou.android.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.db.KeyValueStore;

/**
 * Base of the API classes: the Retrofit instance that they create their interfaces from. Every
 * request carries the signed-in user's token and the locale. The server's base address is the
 * setting "api_base_url" in the preferences "server", which sign-out keeps (default:
 * R.string.api_base_url, this machine).
 */
public abstract class ShouAPI {

    public static final String LOCALE = Locale.getDefault().toString();

    private static Retrofit sRetrofit;
    private static OkHttpClient sClient;

    /** No network is connected, so the request was not sent. */
    public static class NoNetworkException extends IOException {
        public NoNetworkException() {
            super("No network connection");
        }
    }

    /** The server answered with a 5xx status. */
    public static class ServerErrorException extends IOException {
        public final int code;

        public ServerErrorException(int code) {
            super("Server error " + code);
            this.code = code;
        }
    }

    public static String getBaseUrl() {
        Context context = ShouApplication.appContext;
        String url = context.getSharedPreferences("server", Context.MODE_PRIVATE)
                .getString("api_base_url", context.getString(R.string.api_base_url));
        return url.endsWith("/") ? url : url + "/";
    }

    public static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    ConnectivityManager cm = (ConnectivityManager) ShouApplication.appContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo network = cm.getActiveNetworkInfo();
                    if (network == null || !network.isConnected()) {
                        throw new NoNetworkException();
                    }
                    Request.Builder request = chain.request().newBuilder();
                    for (Map.Entry<String, String> header : getHeaders().entrySet()) {
                        request.header(header.getKey(), header.getValue());
                    }
                    Response response = chain.proceed(request.build());
                    if (response.code() >= 500) {
                        response.close();
                        throw new ServerErrorException(response.code());
                    }
                    return response;
                }
            }).build();
        }
        return sClient;
    }

    /** The headers that every request carries: the locale and the signed-in user's token. */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Locale", LOCALE);
        String token = new KeyValueStore().getString("user_token", null);
        if (!TextUtils.isEmpty(token)) {
            headers.put("X-Auth-Token", token);
        }
        return headers;
    }

    /** The Retrofit instance for the current base address. */
    public static synchronized Retrofit getInstance() {
        String baseUrl = getBaseUrl();
        if (sRetrofit == null || !sRetrofit.baseUrl().toString().equals(baseUrl)) {
            sRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(getClient())
                    .addConverterFactory(GsonConverterFactory.create(new Gson()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return sRetrofit;
    }
}
