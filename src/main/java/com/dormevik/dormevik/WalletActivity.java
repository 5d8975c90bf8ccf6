/*
 * Hosts the main signed-in screen: it builds the toolbar and navigation drawer, swaps the wallet,
 * history, settings, licenses, loading, login and ticket validation fragments into one container,
 * and routes app links and the install referrer into redemption or purchase. Account, agency and
 * pass stores notify it through observer callbacks registered in onCreate and removed in
 * onDestroy. When agency data is missing, startup loads state through update before the first
 * fragment; otherwise it shows the wallet at once and refreshes in the background. A deep link
 * that arrives before accounts and agencies are ready is kept as the activity intent and read
 * again later.
 */
package com.dormevik.dormevik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.dormevik.dormevik.AccountConstants.Account;
import com.dormevik.dormevik.AccountConstants.AccountStore;
import com.dormevik.dormevik.AgencyFarestructure.Agency;
import com.dormevik.dormevik.AgencyFarestructure.AgencyStore;
import com.dormevik.dormevik.History.HistoryFragment;
import com.dormevik.dormevik.Login.LoginFragment;
import com.dormevik.dormevik.PassTicket.PassStateSnapshot;
import com.dormevik.dormevik.PassTicket.PassStore;
import com.dormevik.dormevik.PurchasePass.PurchaseActivity;
import com.dormevik.dormevik.Settings.LicensesFragment;
import com.dormevik.dormevik.Settings.SettingsFragment;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Pass;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassesResponse;
import com.dormevik.dormevik.DormeVikServer.GetStateResponse;
import com.dormevik.dormevik.DormeVikServer.UserState;
import com.dormevik.dormevik.DormeVikServer.UserStateResponse;
import com.dormevik.dormevik.Utils.BaseActivity;
import com.dormevik.dormevik.Utils.CallbackPair;
import com.dormevik.dormevik.Utils.ConnectionListener;
import com.dormevik.dormevik.Utils.Format;
import com.dormevik.dormevik.Utils.TokenConfirmDialog;
import com.dormevik.dormevik.Utils.TokenFragment;
import com.dormevik.dormevik.ValidationTracking.ValidationFragment;
import com.dormevik.dormevik.Wallet.LoadingFragment;
import com.dormevik.dormevik.Wallet.WalletFragment;
import com.dormevik.dormevik.redemption.RedemptionActivity;

import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the store observers so that account, agency and pass changes refresh the header, the
 * menu and any pending deep link. It also implements the referrer listener so that a first launch
 * can turn the install referrer into a deep link.
 */
public class WalletActivity extends BaseActivity implements PassStore.Observer, AccountStore.Observer, AgencyStore.AgencyStoreObserver, InstallReferrerStateListener {

    private static final String TAG = "WalletActivity";
    /**
     * Preference key that, once true, stops later launches from connecting to the install referrer
     * again.
     */
    private final String PREF_HANDLED_INSTALL_REFERRER = "handled_install_referrer";

    private Toolbar toolbar;
    private Drawer mDrawer;
    private AccountHeader mHeader;
    private MenuItem mRefreshButton;
    /**
     * Together with mDisplayHomeAsUp, decides in updateDrawerConfiguration whether the toolbar
     * shows a hamburger, a back arrow or no icon.
     */
    private boolean mAllowDrawerOpen = true;
    /**
     * When true, the navigation icon is a back arrow and the drawer is closed, whatever
     * mAllowDrawerOpen says.
     */
    private boolean mDisplayHomeAsUp = false;

    private SharedPreferences installReferrerPrefStore;

    /**
     * Created only on a launch where the handled-referrer preference is not yet set; otherwise it
     * stays null.
     */
    private InstallReferrerClient referrerClient;

    /**
     * Both launchers are registered in onCreate, as AndroidX requires before the activity is
     * started. Their callbacks reload the wallet when the launched screen reports that a refresh
     * is needed.
     */
    private ActivityResultLauncher<Intent> mMakePurchase;
    private ActivityResultLauncher<Intent> mRedemptionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate called");

        // The theme is set before super.onCreate so the no-action-bar style is in place before any
        // view is inflated, letting the toolbar below serve as the action bar.
        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);

        installReferrerPrefStore =
                DormeVik.getInstance().getInstallReferrerStore();

        // The flag is written in onInstallReferrerSetupFinished whatever the response code, so the
        // referrer is read at most once and a failed connection is not retried.
        if (!installReferrerPrefStore.getBoolean(PREF_HANDLED_INSTALL_REFERRER, false)) {
            Log.d(TAG, "connecting to install referrer");
            referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(this);
        }

        setContentView(R.layout.app_bar_wallet);

        Log.d(TAG, "onCreate inflated");

        setFragmentContainerId(R.id.content_wallet);

        DormeVik.getInstance().getAccountStore().addObserver(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_passes);
        setSupportActionBar(toolbar);

        Log.d(TAG, "supportActionBar: " + getSupportActionBar());

        AccountHeaderBuilder headerBuilder = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.color.colorPrimary)
                .withSelectionListEnabled(false)
                .withCloseDrawerOnProfileListClick(true)
                .withSavedInstance(savedInstanceState);
        mHeader = headerBuilder.build();

        DrawerBuilder drawerbuilder = new DrawerBuilder()
            .withActivity(this)
            .withToolbar(toolbar)
            .withAccountHeader(mHeader)
            .inflateMenu(R.menu.activity_wallet_drawer)
            .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                public boolean onItemClick(View view, int position, IDrawerItem item) {
                    // the item might not have an ID if it is a separator for example
                    if (item.getIdentifier() != 0 && view != null) {
                        WalletActivity.this.changeFragments((int) item.getIdentifier());
                    }
                    return false;
                }
            })
            .withSavedInstance(savedInstanceState);

        mDrawer = drawerbuilder.build();

        // Called directly once the header exists, so a profile that is already loaded is shown
        // without waiting for the next account change.
        onAccountChange(DormeVik.getInstance().getAccountStore());

        // When the toolbar shows the back arrow, a tap on it goes through onBackPressed, which
        // closes an open drawer first.
        mDrawer.setOnDrawerNavigationListener(new Drawer.OnDrawerNavigationListener() {
            @Override
            public boolean onNavigationClickListener(View clickedView) {
                WalletActivity.this.onBackPressed();
                return true;
            }
        });

        // set menu descriptions
        View button = toolbar.getChildAt(1);
        // The navigation button is taken as the toolbar's second child and given an accessibility
        // label, as is the header's current-profile view.
        button.setContentDescription("Menu");
        mHeader
                .getView()
                .findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_current)
                .setContentDescription("Close Menu");

        // A purchase that reports RESULT_NEEDS_REFRESH replaces the current fragment with a wallet
        // marked for immediate refresh; any other result leaves the screen as it is.
        mMakePurchase = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == PurchaseActivity.RESULT_NEEDS_REFRESH) {
                        showWalletAndRefresh();
                    }
                }
            });

        // Redemption either asks for a wallet refresh, or, when a deep-linked redemption was
        // cancelled, steps back as if the user had pressed back.
        mRedemptionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RedemptionActivity.RESULT_NEEDS_REFRESH) {
                        showWalletAndRefresh();
                    } else if (result.getResultCode() == RedemptionActivity.RESULT_DEEPLINK_CANCELLED) {
                        WalletActivity.this.onBackPressed();
                    }
                }
            });

        // show the offline alert if there is no connection
        if (!super.isConnected()) {
            onConnectionStateChange(ConnectionListener.Status.LOST_CONNECTION);
        }

        // The callbacks of these observers invalidate the menu or replace fragments, so they rely
        // on the toolbar and fragment container set up above.
        DormeVik.getInstance().getAgencyStore().addAgencyStoreObserver(this);
        DormeVik.getInstance().getPassStore().addObserver(this);

        // show the login screen unless there is a ready account with a phone number
        if (!DormeVik.getInstance().getAccountStore().accountReady() || !DormeVik.getInstance().getAccountStore().getAccount().isPresent() || DormeVik.getInstance().getAccountStore().getAccount().get().getPhoneNumber() == null) {
            showLogout();
        } else {
            // are we missing agency data?
            if (!DormeVik.getInstance().getAgencyStore().hasAgencies()) {
                // we need a visible refresh
                visibleRefresh(savedInstanceState);
            } else {
                // set initial fragment and update account in the background
                setInitialFragment(savedInstanceState);
                // The launch intent is checked here as well; if pass state is not loaded yet,
                // handleDeeplink keeps the intent and onPassStoreChange tries again on the next
                // pass store change.
                handlePossibleDeeplink(getIntent(), false);
                // EmptyCallback is passed because nothing on screen waits for this background
                // refresh.
                update(GetStateResponse.EmptyCallback());
            }
            detectCurrentLocation();
        }

    }

    @Override
    public void onPassStoreChange() {
        // Runs on the UI thread because handling can replace fragments and launch activities. It
        // reads the activity intent again, which still holds a link only if an earlier attempt
        // left it uncleared.
        runOnUiThread(() -> handlePossibleDeeplink(getIntent(), false));
    }

    /**
     * Static entry point for other screens. It stores the pass as the app-wide active pass,
     * numbered 1 of activeTypeTotal, then starts this activity; internalDisplayTicket reads the
     * same activePass field.
     */
    public static void OpenActivityAndDisplayTicket(Context context, Pass activePass, int activeTypeTotal) {

        DormeVik.getInstance().activePass = activePass;
        DormeVik.getInstance().activeTypeTotal = activeTypeTotal;
        DormeVik.getInstance().activePassNum = 1;
        context.startActivity(new Intent(context, WalletActivity.class));

    }

    /**
     * Used after purchase and redemption results. The wallet receives refresh_now=1 in its
     * arguments and replaces whatever fragment is current.
     */
    private void showWalletAndRefresh() {
        WalletFragment f = new WalletFragment();
        Bundle args = new Bundle();
        args.putInt("refresh_now", 1);
        f.setArguments(args);
        replaceFragment(f);
    }

    /**
     * Matches the signature Android requires for a menu item's onClick handler; the item itself is
     * ignored.
     */
    public void showWalletAndRefresh(MenuItem item) {
        showWalletAndRefresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wallet, menu);

        mRefreshButton = menu.findItem(R.id.refresh_button);
        // The refresh action stays hidden until an account is ready. setNonWalletFragment,
        // showLogout and showLogin toggle it later through mRefreshButton.
        if (!DormeVik.getInstance().getAccountStore().accountReady()) {
            mRefreshButton.setVisible(false);
        }

        return true;

    }

    /**
     * Used when agency data is missing. A loading fragment fills the screen until update
     * completes, and only then is the real first fragment chosen and any pending deep link
     * handled. On failure, the loading screen stays and a toast shows the error.
     */
    private void visibleRefresh(final Bundle savedInstanceState) {
        changeFragments(R.id.nav_loading);

        this.update(new Callback<GetStateResponse>() {

            @Override
            public void onResponse(Call<GetStateResponse> call, Response<GetStateResponse> response) {
                setInitialFragment(savedInstanceState);
                WalletActivity.this.handlePossibleDeeplink(WalletActivity.this.getIntent(), false);
            }

            @Override
            public void onFailure(Call<GetStateResponse> call, Throwable t) {
                // A null throwable leaves msg as an empty string; update always passes null here,
                // so the toast's format argument is blank.
                String msg = "";
                if (t != null) {
                    msg = t.getLocalizedMessage();
                }
                Toast.makeText(WalletActivity.this, String.format(Locale.getDefault(),getString(R.string.error_unable_to_refresh_agencies), msg), Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * After recreation, the drawer has restored its selection from the saved state, so that item
     * is reopened. A fresh start, or a negative selection, shows the wallet. An
     * IllegalStateException from the fragment change is logged instead of crashing.
     */
    private void setInitialFragment(Bundle savedInstanceState) {
        // if savedInstanceState != null, then follow the saved drawer item
        try {
            if (savedInstanceState != null && mDrawer.getCurrentSelection() >= 0) {
                changeFragments((int) mDrawer.getCurrentSelection());
            } else {
                replaceFragment(new WalletFragment());
                supportInvalidateOptionsMenu();
            }
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Failure to change fragments: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Fetches user state and passes together through the app singleton, shows any pending
     * agreement, then reports to the caller. On success the caller's callback gets a null call and
     * response, and on failure a null call and throwable, so callers can tell only success from
     * failure.
     */
    private void update(final Callback<GetStateResponse> callback) {
        DormeVik.getInstance().getStateAndPasses(new CallbackPair<GetStateResponse, PassesResponse>() {

            @Override
            public void onResponse(Call<GetStateResponse> call1, Response<GetStateResponse> response1,
                                   Call<PassesResponse> call2, Response<PassesResponse> response2) {

                Log.d(TAG, "onCreate done");

                // A non-null mAgreement left by the fetch is shown as a dialog before the caller's
                // callback runs.
                if (DormeVik.getInstance().mAgreement != null) {
                    //ask user
                    showAgreement(DormeVik.getInstance().mAgreement);
                }

                callback.onResponse(null, null);
            }

            @Override
            public void onFailure(Call<GetStateResponse> call1, Call<PassesResponse> call2, Throwable t) {
                callback.onFailure(null, null);
            }
        });
    }

    /**
     * Shows the agreement summary with a single link. Confirming sends acceptance of the given
     * privacy and terms versions. Cancelling shows the rejection text and sends a refusal for the
     * same versions. Server replies are ignored in both cases.
     */
    public void showAgreement(final UserState.Agreement agreement) {
        // The tag is suffixed with the current time in milliseconds, so each display gets its own
        // tag.
        TokenConfirmDialog tcd = new TokenConfirmDialog("agreement" + (new Date().getTime()), new TokenConfirmDialog.GenericDialogCallback() {
            @Override
            public void onConfirm() {
                DormeVik.getInstance().acceptAgreement(true, agreement.privacy_version, agreement.terms_version, new Callback<UserStateResponse>() {
                    @Override
                    public void onResponse(Call<UserStateResponse> call, Response<UserStateResponse> response) {
                        //nothing to do
                    }

                    @Override
                    public void onFailure(Call<UserStateResponse> call, Throwable t) {
                        //nothing to do
                    }
                });
            }

            @Override
            public void onCancel() {
                //show the rejection message and tell the server
                TokenConfirmDialog tcdRejection = new TokenConfirmDialog("rejection", new TokenConfirmDialog.GenericDialogCallback() {
                    @Override
                    public void onConfirm() {

                    }

                    @Override
                    public void onCancel() {

                    }
                }, getString(R.string.alert_announce_thanks));

                tcdRejection.setHeader(agreement.title, null);
                tcdRejection.setMessage("", null, null, agreement.rejection_html);
                tcdRejection.display(getBaseActivity());

                DormeVik.getInstance().acceptAgreement(false, agreement.privacy_version, agreement.terms_version, new Callback<UserStateResponse>() {

                    @Override
                    public void onResponse(Call<UserStateResponse> call, Response<UserStateResponse> response) {
                    }

                    @Override
                    public void onFailure(Call<UserStateResponse> call, Throwable t) {
                    }
                });
            }

        }, getString(R.string.agree_tos_short), R.layout.alert_announce_either);

        tcd.setHeader(agreement.title, null);
        // Only one link is passed to the dialog, and the privacy policy takes precedence over the
        // terms. For example, if the privacy URL matches the accepted one but the terms URL
        // differs, the terms link is used. When both match, url and linkText stay empty.
        String url = "";
        String linkText = "";

        Account account = DormeVik.getInstance().getAccountStore().getAccount().get();

        String acceptedPrivacyUrl = account.getAcceptedPrivacyUrl();
        String acceptedTermsUrl = account.getAcceptedTermsUrl();

        //if current agreement privacy does not match what user has already accepted
        if(!agreement.privacy_url.equals(acceptedPrivacyUrl)){
            url = agreement.privacy_url;
            linkText = getString(R.string.settings_privacy_policy);
        }
        //else if current agreement terms does not match what user has already accepted
        else if(!agreement.terms_url.equals(acceptedTermsUrl)){
            url = agreement.terms_url;
            linkText = getString(R.string.settings_tos);
        }

        tcd.setMessage("", agreement.summary_html, linkText, url, true);
        tcd.display(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        outState = mDrawer.saveInstanceState(outState);
        //add the values which need to be saved from the accountHeader to the bundle
        outState = mHeader.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onBackPressed() {
        //close the drawer first, otherwise fall back to the default back behavior
        if (mDrawer != null && mDrawer.isDrawerOpen()) {
            mDrawer.closeDrawer();
        } else {
            try {
                // Any exception from the default back handling is logged and swallowed.
                super.onBackPressed();
            } catch (Exception ex) {
                Log.e(TAG, "Could not press back button: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Maps a drawer item id to a screen. History, settings, licenses and loading are pushed as new
     * fragments. Help opens an external page through ACTION_VIEW, and redemption starts
     * RedemptionActivity through its result launcher. Returns true for every id, including unknown
     * ids, which are only logged.
     */
    public boolean changeFragments(int id) {
        // The drawer highlight is put back on the wallet item on every call, whichever screen then
        // opens.
        mDrawer.setSelection(R.id.nav_wallet);
        TokenFragment fragment = null;
        // Selecting the wallet makes no fragment change here.
        if (id == R.id.nav_wallet) {
            return true;
        } else if (id == R.id.nav_history) {
            fragment = new HistoryFragment();
        } else if (id == R.id.nav_help) 
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://support.fareapp.example"));
            startActivity(intent);
            return true;

        } else if (id == R.id.nav_settings) {
            fragment = new SettingsFragment();
        } else if (id == R.id.nav_redemption) {
            Intent intent = new Intent(this, RedemptionActivity.class);
            mRedemptionLauncher.launch(intent);
            return true;
        } else if (id == R.id.license_view) {
            fragment = new LicensesFragment();
        } else if (id == R.id.nav_loading) {
            fragment = new LoadingFragment();
        } else {
            Log.e(TAG, "Unknown fragment " + id);
        }

        Log.d(TAG, "Transitioning to Fragment: " + fragment);

        if (fragment != null) {

            // Every pushed fragment starts with an empty arguments bundle, and the options menu is
            // invalidated so it is rebuilt for the new screen.
            fragment.setArguments(new Bundle());
            pushFragment(fragment);

            supportInvalidateOptionsMenu();

        }

        return true;
    }

    /**
     * Clears the session through the app singleton, then resets the UI to the login screen.
     */
    public void logout() {
        DormeVik.getInstance().logout();
        showLogout();
    }

    /**
     * The observers are removed so the stores no longer call back into a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DormeVik.getInstance().getAccountStore().removeObserver(this);
        DormeVik.getInstance().getAgencyStore().removeAgencyStoreObserver(this);
        DormeVik.getInstance().getPassStore().removeObserver(this);
    }

    /**
     * Rebuilds the header profile from the account store on the main looper, and does nothing
     * while the account is not ready. The phone number becomes the name line. The second line is
     * "name (email)" when both exist, the name alone, or "(email)" alone; for example, name N and
     * email E give "N (E)".
     */
    public void onAccountChange(final AccountStore store) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {

            if (!store.accountReady()) {
                return;
            }

            Account account = store.getAccount().get();
            ProfileDrawerItem profile = new ProfileDrawerItem().withIcon(R.drawable.ic_token_transit_logo_96_white);
            if (account != null) {
                profile.withName(Format.phoneNumberOrInput(account.getPhoneNumber(), getApplicationContext()));
                if (account.getName().isPresent() && account.getEmailAddress().isPresent()) {
                    profile.withEmail(String.format("%1$s (%2$s)", account.getName().get(), account.getEmailAddress().get()));
                } else if (account.getName().isPresent()) {
                    profile.withEmail(account.getName().get());
                } else if (account.getEmailAddress().isPresent()) {
                    profile.withEmail(String.format("(%1$s)", account.getEmailAddress().get()));
                }
            }

            // The first header profile is removed before the new one is set active, so repeated
            // account changes swap the profile instead of adding more.
            mHeader.removeProfile(0);
            mHeader.setActiveProfile(profile);
        });

    }

    /**
     * For a non-wallet screen, it hides the refresh action and turns the toolbar icon into a back
     * arrow; passing false restores both.
     */
    public void setNonWalletFragment(boolean nonWallet) {
        if (mRefreshButton != null) {
            mRefreshButton.setVisible(!nonWallet);
        }
        displayHomeAsUp(nonWallet);
    }

    /**
     * Clears the drawer selection and the back stack, locks the drawer closed and hides refresh
     * before putting LoginFragment in place. Because the back stack is emptied first, back from
     * login has no earlier entries to return to.
     */
    public void showLogout() {
        mDrawer.setSelection(0L);
        removeBackStack();
        allowDrawerOpen(false);
        if (mRefreshButton != null) {
            mRefreshButton.setVisible(false);
        }
        replaceFragment(new LoginFragment());
    }

    /**
     * The reverse of showLogout: it shows refresh, unlocks the drawer, clears the back stack, and
     * handles any pending deep link with fromUser set to true before showing the wallet.
     */
    public void showLogin() {
        if (mRefreshButton != null) {
            mRefreshButton.setVisible(true);
        }
        allowDrawerOpen(true);
        removeBackStack();
        handlePossibleDeeplink(getIntent(), true);
        replaceFragment(new WalletFragment());
        supportInvalidateOptionsMenu();
        detectCurrentLocation();
    }

    /**
     * Popping to the oldest entry with POP_BACK_STACK_INCLUSIVE removes every entry at once.
     * executePendingTransactions applies this immediately, so a following replaceFragment starts
     * on an empty stack. Any exception is logged as a warning.
     */
    public void removeBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            try {
                getSupportFragmentManager().popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.executePendingTransactions();
            } catch (Exception ex) {
                Log.w(TAG, "crashed at popping back stack: " + ex.getLocalizedMessage());
            }
        }
    }

    //called to either change:
    //between drawer (with hamburger) and back (arrow with no drawer)
    //or close the drawer

    private void updateDrawerConfiguration() {
        // There are three outcomes. When displaying home as up, it shows a back arrow with the
        // drawer closed. Otherwise, if the drawer is not allowed, there is no icon and the drawer
        // is locked closed so it cannot be swiped open. If it is allowed, the hamburger shows and
        // the lock mode is the default. The back-arrow branch does not touch the lock mode, so the
        // last non-up setting still applies.
        if (mDisplayHomeAsUp) {
            Log.d(TAG, "Configuring drawer as back button");
            mDrawer.closeDrawer();
            mDrawer.getActionBarDrawerToggle().setHomeAsUpIndicator(R.drawable.ic_ab_back_material);
            mDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
        } else {
            // Clears the back arrow that the other branch may have set.
            mDrawer.getActionBarDrawerToggle().setHomeAsUpIndicator(0);
            if (!isDrawerAllowedOpen()) {
                Log.d(TAG, "Configuring drawer as gone");
                mDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
                mDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                toolbar.setNavigationIcon(null);
            } else {
                Log.d(TAG, "Configuring drawer as present");
                mDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
                mDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
                toolbar.setNavigationIcon(R.drawable.ic_hamburger);
            }
        }
    }

    /**
     * Both setters store their flag and reapply the whole drawer configuration, so the two flags
     * can be changed in either order.
     */
    public void allowDrawerOpen(boolean allowed) {
        mAllowDrawerOpen = allowed;
        updateDrawerConfiguration();
    }

    public boolean isDrawerAllowedOpen() {
        return mAllowDrawerOpen;
    }

    public void displayHomeAsUp(boolean displayUp) {
        mDisplayHomeAsUp = displayUp;
        updateDrawerConfiguration();
    }

    /**
     * Toggles the offline banner. onCreate also calls this directly when starting without a
     * connection, so the banner shows before any change is reported. Other states leave the banner
     * as it is.
     */
    public void onConnectionStateChange(ConnectionListener.Status state) {
        switch (state) {
            case LOST_CONNECTION:
                findViewById(R.id.wallet_wifi_alert).setVisibility(View.VISIBLE);
                break;
            case GAINED_CONNECTION:
                findViewById(R.id.wallet_wifi_alert).setVisibility(View.GONE);
                break;
            default:
                // do nothing
                break;
        }
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * The menu is invalidated so onCreateOptionsMenu runs again for the new agency.
     */
    @Override
    public void onCurrentAgencyChange() {
        supportInvalidateOptionsMenu();
    }


    /**
     * Stores the pass and its position among passes of its type in the app-wide fields, then opens
     * the validation screen from them.
     */
    public void displayTicket(Pass pass, int activePassNum, int activePassTotal) {
        DormeVik.getInstance().activePass = pass;
        DormeVik.getInstance().activePassNum = activePassNum;
        DormeVik.getInstance().activeTypeTotal = activePassTotal;
        internalDisplayTicket();
    }

    private void internalDisplayTicket() {
        Date now = new Date();
        Pass pass = DormeVik.getInstance().activePass;
        // Only a pass with a ticket valid at this moment, or one still in its grace period, opens
        // ValidationFragment; any other pass is only logged.
        if (pass.hasValidTicket(now) || pass.isInGrace(now)) {
            pushFragment(new ValidationFragment());
        } else {
            Log.e(TAG, "trying to display a non-existent ticket");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Before accounts and agencies are ready, the link is stored as the activity intent. The
        // later getIntent-based handling in visibleRefresh, showLogin or onPassStoreChange then
        // picks it up.
        if (isReady()) {
            handlePossibleDeeplink(intent, false);
        } else {
            setIntent(intent);
        }
    }

    /**
     * Requires a ready account and loaded agency data, which handleDeeplink needs to find the
     * agency and record the fare.
     */
    private boolean isReady() {
        return DormeVik.getInstance().getAccountStore().accountReady() &&
                DormeVik.getInstance().getAgencyStore().hasAgencies();
    }

    private static String BUNDLE_KEY_PASS = "com.dormevik.pass_id";

    /**
     * Forwards the whole link to RedemptionActivity; its result arrives in the callback of
     * mRedemptionLauncher.
     */
    private void handleRedemptionLink(Uri uri) {
        Intent intent = new Intent(this, RedemptionActivity.class);
        intent.setData(uri);
        mRedemptionLauncher.launch(intent);

        clearIntent(); // we used up the current intent
    }

    // handles app links whose path starts with /app;
    // fromUser is set when the link is handled right after logging in
    private void handlePossibleDeeplink(Intent intent, boolean fromUser)
    {
        // The checks run in order, and the first one that fails rules the link out. A link needs a
        // VIEW action, a URI with host and path, one of the two accepted hosts (with or without
        // www), and a path starting with /app. For example, a VIEW intent with path /app/redeem
        // passes, while a MAIN intent or the path /help is cleared.
        Uri uri;

        String action = intent.getAction();
        uri = intent.getData();
        boolean hasDeepLink = true;

        if (action == null)
            hasDeepLink = false;
        else if (!action.equals(Intent.ACTION_VIEW))
            hasDeepLink = false;
        else if (uri == null)
            hasDeepLink = false;
        else if (uri.getHost() == null || uri.getPath() == null)
            hasDeepLink = false;
        else if (!uri.getHost().equals("fareapp.example") && !uri.getHost().equals("www.fareapp.example"))
            hasDeepLink = false;
        else if (!uri.getPath().startsWith("/app"))
            hasDeepLink = false;

        // Anything that is not an app link is cleared, so the same intent is not examined again on
        // a later retry.
        if (!hasDeepLink) {
            clearIntent();
            return;
        }

        if (uri.getPath().equals("/app/redeem")) {
            handleRedemptionLink(uri);
            return;
        }

        // Paths that start with /app but are neither /app nor /app/redeem, such as /apps, are
        // logged and ignored.
        if (!uri.getPath().equals("/app")) {
            Log.e(TAG,"Unexpected type of app link: " + uri);
            return;
        }

        handleDeeplink(uri, fromUser);
    }

    /**
     * Reads the agency from "a" and the fare from "fare_id", makes that agency current and
     * remembers the fare. It then opens the purchase flow unless a pass for that agency and fare
     * is already active or activatable, in which case the wallet is shown. Finally, the link and
     * its utm parameters are reported through logDeeplink.
     */
    private void handleDeeplink(Uri uri, boolean fromUser) {
        Log.d(TAG, "Handing deeplink");

        String agencyId = uri.getQueryParameter("a");
        String fareId = uri.getQueryParameter("fare_id");

        if (agencyId == null || agencyId.equals("")) {
            Log.d(TAG, "Deeplink did not specify an agency, nothing to do.");
            clearIntent();
            return;
        }

        // agency id "actransitabqride" is treated as "actransit"
        if (agencyId.equals("actransitabqride")) {
            agencyId = "actransit";
        }

        final AgencyStore agencyStore = DormeVik.getInstance().getAgencyStore();
        final Agency deeplinkAgency = agencyStore.getAgencyByGtfsId(agencyId);

        if (deeplinkAgency == null) {
            Log.w(TAG, "Deeplink agency " + agencyId + " not found");
            clearIntent();
            return;
        }

        // The current agency and last fare are stored before the pass check, so they remain set
        // even when the method returns early to wait for pass state.
        agencyStore.setCurrentAgency(deeplinkAgency.getID());
        DormeVik.getInstance().getAccountStore().setLastFareID(fareId, deeplinkAgency.getID());

        PassStateSnapshot passesSnapshot = DormeVik.getInstance().getPassStore().getPassStateSnapshot();

        boolean hasUsablePass = false;
        // An empty passes state is treated as not yet loaded. The intent is left in place, so the
        // next pass store change runs this handling again.
        if (passesSnapshot.getPassesState().equals("")) {
            Log.d(TAG, "no passes state in deeplink handling, waiting for refresh");
            return;
        } else if (passesSnapshot.findActiveOrActivatablePass(agencyId, fareId) != null) {
            hasUsablePass = true;
        }

        if (!hasUsablePass) {
            enterPurchaseFlow(passesSnapshot);
        } else {
            Log.d(TAG, "Requested pass already active/activatable");
            replaceFragment(new WalletFragment());
            supportInvalidateOptionsMenu();
        }

        String utmMedium = uri.getQueryParameter("utm_medium");
        String utmSource = uri.getQueryParameter("utm_source");
        String utmCampaign = uri.getQueryParameter("utm_campaign");

        // The link itself carries the agency, fare and hint; no install referrer is known here.
        DormeVik.getInstance().logDeeplink(uri.toString(), utmSource, utmMedium, utmCampaign,
                uri.getQueryParameter("utm_term"), uri.getQueryParameter("utm_content"), fromUser, null);

        // The intent is cleared only after full handling, so later onPassStoreChange calls do not
        // repeat the purchase launch.
        clearIntent();
    }

    /**
     * A MAIN intent fails the first deep-link check, so later calls to handlePossibleDeeplink with
     * getIntent() do nothing.
     */
    private void clearIntent() {
        // replace the current intent with a blank one
        setIntent(new Intent(this, WalletActivity.class).setAction(Intent.ACTION_MAIN));
    }

    /**
     * PurchaseActivity receives the current passes state; its result comes back through
     * mMakePurchase, which reloads the wallet on RESULT_NEEDS_REFRESH.
     */
    private void enterPurchaseFlow(PassStateSnapshot passesSnapshot) {
        mMakePurchase.launch(PurchaseActivity.createIntent(this, passesSnapshot.getPassesState()));
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {

    }

    /**
     * The handled flag is written first; a non-OK code then only ends the connection. On OK, the
     * referrer string is parsed as a query, and its referrer parameter becomes a path on the app's
     * host. The result goes through onNewIntent as a VIEW intent, so it is handled now if the
     * stores are ready, or kept until they load.
     */
    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        Log.d(TAG, "install referrer setup finished");

        installReferrerPrefStore.edit().putBoolean(PREF_HANDLED_INSTALL_REFERRER, true).apply();

        if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
            Log.e(TAG, "failure starting install referrer connection: " + responseCode);
            referrerClient.endConnection();
            return;
        }

        try {
            ReferrerDetails details = referrerClient.getInstallReferrer();
            String referrerUrl = details.getInstallReferrer();

            Log.d(TAG, "install referrer URL: " + referrerUrl);

            // The referrer string is a query string, e.g.
            // utm_medium=organic&utm_source=google-play&referrer=%2Fapp%3Fa%3Drtd%26fare_id%3Dday
            // so we parse it and use its "referrer" parameter as the relative deeplink path

            if (referrerUrl != null && !referrerUrl.isEmpty()) {
                // Prefixing "?" lets Uri parse the bare query string. For example,
                // a=1&referrer=%2Fapp%3Fa%3Dx yields referrer /app?a=x after decoding, which is
                // then appended to the app's host to form the deep link.
                Uri referrerUri = Uri.parse("?" + referrerUrl);
                String relativeUrl = referrerUri.getQueryParameter("referrer");
                if (relativeUrl != null && !relativeUrl.isEmpty()) {
                    Uri deeplinkUri = Uri.parse("https://fareapp.example" + relativeUrl);

                    Log.d(TAG, "intent uri from install referrer: " + deeplinkUri.toString());

                    Intent intent = new Intent(this, WalletActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .setData(deeplinkUri);

                    onNewIntent(intent);
                }
            }

            // disconnect after reading the install referrer
            referrerClient.endConnection();
        } catch (RemoteException ex) {
            // On a RemoteException the connection is still ended, and no deep link is produced.
            Log.e(TAG, "error getting install referrer details", ex);
            referrerClient.endConnection();
        }
    }
}
