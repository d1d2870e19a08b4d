package org.brirarix.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import billing.PayloadListener;
import billing.PurchaseManager;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.b_2;
import messages.MessageBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Test
    public void donationButtonsAndPurchaseWarningEndInTheUnpaidError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup buttons = activity.findViewById(R.id.donate_buttons);
        await(() -> buttons.getChildCount() == Application.donateFiles.size());

        Button ota = button(buttons, "donate.ota");
        ota.performClick();
        idle();
        assertEquals(View.GONE, ota.getVisibility());
        assertEquals(app.getString(R.string.purchase_error, "billing unavailable for inapp donate.ota"), message());

        button(buttons, "donate.action").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.purchase_error, "billing unavailable for inapp donate.action"), message());
    }

    @Test
    public void purchaseSetByTheTestGetsThePayloadOfThePurchaseServer() throws Exception {
        stubs.SocksProxy.start();
        stubs.PurchaseServer.start();
        b_2.testPurchases.add(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"donate.zip\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\",\"acknowledged\":false,\"developerPayload\":\"\"}"));
        try {
            PurchaseManager billing = new PurchaseManager(app, "inapp", Application.donateFiles);
            await(() -> billing.hasPayload("donate.zip"));
            assertTrue(billing.payloads[1].matches("donate\\.zip:[0-9a-f]{64}"));
            assertFalse(billing.hasPayload("donate.ota"));
        } finally {
            b_2.testPurchases.clear();
        }
    }

    @Test
    public void payloadChangesReachListenersAndAPendingPurchaseClearsItsPayload() throws Exception {
        PurchaseManager billing = Application.instance.billing;
        List<String> changes = new ArrayList<>();
        billing.payloadListeners.add(new PayloadListener() {
            public void onPayloadChanged(String sku, String payload) {
                changes.add(sku + "=" + payload);
            }

            public void onPayloadCleared(String sku) {
            }
        });
        billing.updatePayload("donate.ota", "p1");
        billing.updatePayload("donate.ota", "p1");
        billing.updatePayload("donate.weather", "");
        billing.updatePayload("unknown", "p2");
        billing.f(result(0), Arrays.asList(new Purchase("{\"orderId\":\"GPA.2\",\"productId\":\"donate.ota\",\"purchaseState\":4}")));
        idle();
        assertEquals(Arrays.asList("donate.ota=p1", "donate.ota=null"), changes);
        assertEquals(app.getString(R.string.pending_purchase, "GPA.2"), message());
    }

    @Test
    public void purchaseResultCodesShowTheirMessages() {
        PurchaseManager billing = Application.instance.billing;
        int[] codes = {-1, 1, 7, 3};
        String[] texts = {app.getString(R.string.purchase_service_disconnected), app.getString(R.string.purchase_error_user_canceled),
                app.getString(R.string.purchase_error_item_already_owned), app.getString(R.string.purchase_error, "debug 3")};
        for (int i = 0; i < codes.length; i++) {
            billing.f(result(codes[i]), null);
            idle();
            assertEquals(texts[i], message());
        }
    }

    private static f1.e_2 result(int code) {
        f1.e_2 result = new f1.e_2();
        result.a = code;
        result.b = "debug " + code;
        return result;
    }

    private static Button button(ViewGroup buttons, String sku) {
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if (button.getText().toString().contains(sku)) return button;
        }
        throw new AssertionError("no button for " + sku);
    }

    private static String message() {
        return MessageBus.liveData.getValue().text;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
