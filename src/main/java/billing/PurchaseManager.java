/*
 * Manages purchases for a fixed list of SKUs of one type. Once setup succeeds in e, it queries
 * owned purchases and SKU details, and keeps the details that launching a purchase needs. Each
 * purchase result passes through handlePurchase, which stores its developer payload per SKU,
 * clears the payload for pending transactions, or queues a BackgroundTask on a single-thread
 * executor. Payloads live in an array parallel to skus: updatePayload writes there and notifies
 * PayloadListeners, and hasPayload keeps launchBillingFlow from starting for a SKU that already
 * holds one. launchBillingFlow fills flow parameters, and startBillingFlow requests a buy intent,
 * starting ProxyBillingActivity on success and passing failure results to client.e; user-facing
 * text goes out through MessageBus.
 */
package billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.action.ui.BackgroundTask;
import messages.Message;
import messages.MessageBus;

import f1.d_2;
import f1.e_2;
import f1.g_2;
import f1.h_2;
import f1.j_2;
import f1.m_2;
import f1.n_2;
import f1.p_2;
import f1.q_2;
import f1.s_2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.brirarix.action.R;

public class PurchaseManager implements g_2, f1.b_2, f1.c_2, h_2 {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Has a single thread, so queued BackgroundTasks run one at a time in the order handlePurchase
     * submits them.
     */
    public static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    public final Context context;
    public final String skuType;
    public final com.android.billingclient.api.a_2 billingClient;
    /**
     * Stays null until b receives a non-null list with result.a of 0; until then launchBillingFlow
     * does nothing.
     */
    public List<SkuDetails> skuDetailsList;
    /**
     * Written by PurchasesResponseAdapter whenever a purchase query returns with result.a of 0.
     */
    public List<Purchase> purchases;
    /**
     * Fixed at construction; its order defines the index of each SKU's slot in payloads.
     */
    public final List<String> skus = new ArrayList<>();
    /**
     * Notified in registration order by updatePayload, once for each real change of a stored
     * payload.
     */
    public final ArrayList<PayloadListener> payloadListeners = new ArrayList<>();
    /**
     * Receive the same list b stores, and only for results with result.a of 0 and a non-null list.
     */
    public final ArrayList<h_2> skuDetailsListeners = new ArrayList<>();
    /**
     * Parallel to skus: payloads[i] belongs to skus.get(i), and null means that SKU holds no
     * payload. It is sized once, so skus must not grow afterwards or indexOf could point past the
     * array.
     */
    public final String[] payloads;
    /**
     * Set only by e on a successful result; querySkuDetails returns without doing anything while
     * it is false.
     */
    public boolean setupFinished;

    public PurchaseManager(Context context, String skuType, List<String> skuList) {
        this.context = context;
        this.skuType = skuType;
        this.billingClient = new com.android.billingclient.api.b_2(null, true, context, this);
        this.skus.addAll(skuList);
        // Sized after addAll, so every index that indexOf can return for skus is valid in this
        // array.
        this.payloads = new String[this.skus.size()];
        ((com.android.billingclient.api.b_2) this.billingClient).b(this);
    }

    // Sends the purchase JSON (without developer payload) to the server and returns its reply.
    public final String sendPurchase(Purchase purchase, JSONObject extra) {
        // Stays null unless a non-empty reply is read, so callers get null both for an empty reply
        // and for any I/O failure.
        String response = null;
        try (Socket socket = new Socket("purchases.example", 3236)) {
            // Each read blocks for at most 10000 ms; a timeout throws an IOException subclass,
            // which lands in the outer catch and discards any partial reply.
            socket.setSoTimeout(10000);
            String json = purchase.a;
            try {
                JSONObject object = new JSONObject(json);
                object.remove("developerPayload");
                if (extra != null) {
                    // The caller's object is added as a nested value under the key EXTRA.
                    object.put("EXTRA", extra);
                }
                json = object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OutputStream out = socket.getOutputStream();
            out.write(json.getBytes());
            out.flush();
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                InputStream in = new BufferedInputStream(socket.getInputStream(), 1024);
                byte[] chunk = new byte[1024];
                // Reads until the end of the stream, so the loop finishes only when the server
                // closes its side or the read timeout fires; a zero-byte read is skipped, and only
                // a negative count ends the loop.
                while (true) {
                    int read = in.read(chunk);
                    if (read < 0) {
                        break;
                    }
                    if (read > 0) {
                        buffer.write(chunk, 0, read);
                    }
                }
                if (buffer.size() > 0) {
                    // The reply is decoded as UTF-8 once the whole stream has been collected.
                    response = buffer.toString("UTF-8");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Every I/O failure in the block, including connect errors and read timeouts, shows
            // the same no-internet message.
            showMessageRes(R.string.internet_not_available);
        }
        return response;
    }

    /**
     * Only a result.a of 0 with a non-null list replaces skuDetailsList and is forwarded to every
     * registered details listener; any other result is dropped without notifying them.
     */
    @Override // f1.h_2
    public void b(e_2 result, List<SkuDetails> list) {
        if (result.a == 0 && list != null) {
            this.skuDetailsList = list;
            Iterator<h_2> it = this.skuDetailsListeners.iterator();
            while (it.hasNext()) {
                it.next().b(result, list);
            }
        }
    }

    /**
     * Routes one purchase by the JSON in purchase.c. Pending purchases clear the payloads of their
     * SKUs. Unacknowledged purchases, and acknowledged ones without a developerPayload, go to a
     * BackgroundTask. Acknowledged ones with a payload store it for each SKU listed by
     * purchase.a().
     */
    public final void handlePurchase(Purchase purchase) {
        // purchaseState 4 maps to state 2, and any other value maps to state 1; a missing field
        // defaults to 1. For example, purchaseState 0 gives 1 and purchaseState 4 gives 2.
        int state = purchase.c.optInt("purchaseState", 1) != 4 ? 1 : 2;
        if (state == 1) {
            // A missing acknowledged field counts as true, so such a purchase falls through to the
            // payload check.
            if (!purchase.c.optBoolean("acknowledged", true)) {
                backgroundExecutor.execute(new BackgroundTask(this, purchase));
            } else {
                String payload = purchase.c.optString("developerPayload");
                // optString returns an empty string for a missing key, so an absent
                // developerPayload also takes the else branch.
                if (!payload.isEmpty()) {
                    for(String sku : purchase.a()) {
                        updatePayload(sku, payload);
                    }
                }
                else {
                    backgroundExecutor.execute(new BackgroundTask(this, purchase));
                }
            }
        } else if (state == 2){
            // Transaction pending
            for(String sku : purchase.a()) {
                // Passing null clears any stored payload; listeners see this through
                // onPayloadChanged with a null payload, and only if a payload was stored.
                updatePayload(sku, null);
            }
            // The message includes the purchase's orderId, or an empty string if the JSON has
            // none.
            showMessage(context.getString(R.string.pending_purchase, purchase.c.optString("orderId")));
        }
    }

    /**
     * setupFinished must be set before querySkuDetails runs, because that method returns at once
     * while the flag is false. Purchases are queried first with adapter mode 0, so their results
     * pass through handlePurchase. A non-zero result.a changes nothing.
     */
    public void e(e_2 result) {
        if (result.a == 0) {
            this.setupFinished = true;
            this.billingClient.a(this.skuType, new PurchasesResponseAdapter(this,0));
            querySkuDetails();
        }
    }

    /**
     * Does nothing before setup has finished. Each SKU is wrapped in an n_2 and handed to
     * client.g; if g returns a Future, this method returns and handles no result itself.
     */
    public final void querySkuDetails() {
        if (this.setupFinished) {
            String type = this.skuType;
            List<String> skuList = new ArrayList<>(this.skus);
            // A null type throws, while an empty type only selects m_2.f below.
            if (type == null) {
                throw new IllegalArgumentException("SKU type must be set");
            }
            com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) this.billingClient;
            e_2 result;
            if (!client.c()) {
                result = m_2.l;
            } else if (TextUtils.isEmpty(type)) {
                q1.a_2.f("BillingClient", "Please fix the input params. SKU type can't be empty.");
                result = m_2.f;
            } else {
                ArrayList params = new ArrayList<>();
                for (String sku : skuList) {
                    // One empty SKU aborts the whole query with an exception, even after earlier
                    // SKUs were wrapped.
                    if (TextUtils.isEmpty(sku)) {
                        throw new IllegalArgumentException("SKU must be set.");
                    }
                    params.add(new n_2(sku));
                }
                if ((Future) client.g(new q_2(client, type, params, this), 30000L, new j_2((h_2) this), client.d()) != null) {
                    return;
                }
                result = client.f();
            }
            // b acts only on a non-null list, so these fallback results leave skuDetailsList and
            // the listeners untouched.
            b(result, null);
        }
    }

    /**
     * Dispatches on result.a. A value of 0 runs handlePurchase on each purchase and ignores a null
     * list. The values -1, 1 and 7 each show their own message, and any other value shows the
     * generic error text built from result.b.
     */
    public void f(e_2 result, List<Purchase> list) {
        switch (result.a) {
            case -1:
                showMessageRes(R.string.purchase_service_disconnected);
                return;
            case 0:
                if (list != null) {
                    for (Purchase purchase : list) {
                        handlePurchase(purchase);
                    }
                    return;
                }
                return;
            case 1:
                System.out.println("=========== USER_CANCELED ============");
                showMessageRes(R.string.purchase_error_user_canceled);
                return;
            case 7:
                showMessageRes(R.string.purchase_error_item_already_owned);
                // After the already-owned message, purchases are queried again with adapter mode
                // 0, so the owned item runs through handlePurchase and its payload can be stored.
                this.billingClient.a(this.skuType, new PurchasesResponseAdapter(this,0));
                return;
            default:
                break;
        }
        System.out.println("=========== ERROR ============, '" + result.b + "', code: " + result.a);
        showMessage(context.getString(R.string.purchase_error, result.b));
    }

    public final void showMessageRes(int resId) {
        showMessage(context.getString(resId));
    }

    public final void showMessage(String text) {
        // The text is posted rather than shown directly, so it is delivered when
        // MessageBus.handler's looper runs the Message.
        MessageBus.handler.post(new Message(text,-1,false));
    }

    /**
     * Does nothing if SKU details have not arrived, if the SKU already holds a payload, or if no
     * entry in skuDetailsList has a() equal to sku.
     */
    public void launchBillingFlow(Activity activity, String sku) {
        if (this.skuDetailsList != null && !hasPayload(sku)) {
            for (SkuDetails skuDetails : this.skuDetailsList) {
                if (sku.equals(skuDetails.a())) {
                    ArrayList<SkuDetails> detailsList = new ArrayList<>();
                    detailsList.add(skuDetails);
                    if (detailsList.isEmpty()) {
                        throw new IllegalArgumentException("SkuDetails must be provided.");
                    }
                    int size = detailsList.size();
                    int index = 0;
                    while (index < size) {
                        if (((SkuDetails) detailsList.get(index)) != null) {
                            index++;
                        } else {
                            throw new IllegalArgumentException("SKU cannot be null.");
                        }
                    }
                    if (detailsList.size() > 1) {
                        SkuDetails first = (SkuDetails) detailsList.get(0);
                        String firstType = first.b();
                        int typeCount = detailsList.size();
                        int typeIndex = 0;
                        while (typeIndex < typeCount) {
                            SkuDetails other = (SkuDetails) detailsList.get(typeIndex);
                            if (firstType.equals("play_pass_subs") || other.b().equals("play_pass_subs") || firstType.equals(other.b())) {
                                typeIndex++;
                            } else {
                                throw new IllegalArgumentException("SKUs should have the same type.");
                            }
                        }
                        String packageName = first.c();
                        int packageCount = detailsList.size();
                        int packageIndex = 0;
                        while (packageIndex < packageCount) {
                            SkuDetails other = (SkuDetails) detailsList.get(packageIndex);
                            if (!firstType.equals("play_pass_subs") && !other.b().equals("play_pass_subs") && !packageName.equals(other.c())) {
                                throw new IllegalArgumentException("All SKUs must have the same package name.");
                            }
                            packageIndex++;
                        }
                    }
                    d_2 flowParams = new d_2();
                    flowParams.a = !detailsList.get(0).c().isEmpty();
                    flowParams.b = "";
                    flowParams.d = "";
                    flowParams.c = null;
                    flowParams.e = 0;
                    flowParams.f = detailsList;
                    flowParams.g = false;
                    System.err.println("purchase '" + sku + "' ...");
                    startBillingFlow(activity, flowParams);
                }
            }
        }
    }

    /**
     * Apart from a successfully started ProxyBillingActivity, each branch ends in a single
     * client.e call carrying its result, either inside the branch or at the end of the method.
     */
    private void startBillingFlow(Activity activity, d_2 flowParams) {
        e_2 result;
        Future future;

        com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) this.billingClient;
        // If c() is false, the request goes straight to the final client.e with m_2.l.
        if (client.c()) {
            ArrayList<SkuDetails> detailsList = new ArrayList<>();
            detailsList.addAll(flowParams.f);
            SkuDetails skuDetails = detailsList.get(0);
            String itemType = skuDetails.b();
            // Subscription SKUs need client.h; without it the flow ends with m_2.n.
            if (itemType.equals("subs") && !client.h) {
                q1.a_2.f("BillingClient", "Current client doesn't support subscriptions.");
                result = m_2.n;
            } else {
                boolean vr = flowParams.g;
                // Any of these flowParams fields being set or non-null counts as extra params.
                // With the values launchBillingFlow supplies, b and d are empty strings rather
                // than null, so this is always 1 and client.j decides whether the flow continues.
                int hasExtraParams = (vr || flowParams.b != null || flowParams.d != null || flowParams.e != 0 || flowParams.a) ? 1 : 0;
                if (hasExtraParams == 0 || client.j) {
                    // More than one SKU needs client.o; without it the flow ends with m_2.o.
                    if (detailsList.size() <= 1 || client.o) {
                        String skuList = "";
                        // Joins the SKUs for the log line using each SkuDetails' toString, so two
                        // entries give "A, B", with no separator after the last.
                        for (int i = 0; i < detailsList.size(); i++) {
                            skuList = String.valueOf(skuList).concat(String.valueOf(detailsList.get(i)));
                            if (i < detailsList.size() - 1) {
                                skuList = String.valueOf(skuList).concat(", ");
                            }
                        }
                        q1.a_2.e("BillingClient", "Constructing buy intent for " + skuList + ", item type: " + itemType);
                        Callable callable;
                        if (client.j) {
                            Bundle params = extraParams(client, flowParams, detailsList, activity);
                            // extraParams returns null when offer id tokens exist but client.m is
                            // false; that case reports m_2.h and returns.
                            if (params == null) {
                                client.e(m_2.h);
                                return;
                            }
                            int mode;
                            // Picks mode in priority order: 15 when client.n is set and the SKU's
                            // c() is non-empty, then 9 when client.k is set, otherwise 7 or 6 by
                            // flowParams.g. For example, n false and k true give 9.
                            if (client.n && !TextUtils.isEmpty(skuDetails.c())) {
                                mode = 15;
                            } else if (client.k) {
                                mode = 9;
                            } else {
                                mode = flowParams.g ? 7 : 6;
                            }
                            callable = new s_2(client, mode, skuDetails, itemType, flowParams, params);
                        } else {
                            callable = new p_2(client, skuDetails, itemType);
                        }
                        Handler handler = client.c;
                        future = client.g(callable, 5000L, null, handler);
                        try {
                            // Blocks the calling thread for up to 5000 ms. A timeout or
                            // cancellation maps to m_2.m, and any other exception, including one
                            // thrown while starting the activity, maps to m_2.l.
                            Bundle bundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                            int responseCode = q1.a_2.a(bundle, "BillingClient");
                            String debugMessage = q1.a_2.d(bundle, "BillingClient");
                            // On success the BUY_INTENT PendingIntent is handed to
                            // ProxyBillingActivity, and the method returns without calling
                            // client.e.
                            if (responseCode == 0) {
                                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                intent.putExtra("BUY_INTENT", (PendingIntent) bundle.getParcelable("BUY_INTENT"));
                                activity.startActivity(intent);
                                return;
                            }
                            q1.a_2.f("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                            // A non-zero code is reported through a fresh e_2 whose a holds the
                            // code and whose b holds the debug message.
                            e_2 errorResult = new e_2();
                            errorResult.a = responseCode;
                            errorResult.b = debugMessage;
                            client.e(errorResult);
                            return;
                        } catch (TimeoutException | CancellationException e) {
                            q1.a_2.f("BillingClient", "Time out while launching billing flow: " + "; for sku: " + skuList + "; try to reconnect");
                            result = m_2.m;
                        } catch (Exception e) {
                            q1.a_2.f("BillingClient", "Exception while launching billing flow: " + "; for sku: " + skuList + "; try to reconnect");
                            result = m_2.l;
                        }
                    } else {
                        q1.a_2.f("BillingClient", "Current client doesn't support multi-item purchases.");
                        result = m_2.o;
                    }
                } else {
                    q1.a_2.f("BillingClient", "Current client doesn't support extra params for buy intent.");
                    result = m_2.g;
                }
            }
        } else {
            result = m_2.l;
        }
        client.e(result);
    }

    /**
     * A SKU not in skus has no slot and reports false.
     */
    public boolean hasPayload(String sku) {
        int i = this.skus.indexOf(sku);
        return i >= 0 && this.payloads[i] != null;
    }

    /**
     * Ignores SKUs not in skus and treats an empty payload as null. Listeners hear only real
     * changes: a stored "abc" replaced by "" becomes null, is stored, and is announced with null,
     * while null over null or "abc" over "abc" returns early.
     */
    public final void updatePayload(String sku, String payload) {
        int i = this.skus.indexOf(sku);
        if (i >= 0) {
            String prev = this.payloads[i];
            if (payload != null && payload.isEmpty()) {
                payload = null;
            }
            // True when the new and stored values differ, with two nulls counted as equal.
            if (!(payload != null && !payload.equals(prev)
                    ||
                 prev != null && !prev.equals(payload))
               ) {
                return;
            }
            this.payloads[i] = payload;
            for(PayloadListener l : this.payloadListeners) {
                l.onPayloadChanged(sku, payload);
            }
        }
    }

    // Returns null when offer id tokens are present but the client does not support them.
    private Bundle extraParams(com.android.billingclient.api.b_2 client, d_2 flowParams, ArrayList<SkuDetails> detailsList, Activity activity) {
        String offerIdToken;
        boolean pendingSupported = client.k;
        boolean pendingRequested = client.p;
        String libraryVersion = client.b;
        // Optional keys are added only when set: prorationMode when non-zero, and string fields
        // when non-empty.
        Bundle bundle = new Bundle();
        bundle.putString("playBillingLibraryVersion", libraryVersion);
        int prorationMode = flowParams.e;
        if (prorationMode != 0) {
            bundle.putInt("prorationMode", prorationMode);
        }
        if (!TextUtils.isEmpty(flowParams.b)) {
            bundle.putString("accountId", flowParams.b);
        }
        if (!TextUtils.isEmpty(flowParams.d)) {
            bundle.putString("obfuscatedProfileId", flowParams.d);
        }
        if (flowParams.g) {
            bundle.putBoolean("vr", true);
        }
        if (!TextUtils.isEmpty(null)) {
            bundle.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{null})));
        }
        if (!TextUtils.isEmpty(flowParams.c)) {
            bundle.putString("oldSkuPurchaseToken", flowParams.c);
        }
        if (!TextUtils.isEmpty(null)) {
            bundle.putString("oldSkuPurchaseId", null);
        }
        if (!TextUtils.isEmpty(null)) {
            bundle.putString("paymentsPurchaseParams", null);
        }
        // enablePendingPurchases is added only when both client.k and client.p are set.
        if (pendingSupported && pendingRequested) {
            bundle.putBoolean("enablePendingPurchases", true);
        }
        // offerIdTokens, offerIds, offerTypes and docIds get one entry per SKU, empty or zero
        // where a value is absent, so their indices match detailsList; tokens keeps only non-empty
        // skuDetailsToken values and can be shorter.
        List<String> tokens = new ArrayList<>();
        List<String> offerIdTokens = new ArrayList<>();
        List<String> offerIds = new ArrayList<>();
        List<Integer> offerTypes = new ArrayList<>();
        List<String> docIds = new ArrayList<>();
        int size = detailsList.size();
        boolean hasOfferIdTokens = false;
        boolean hasOfferIds = false;
        boolean hasOfferTypes = false;
        boolean hasDocIds = false;
        // Each has-flag turns true once any SKU supplies a value, and only then is its list added.
        // For example, two SKUs where only the second has offer_id "x" give SKU_OFFER_ID_LIST ["",
        // "x"].
        for (int i = 0; i < size; i++) {
            SkuDetails skuDetails = detailsList.get(i);
            if (!skuDetails.b.optString("skuDetailsToken").isEmpty()) {
                tokens.add(skuDetails.b.optString("skuDetailsToken"));
            }
            // The offer id token is read from the JSON string in skuDetails.a rather than from
            // skuDetails.b; unparsable JSON counts as no token.
            try {
                offerIdToken = new JSONObject(skuDetails.a).optString("offer_id_token");
            } catch (JSONException ignored) {
                offerIdToken = "";
            }
            String offerId = skuDetails.b.optString("offer_id");
            int offerType = skuDetails.b.optInt("offer_type");
            String docId = skuDetails.b.optString("serializedDocid");
            offerIdTokens.add(offerIdToken);
            hasOfferIdTokens |= !TextUtils.isEmpty(offerIdToken);
            offerIds.add(offerId);
            hasOfferIds |= !TextUtils.isEmpty(offerId);
            offerTypes.add(offerType);
            hasOfferTypes |= offerType != 0;
            hasDocIds |= !TextUtils.isEmpty(docId);
            docIds.add(docId);
        }
        if (!tokens.isEmpty()) {
            bundle.putStringArrayList("skuDetailsTokens", (ArrayList) tokens);
        }
        if (hasOfferIdTokens) {
            if (!client.m) {
                return null;
            }
            bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", (ArrayList) offerIdTokens);
        }
        if (hasOfferIds) {
            bundle.putStringArrayList("SKU_OFFER_ID_LIST", (ArrayList) offerIds);
        }
        if (hasOfferTypes) {
            bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", (ArrayList) offerTypes);
        }
        if (hasDocIds) {
            bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", (ArrayList) docIds);
        }
        // skuPackageName comes from the first SKU only.
        SkuDetails first = detailsList.get(0);
        if (!TextUtils.isEmpty(first.c())) {
            bundle.putString("skuPackageName", first.c());
        }
        if (!TextUtils.isEmpty(null)) {
            bundle.putString("accountName", null);
        }
        // With several SKUs, every entry after the first is listed, together with its type, in
        // additionalSkus and additionalSkuTypes in the same order.
        if (detailsList.size() > 1) {
            ArrayList additionalSkus = new ArrayList(detailsList.size() - 1);
            ArrayList additionalTypes = new ArrayList(detailsList.size() - 1);
            for (int i = 1; i < detailsList.size(); i++) {
                additionalSkus.add(detailsList.get(i).a());
                additionalTypes.add(detailsList.get(i).b());
            }
            bundle.putStringArrayList("additionalSkus", additionalSkus);
            bundle.putStringArrayList("additionalSkuTypes", additionalTypes);
        }
        // A PROXY_PACKAGE extra on the launching activity's intent is copied, along with that
        // package's versionName, or "package not found" if the package manager cannot find it.
        if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
            String stringExtra = activity.getIntent().getStringExtra("PROXY_PACKAGE");
            bundle.putString("proxyPackage", stringExtra);
            try {
                bundle.putString("proxyPackageVersion", client.e.getPackageManager().getPackageInfo(stringExtra, 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                bundle.putString("proxyPackageVersion", "package not found");
            }
        }
        return bundle;
    }
}
