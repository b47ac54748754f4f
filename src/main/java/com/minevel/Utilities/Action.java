/*
 * Holds one action request as public fields: the method name to call, its parameter string, the
 * conditions that gate it (login, product, stored key, connection, confirmation, delay), and
 * nested fallback actions for when a condition fails.
 */
package com.minevel.Utilities;

import java.io.Serializable;

public class Action implements Serializable {
    public String action;
    public String params;
    public String login;
    public String loginProvider;
    public String product;
    public String targetAvi;
    public String delay;
    public String confirm;
    public boolean executeOnlyWithInternetConnection;
    public Action auxiliaryOfflineAction;
    public boolean directBuy;
    public Action auxiliaryProductAction;
    public String storeKey;
    public String storeValue;
    public Action auxiliaryStoreAction;
    public Object target;
    public String auxAction;
    public String auxParams ;
    public String auxProdAction;
    public String auxProdParams;
    public String auxProdTavi;

    /**
     * Defaults mean no delay, no confirmation, no connection requirement and no fallbacks; delay
     * is the string "0" because performAction parses it.
     */
    public Action() {
        directBuy = false;
        delay = "0";
        confirm = null;
        executeOnlyWithInternetConnection = false;
        auxiliaryProductAction = null;
        auxiliaryStoreAction = null;
        auxiliaryOfflineAction = null;
    }
}
