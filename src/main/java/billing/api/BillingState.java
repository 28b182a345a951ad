package billing.api;

import java.util.List;

/**
 * Per-store state a BillingManager queries; by default it is not simulated and getErrorCode
 * returns -1.
 */
public interface BillingState {

    Object getConfig();
    void setProducts(List purchases);
    List getProducts();
    List getPolicy();
    String getStatus();

    default boolean isSimulated(){
        return false;
    }
    default int getErrorCode(PurchaseInfo info, String sourceName, String errorMsg){return -1;}

}
