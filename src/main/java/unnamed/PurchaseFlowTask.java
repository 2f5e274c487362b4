/*
 * Launches a purchase flow for one SkuDetails when run. It checks the item list, fills a
 * BillingFlowParams, asks BillingClientImpl for a buy-intent Bundle through a Callable with a 5000
 * ms limit, and starts ProxyBillingActivity with the returned PendingIntent. The activity and
 * client come from the PurchaseContext this task holds. Most failures end in a BillingResult
 * passed to reportResult on the PurchaseContext reached through billingClientImpl.d.b.a, with a
 * null purchase list. A nonzero response code in the returned bundle goes to billingClientImpl.e
 * instead, and success reports nothing.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseFlowTask implements Runnable {
    public final PurchaseContext purchaseContext;
    /**
     * oldSku and oldPurchaseToken describe a purchase to replace; either may be null, and run()
     * then drops both so no replacement is requested.
     */
    public final String oldSku;
    public final SkuDetails skuDetails;
    public final String oldPurchaseToken;

    public PurchaseFlowTask(PurchaseContext purchaseContext, String oldSku, SkuDetails skuDetails, String oldPurchaseToken) {
        this.purchaseContext = purchaseContext;
        this.oldSku = oldSku;
        this.skuDetails = skuDetails;
        this.oldPurchaseToken = oldPurchaseToken;
    }

    @Override
    public void run() {
        SkuDetails skuDetails = this.skuDetails;
        String oldSku = this.oldSku;
        String oldPurchaseToken = this.oldPurchaseToken;
        // The old SKU is only replaced when its purchase token is known too
        if (oldSku == null || oldPurchaseToken == null) {
            oldSku = null;
            oldPurchaseToken = null;
        }
        // The single item is wrapped in a list because the checks and bundle code below work on
        // lists; with one element, the type and package-name loops are skipped.
        ArrayList<SkuDetails> singletonList = new ArrayList<>();
        singletonList.add(skuDetails);
        Activity activity = purchaseContext.activity;
        BillingClient billingClient = purchaseContext.billingClient;

        if (singletonList.isEmpty()) {
            throw new IllegalArgumentException("SkuDetails must be provided.");
        }
        int size = singletonList.size();
        for (int index = 0; index < size; index++) {
            // A null skuDetails from the constructor is rejected here with
            // IllegalArgumentException, which is thrown out of run() rather than reported as a
            // BillingResult.
            if (singletonList.get(index) == null) {
                throw new IllegalArgumentException("SKU cannot be null.");
            }
        }
        if (singletonList.size() > 1) {
            SkuDetails firstSkuDetails = singletonList.get(0);
            String firstType = firstSkuDetails.c();
            int typeCheckSize = singletonList.size();
            for (int index = 0; index < typeCheckSize; index++) {
                SkuDetails otherSkuDetails = singletonList.get(index);
                // Items whose c() is "play_pass_subs" are exempt from the match, and so is every
                // item when the first one is; any other pair must have equal c() values.
                if (!firstType.equals("play_pass_subs") && !otherSkuDetails.c().equals("play_pass_subs") && !firstType.equals(otherSkuDetails.c())) {
                    throw new IllegalArgumentException("SKUs should have the same type.");
                }
            }
            String firstPackageName = firstSkuDetails.d();
            int packageCheckSize = singletonList.size();
            for (int index = 0; index < packageCheckSize; index++) {
                SkuDetails otherSkuDetails = singletonList.get(index);
                if (!firstType.equals("play_pass_subs") && !otherSkuDetails.c().equals("play_pass_subs") && !firstPackageName.equals(otherSkuDetails.d())) {
                    throw new IllegalArgumentException("All SKUs must have the same package name.");
                }
            }
        }
        BillingFlowParams billingFlowParams = new BillingFlowParams();
        // Flag a is true whenever the first item's d() is non-empty, and a is one of the terms of
        // needsExtraParams, so such an item also needs the client's k flag.
        billingFlowParams.a = !singletonList.get(0).d().isEmpty();
        // No account or profile id is set, proration mode is 0 and h is false, so besides a, the
        // only options carried are the old SKU and its token.
        billingFlowParams.b = null;
        billingFlowParams.e = null;
        billingFlowParams.c = oldSku;
        billingFlowParams.d = oldPurchaseToken;
        billingFlowParams.f = 0;
        billingFlowParams.g = singletonList;
        billingFlowParams.h = false;
        BillingClientImpl billingClientImpl = (BillingClientImpl) billingClient;
        BillingResult billingResult;
        // A client that is not ready yields ERROR, which is reported by the shared call at the end
        // of run().
        if (!billingClientImpl.isReady()) {
            billingResult = BillingResponses.ERROR;
        } else {
            ArrayList skuDetailsList = new ArrayList<>();
            skuDetailsList.addAll(billingFlowParams.g);
            // Only the first item's c() is used for the subscription check, the log line and the
            // item type sent with the request.
            SkuDetails primarySkuDetails = (SkuDetails) skuDetailsList.get(0);
            String skuType = primarySkuDetails.c();
            // A "subs" item needs the client's h flag; without it the result is
            // SUBSCRIPTIONS_NOT_SUPPORTED.
            if (skuType.equals("subs") && !billingClientImpl.h) {
                BillingLogger.warn("BillingClient", "Current client doesn't support subscriptions.");
                billingResult = BillingResponses.SUBSCRIPTIONS_NOT_SUPPORTED;
            } else {
                String skuToReplace = billingFlowParams.c;
                // needsExtraParams is true when any optional field differs from its default; with
                // the values set above this reduces to flag a.
                boolean needsExtraParams = billingFlowParams.h || billingFlowParams.b != null || billingFlowParams.e != null
                        || billingFlowParams.f != 0 || billingFlowParams.a;
                // The order of checks matters: a replacement without flag i is refused before
                // extra params are checked, so a request lacking both reports
                // SUBSCRIPTIONS_UPDATE_NOT_SUPPORTED.
                if (skuToReplace != null && !billingClientImpl.i) {
                    BillingLogger.warn("BillingClient", "Current client doesn't support subscriptions update.");
                    billingResult = BillingResponses.SUBSCRIPTIONS_UPDATE_NOT_SUPPORTED;
                } else if (needsExtraParams && !billingClientImpl.k) {
                    BillingLogger.warn("BillingClient", "Current client doesn't support extra params for buy intent.");
                    billingResult = BillingResponses.EXTRA_PARAMS_NOT_SUPPORTED;
                } else {
                    // More than one item is accepted only when the client's r flag is set;
                    // otherwise control falls to MULTI_ITEM_NOT_SUPPORTED after this block.
                    if (skuDetailsList.size() <= 1 || billingClientImpl.r) {
                        String skuListText = "";
                        // Joins the items' string forms with ", " between them and none after the
                        // last, giving for example "A, B" for two items; the text is reused by the
                        // failure logs.
                        for (int index = 0; index < skuDetailsList.size(); index++) {
                            String prefix = String.valueOf(skuListText);
                            String item = String.valueOf(skuDetailsList.get(index));
                            StringBuilder sb = new StringBuilder(prefix.length() + item.length());
                            sb.append(prefix);
                            sb.append(item);
                            skuListText = sb.toString();
                            if (index < skuDetailsList.size() - 1) {
                                skuListText = String.valueOf(skuListText).concat(", ");
                            }
                        }
                        // The extra 41 in the capacity is the length of the two fixed texts: 28
                        // for "Constructing buy intent for " plus 13 for ", item type: ".
                        StringBuilder logBuilder = new StringBuilder(String.valueOf(skuListText).length() + 41 + skuType.length());
                        logBuilder.append("Constructing buy intent for ");
                        logBuilder.append(skuListText);
                        logBuilder.append(", item type: ");
                        logBuilder.append(skuType);
                        BillingLogger.debug("BillingClient", logBuilder.toString());
                        BillingResult failureResult;
                        Callable callable;
                        // With flag k, all request data goes into one Bundle given to
                        // BuyIntentCallable; without k, a replacement uses
                        // ReplaceSkuBuyIntentCallable and any other purchase uses
                        // BasicBuyIntentCallable.
                        if (billingClientImpl.k) {
                            boolean pendingPurchasesEnabled = billingClientImpl.m;
                            boolean pendingPurchasesSupported = billingClientImpl.s;
                            String libraryVersion = billingClientImpl.b;
                            Bundle bundle = new Bundle();
                            // The library version is always included; every other key is added
                            // only when its value is set, so the bundle leaves out empty values
                            // rather than sending them.
                            bundle.putString("playBillingLibraryVersion", libraryVersion);
                            int prorationMode = billingFlowParams.f;
                            if (prorationMode != 0) {
                                bundle.putInt("prorationMode", prorationMode);
                            }
                            if (!TextUtils.isEmpty(billingFlowParams.b)) {
                                bundle.putString("accountId", billingFlowParams.b);
                            }
                            if (!TextUtils.isEmpty(billingFlowParams.e)) {
                                bundle.putString("obfuscatedProfileId", billingFlowParams.e);
                            }
                            if (billingFlowParams.h) {
                                bundle.putBoolean("vr", true);
                            }
                            if (!TextUtils.isEmpty(billingFlowParams.c)) {
                                bundle.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{billingFlowParams.c})));
                            }
                            if (!TextUtils.isEmpty(billingFlowParams.d)) {
                                bundle.putString("oldSkuPurchaseToken", billingFlowParams.d);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putString("oldSkuPurchaseId", null);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putString("paymentsPurchaseParams", null);
                            }
                            // Pending purchases are flagged only when both client flags m and s
                            // are true.
                            if (pendingPurchasesEnabled && pendingPurchasesSupported) {
                                bundle.putBoolean("enablePendingPurchases", true);
                            }
                            ArrayList<String> skuDetailsTokens = new ArrayList<>();
                            ArrayList<String> offerIdTokens = new ArrayList<>();
                            ArrayList<String> offerIds = new ArrayList<>();
                            ArrayList<Integer> offerTypes = new ArrayList<>();
                            int detailsCount = skuDetailsList.size();
                            boolean hasOfferIdTokens = false;
                            boolean hasOfferIds = false;
                            int hasOfferTypes = 0;
                            // Each offer list gets one entry per item even when that entry is
                            // empty, so positions match the item list; skuDetailsTokens only gets
                            // non-empty tokens. The has* flags record whether any entry is set.
                            for (int index = 0; index < detailsCount; index++) {
                                SkuDetails currentSkuDetails = (SkuDetails) skuDetailsList.get(index);
                                if (!currentSkuDetails.b.optString("skuDetailsToken").isEmpty()) {
                                    skuDetailsTokens.add(currentSkuDetails.b.optString("skuDetailsToken"));
                                }
                                // The offer id token is read from the JSON text in field a; text
                                // that fails to parse becomes an empty string, so it neither sets
                                // hasOfferIdTokens nor stops the flow.
                                String offerIdToken = currentSkuDetails.a;
                                try {
                                    offerIdToken = new JSONObject(offerIdToken).optString("offer_id_token");
                                } catch (JSONException e) {
                                    offerIdToken = "";
                                }
                                String offerId = currentSkuDetails.b.optString("offer_id");
                                int offerType = currentSkuDetails.b.optInt("offer_type");
                                offerIdTokens.add(offerIdToken);
                                hasOfferIdTokens |= !TextUtils.isEmpty(offerIdToken);
                                offerIds.add(offerId);
                                hasOfferIds |= !TextUtils.isEmpty(offerId);
                                offerTypes.add(Integer.valueOf(offerType));
                                // hasOfferTypes is an int used as a flag: it becomes 1 once any
                                // item has a nonzero offer type and stays 1.
                                hasOfferTypes |= offerType != 0 ? 1 : 0;
                            }
                            if (!skuDetailsTokens.isEmpty()) {
                                bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                            }
                            // Offer id tokens need client flag p; without it the task reports
                            // ITEM_OFFER_NOT_SUPPORTED and returns before any request is sent.
                            if (hasOfferIdTokens) {
                                if (!billingClientImpl.p) {
                                    failureResult = BillingResponses.ITEM_OFFER_NOT_SUPPORTED;
                                    ((PurchaseContext) billingClientImpl.d.b.a).reportResult(failureResult, null);
                                    return;
                                }
                                bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                            }
                            if (hasOfferIds) {
                                bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                            }
                            if (hasOfferTypes != 0) {
                                bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                            }
                            boolean hasSkuPackageName = false;
                            // hasSkuPackageName later decides whether API version 15 may be
                            // chosen.
                            if (!TextUtils.isEmpty(primarySkuDetails.d())) {
                                bundle.putString("skuPackageName", primarySkuDetails.d());
                                hasSkuPackageName = true;
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putString("accountName", null);
                            }
                            // The first item is described by the request itself; the rest are
                            // listed by b() and c() under additionalSkus and additionalSkuTypes,
                            // in list order.
                            if (skuDetailsList.size() > 1) {
                                ArrayList<String> additionalSkus = new ArrayList<>(skuDetailsList.size() - 1);
                                ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsList.size() - 1);
                                for (int index = 1; index < skuDetailsList.size(); index++) {
                                    additionalSkus.add(((SkuDetails) skuDetailsList.get(index)).b());
                                    additionalSkuTypes.add(((SkuDetails) skuDetailsList.get(index)).c());
                                }
                                bundle.putStringArrayList("additionalSkus", additionalSkus);
                                bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                            }
                            // When the activity's launch intent carries PROXY_PACKAGE, that
                            // package name and its installed versionName are forwarded; a package
                            // that is not installed sends "package not found" instead of failing.
                            if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                String stringExtra = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                                bundle.putString("proxyPackage", stringExtra);
                                try {
                                    bundle.putString("proxyPackageVersion", billingClientImpl.e.getPackageManager().getPackageInfo(stringExtra, 0).versionName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    bundle.putString("proxyPackageVersion", "package not found");
                                }
                            }
                            // Billing API version the buy intent request is made with
                            int apiVersion = billingClientImpl.q && hasSkuPackageName ? 15 : billingClientImpl.m ? 9 : billingFlowParams.h ? 7 : 6;
                            // Version choice, traced: client flag q with a package name gives 15;
                            // otherwise client flag m gives 9; otherwise params flag h gives 7;
                            // otherwise 6. Since h is set false above, only 15, 9 or 6 can result
                            // here.
                            callable = new BuyIntentCallable(billingClientImpl, apiVersion, primarySkuDetails, skuType, billingFlowParams, bundle);
                        } else {
                            callable = skuToReplace != null
                                    ? new ReplaceSkuBuyIntentCallable(billingClientImpl, billingFlowParams, primarySkuDetails)
                                    : new BasicBuyIntentCallable(billingClientImpl, primarySkuDetails, skuType);
                        }
                        // The callable is passed to billingClientImpl.f with 5000, and get() waits
                        // 5000 ms for the bundle; a timeout or cancellation is reported as
                        // SERVICE_TIMEOUT.
                        Future future = billingClientImpl.f(callable, 5000L, null);
                        try {
                            Bundle buyIntentBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                            int responseCode = BillingLogger.getResponseCode(buyIntentBundle, "BillingClient");
                            String responseMessage = BillingLogger.getResponseMessage(buyIntentBundle, "BillingClient");
                            // A response code of 0 means success; any other code and the bundle's
                            // message are wrapped in a new BillingResult and passed to
                            // billingClientImpl.e instead of reportResult.
                            if (responseCode != 0) {
                                // Capacity 52 is the 41-character text plus 11, the longest an int
                                // can print, as in -2147483648.
                                StringBuilder errorBuilder = new StringBuilder(52);
                                errorBuilder.append("Unable to buy item, Error response code: ");
                                errorBuilder.append(responseCode);
                                BillingLogger.warn("BillingClient", errorBuilder.toString());
                                BillingResult errorResult = new BillingResult();
                                errorResult.a = responseCode;
                                errorResult.b = responseMessage;
                                billingClientImpl.e(errorResult);
                                return;
                            }
                            // The PendingIntent from the bundle is passed as the BUY_INTENT extra
                            // to ProxyBillingActivity, which is started from the purchase
                            // context's activity.
                            Intent intent = new Intent(activity, ProxyBillingActivity.class);
                            intent.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                            activity.startActivity(intent);
                        } catch (TimeoutException | CancellationException e) {
                            // Capacity 68 is the length of the two fixed texts: 50 for the first
                            // and 18 for "; try to reconnect"; the catch below uses 69 because
                            // "Exception" is one character longer than "Time out".
                            StringBuilder timeoutBuilder = new StringBuilder(String.valueOf(skuListText).length() + 68);
                            timeoutBuilder.append("Time out while launching billing flow: ; for sku: ");
                            timeoutBuilder.append(skuListText);
                            timeoutBuilder.append("; try to reconnect");
                            BillingLogger.warn("BillingClient", timeoutBuilder.toString());
                            failureResult = BillingResponses.SERVICE_TIMEOUT;
                            ((PurchaseContext) billingClientImpl.d.b.a).reportResult(failureResult, null);
                            return;
                        } catch (Exception e) {
                            StringBuilder exceptionBuilder = new StringBuilder(String.valueOf(skuListText).length() + 69);
                            exceptionBuilder.append("Exception while launching billing flow: ; for sku: ");
                            exceptionBuilder.append(skuListText);
                            exceptionBuilder.append("; try to reconnect");
                            BillingLogger.warn("BillingClient", exceptionBuilder.toString());
                            failureResult = BillingResponses.ERROR;
                            ((PurchaseContext) billingClientImpl.d.b.a).reportResult(failureResult, null);
                            return;
                        }
                        BillingResult okResult = BillingResponses.OK;
                        // The success path returns without calling reportResult, unlike the
                        // failure paths.
                        return;
                    }
                    BillingLogger.warn("BillingClient", "Current client doesn't support multi-item purchases.");
                    billingResult = BillingResponses.MULTI_ITEM_NOT_SUPPORTED;
                }
            }
        }

        ((PurchaseContext) billingClientImpl.d.b.a).reportResult(billingResult, null);
    }
}
