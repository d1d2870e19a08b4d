// Stands in for the Play billing library (not served here): the billing client. It answers unpaid: setup
// succeeds, purchases come back empty, SKU details come back for the requested SKUs and every buy attempt
// ends in an error result. Only a test's own call (testPurchases) makes it report a purchase.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import f1.e_2;
import f1.f_2;
import f1.g_2;
import f1.m_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class b_2 extends a_2 {
    /** Purchases the client reports as owned; only tests add to it. */
    public static final List<Purchase> testPurchases = new ArrayList<>();

    public final String b;
    public final Handler c = new Handler(Looper.getMainLooper());
    public final Context e;
    /** What the billing service supports (set once connected) and whether pending purchases are enabled. */
    public boolean h, j, k, m, n, o, p;
    private final g_2 purchasesListener;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "billing-stub");
        t.setDaemon(true);
        return t;
    });
    private boolean ready;

    public b_2(String version, boolean enablePendingPurchases, Context context, g_2 listener) {
        b = version != null ? version : "stand-in";
        p = enablePendingPurchases;
        e = context;
        purchasesListener = listener;
    }

    /** Connects to the billing service: always succeeds, reported on the main thread. */
    public void b(f1.b_2 listener) {
        c.post(() -> {
            ready = h = j = k = m = n = o = true;
            listener.e(m_2.i);
        });
    }

    public boolean c() {
        return ready;
    }

    public Handler d() {
        return c;
    }

    /** Reports a buy-flow result to the purchases listener. */
    public void e(e_2 result) {
        purchasesListener.f(result, null);
    }

    public e_2 f() {
        return m_2.l;
    }

    /** Runs a request in the background; onTimeout runs on handler if it is not done in time. */
    public Future<?> g(Callable<?> callable, long timeout, Runnable onTimeout, Handler handler) {
        Future<?> future = executor.submit(callable);
        if (onTimeout != null) {
            handler.postDelayed(() -> {
                if (!future.isDone()) {
                    future.cancel(true);
                    onTimeout.run();
                }
            }, timeout);
        }
        return future;
    }

    @Override
    public void a(String skuType, f_2 listener) {
        listener.a(ready ? m_2.i : m_2.l, ready ? new ArrayList<>(testPurchases) : new ArrayList<>());
    }
}
