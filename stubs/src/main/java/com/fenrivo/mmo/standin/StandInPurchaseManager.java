// Stand-in for a store's billing, which is not part of this project: nothing is ever paid.
package com.fenrivo.mmo.standin;

import com.badlogic.gdx.pay.GdxPayException;
import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.InvalidItemException;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;

/**
 * The desktop's billing: it installs like a store and knows the offers it was installed with,
 * but there is no store to pay at. A purchase of an offer ends unpaid (handlePurchaseCanceled),
 * of anything else in handlePurchaseError, and a restore finds no transactions.
 */
public class StandInPurchaseManager implements PurchaseManager {
    public static final String STORE_NAME = "StandIn";

    private PurchaseObserver observer;
    private PurchaseManagerConfig config;

    @Override
    public String storeName() {
        return STORE_NAME;
    }

    @Override
    public void install(PurchaseObserver observer, PurchaseManagerConfig config, boolean autoFetchInformation) {
        this.observer = observer;
        this.config = config;
        observer.handleInstall();
    }

    @Override
    public boolean installed() {
        return observer != null;
    }

    @Override
    public void dispose() {
        observer = null;
        config = null;
    }

    @Override
    public void purchase(String identifier) {
        if (observer == null)
            throw new GdxPayException("purchase() called before install()");
        if (config.getOffer(identifier) == null)
            observer.handlePurchaseError(new InvalidItemException(identifier));
        else
            observer.handlePurchaseCanceled();
    }

    @Override
    public void purchaseRestore() {
        if (observer == null)
            throw new GdxPayException("purchaseRestore() called before install()");
        observer.handleRestore(new Transaction[0]);
    }

    /**
     * No store, so no prices or names.
     */
    @Override
    public Information getInformation(String identifier) {
        return Information.UNAVAILABLE;
    }
}
