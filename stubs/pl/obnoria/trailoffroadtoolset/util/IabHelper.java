package pl.obnoria.trailoffroadtoolset.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Google Play in-app billing, which cannot be reached here. Setup succeeds; a
 * purchase answers unpaid (nothing bought) and the inventory holds nothing, unless a test's own
 * call to setPaid(true) has made purchases go through.
 */
public class IabHelper {

    private static boolean paid = false;
    private static final List<String> owned = new ArrayList<String>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(boolean success);
    }

    public interface OnIabPurchaseFinishedListener {
        /** bought is false when nothing was bought. */
        void onIabPurchaseFinished(boolean bought, String sku);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(List<String> ownedSkus);
    }

    /** For tests only: makes purchases go through (true), or forgets them (false). */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
        if (!isPaid) {
            owned.clear();
        }
    }

    public IabHelper(Context context) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(true);
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new ArrayList<String>(owned));
    }

    /**
     * Answers the listener at once, inside this call, with no purchase screen and no activity
     * result to wait for, so handleActivityResult never has a flow to finish and always returns
     * false.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        if (paid) {
            owned.add(sku);
        }
        listener.onIabPurchaseFinished(paid, sku);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
