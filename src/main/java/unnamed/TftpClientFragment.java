/*
 * Shows the client form and keeps it in step with the selected profile. Choosing a profile in the
 * spinner refills every field from the private tftp_client preferences. Browse opens
 * FilePickerActivity with request code 1, and its result fills the local file field. The connect
 * button is handled by ConnectClickListener, which reads the public fields set in onCreateView.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import it.valrevan.common.filepicker.FilePickerActivity;
import it.valrevan.tftpcs.R;

/** The client tab: the transfer form, with values saved per profile. */
public class TftpClientFragment extends Fragment {
    /**
     * Public so ConnectClickListener can read the form. They are null until onCreateView has run.
     */
    public EditText serverText, portText, localFileText, remoteFileText, blksizeText, timeoutText, retriesText;
    public RadioGroup actionGroup, modeGroup;
    public Spinner profileSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tftp_client, container, false);
        serverText = view.findViewById(R.id.server);
        portText = view.findViewById(R.id.port);
        localFileText = view.findViewById(R.id.local_file);
        remoteFileText = view.findViewById(R.id.remote_file);
        blksizeText = view.findViewById(R.id.blksize);
        timeoutText = view.findViewById(R.id.timeout);
        retriesText = view.findViewById(R.id.retries);
        actionGroup = view.findViewById(R.id.action);
        modeGroup = view.findViewById(R.id.mode);
        profileSpinner = view.findViewById(R.id.profile);
        // A Spinner also reports its initial selection once it is laid out, so the form is filled
        // from the first profile without a tap.
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                loadProfile((String) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        view.findViewById(R.id.browse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the field's label, its current text, and whether GET is checked. The
                // picker uses the last to choose between picking a file to write and one to read.
                Intent intent = new Intent(requireContext(), FilePickerActivity.class);
                intent.putExtra("P01", getString(R.string.local_file));
                intent.putExtra("P02", localFileText.getText().toString());
                intent.putExtra("P06", actionGroup.getCheckedRadioButtonId() == R.id.get);
                startActivityForResult(intent, 1);
            }
        });
        view.findViewById(R.id.connect).setOnClickListener(new ConnectClickListener(this));
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the browse request is handled. A cancelled picker or a result without data leaves
        // the field unchanged.
        if (requestCode == 1 && resultCode == android.app.Activity.RESULT_OK && data != null)
            localFileText.setText(data.getStringExtra("P03"));
    }

    /**
     * The preferences are private to the app and hold the fields of all profiles, told apart by a
     * label prefix.
     */
    public SharedPreferences getPreferences() {
        return requireContext().getSharedPreferences("tftp_client", Context.MODE_PRIVATE);
    }

    /** Fills the form with the values that ConnectClickListener saved under the profile. */
    public void loadProfile(String label) {
        // Keys are the profile label plus a suffix, so profile "home" reads its port from
        // "home_port". A profile never saved gets port 69, block size 512, timeout 5 and retries
        // 5.
        SharedPreferences prefs = getPreferences();
        serverText.setText(prefs.getString(label + "_server", ""));
        portText.setText(prefs.getString(label + "_port", "69"));
        localFileText.setText(prefs.getString(label + "_lfile", ""));
        remoteFileText.setText(prefs.getString(label + "_rfile", ""));
        blksizeText.setText(prefs.getString(label + "_blksize", "512"));
        timeoutText.setText(prefs.getString(label + "_timeout", "5"));
        retriesText.setText(prefs.getString(label + "_retries", "5"));
        // The saved ints map 0 to GET and binary; any other value selects PUT or ascii.
        actionGroup.check(prefs.getInt(label + "_action", 0) == 0 ? R.id.get : R.id.put);
        modeGroup.check(prefs.getInt(label + "_mode", 0) == 0 ? R.id.binary : R.id.ascii);
    }
}
