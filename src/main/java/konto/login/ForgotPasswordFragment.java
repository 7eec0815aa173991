/*
 * Customizes the inherited password-recovery screen so the input is hinted with the ssn string and
 * the typed value is sent as "ext_id". passwordRecoveryTask starts a PasswordRecoveryTask with
 * this fragment as its listener. The task later calls onComplete, which dismisses the progress
 * dialog and then either shows the returned address in a toast and pops back, or shows the error
 * toast.
 */
package konto.login;

import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import fi.foodie.Foodie.R;

public class ForgotPasswordFragment extends foodie.mock.foodie4mock.login.ForgotPasswordFragment implements PasswordRecoveryTask.PasswordRecoveryListener {
    @Override
    protected void changeEmailHint() {
        email_input.setHint(R.string.ssn);
    }

    @Override
    protected void passwordRecoveryTask() {
        try {
            Bundle params = new Bundle();
            // The typed value, held in the inherited email field, goes out under the key ext_id.
            params.putString("ext_id", email);
            // This fragment must implement PasswordRecoveryListener, because the task's
            // constructor casts its listener to that interface; a failed cast lands in the catch
            // below.
            PasswordRecoveryTask task = new PasswordRecoveryTask(root, "/api/user/password_recovery", params, this);
            task.execute();
        } catch (Exception e) {
            // A failure here is only logged, and no toast is shown on this path.
            Log.e("error", "exception", e);
        }
    }

    @Override
    protected void setProgressMessage() {
        progress.setMessage(root.getText(R.string.checking_id));
    }

    @Override
    protected void showPasswordRecoveryError() {
        Toast.makeText(root, R.string.password_recovery_id_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onComplete(boolean success, String email) {
        progress.dismiss();
        if (success) {
            // The server-supplied address is placed between two string resources.
            String toast = getResources().getText(R.string.password_recovery_text_from_id_begin)
                    + email + getResources().getText(R.string.password_recovery_text_from_id_end);
            Toast.makeText(root, toast, Toast.LENGTH_LONG).show();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.popBackStack();
        } else {
            showPasswordRecoveryError();
        }
    }
}
