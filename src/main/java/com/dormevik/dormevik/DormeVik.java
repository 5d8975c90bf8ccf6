/*
 * Acts as the app-wide hub: an Android Application subclass that keeps a static instance, lazily
 * builds the local stores, and wraps every server call the screens make. Calls that need a login
 * check accountReady first; without an account they fail the callback with a null Call and do no
 * network work. Responses that carry user state or passes go through processState or
 * processPasses, which write the stores on a background thread and post onSuccess to the main
 * looper, and only then is the caller's callback run. The developer API session is cached per
 * login and rebuilt from the stored account after logout drops it.
 */
package com.dormevik.dormevik;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.wallet.Wallet;
import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.dormevik.dormevik.AccountConstants.Account;
import com.dormevik.dormevik.AccountConstants.AccountStore;
import com.dormevik.dormevik.AccountConstants.Constants;
import com.dormevik.dormevik.AgencyFarestructure.AgencyStore;
import com.dormevik.dormevik.AgencyFarestructure.FareStructure;
import com.dormevik.dormevik.AgencyFarestructure.TicketSettings;
import com.dormevik.dormevik.Notifications.NotificationStore;
import com.dormevik.dormevik.PTBLE.NotificationHelper;
import com.dormevik.dormevik.PTBLE.ValidationLEDColor;
import com.dormevik.dormevik.PTBLE.ValidationTone;
import com.dormevik.dormevik.PTNFC.NFCShim;
import com.dormevik.dormevik.PassTicket.PassStore;
import com.dormevik.dormevik.Settings.LocalSettings;
import com.dormevik.dormevik.DormeVikServer.APIResponse;
import com.dormevik.dormevik.DormeVikServer.AddDetailsResponse;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.DeveloperApiNonSession;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.DeveloperApiService;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.DeveloperApiSession;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.ActivatePassResponse;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Cart;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.FaresResponse;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Pass;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassesResponse;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawAgency;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawCart;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawPass;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawRedemptionLinkInfo;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Severity;
import com.dormevik.dormevik.DormeVikServer.GetFareStructureResponse;
import com.dormevik.dormevik.DormeVikServer.GetStateResponse;
import com.dormevik.dormevik.DormeVikServer.LoginResponse;
import com.dormevik.dormevik.DormeVikServer.DormeVikService;
import com.dormevik.dormevik.DormeVikServer.UserState;
import com.dormevik.dormevik.DormeVikServer.UserStateResponse;
import com.dormevik.dormevik.DormeVikServer.VerifyResponse;
import com.dormevik.dormevik.Utils.CallbackPair;
import com.dormevik.dormevik.Utils.CallbackPairManager;
import com.dormevik.dormevik.Utils.LocationHelper;
import com.dormevik.dormevik.Utils.Optional;
import com.dormevik.dormevik.Utils.Utils;
import com.dormevik.dormevik.ValidationTracking.Event;
import com.dormevik.dormevik.ValidationTracking.TicketEventType;
import com.dormevik.dormevik.ValidationTracking.ValidationStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DormeVik extends Application {

    private static final String TAG = "DormeVik";
    /**
     * Name of the private SharedPreferences file for purchase preferences; logout wipes its
     * contents.
     */
    private static final String PURCHASE_PREF_STORE = "purchase_pref_store";
    /**
     * Name of the private install-referrer preferences file; logout does not clear this one, so
     * its values outlive a logout.
     */
    private static final String INSTALL_REFERRER_STORE = "install_referrer_store";

    /**
     * Every store starts null and is created by its getter on first use. Read them through the
     * getters, because a field is still null until its getter has run once.
     */
    private NotificationStore mNotificationStore;
    private LocalSettings mLocalSettings;
    private AgencyStore agencyStore;
    private PassStore passStore;
    private AccountStore accountStore;
    private ValidationStore mValidationStore;

    /**
     * Public state that other parts of the app set and read; none of the three is read or written
     * elsewhere in this class.
     */
    public Pass activePass;
    public int activeTypeTotal;
    public int activePassNum;
    public HashSet<String> mAlertsDisplayed;
    /**
     * Not read or written anywhere else in this class; other code sets and reads it directly.
     */
    public boolean doNotAskNFC = false;
    /**
     * Overwritten on every processState call with the agreement from the latest user state, which
     * may be null.
     */
    public UserState.Agreement mAgreement;

    /**
     * Cached developer API client for the current login, read and written only inside
     * synchronized(this) blocks; logout sets it back to null.
     */
    private DeveloperApiSession developerApiSession;

    /**
     * Blue is the default until setValidationLEDColor replaces it.
     */
    ValidationLEDColor mValidationLEDColor = ValidationLEDColor.BLUE;

    /**
     * Stays null until setBeepConfiguration receives a non-null sound configuration.
     */
    ValidationTone mBeepConfiguration = null;

    /**
     * Whenever the session client reports a new session, it is persisted to the account store, so
     * a later getDeveloperApiSession rebuilds the client with account.getSession(). The token
     * argument is ignored.
     */
    private DeveloperApiSession.SaveSessionCallback saveSessionCallback = (token, session) -> getAccountStore().setSession(session);

    /**
     * Assigned in onCreate; getInstance returns null until then.
     */
    @SuppressLint("StaticFieldLeak")
    private static DormeVik instance;
    public static DormeVik getInstance() {
        return instance;
    }
    public static Context getContext() {
        // Dereferences instance, so this is only usable after onCreate has run.
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate called");
        super.onCreate();
        // Assigned before init() so that anything init reaches through getInstance or getContext
        // already finds the instance set.
        instance = this;
        init();
        Log.e(TAG, "onCreate finished");
    }

    public SharedPreferences getPurchasePrefStore() {
        // Each call looks the file up by name in private mode; callers edit it through the
        // returned object.
        return getSharedPreferences(PURCHASE_PREF_STORE, Context.MODE_PRIVATE);
    }

    public SharedPreferences getInstallReferrerStore() {
        return getSharedPreferences(INSTALL_REFERRER_STORE, Context.MODE_PRIVATE);
    }

    /**
     * Clears the account first, then drops the cached session under the same lock
     * getDeveloperApiSession uses, so the next session call builds a fresh client from whatever
     * account is stored by then. After that the pass, notification, agency, settings and purchase
     * stores are emptied and the payment library's customer session is ended. The install referrer
     * store is left alone.
     */
    public void logout() {
        getAccountStore().clear();
        synchronized (this) {
            developerApiSession = null;
        }
        getPassStore().clear();
        getNotificationStore().clear();
        getAgencyStore().clear();
        getLocalSettings().clear();
        getPurchasePrefStore().edit().clear().apply();
        CustomerSession.endCustomerSession();
    }

    public void init() {
        // Does nothing on a first launch with no account; verify calls configureStripe again once
        // an account has been saved.
        configureStripe();
        NFCShim.initNFCScanner();

        // notification channels are required on Android O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Gated on the SDK level because the channel API only exists from Android O.
            NotificationHelper.Companion.setupNotificationChannels();
        }
    }

    /**
     * Returns the set of alert messages currently shown, creating it once on first use. The outer
     * null check avoids taking the lock on later calls, and the inner check stops two racing first
     * callers from each creating a set. Messages are keyed by their exact text, so showing the
     * same text twice records it once.
     */
    public HashSet<String> getAlertsDisplayed() {
        if (mAlertsDisplayed == null) {
            synchronized (HashSet.class) {
                if (mAlertsDisplayed == null) {
                    mAlertsDisplayed = new HashSet<>();
                }
            }
        }
        return mAlertsDisplayed;
    }

    public boolean isAlertDisplayed(String msg) {
        return getAlertsDisplayed().contains(msg);
    }

    public void displayAlert(String msg) {
        getAlertsDisplayed().add(msg);
    }

    /**
     * Removing a message that was never added is a no-op.
     */
    public void doneAlert(String msg) {
        getAlertsDisplayed().remove(msg);
    }

    /**
     * Returns false unless an account is ready and its do-not-ask-location flag is present, so an
     * absent flag counts as "ask". The boxed result is never null.
     */
    public Boolean getUserHatesLocationTracking() {
        boolean hatesLocation = false;
        AccountStore accountStore = getAccountStore();
        if (accountStore.accountReady() &&
                accountStore.getAccount().get().getDoNotAskLocation().isPresent()) {
            hatesLocation = accountStore.getAccount().get().getDoNotAskLocation().get();
        }
        return hatesLocation;
    }

    /**
     * Without a ready account nothing is stored, so this choice cannot be recorded before login.
     */
    public void doNotAskAboutLocation() {
        AccountStore accountStore = getAccountStore();
        if (accountStore.accountReady()) {
            accountStore.setDoNotAskLocation(true);
        }
    }

    /**
     * Likewise a no-op before login; it stores false rather than clearing the flag, so
     * getUserHatesLocationTracking then sees a present false.
     */
    public void allowAskAboutLocation() {
        AccountStore accountStore = getAccountStore();
        if (accountStore.accountReady()) {
            accountStore.setDoNotAskLocation(false);
        }
    }


    /**
     * All store getters follow the same double-checked pattern. Each one locks on its own class
     * object, so creating one store never waits on another.
     */
    public NotificationStore getNotificationStore() {
        if (mNotificationStore == null) {
            synchronized (NotificationStore.class) {
                if (mNotificationStore == null) {
                    mNotificationStore = new NotificationStore();
                }
            }
        }
        return mNotificationStore;
    }

    public LocalSettings getLocalSettings() {
        if (mLocalSettings == null) {
            synchronized (LocalSettings.class) {
                if (mLocalSettings == null) {
                    mLocalSettings = new LocalSettings(this);
                }
            }
        }
        return mLocalSettings;
    }

    public AgencyStore getAgencyStore() {
        if (agencyStore == null) {
            synchronized (AgencyStore.class) {
                if(agencyStore == null) {
                    // Needs the account store, so the first getAgencyStore call also creates the
                    // AccountStore if it does not exist yet.
                    agencyStore = new AgencyStore(getBaseContext(), getAccountStore());
                }
            }
        }
        return agencyStore;
    }

    public PassStore getPassStore() {
        if (passStore == null) {
            synchronized (PassStore.class) {
                if(passStore == null) {
                    passStore = new PassStore(getBaseContext());
                }
            }
        }
        return passStore;
    }

    public AccountStore getAccountStore() {
        if (accountStore == null) {
            synchronized (AccountStore.class) {
                if(accountStore == null) {
                    // Built with the Application itself, while the pass, agency and validation
                    // stores get getBaseContext().
                    accountStore = new AccountStore(this);
                }
            }
        }
        return accountStore;
    }

    public ValidationStore getValidationStore() {
        if (mValidationStore == null) {
            synchronized (ValidationStore.class) {
                if (mValidationStore == null) {
                    mValidationStore = new ValidationStore(getBaseContext());
                }
            }
        }
        return mValidationStore;
    }

    /**
     * Returns true only when the stored account's constants name the API environment "test"; with
     * no stored account it returns false.
     */
    public boolean isTestEnv() {
        Account account = getAccountStore().getAccount().get();
        if (account == null) {
            return false;
        }
        return account.getUserID().get().getConstants().getApiEnv().equals("test");
    }

    /**
     * Builds the client once per login from the stored account's constants, user token and saved
     * session, and wires in saveSessionCallback. Returns null when no account is stored. The
     * public wrappers below check accountReady before calling it and then use the result without a
     * null check.
     */
    private DeveloperApiSession getDeveloperApiSession() {
        synchronized (this) {
            if (developerApiSession == null) {
                Account account = getAccountStore().getAccount().get();
                if (account == null) {
                    return null;
                }
                Account.UserID userID = account.getUserID().get();
                Constants constants = userID.getConstants();
                developerApiSession =
                        new DeveloperApiSession(constants.getApiBaseUrl(),
                                                constants.getApiKey(),
                                                userID.getToken(),
                                                account.getSession(),
                                                saveSessionCallback);
            }
            return developerApiSession;
        }
    }

    /**
     * Logged-out callers fall back to a sessionless client on the live constants, so logDebug and
     * logDeeplink still work before login.
     */
    private DeveloperApiService getDeveloperApiServiceOptionallyWithSession() {
        DeveloperApiSession developerApiSession = getDeveloperApiSession();
        if (developerApiSession != null ) {
            return developerApiSession.getDeveloperApiService();
        }
        // This sessionless client is built again on every logged-out call and is never cached.
        Constants constants = Constants.LiveConstants;
        return new DeveloperApiNonSession(
                constants.getApiBaseUrl(),
                constants.getApiKey()).getDeveloperApiService();
    }

    /**
     * Creates a new Stripe client on each call with the publishable key from the account's
     * constants. Returns null before login.
     */
    public Stripe getStripe(Context context) {
        if (!getAccountStore().accountReady()) {
            return null;
        }
        Account account = getAccountStore().getAccount().get();
        Account.UserID userID = account.getUserID().get();
        return new Stripe(context, userID.getConstants().getStripeKey());
    }

    public void configureStripe() {
        if (!getAccountStore().accountReady()) {
            return;
        }
        Account account = getAccountStore().getAccount().get();
        String stripeKey = account.getUserID().get().getConstants().getStripeKey();
        // PaymentConfiguration is process-wide, so a later call with another account's key
        // replaces the earlier setting.
        PaymentConfiguration.init(getApplicationContext(), stripeKey);
    }

    /**
     * The wallet environment comes from the account's constants. Returns null before login, so
     * callers must handle that case.
     */
    public Wallet.WalletOptions getWalletOptions() {
        if (!getAccountStore().accountReady()) {
            return null;
        }
        Account account = getAccountStore().getAccount().get();
        Constants constants = account.getUserID().get().getConstants();
        return new Wallet.WalletOptions.Builder()
                .setEnvironment(constants.getWalletEnvironment())
                .build();
    }

    public void login(String phoneNumber, Callback<LoginResponse> callback) {
        // The environment constants are chosen from the phone number itself. Verify makes the same
        // choice, so both steps of one login reach the same environment.
        Constants constants = Constants.selectConstants(phoneNumber);
        // A fresh random device ID is sent with every login request; verify takes its device ID
        // from the caller instead.
        String deviceId = Utils.randomString();
        constants.getApiService().login(deviceId, constants.getApiEnv(), phoneNumber)
                .enqueue(new APIResponse.Callback<>(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        Log.d(TAG, "login: success. phone number: " + response.body().phone_number);
                        callback.onResponse(call, response);
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        Log.e(TAG, "login: failure. throwable: " + t.toString());
                        callback.onFailure(call, t);
                    }
                }));
    }

    public void verify(String phoneNumber, String deviceId, String code, Callback<VerifyResponse> callback) {
        // Must resolve to the same constants as login did for this phone number, otherwise the
        // code is checked in a different environment.
        Constants constants = Constants.selectConstants(phoneNumber);
        constants.getApiService().verify(constants.getApiEnv(), phoneNumber, deviceId, code, true, false)
                .enqueue(new APIResponse.Callback<>(new Callback<VerifyResponse>() {
                    @Override
                    public void onResponse(Call<VerifyResponse> call, Response<VerifyResponse> response) {
                        VerifyResponse verifyResponse = response.body();
                        // Only the token, phone, email, name and Stripe customer ID come from the
                        // response; the other optionals start empty. The privacy and terms URLs
                        // start at the live constants' legacy values, and processAccount replaces
                        // them later whenever the server reports different accepted URLs.
                        Account account = new Account(
                                verifyResponse.user_token,
                                verifyResponse.phone_number,
                                new Optional<>(verifyResponse.email_address),
                                new Optional<>(verifyResponse.name),
                                new Optional<>(verifyResponse.stripe_customer_id),
                                Optional.empty(),
                                Optional.empty(),
                                Optional.empty(),
                                Optional.empty(),
                                Constants.LiveConstants.getLegacyPrivacyPolicy(),
                                Constants.LiveConstants.getLegacyTermsOfService(),
                                null);
                        // The account is stored before configureStripe and processState run,
                        // because both only act when accountReady holds: processAccount returns
                        // early without an account.
                        getAccountStore().setAccount(account);
                        configureStripe();
                        processState(verifyResponse.user_state, new ProcessStateCallback() {
                            public void onSuccess() {
                                // The caller hears about success only after the state is processed
                                // and the passes are fetched and stored. If fetching passes fails,
                                // the caller gets a failure even though the account is already
                                // saved.
                                DormeVik.this.getPasses(new Callback<PassesResponse>() {
                                    @Override
                                    public void onResponse(
                                            Call<PassesResponse> passCall,
                                            Response<PassesResponse> passResponse) {
                                        callback.onResponse(call, response);
                                    }

                                    @Override
                                    public void onFailure(Call<PassesResponse> passCall, Throwable t) {
                                        // The original verify Call is reported here, not the
                                        // passes Call, so the caller sees a single request
                                        // failing.
                                        callback.onFailure(call, new Throwable("Could not refresh passes."));
                                    }
                                });
                            }
                            public void onFailure() {
                                callback.onFailure(call, new Throwable("Could not process state."));
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<VerifyResponse> call, Throwable t) {
                        Log.e(TAG, "verify: failure. throwable: " + t.toString());
                        callback.onFailure(call, t);
                    }
                }));
    }

    /**
     * Absent optionals are sent as null. On success the account store is updated with the email
     * and name the server echoes back, which may differ from what was sent.
     */
    public void addDetails(Optional<String> emailAddress, Optional<String> name, Callback<AddDetailsResponse> callback) {
        if (!getAccountStore().accountReady()) {
            // No request was made, so the callback receives a null Call; callbacks must tolerate
            // that.
            callback.onFailure(null, new Exception("phone number missing"));
            return;
        }
        Account account = this.getAccountStore().getAccount().get();
        Account.UserID userID = account.getUserID().get();
        String email = emailAddress.isPresent() ? emailAddress.get() : null;
        String newName = name.isPresent() ? name.get() : null;
        userID.getConstants().getApiService()
                .addDetails(userID.getConstants().getApiEnv(), userID.getToken(), email, newName, false)
                .enqueue(new APIResponse.Callback<>(new Callback<AddDetailsResponse>() {
                    @Override
                    public void onResponse(Call<AddDetailsResponse> call, Response<AddDetailsResponse> response) {
                        AddDetailsResponse addDetailsResponse = response.body();
                        DormeVik.this.getAccountStore().setDetails(
                                addDetailsResponse.email_address, addDetailsResponse.name);
                        callback.onResponse(call, response);
                    }

                    @Override
                    public void onFailure(Call<AddDetailsResponse> call, Throwable t) {
                        Log.d("FAILURE", t.toString());
                        callback.onFailure(call, t);
                    }
                }));
    }

    /**
     * Fetches passes with the third flag false and the "none" format, and hands the raw response
     * to the caller without touching the pass store. Use getPasses when the local store must be
     * refreshed.
     */
    public void getAllPasses(Callback<PassesResponse> callback) {
        if (!getAccountStore().accountReady()) {
            callback.onFailure(null, new Exception("login missing"));
            return;
        }
        // The ready check above is what makes getDeveloperApiSession non-null here; removing it
        // would let this line fail when no account is stored.
        getDeveloperApiSession().getDeveloperApiService().getPasses(
                true,
                true,
                false,
                "none",
                Locale.getDefault().toLanguageTag()
        ).enqueue(new APIResponse.Callback<>(callback));
    }
    /**
     * Fetches passes in the "html_raw" format, stores them through processPasses together with the
     * passes-state header, and calls the caller back only once the store has been written.
     */
    public void getPasses(Callback<PassesResponse> callback) {
        if (!getAccountStore().accountReady()) {
            callback.onFailure(null, new Exception("login missing"));
            return;
        }
        getDeveloperApiSession().getDeveloperApiService().getPasses(
                true,
                true,
                true,
                "html_raw",
                Locale.getDefault().toLanguageTag()
        ).enqueue(new APIResponse.Callback<>(new Callback<PassesResponse>() {
            @Override
            public void onResponse(Call<PassesResponse> call, Response<PassesResponse> response) {
                PassesResponse passesResponse = response.body();
                // The header may be absent, in which case null is passed on to PassStore.set.
                String passesState = response.headers().get("Token-Transit-Passes-State");
                DormeVik.this.processPasses(passesResponse, passesState,
                        new ProcessStateCallback() {
                            public void onSuccess() {
                                callback.onResponse(call, response);
                            }
                            public void onFailure() {
                                callback.onFailure(call, new Throwable("Could not process state."));
                            }
                        });
            }

            @Override
            public void onFailure(Call<PassesResponse> call, Throwable t) {
                callback.onFailure(call, t);
            }
        }));
    }
    /**
     * Fetches a single pass in the "html_raw" format; the result goes straight to the caller and
     * is not stored.
     */
    public void getPass(String passID, Callback<RawPass> callback) {
        if (!getAccountStore().accountReady()) {
            callback.onFailure(null, new Exception("login missing"));
            return;
        }
        getDeveloperApiSession().getDeveloperApiService().getPass(
                passID, "html_raw", Locale.getDefault().toLanguageTag()
        ).enqueue(new APIResponse.Callback<>(callback));
    }
    /**
     * Activates a pass on the server using the caller's idempotency key, sent in its string form,
     * and the caller's reference ID. The response is then stored through processPasses, which
     * compiles only because ActivatePassResponse is a PassesResponse type. The caller is called
     * back once the pass store is written.
     */
    public void activatePass(Pass pass, UUID idempotencyKey, String clientReferenceID,
                             Callback<ActivatePassResponse> callback) {
        if (!getAccountStore().accountReady()) {
            callback.onFailure(null, new Exception("login missing"));
            return;
        }
        getDeveloperApiSession().getDeveloperApiService().activatePass(
                idempotencyKey.toString(),
                clientReferenceID,
                pass.getPassId(),
                true,
                true,
                true,
                "html_raw",
                Locale.getDefault().toLanguageTag()
        ).enqueue(new APIResponse.Callback<>(new Callback<ActivatePassResponse>() {
            @Override
            public void onResponse(Call<ActivatePassResponse> call, Response<ActivatePassResponse> response) {
                ActivatePassResponse activatePassResponse = response.body();
                String passesState = response.headers().get("Token-Transit-Passes-State");
                DormeVik.this.processPasses(activatePassResponse, passesState,
                        new ProcessStateCallback() {
                            public void onSuccess() {
                                callback.onResponse(call, response);
                            }
                            public void onFailure() {
                                callback.onFailure(call, new Throwable("Could not process state."));
                            }
                        });
            }

            @Override
            public void onFailure(Call<ActivatePassResponse> call, Throwable t) {
                callback.onFailure(call, t);
            }
        }));
    }

    /**
     * Adds one unit of a fare: fareID "f1" becomes the single parameter "add_fares[f1]" with the
     * value "1", passed on to updateCart.
     */
    public void addFareToCart(String agencyID, String cartToken, String fareID, Callback<RawCart> callback) {
        HashMap<String, String> cartParams = new HashMap<>();
        cartParams.put("add_fares[" + fareID + "]", "1");
        this.updateCart(agencyID, cartToken, cartParams, callback);
    }

    /**
     * Removes a fare in the same way: fareID "f1" gives "remove_fares[f1]" with the value "1".
     */
    public void removeFareFromCart(String agencyID, String cartToken, String fareID, Callback<RawCart> callback) {
        HashMap<String, String> cartParams = new HashMap<>();
        cartParams.put("remove_fares[" + fareID + "]", "1");
        this.updateCart(agencyID, cartToken, cartParams, callback);
    }

    /**
     * Sends the parameter map unchanged and returns the raw cart to the caller; nothing is stored
     * locally.
     */
    public void updateCart(String agencyID, String cartToken, Map<String, String> cartParams, Callback<RawCart> callback) {
        if (!getAccountStore().accountReady()) {
            callback.onFailure(null, new Exception("login missing"));
            return;
        }
        getDeveloperApiSession().getDeveloperApiService().updateCart(
                agencyID,
                cartToken,
                cartParams,
                Locale.getDefault().toLanguageTag()
        ).enqueue(new APIResponse.Callback<>(callback));
    }

    /**
     * Buys the cart identified by its token with the given payment type and idempotency key, then
     * stores the returned passes through processPasses before calling the caller back.
     */
    public void purchaseCart(Cart cart, String paymentType,
                             String clientReferenceID, UUID idempotencyKey, Callback<PassesResponse> callback) {
        if (!getAccountStore().accountReady()) {
            callback.onFailure(null, new Exception("login missing"));
            return;
        }
        getDeveloperApiSession().getDeveloperApiService().purchase(
                idempotencyKey.toString(),
                clientReferenceID,
                cart.getCartToken(),
                paymentType,
                true,
                true,
                true,
                "html_raw",
                Locale.getDefault().toLanguageTag()
        ).enqueue(new APIResponse.Callback<>(new Callback<PassesResponse>() {
            @Override
            public void onResponse(Call<PassesResponse> call, Response<PassesResponse> response) {
                // Only a single-item cart is remembered as the last fare bought, along with its
                // agency; carts with several items leave the last fare unchanged.
                if (cart.getItems().size() == 1) {
                    // Uses the field directly; it is non-null here because getAccountStore ran in
                    // the ready check above.
                    accountStore.setLastFareID(cart.getItems().get(0).getFare().getFareId(), cart.getAgencyId());
                }
                PassesResponse passesResponse = response.body();
                String passesState = response.headers().get("Token-Transit-Passes-State");
                DormeVik.this.processPasses(passesResponse, passesState,
                        new ProcessStateCallback() {
                            public void onSuccess() {
                                callback.onResponse(call, response);
                            }
                            public void onFailure() {
                                callback.onFailure(call, new Throwable("Could not process state."));
                            }
                        });
            }

            @Override
            public void onFailure(Call<PassesResponse> call, Throwable t) {
                callback.onFailure(call, t);
            }
        }));
    }

    /**
     * Returns the Call without enqueuing it, so the caller must run it. Unlike the other session
     * calls it does not check accountReady, so call it only while an account is stored.
     */
    public Call<ResponseBody> stripeEphemeralKey(String apiVersion) {
        return getDeveloperApiSession().getDeveloperApiService().stripeEphemeralKey(apiVersion);
    }

    /**
     * Starts both requests at once. Their results reach the pair through the manager's left and
     * right callbacks, fares on the left and the agency on the right.
     */
    public void getFaresAndAgency(String agencyID, CallbackPair<FaresResponse, RawAgency> callbackPair) {
        CallbackPairManager<FaresResponse, RawAgency> pair = new CallbackPairManager<>(callbackPair);
        this.getFares(agencyID, pair.getLeftCallback());
        this.getAgency(agencyID, pair.getRightCallback());
    }

    public void getFares(String agencyID, Callback<FaresResponse> callback) {
        if (!getAccountStore().accountReady()) {
            callback.onFailure(null, new Exception("login missing"));
            return;
        }
        getDeveloperApiSession().getDeveloperApiService().getFares(
                agencyID, Locale.getDefault().toLanguageTag()
        ).enqueue(new APIResponse.Callback<>(callback));
    }

    public void getAgency(String agencyID, Callback<RawAgency> callback) {
        if (!getAccountStore().accountReady()) {
            callback.onFailure(null, new Exception("login missing"));
            return;
        }
        getDeveloperApiSession().getDeveloperApiService().getAgency(
                agencyID, Locale.getDefault().toLanguageTag()
        ).enqueue(new APIResponse.Callback<>(callback));
    }

    /**
     * Reconciles the server's user record with the local account. A missing or different phone
     * number logs the user out, while a differing Stripe customer ID is only logged. Accepted
     * privacy and terms URLs are copied when the server sends a different non-null value, and a
     * non-null email or name overwrites the local one. The account is then saved, even when
     * nothing changed.
     */
    public void processAccount(UserState.User user) {
        if (!getAccountStore().accountReady()) {
            return;
        }
        if (user == null) {
            return;
        }
        Account account = getAccountStore().getAccount().get();
        if (account == null) {
            Log.e(TAG, "No local account!");
            return;
        }
        if (user.phone_number == null) {
            // logDebug runs before logout, so its request is still built on the logged-in session.
            logDebug(Severity.WARNING, "Logging out user without phone number!");
            this.logout();
            return;
        }
        // Example: the server sends phone A while the account holds phone B, so the user is logged
        // out and nothing else is applied.
        if (!user.phone_number.equals(account.getPhoneNumber())) {
            Log.e(TAG, "Whoa! The phone number doesn't match phone in account!");
            this.logout();
            return;
        }
        if (!Objects.equals(user.stripe_customer_id, account.getStripeCustomerID().get())) {
            Log.e(TAG, "Whoa! The Stripe Customer ID doesn't match the account!");
        }
        if (user.accepted_privacy_url != null &&
                !user.accepted_privacy_url.equals(account.getAcceptedPrivacyUrl())) {
            account.setAcceptedPrivacyUrl(user.accepted_privacy_url);
        }
        if (user.accepted_terms_url != null &&
                !user.accepted_terms_url.equals(account.getAcceptedTermsUrl())) {
            account.setAcceptedTermsUrl(user.accepted_terms_url);
        }
        // A null email from the server leaves the local email untouched; it never clears it.
        if (user.email_address != null) {
            if (!account.getEmailAddress().isPresent()) {
                account.setEmailAddress(user.email_address);
            } else if (!account.getEmailAddress().get().equals(user.email_address)) {
                account.setEmailAddress(user.email_address);
            }
        }
        if (user.name != null) {
            if (!account.getName().isPresent()) {
                account.setName(user.name);
            }
            if (!account.getName().get().equals(user.name)){
                account.setName(user.name);
            }
        }
        // Saving is what persists the setters above; without it the changes would stay on this
        // in-memory account only.
        getAccountStore().save(account);
    }

    // NB callback as processState involves async tasks to update data stores
    // so the callback ensures the data stores have been updated before continuing.
    private interface ProcessStateCallback {
        void onSuccess();
        void onFailure();
    }
    /**
     * Account and agreement changes are applied at once on the calling thread. Fare structures,
     * ticket settings and agencies are written to the agency store on a background thread, and
     * onSuccess is posted to the main looper only after all three are stored. A null state calls
     * onFailure at once.
     */
    public void processState(UserState userState, ProcessStateCallback callback) {
        if (userState == null) {
            Log.w(TAG, "Got null UserState in DormeVik.processState");
            callback.onFailure();
            return;
        }

        // Immediate processing
        processAccount(userState.user);
        mAgreement = userState.agreement;
        // Announcements are replaced only when the state includes them; an absent block keeps the
        // previous ones.
        if (userState.announcements != null) {
            getNotificationStore().set(userState.announcements.data);
        }

        // Deferred processing that can be slow.
        AsyncTask.execute(new Runnable() {
                public void run() {
                    // A missing list or a null data list is skipped, keeping whatever the agency
                    // store already holds.
                    if (userState.farestructures != null && userState.farestructures.data != null) {
                        for (GetFareStructureResponse farestructureResponse : userState.farestructures.data) {
                            FareStructure farestructure = new FareStructure(farestructureResponse);
                            DormeVik.this.getAgencyStore().addFarestructure(farestructure);
                        }
                    }
                    if (userState.ticketsettings != null && userState.ticketsettings.data != null) {
                        for (TicketSettings ticketSettings : userState.ticketsettings.data) {
                            DormeVik.this.getAgencyStore().addTicketSettings(ticketSettings);
                        }
                    }
                    // Agencies are handed over as a whole list to update, while fare structures
                    // and ticket settings above are added one at a time.
                    if (userState.agencies != null && userState.agencies.data != null) {
                        DormeVik.this.getAgencyStore().update(userState.agencies.data, DormeVik.this.getBaseContext());
                    }
                    // Posting to the main looper makes onSuccess run on the UI thread, even though
                    // this task runs in the background.
                    Handler mainHandler = new Handler(DormeVik.this.getMainLooper());
                    mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                }
            });
    }
    /**
     * Writes the passes, pass books, fare options and passes-state header into the pass store on a
     * background thread, then posts onSuccess to the main looper. This path never calls onFailure,
     * so callers' failure branches are reached only from processState.
     */
    public void processPasses(PassesResponse passesResponse, String passesState,
                              ProcessStateCallback callback) {
        AsyncTask.execute(() -> {
            getPassStore().set(
                    passesResponse.getPasses(), passesResponse.getPassBooks(),
                    passesResponse.getFareOptionsMap(), passesState);
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(callback::onSuccess);
        });
    }

    /**
     * Sends the chosen privacy and terms URLs and then processes the returned user state before
     * calling back. With no ready account it logs and returns without invoking the callback.
     */
    public void acceptAgreement(boolean withoutConfirmation, String privacyPolicyURL, String termsURL,
                                Callback<UserStateResponse> callback) {
        if (!getAccountStore().accountReady()) {
            Log.e(TAG, "PP/ToS change requested, but no account active?");
            return;
        }
        Account account = getAccountStore().getAccount().get();
        Account.UserID userID = account.getUserID().get();
        userID.getConstants().getApiService().acceptAgreement(
                userID.getConstants().getApiEnv(),
                userID.getToken(),
                privacyPolicyURL,
                termsURL,
                withoutConfirmation,
                false).enqueue(new APIResponse.Callback<>(new Callback<UserStateResponse>() {
                    @Override
                    public void onResponse(Call<UserStateResponse> call, Response<UserStateResponse> response) {
                        UserStateResponse userStateResponse = response.body();
                        UserState userState = userStateResponse.user_state;
                        DormeVik.this.processState(userState, new ProcessStateCallback() {
                            public void onSuccess() {
                                callback.onResponse(call, response);
                            }
                            public void onFailure() {
                                callback.onFailure(call, new Throwable("Could not process state."));
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<UserStateResponse> call, Throwable t) {
                        callback.onFailure(call, t);
                    }
                }));
    }

    /**
     * Starts both requests in parallel. processState and processPasses write to different stores,
     * so neither depends on the other finishing first.
     */
    public void getStateAndPasses(CallbackPair<GetStateResponse, PassesResponse> callbackPair) {
        CallbackPairManager<GetStateResponse, PassesResponse> pair = new CallbackPairManager<>(callbackPair);
        this.getState(pair.getLeftCallback());
        this.getPasses(pair.getRightCallback());
    }
    public void getState(Callback<GetStateResponse> callback) {
        if (!getAccountStore().accountReady()) {
            callback.onFailure(null, new Exception("login missing"));
            return;
        }
        Account account = getAccountStore().getAccount().get();
        Account.UserID userID = account.getUserID().get();
        userID.getConstants().getApiService().getState(
                        userID.getConstants().getApiEnv(),
                        Locale.getDefault().getLanguage(),
                        userID.getToken(),
                        false)
                .enqueue(new APIResponse.Callback<>(new Callback<GetStateResponse>() {
                    @Override
                    public void onResponse(Call<GetStateResponse> call, Response<GetStateResponse> response) {
                        // The state is run through processState, so the caller's onResponse sees
                        // the stores already updated.
                        GetStateResponse stateResponse = response.body();
                        UserState userState = stateResponse.user_state;
                        DormeVik.this.processState(userState, new ProcessStateCallback() {
                            public void onSuccess() {
                                callback.onResponse(call, response);
                            }
                            public void onFailure() {
                                callback.onFailure(call, new Throwable("Could not process state."));
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<GetStateResponse> call, Throwable t) {
                        callback.onFailure(call, t);
                    }
                }));
    }

    /**
     * Asks for the link's details as "text/html" and returns them raw; nothing is stored.
     */
    public void getRedemptionLink(String link, Callback<RawRedemptionLinkInfo> callback) {
        if (!getAccountStore().accountReady()) {
            callback.onFailure(null, new Exception("login missing"));
            return;
        }
        getDeveloperApiSession().getDeveloperApiService().getRedemptionLinkInfo(
                link, "text/html"
        ).enqueue(new APIResponse.Callback<>(callback));
    }

    /**
     * Returns the server's reply unchanged; the pass store is not refreshed here, so callers that
     * need the new pass must fetch passes afterward.
     */
    public void redeemLink(String link, Callback<APIResponse> callback) {
        if (!getAccountStore().accountReady()) {
            callback.onFailure(null, new Exception("login missing"));
            return;
        }
        getDeveloperApiSession().getDeveloperApiService().redeemLink(link
        ).enqueue(new APIResponse.Callback<>(callback));
    }

    /**
     * Reports one use of a pass through the legacy service with the user token, not through the
     * developer session. A null callback is allowed here.
     */
    public void useTicket(Pass pass, Location lastLocation, Callback<Void> callback) {
        if (!getAccountStore().accountReady()) {
            if (callback != null) {
                callback.onFailure(null, new Exception("login missing"));
            }
            return;
        }
        Account account = getAccountStore().getAccount().get();
        Account.UserID userID = account.getUserID().get();

        DormeVikService apiService = userID.getConstants().getApiService();

        // With no known location, latitude and longitude are both sent as 0.
        double lat = 0;
        double lng = 0;
        if(lastLocation != null) {
            lat = lastLocation.getLatitude();
            lng = lastLocation.getLongitude();
        }
        Call<Void> call = apiService.useTicket(
                userID.getConstants().getApiEnv(),
                Locale.getDefault().getLanguage(),
                userID.getToken(), pass.getPassId(), lat, lng);
        // APIResponse.Callback passes results on to its wrapped callback, so a no-op stands in
        // when the caller passed null.
        if (callback == null) {
            // no caller interested in the result
            callback = new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {

                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {

                }
            };
        }
        call.enqueue(new APIResponse.Callback<>(callback));
    }

    /**
     * The shorter overloads fill in defaults: a null pass becomes an empty pass ID, and notes
     * default to "".
     */
    public void LogTicketEvent(TicketEventType type) {
        LogTicketEvent(type, null, "");
    }
    public void LogTicketEvent(TicketEventType type, Pass pass) {
        LogTicketEvent(type, pass, "");
    }
    public void LogTicketEvent(TicketEventType type, Pass pass, String notes) {
        String passId = pass != null ? pass.getPassId() : "";
        LogTicketEvent(new Event(type, passId, notes, "", ""));
    }
    /**
     * Has no accountReady check and reads the stored account directly, so it requires a logged-in
     * user. It attaches the last known location and a snapshot of the currently active passes,
     * then hands everything to DormeVikHelper to send.
     */
    public void LogTicketEvent(Event event) {
        Account account = getAccountStore().getAccount().get();
        Account.UserID userID = account.getUserID().get();
        DormeVikService apiService = userID.getConstants().getApiService();
        Location lastLocation = LocationHelper.silentlyGetLastKnownLocation().getMaybeLocation();
        List<Pass> activePasses = getPassStore().getPassStateSnapshot().getActive();
        DormeVikHelper.INSTANCE.logTicketEvent(event, userID, apiService,
                lastLocation, activePasses);
    }

    /**
     * Always writes to logcat at warning level, then sends the message through the session client,
     * or the sessionless live client before login. A failure is only logged, and the caller is
     * never told about it.
     */
    public void logDebug(Severity severity, String message) {
        Log.w(TAG, severity.name() + ": " + message);
        getDeveloperApiServiceOptionallyWithSession().logDebugText(severity.name(), message)
                .enqueue(new APIResponse.Callback<>(new Callback<APIResponse>() {
                    @Override
                    public void onResponse(Call<APIResponse> call, Response<APIResponse> response) { }
                    @Override
                    public void onFailure(Call<APIResponse> call, Throwable t) {
                        Log.d(TAG, "logDebug failed: " + t.getMessage());
                    }
                }));
    }

    /**
     * Reports deep-link and install-referrer details together with the locale tag. Like logDebug,
     * it works before login and reports failures only to logcat.
     */
    public void logDeeplink(String baseUrl,
                            String utmSource,
                            String utmMedium,
                            String utmCampaign,
                            String utmTerm,
                            String utmContent,
                            boolean firstLaunch,
                            String rawInstallReferrer) {
        getDeveloperApiServiceOptionallyWithSession().logDeeplink(
                baseUrl,
                utmSource,
                utmMedium,
                utmCampaign,
                utmTerm,
                utmContent,
                firstLaunch,
                rawInstallReferrer,
                Locale.getDefault().toLanguageTag()
        ).enqueue(new APIResponse.Callback<>(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) { }
            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                Log.d(TAG, "logDeeplink failed: " + t.getMessage());
            }
        }));
    }


    public ValidationLEDColor getValidationLEDColor() {
        return this.mValidationLEDColor;
    }

    public void setValidationLEDColor(ValidationLEDColor ledColor) {
        mValidationLEDColor = ledColor;
    }

    public ValidationTone getBeepConfiguration() {
        return this.mBeepConfiguration;
    }

    /**
     * A null configuration leaves the previous tone in place, so this method cannot clear a tone
     * once one has been set.
     */
    public void setBeepConfiguration(TicketSettings.SoundConfiguration soundConfiguration) {
        if (soundConfiguration != null) {
            this.mBeepConfiguration = new ValidationTone(
                    soundConfiguration.getFreq_hz(),
                    soundConfiguration.getDuration_ms(),
                    soundConfiguration.getChord_ratio());
        }
    }
}
