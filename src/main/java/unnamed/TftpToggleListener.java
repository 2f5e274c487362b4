/*
 * Handles the start/stop button of a TFTP server screen. If TftpService reports it is running, the
 * click sends a stop intent and calls onServerStopped on the fragment. Otherwise it checks the
 * port, directory and optional client filter typed into the fragment's fields, and marks each bad
 * field with an error. Only when every check passes does it write the port and directory through
 * the fragment's preferences editor under the selected profile. It then sends a start intent with
 * port, folder and filter, and calls onServerStarted. The filter is kept in the fragment's
 * onlyFromAddress and onlyFromBits fields, which this method sets before sending them.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Patterns;
import android.view.View;

import it.valrevan.tftpcs.R;
import it.valrevan.tftpcs.TftpService;

import java.io.File;

public final class TftpToggleListener implements View.OnClickListener {
    public final TftpSettingsFragment settingsFragment;

    public TftpToggleListener(TftpSettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final void onClick(View view) {
        TftpSettingsFragment fragment = this.settingsFragment;
        // The button acts as a toggle, and the running state is read from TftpService rather than
        // from the fragment.
        if (TftpService.isServerRunning()) {
            Intent intent = new Intent(fragment.requireContext(), TftpService.class);
            intent.setAction("tftp_server_stop");
            fragment.requireContext().startService(intent);
            fragment.onServerStopped();
        } else {
            boolean valid = false;
            // Text that does not parse leaves port at 0, so "" or "abc" fails the range check
            // below.
            int port = 0;
            try {
                port = Integer.parseInt(fragment.portEdit.getText().toString());
            } catch (Exception e) {
            }
            // The old port error is cleared first so a corrected value shows no stale message.
            fragment.portEdit.setError(null);
            boolean fieldsValid;
            // Only 1024 to 65535 is accepted, so 69 or 80 is rejected, and the port field takes
            // focus.
            if (port >= 1024 && port <= 65535) {
                fieldsValid = true;
            } else {
                fragment.portEdit.requestFocus();
                fragment.portEdit.setError(fragment.getFormattedErrorText(R.string.error_out_of_range_field, 1024, 65535));
                fieldsValid = false;
            }

            // Directory errors set fieldsValid false without requesting focus, so a port error
            // keeps the focus.
            if (fragment.directoryEdit.getText().toString().isEmpty()) {
                fragment.directoryEdit.setError(fragment.getErrorText(R.string.error_mandatory_field));
                fieldsValid = false;
            } else if (!new File(fragment.directoryEdit.getText().toString()).isDirectory()) {
                fragment.directoryEdit.setError(fragment.getErrorText(R.string.error_must_be_directory));
                fieldsValid = false;
            }

            // Optional client filter, either an address or address/bits
            String subnet = fragment.subnetEdit.getText().toString().trim();
            if (!subnet.isEmpty()) {
                String[] parts = subnet.split("/");
                if (parts.length > 2) {
                    // The subnet field takes focus only when the earlier fields passed, so focus
                    // lands on the first bad field.
                    if (fieldsValid) {
                        fragment.subnetEdit.requestFocus();
                    }
                    fragment.subnetEdit.setError(fragment.getErrorText(R.string.error_must_be_ip_address_or_subnet));
                } else {
                    // The stored address is cleared before parsing, so a rejected address does not
                    // leave an earlier one set.
                    fragment.onlyFromAddress = null;
                    String address = parts.length > 0 ? parts[0] : null;
                    if (address == null || !Patterns.IP_ADDRESS.matcher(address).matches()) {
                        if (fieldsValid) {
                            fragment.subnetEdit.requestFocus();
                        }
                        fragment.subnetEdit.setError(fragment.getErrorText(R.string.error_must_be_ip_address_or_subnet));
                    } else {
                        fragment.onlyFromAddress = parts[0];
                        // A bare address gets 32 bits; validity then depends only on the port and
                        // directory checks.
                        fragment.onlyFromBits = 32;
                        if (parts.length != 2) {
                            valid = fieldsValid;
                        } else {
                            // Bits are reset to 0 first, so an unparsable suffix such as "abc"
                            // fails the 1 to 32 check instead of keeping 32.
                            fragment.onlyFromBits = 0;
                            try {
                                fragment.onlyFromBits = Integer.parseInt(parts[1]);
                            } catch (Exception e) {
                            }
                            int bits = fragment.onlyFromBits;
                            if (bits >= 1 && bits <= 32) {
                                valid = fieldsValid;
                            } else {
                                if (fieldsValid) {
                                    fragment.subnetEdit.requestFocus();
                                }
                                fragment.subnetEdit.setError(fragment.getErrorText(R.string.error_must_be_ip_address_or_subnet));
                            }
                        }
                    }
                }
            } else {
                // An empty field clears the filter kept from an earlier start
                fragment.onlyFromAddress = null;
                fragment.onlyFromBits = 0;
                valid = fieldsValid;
            }

            if (valid) {
                String selectedItem = (String) fragment.profileSpinner.getSelectedItem();
                SharedPreferences.Editor editor = fragment.getPrefs().edit();
                String portKey = PreferenceKeys.key(selectedItem, "_port");
                // The nested PreferenceKeys.putText call runs first with the port field, editor
                // and portKey; its return value is then used as the key for the directory text.
                editor.putString(PreferenceKeys.putText(fragment.portEdit, editor, portKey, selectedItem, "_directory"), fragment.directoryEdit.getText().toString());
                editor.apply();
                Intent intent = new Intent(fragment.requireContext(), TftpService.class);
                intent.setAction("tftp_server_start");
                // Parsing again is safe here because valid can only be true after the port passed
                // the range check.
                intent.putExtra("port", Integer.parseInt(fragment.portEdit.getText().toString()));
                intent.putExtra("local_folder", fragment.directoryEdit.getText().toString());
                // With no filter typed, a null address and 0 bits are sent.
                intent.putExtra("only_from_address", fragment.onlyFromAddress);
                intent.putExtra("only_from_bits", fragment.onlyFromBits);
                fragment.requireContext().startService(intent);
                fragment.onServerStarted();
            }
        }
    }
}
