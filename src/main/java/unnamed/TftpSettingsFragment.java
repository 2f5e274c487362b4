/*
 * Shows the server settings and keeps the start/stop button label in step with TftpService.
 * Choosing a profile in the spinner fills the port and folder fields from the private preferences
 * file "tftp_server". The browse button opens FilePickerActivity with request code 1, and the
 * picked folder comes back through onActivityResult. Clicks on the toggle button go to a
 * TftpToggleListener given this fragment, which can reach the fields and helper methods because
 * they are public.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import it.valrevan.common.filepicker.FilePickerActivity;
import it.valrevan.tftpcs.R;
import it.valrevan.tftpcs.TftpService;

/** The server tab: port, folder and client filter, and the button that starts or stops the server. */
public class TftpSettingsFragment extends Fragment {
    public EditText portEdit, directoryEdit, subnetEdit;
    public Spinner profileSpinner;
    public Button toggleButton;
    public String onlyFromAddress;
    public int onlyFromBits;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tftp_server, container, false);
        portEdit = view.findViewById(R.id.port);
        directoryEdit = view.findViewById(R.id.directory);
        subnetEdit = view.findViewById(R.id.subnet);
        profileSpinner = view.findViewById(R.id.profile);
        toggleButton = view.findViewById(R.id.toggle);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                String label = (String) parent.getItemAtPosition(position);
                // Keys are the label plus a suffix, so a profile labelled "home" reads "home_port"
                // and "home_directory". A profile never saved gets port 1069 and an empty folder.
                portEdit.setText(getPrefs().getString(label + "_port", "1069"));
                directoryEdit.setText(getPrefs().getString(label + "_directory", ""));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        view.findViewById(R.id.browse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(requireContext(), FilePickerActivity.class);
                intent.putExtra("P01", getString(R.string.folder));
                intent.putExtra("P02", directoryEdit.getText().toString());
                intent.putExtra("P05", true);
                intent.putExtra("P07", true);
                // Request code 1 is the code onActivityResult checks for. A cancelled pick, or a
                // result without data, leaves the folder field as it was.
                startActivityForResult(intent, 1);
            }
        });
        toggleButton.setOnClickListener(new TftpToggleListener(this));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume sets the label from TftpService's current state rather than from the last
        // click.
        if (TftpService.isServerRunning())
            onServerStarted();
        else
            onServerStopped();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == android.app.Activity.RESULT_OK && data != null)
            directoryEdit.setText(data.getStringExtra("P03"));
    }

    public SharedPreferences getPrefs() {
        // MODE_PRIVATE makes the profile values readable only by this app.
        return requireContext().getSharedPreferences("tftp_server", Context.MODE_PRIVATE);
    }

    public CharSequence getErrorText(int id) {
        return getText(id);
    }

    public String getFormattedErrorText(int id, Object... args) {
        return getString(id, args);
    }

    public void onServerStarted() {
        toggleButton.setText(R.string.stop_server);
    }

    public void onServerStopped() {
        toggleButton.setText(R.string.start_server);
    }
}
