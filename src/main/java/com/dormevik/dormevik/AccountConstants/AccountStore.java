/*
 * A synchronized, observable holder for the single current Account. The constructor loads the
 * saved JSON once. Each mutator changes the Account under the store's lock, writes it back with
 * persist, and then, outside the lock, calls every registered Observer.
 */
package com.dormevik.dormevik.AccountConstants;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormevik.dormevik.Utils.Optional;
import com.google.gson.Gson;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the signed-in account and keeps it as JSON in SharedPreferences, so it survives a restart.
 * Observers hear every change, on the thread that made it.
 */
public class AccountStore {

    public interface Observer {
        void onAccountChange(AccountStore store);
    }

    private static final String PREFS = "account_store";
    private static final String KEY_ACCOUNT = "account";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    /**
     * A copy-on-write list lets observers be added or removed while notifyObservers iterates, even
     * from inside a callback. addIfAbsent keeps one entry per observer.
     */
    private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();
    private Account account;

    public AccountStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_ACCOUNT, null);
        if (json != null) {
            // Gson fills the fields straight from the saved keys. When nothing is saved, the store
            // starts with no account.
            account = gson.fromJson(json, Account.class);
        }
    }

    public void addObserver(Observer observer) {
        observers.addIfAbsent(observer);
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /** True when an account with a user token is stored. */
    public synchronized boolean accountReady() {
        return account != null && account.userToken != null;
    }

    public synchronized Optional<Account> getAccount() {
        return new Optional<>(account);
    }

    public void setAccount(Account account) {
        synchronized (this) {
            this.account = account;
            persist();
        }
        // Observers are called after the lock is released, so their code does not run while other
        // threads wait on the store.
        notifyObservers();
    }

    public void save(Account account) {
        setAccount(account);
    }

    public void setDetails(String emailAddress, String name) {
        synchronized (this) {
            // With no account there is nothing to edit, so the call returns without saving or
            // notifying.
            if (account == null) return;
            account.emailAddress = emailAddress;
            account.name = name;
            persist();
        }
        notifyObservers();
    }

    public void setDoNotAskLocation(boolean doNotAskLocation) {
        synchronized (this) {
            if (account == null) return;
            account.doNotAskLocation = doNotAskLocation;
            persist();
        }
        notifyObservers();
    }

    /** Called from OkHttp threads when the developer API hands out a session cookie. */
    public synchronized void setSession(String session) {
        // Unlike the other mutators, this one saves without notifying observers.
        if (account == null) return;
        account.session = session;
        persist();
    }

    public void setLastFareID(String fareId, String agencyId) {
        synchronized (this) {
            if (account == null) return;
            account.lastFareID = fareId;
            account.lastFareIDAgency = agencyId;
            persist();
        }
        notifyObservers();
    }

    public void clear() {
        synchronized (this) {
            account = null;
            // Clearing the whole preference file removes the saved account together with any other
            // key in it.
            prefs.edit().clear().commit();
        }
        notifyObservers();
    }

    private void persist() {
        // commit writes synchronously, so the stored JSON is current before observers are told. A
        // null account stores null under the key.
        prefs.edit().putString(KEY_ACCOUNT, account != null ? gson.toJson(account) : null).commit();
    }

    private void notifyObservers() {
        for (Observer observer : observers) {
            observer.onAccountChange(this);
        }
    }
}
