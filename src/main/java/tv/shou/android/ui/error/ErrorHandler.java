/*
 * Turns throwables from network calls into feedback for the user: error toasts, a redirect to the
 * landing screen on 401, a dialog for validation errors, or a listener callback on 402. showError
 * checks the throwable's type in a fixed order and stops at the first match. It uses the
 * application context and does nothing when that context or the throwable is null. The other
 * helpers each react to one status code and ignore everything else.
 */
package tv.shou.android.ui.error;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import es.dmoral.toasty.Toasty;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import retrofit2.HttpException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.ShouAPI;
import tv.shou.android.ui.login.LandingActivity;

public class ErrorHandler {

    /**
     * Called only by handlePaymentRequired, and only for HTTP 402.
     */
    public interface PaymentRequiredListener {
        void onPaymentRequired();
    }

    /**
     * Passes updateRequired false, so a 404 shows the plain not-found toast.
     */
    public static void handle(Throwable throwable) {
        showError(throwable, false, true);
    }

    public static void showError(final Throwable throwable, boolean updateRequired, boolean showLanding) {

        final Context context = ShouApplication.appContext;

        if (throwable == null || context == null) {
            return;
        }

        // A missing connection is checked first and shows its own toast.
        if (throwable instanceof ShouAPI.NoNetworkException) {

            Toasty.error(context, context.getString(R.string.toast_api_error_no_connection)).show();
            return;
        }

        // The int from code() picks the message. 401 opens the landing screen only when showLanding
        // is set, which handle() always passes. Codes not listed show nothing.
        if (throwable instanceof HttpException) {

            int code = ((HttpException) throwable).code();
            switch (code) {

                case 401:

                    if (showLanding) {
                        LandingActivity.launch(context, true, true);
                    }
                    break;
                case 403:

                    Toasty.error(context, context.getString(R.string.toast_api_error_forbidden)).show();
                    break;
                case 404:

                    if (updateRequired) {
                        Toasty.error(context, context.getString(R.string.activity_screen_toast_update_required)).show();
                    } else {
                        Toasty.error(context, context.getString(R.string.toast_api_error_not_found)).show();
                    }
                    break;
                case 429:

                    Toasty.error(context, context.getString(R.string.toast_api_error_too_many_requests)).show();
                    break;
                default:
                    break;
            }
            return;
        }

        if (throwable instanceof SocketTimeoutException) {

            Toasty.error(context, context.getString(R.string.toast_api_error_connection_timeout)).show();
            return;
        }

        // An unknown host ends silently, with no toast.
        if (throwable instanceof UnknownHostException) {

            return;
        }

        // A server error gets the 5xx toast. Any throwable that matches none of the checks shows
        // nothing.
        if (throwable instanceof ShouAPI.ServerErrorException) {

            Toasty.error(context, context.getString(R.string.toast_api_error_server_5xx)).show();
        }
    }

    public static void handlePaymentRequired(Throwable throwable, PaymentRequiredListener listener) {

        // The listener is used only when the code is 402, and any other throwable is ignored.
        if (throwable instanceof HttpException && ((HttpException) throwable).code() == 402) {

            listener.onPaymentRequired();
        }
    }

    public static void showValidationErrors(final Throwable throwable, Context context) {

        if (throwable instanceof HttpException) {

            final HttpException exception = (HttpException) throwable;

            try {

                // Only 422 is treated as a validation error; other codes show nothing here.
                if (exception.code() == 422) {

                    // The error body is a JSON array of messages; the first one is shown
                    String errorReason = exception.response().errorBody().string();

                    // Example: a body of ["Name is taken","Too short"] shows only "Name is taken".
                    List<String> errors = new Gson().fromJson(errorReason, new TypeToken<List<String>>(){}.getType());

                    new AlertDialog.Builder(context)
                            .setMessage(errors.get(0))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            } catch (IOException e) {

                // A failure to read the error body is printed, and no dialog is shown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Here a 401 means bad credentials: it shows a toast through the caller's context instead of
     * opening the landing screen the way showError does.
     */
    public static void showAuthError(Throwable throwable, Context context) {

        if (throwable instanceof HttpException && ((HttpException) throwable).code() == 401) {

            Toasty.error(context, context.getString(R.string.activity_account_toast_invalid_identify_or_password)).show();
        }
    }
}
