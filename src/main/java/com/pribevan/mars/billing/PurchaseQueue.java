/*
 * Keeps Play Billing purchases in arrival order with a phase number per purchase token, so each
 * token is queued at most once while its phase can change in place. Purchases enter through
 * addPurchase and leave from the front through poll, and canProceed lets a caller wait while any
 * queued entry is in phase 5.
 */
package com.pribevan.mars.billing;

import com.android.billingclient.api.Purchase;
import com.pribevan.mars.core.common.utils.UjLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PurchaseQueue
{
    private List<Purchase> purchases;
    private Map<String, Integer> phases;

    public PurchaseQueue()
    {
        purchases = new ArrayList<Purchase>();
        phases = new HashMap<String, Integer>();

        clear();
    }

    public void clear()
    {
        phases.clear();
        purchases.clear();
    }

    /**
     * When the token is already queued, only its phase is overwritten; the queued object and its
     * place in line stay as they were.
     */
    public void addPurchase(Purchase purchase, int phase)
    {
        for (Purchase p : purchases)
        {
            if (p.getPurchaseToken().equals(purchase.getPurchaseToken()))
            {
                UjLog.LogDebug("update new phase: " + phase);
                phases.put(purchase.getPurchaseToken(), phase);
                return;
            }
        }

        purchases.add(purchase);
        phases.put(purchase.getPurchaseToken(), phase);
    }

    /**
     * Phases stay in the map after polling, so getPhase still answers for a polled token until
     * clear runs.
     */
    public Purchase poll()
    {
        if(purchases.size() <= 0)
        {
            return null;
        }
        Purchase pur = purchases.get(0);
        purchases.remove(0);
        return pur;
    }

    public int size()
    {
        return purchases.size();
    }

    /**
     * Tokens never added, or dropped by clear, report phase 0.
     */
    public int getPhase(String purchaseToken)
    {
        if (phases.containsKey(purchaseToken))
        {
            return phases.get(purchaseToken);
        }
        return 0;
    }

    // False while any queued purchase is in phase 5
    public boolean canProceed()
    {
        for (Purchase p : purchases)
        {
            if (getPhase(p.getPurchaseToken()) == 5)
            {
                return false;
            }
        }

        return true;
    }
}
