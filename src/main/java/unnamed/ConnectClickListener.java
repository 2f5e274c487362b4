/*
 * Validates the TFTP client form when its button is clicked and, if every field passes, saves the
 * values under the selected profile and starts the transfer service. Fields are checked in screen
 * order. Each bad field gets an error message, but focus goes only to the first one found, because
 * focus is requested only while formOk is still true. Numbers that fail to parse stay 0, which
 * lies outside every allowed range, so they get the range error too. Preferences are written
 * before the intent is built, and nothing is saved or started if any check fails.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import it.valrevan.tftpcs.R;
import it.valrevan.tftpcs.TftpService;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.FutureTask;

public final class ConnectClickListener implements View.OnClickListener {
    /**
     * Fragment whose views are read and marked with errors; the listener keeps no other state.
     */
    public final TftpClientFragment form;

    public ConnectClickListener(TftpClientFragment form) {
        this.form = form;
    }

    @Override
    public final void onClick(View v) {
        boolean formOk = true;
        int port = 0;
        int blksize = 0;
        int timeout = 0;
        int retries = 0;

        // Server is the first field checked, so it takes focus without testing formOk.
        if (form.serverText.getText().toString().trim().isEmpty()) {
            formOk = false;
            form.serverText.requestFocus();
            form.serverText.setError(form.getText(R.string.error_invalid_host_field));
        }
        // getByName may do a DNS lookup, which Android refuses on the UI thread, so it runs on its
        // own thread and is waited for; if it fails, the host is marked invalid along with any
        // earlier empty-host error.
        try {
            final String host = form.serverText.getText().toString();
            FutureTask<InetAddress> lookup = new FutureTask<>(() -> InetAddress.getByName(host));
            new Thread(lookup).start();
            lookup.get();
        } catch (Exception ex) {
            formOk = false;
            form.serverText.requestFocus();
            form.serverText.setError(form.getText(R.string.error_invalid_host_field));
        }
        try {
            port = Integer.parseInt(form.portText.getText().toString());
        } catch (Exception ignored) {
        }
        // The old error is cleared first so that a corrected value loses its message; the same
        // pattern repeats for each numeric field.
        form.portText.setError(null);
        // For example, text "abc" fails to parse, port stays 0, and the 1 to 65535 range error is
        // shown.
        if (port < 1 || port > 65535) {
            if (formOk)
                form.portText.requestFocus();
            formOk = false;
            form.portText.setError(form.getString(R.string.error_out_of_range_field, 1, 65535));
        }
        // An empty local path is reported as mandatory; only when it is not empty and the put
        // action is checked must the file already exist.
        if (form.localFileText.getText().toString().isEmpty()) {
            if (formOk)
                form.localFileText.requestFocus();
            formOk = false;
            form.localFileText.setError(form.getText(R.string.error_mandatory_field));
        } else if ((form.actionGroup.getCheckedRadioButtonId() == R.id.put)
                && !(new File(form.localFileText.getText().toString()).exists())) {
            if (formOk)
                form.localFileText.requestFocus();
            formOk = false;
            form.localFileText.setError(form.getText(R.string.error_file_not_exist));
        }
        if (form.remoteFileText.getText().toString().isEmpty()) {
            if (formOk)
                form.remoteFileText.requestFocus();
            formOk = false;
            form.remoteFileText.setError(form.getText(R.string.error_mandatory_field));
        }
        try {
            blksize = Integer.parseInt(form.blksizeText.getText().toString());
        } catch (Exception ignored) {
        }
        form.blksizeText.setError(null);
        // Block sizes below 512 or above 65464 are rejected, so an empty field, parsed as 0, fails
        // here.
        if (blksize < 512 || blksize > 65464) {
            if (formOk)
                form.blksizeText.requestFocus();
            formOk = false;
            form.blksizeText.setError(form.getString(R.string.error_out_of_range_field, 512, 65464));
        }
        try {
            timeout = Integer.parseInt(form.timeoutText.getText().toString());
        } catch (Exception ignored) {
        }
        form.timeoutText.setError(null);
        if (timeout < 1 || timeout > 255) {
            if (formOk)
                form.timeoutText.requestFocus();
            formOk = false;
            form.timeoutText.setError(form.getString(R.string.error_out_of_range_field, 1, 255));
        }
        try {
            retries = Integer.parseInt(form.retriesText.getText().toString());
        } catch (Exception ignored) {
        }
        form.retriesText.setError(null);
        if (retries < 1 || retries > 255) {
            if (formOk)
                form.retriesText.requestFocus();
            formOk = false;
            form.retriesText.setError(form.getString(R.string.error_out_of_range_field, 1, 255));
        }

        if (formOk) {

            // The selected spinner item is the profile label, combined with a suffix to build each
            // preference key.
            String label = (String) form.profileSpinner.getSelectedItem();

            // save values as preferences
            SharedPreferences prefs = form.getPreferences();
            SharedPreferences.Editor editor = prefs.edit();

            // Each putText call gets the key for its own field plus the label and suffix of the
            // next field. Its returned string becomes the key passed to the next call, so the
            // server, port, local file, remote file, block size and timeout texts are chained in
            // that order. The string returned for the timeout keys the retries text.
            String k = PreferenceKeys.putText(form.serverText,
                    editor,
                    PreferenceKeys.key(label, "_server"),
                    label, "_port");

            k = PreferenceKeys.putText(form.portText,
                    editor,
                    k,
                    label, "_lfile");
            k = PreferenceKeys.putText(form.localFileText,
                    editor,
                    k,
                    label, "_rfile");
            k = PreferenceKeys.putText(form.remoteFileText,
                    editor,
                    k,
                    label, "_blksize");
            k = PreferenceKeys.putText(form.blksizeText,
                    editor,
                    k,
                    label, "_timeout");
            editor.putString(
                    PreferenceKeys.putText(form.timeoutText,
                            editor,
                            k,
                            label, "_retries"),
                    form.retriesText.getText().toString());

            // Action is stored as 0 for get and 1 otherwise; mode is stored as 0 for binary and 1
            // otherwise.
            if (form.actionGroup.getCheckedRadioButtonId() == R.id.get)
                editor.putInt(label + "_action", 0);
            else
                editor.putInt(label + "_action", 1);

            if (form.modeGroup.getCheckedRadioButtonId() == R.id.binary)
                editor.putInt(label + "_mode", 0);
            else
                editor.putInt(label + "_mode", 1);

            editor.apply();

            Intent intent = new Intent(form.requireActivity(), TftpService.class);

            intent.putExtra("server", form.serverText.getText().toString());
            // parseInt cannot fail here because the same text already passed its range check
            // above.
            intent.putExtra("port", Integer.parseInt(form.portText.getText().toString()));
            // The action is chosen from the same radio group as the saved _action value.
            intent.setAction(form.actionGroup.getCheckedRadioButtonId() == R.id.get ? "tftp_client_get" : "tftp_client_put");
            intent.putExtra("mode", form.modeGroup.getCheckedRadioButtonId() == R.id.binary ?
                    "BINARY" : "ASCII");

            intent.putExtra("local_file", form.localFileText.getText().toString());
            intent.putExtra("remote_file", form.remoteFileText.getText().toString());
            intent.putExtra("blksize", Integer.parseInt(form.blksizeText.getText().toString()));
            intent.putExtra("timeout", Integer.parseInt(form.timeoutText.getText().toString()));
            intent.putExtra("retries", Integer.parseInt(form.retriesText.getText().toString()));

            // start tftp service
            form.requireActivity().startService(intent);
        }
    }
}
