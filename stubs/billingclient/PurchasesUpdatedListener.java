// A stand-in for Play's billing client: told how each purchase screen ended.
package billingclient;

import com.android.billingclient.api.BillingResult;
import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
