/*
 * Opens a billing connection when the fragment is created and ends it in onDestroy, so the
 * connection lasts as long as the dialog. Tapping a donation looks up its SKU and starts a
 * purchase flow through the shared PurchaseContext, which also reports failures.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.valrevan.tftpcs.R;

/** Lists the donations; choosing one runs its purchase flow. */
public class DonateDialog extends DialogFragment {
    public PurchaseContext purchaseContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        purchaseContext = new PurchaseContext(requireActivity());
        purchaseContext.billingClient.startConnection();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.donate)
                .setItems(R.array.donations, (dialog, which) -> {
                    // donations and donation_skus are parallel arrays: the entry at index which in
                    // one must be the SKU of the entry at the same index in the other.
                    String sku = getResources().getStringArray(R.array.donation_skus)[which];
                    new PurchaseFlowTask(purchaseContext, null, purchaseContext.billingClient.querySkuDetails(sku), null).run();
                })
                .create();
    }

    @Override
    public void onDestroy() {
        purchaseContext.billingClient.endConnection();
        super.onDestroy();
    }
}
