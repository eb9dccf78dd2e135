/*
 * Runs under Robolectric and walks the plug-in through a scripted session, printing each call, its
 * answer and any purchaseUpdated events it caused. DartSide packs key-value arguments into a map
 * and sends them on the plug-in's channel. It then runs the main looper so the billing client's
 * posted callbacks finish, and reads the answer that the result callback stored. Before the first
 * call, each subscription tier is listed with a monthly base plan that has no offer. No purchase
 * outcome is ever set, so every launched purchase screen ends unpaid.
 */
package billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.android.billingclient.api.ProductDetails;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's part: its activity makes the plug-in with the engine's messenger, and the Dart side
 * calls it on the plug-in's channel. The store stays unpaid. Run it with
 * {@code mvn -q test -Dtest=BillingPluginExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingPluginExample {

    /** What a channel answers for a method that no handler implements. */
    static final String NOT_IMPLEMENTED = "notImplemented";

    /** The Dart side of the plug-in's channel, with the app's activity and the plug-in it makes. */
    static final class DartSide {
        /**
         * The messenger records every call the plug-in invokes toward Dart, and events() reads
         * that record, so this one instance serves both directions.
         */
        final BinaryMessenger messenger = new BinaryMessenger();
        /**
         * setup() takes the activity through its start-up callbacks, so the plug-in is handed an
         * activity that is already resumed.
         */
        final BillingPlugin plugin =
                new BillingPlugin(Robolectric.buildActivity(Activity.class).setup().get(), messenger);

        /** Sends a call, arguments given as key, value pairs; the answer lands in the returned list. */
        List<Object> send(String method, Object... keysAndValues) {
            // A LinkedHashMap keeps the arguments in the order given. With no pairs the map is
            // empty, never null.
            Map<String, Object> arguments = new LinkedHashMap<>();
            // Pairs are read two at a time. A trailing key with no value is dropped, because index
            // + 1 must stay in range; for example, ("productId") alone gives an empty map.
            for (int index = 0; index + 1 < keysAndValues.length; index += 2) {
                arguments.put((String) keysAndValues[index], keysAndValues[index + 1]);
            }
            // The answer only arrives through the callback, and may arrive after this method
            // returns. Until then the list stays empty, which lets a caller see a call that is
            // still pending.
            List<Object> answer = new ArrayList<>();
            messenger.send(plugin.channel.name, new MethodCall(method, arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    answer.add(result);
                }

                @Override
                public void notImplemented() {
                    // A marker string lets a test tell a missing handler apart from a handler that
                    // answers null, as dispose does.
                    answer.add(NOT_IMPLEMENTED);
                }
            });
            // This returns before the looper has run, so an answer given in a posted callback is
            // not in the list yet.
            return answer;
        }

        /** Sends a call, lets Play answer on the main looper, and returns the call's answer. */
        @SuppressWarnings("unchecked")
        <T> T call(String method, Object... keysAndValues) {
            List<Object> answer = send(method, keysAndValues);
            // Runs the main looper until no task is due, so chained callbacks (setup, then a
            // query, then a launch) all finish before the answer is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Throws IndexOutOfBoundsException if the call was never answered, for example a
            // connect while setup reports a lost service. For that case, use send and inspect the
            // list instead.
            return (T) answer.get(0);
        }

        /** The purchaseUpdated events that the plug-in has pushed so far. */
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> events() {
            // Rebuilt from the whole record on every call, so earlier events keep their positions
            // and new ones are appended after them.
            List<Map<String, Object>> events = new ArrayList<>();
            for (MethodCall call : messenger.invoked) {
                if ("purchaseUpdated".equals(call.method)) {
                    events.add((Map<String, Object>) call.arguments);
                }
            }
            return events;
        }
    }

    /**
     * JUnit makes a new instance per test, so each run gets a fresh activity, plug-in and store.
     */
    private final DartSide dart = new DartSide();

    @Test
    public void run() {
        // Sends android.util.Log output to stdout, so the plug-in's log lines appear between the
        // printed calls.
        ShadowLog.stream = System.out;
        // Each tier gets base plan "monthly" with no offer and offer token "<id>-monthly".
        for (String productId : BillingPlugin.SUBSCRIPTION_PRODUCT_IDS) {
            dart.plugin.billingClient.addProductDetails(new ProductDetails(productId, "subs",
                    new ProductDetails.SubscriptionOfferDetails("monthly", null, productId + "-monthly")));
        }
        show("connect");
        show("startPurchase", "productId", "tfls_plus", "productType", "subs", "obfuscatedAccountId", "account-1");
        show("startPurchase", "productId", "tfls_pro", "productType", "subs",
                "oldProductId", "tfls_plus", "oldPurchaseToken", "token-from-server", "replacementMode", "charge_prorated_price");
        show("startPurchase", "productId", "tfls_max", "productType", "subs", "oldProductId", "tfls_pro");
        show("startPurchase", "productId", "", "productType", "subs");
        show("queryPurchases", "productType", "subs");
        show("acknowledgePurchase", "purchaseToken", "token-from-server");
        show("consumePurchase", "purchaseToken", "token-from-server");
        show("dispose");
        // This connect comes after dispose, so it prints the notImplemented marker, as the dispose
        // test asserts.
        show("connect");
    }

    private void show(String method, Object... keysAndValues) {
        // The count is taken before the call, so only events caused by this call are printed.
        int seen = dart.events().size();
        System.out.println("-> " + method + " " + List.of(keysAndValues));
        System.out.println("<- " + dart.call(method, keysAndValues));
        for (Map<String, Object> event : dart.events().subList(seen, dart.events().size())) {
            System.out.println("<- purchaseUpdated " + event);
        }
    }
}
