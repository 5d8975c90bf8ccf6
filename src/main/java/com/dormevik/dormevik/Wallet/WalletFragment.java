/*
 * Shows the user's passes in a swipe-to-refresh list, refreshes them from the server, and runs the
 * activation flow for a tapped pass. Pass data moves from the app-wide pass store into a snapshot
 * field, which the list adapter, the purchase launcher and the activation callbacks all read.
 * Store and notification observers are registered in onStart and removed in onStop, and store
 * changes are moved onto the UI thread before the list is updated. Tapping an inactive pass runs a
 * hardware check, an activatability check, an optional server re-fetch of the end time, a
 * confirmation dialog, and then the activate call. Tapping an active pass either shows its ticket
 * again or re-runs activation, and failures and incoming announcements appear as token dialogs.
 */
package com.dormevik.dormevik.Wallet;

import static android.content.ContentValues.TAG;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;
import com.dormevik.dormevik.AgencyFarestructure.Agency;
import com.dormevik.dormevik.AgencyFarestructure.TicketSettings;
import com.dormevik.dormevik.Notifications.NotificationStore;
import com.dormevik.dormevik.PassTicket.PassOrPassGroup;
import com.dormevik.dormevik.PassTicket.PassStateSnapshot;
import com.dormevik.dormevik.PassTicket.PassStore;
import com.dormevik.dormevik.PurchasePass.PurchaseActivity;
import com.dormevik.dormevik.R;
import com.dormevik.dormevik.DormeVik;
import com.dormevik.dormevik.DormeVikServer.APIErrorException;
import com.dormevik.dormevik.DormeVikServer.AnnouncementResponse;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.ActivatePassResponse;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Fare;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.FareOptionValue;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Pass;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassBook;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassStatus;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassesResponse;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawPass;
import com.dormevik.dormevik.DormeVikServer.GetStateResponse;
import com.dormevik.dormevik.Utils.CallbackPair;
import com.dormevik.dormevik.Utils.ErrorUtils;
import com.dormevik.dormevik.Utils.TimeFormat;
import com.dormevik.dormevik.Utils.TokenConfirmDialog;
import com.dormevik.dormevik.Utils.TokenFragment;
import com.dormevik.dormevik.WalletActivity;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WalletFragment extends TokenFragment implements PassStore.Observer, NotificationStore.Observer {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private WalletAdapter mAdapter;
    /**
     * Latest copy taken from the pass store by notifyDataSetChanged. enterPurchaseFlow and
     * confirmUsePass read its passes state, and the activation callbacks look up active passes in
     * it, so it must be filled before any of those run. The call to onPassStoreChange in
     * onCreateView does this.
     */
    private PassStateSnapshot mPassStateSnapshot;
    /**
     * Set in onCreateView by casting the host activity. Most methods below use it without a null
     * check, so they rely on the view having been created first.
     */
    private WalletActivity walletActivity;
    private ListView mPassListView;
    /**
     * Registered in onCreate because activity-result launchers must be registered before the
     * fragment reaches the started state.
     */
    private ActivityResultLauncher<Intent> mMakePurchase;
    /**
     * Kept from onCreateView so the activation dialog layout can be inflated later, outside any
     * view-creation call.
     */
    private LayoutInflater mInflater;

    @Override
    public String getTitle() {
        return getString(R.string.fragment_wallet);
    }

    public WalletFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMakePurchase = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only the purchase screen's needs-refresh code triggers a server refresh. Any
                    // other result, including a cancelled purchase, leaves the list as it is.
                    if (result.getResultCode() == PurchaseActivity.RESULT_NEEDS_REFRESH) {
                        refreshPasses();
                    }
                }
            });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // WalletActivity.
        walletActivity = (WalletActivity) getActivity();
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.wallet_swipe_refresh_layout);
        mPassListView = view.findViewById(R.id.list_wallet);
        mSwipeRefreshLayout.setOnRefreshListener(() -> refreshPasses());
        // The adapter has to exist before onPassStoreChange runs, so that loading the snapshot
        // also notifies it. Because onCreateView runs on the main thread, runOnUiThread runs that
        // update immediately rather than queueing it.
        initPassList();
        onPassStoreChange();

        Button buyPasses = view.findViewById(R.id.buy_passes);
        buyPasses.setOnClickListener((v) -> enterPurchaseFlow());

        return view;
    }

    @Override
    public void onResume() {
        ((WalletActivity)requireActivity()).setNonWalletFragment(false);
        super.onResume();
    }

    public void enterPurchaseFlow() {
        // An empty passes-state string blocks the purchase and shows a waiting toast instead. Any
        // other value is handed to the purchase screen inside the intent.
        String passesState = mPassStateSnapshot.getPassesState();
        if (passesState.equals("")) {
            Toast.makeText(walletActivity, getString(R.string.waiting_for_state), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = PurchaseActivity.createIntent(getActivity(), passesState);
        mMakePurchase.launch(intent);
    }


    public void refreshPasses() {
        // The spinner is switched on first, so manual and programmatic refreshes look the same.
        // Every exit path below switches it off again. When there is no connection, nothing is
        // requested and a toast is shown instead.
        mSwipeRefreshLayout.setRefreshing(true);
        if(!walletActivity.mConnectionListener.isConnected()){
            String errorText = getString(R.string.error_poor_connectivity);
            mSwipeRefreshLayout.post(() ->mSwipeRefreshLayout.setRefreshing(false));
            Toast.makeText(DormeVik.getContext(), errorText, Toast.LENGTH_LONG).show();
            return;
        }
        // Fetches the state and the passes in one paired call. Success only stops the spinner; the
        // list changes reach this fragment only through onPassStoreChange.
        DormeVik.getInstance().getStateAndPasses(new CallbackPair<GetStateResponse, PassesResponse>() {
            @Override
            public void onResponse(Call<GetStateResponse> callState, Response<GetStateResponse> responseState, Call<PassesResponse> callPasses, Response<PassesResponse> responsePasses) {
                // Posted to the layout so the spinner is changed on the view's own thread,
                // whatever thread delivers the callback.
                mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(false));
            }

            @Override
            public void onFailure(Call<GetStateResponse> callState, Call<PassesResponse> callPasses, Throwable t) {
                mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(false));
                // The spinner is hidden first in every case. The isAdded check matters only for
                // the toast, because getString needs an attached fragment.
                if (!isAdded()) return;

                String errorText = getString(R.string.get_passes_failure);
                // Error text choice: a network error gets the generic network detail, an API error
                // gets the server's message, and anything else gets the plain failure string.
                if (ErrorUtils.isNetworkError(t)) {
                    String details = getString(R.string.error_detail_network);
                    errorText = getString(R.string.get_passes_failure_format, details);
                } else if (t instanceof APIErrorException) {
                    errorText = getString(R.string.get_passes_failure_format, ((APIErrorException) t).message);
                }

                Toast.makeText(DormeVik.getContext(), errorText, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void notifyDataSetChanged() {
        // Re-reads the snapshot from the store on every call instead of changing it in place. The
        // adapter can still be null here before initPassList has run.
        mPassStateSnapshot = DormeVik.getInstance().getPassStore().getPassStateSnapshot();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Observers are attached only while the fragment is started, so changes and announcements
        // that arrive while it is stopped are not delivered here. The notifyDataSetChanged call
        // that follows catches up on any pass changes missed while stopped.
        DormeVik.getInstance().getPassStore().addObserver(this);
        DormeVik.getInstance().getNotificationStore().addObserver(this);
        notifyDataSetChanged();
        // A one-shot "refresh_now" argument: a positive value starts a refresh and is then reset
        // to 0 in the arguments bundle, so later onStart calls on the same fragment do not refresh
        // again.
        if (getArguments() != null) {
            if (getArguments().containsKey("refresh_now")) {
                if (getArguments().getInt("refresh_now") > 0) {
                    mSwipeRefreshLayout.post(()-> {
                        mSwipeRefreshLayout.setRefreshing(true);
                    });
                    refreshPasses();
                    getArguments().putInt("refresh_now", 0);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        DormeVik.getInstance().getPassStore().removeObserver(this);
        DormeVik.getInstance().getNotificationStore().removeObserver(this);
    }

    private void initPassList() {
        // The adapter reads passes and agencies straight from the app-wide stores. It gets this
        // fragment and the activity for building its rows.
        mAdapter = new WalletAdapter(this, walletActivity,
                DormeVik.getInstance().getPassStore(),
                DormeVik.getInstance().getAgencyStore());
        mPassListView.setAdapter(mAdapter);

        mPassListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                final WalletAdapter adapter = (WalletAdapter)parent.getAdapter();
                // Inactive rows hold a pass group, and clicking activates whichever inactive pass
                // the group returns. Active rows hold a single Pass. Header clicks are ignored,
                // and unknown row types are only logged.
                switch(adapter.getItemViewType(position)) {
                    case WalletAdapter.TYPE_INACTIVE: {
                        PassOrPassGroup passGroup = (PassOrPassGroup) adapter.getItem(position);
                        inactivePassAction(passGroup.getSomeInactivePass());
                        break;
                    }
                    case WalletAdapter.TYPE_ACTIVE:
                        Pass active = (Pass)adapter.getItem(position);
                        activePassAction(active);
                        break;
                    case WalletAdapter.TYPE_HEADER:
                        break;
                    default:
                        Log.w(TAG, "ListView onItemClick error: Not a type: "+adapter.getItemViewType(position));
                }
            }
        });

    }

    /**
     * An active pass is handled only after the activity's hardware check for its ticket
     * configuration is confirmed. Cancelling that check does nothing.
     */
    private void activePassAction(final Pass active) {
        Log.e(TAG, "Active pass selected = "+active.toString());
        TicketSettings.Configuration ticketConfig = active.getTicketConfiguration();
        walletActivity.requireHardware(TAG, ticketConfig, new TokenConfirmDialog.GenericDialogCallback() {
            @Override
            public void onConfirm() {
                Date nowTime = new Date();
                if (active.hasValidTicket(nowTime) ||
                    active.isInGrace(nowTime)) {
                    // pass has already been activated before
                    Pair<Integer, Integer> passNumbers = mPassStateSnapshot.getPassNumbers(active);
                    // The pair from the snapshot gives this pass's position and total, which the
                    // ticket screen shows.
                    walletActivity.displayTicket(active, passNumbers.first, passNumbers.second);
                } else {
                    // go through normal activation flow
                    confirmUsePass(active, null, null);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Sets the title, date and time rows of the activation dialog, with the date and time
     * formatted from the given expiration date rather than from the pass. A pass book with more
     * than one unactivated pass left shows an "activation N of M" title. For example, a fare of 10
     * passes with 4 left gives N = 10 - 4 + 1 = 7, so "7 of 10". With exactly one pass left, or no
     * pass book, the generic expires title is used.
     */
    private void displayExpirationInformation(TextView titleView,
                                              TextView timeView,
                                              TextView dateView,
                                              Pass pass,
                                              Date expiresOnTimestamp,
                                              TimeZone passTimeZone) {
        final PassBook multiPass = pass.getPassBook();
        if (multiPass != null && multiPass.getUnactivatedRemainingCount() > 1) {
            int fareCount = multiPass.getFare().getPassesCount();
            int activationNumber = fareCount - multiPass.getUnactivatedRemainingCount() + 1;
            titleView.setText(String.format(Locale.getDefault(), getString(R.string.alert_activation_multipass), activationNumber, fareCount));
        } else {
            titleView.setText(R.string.alert_activation_expires);
        }
        dateView.setText(TimeFormat.formatDate(expiresOnTimestamp));
        timeView.setText(TimeFormat.formatTime(expiresOnTimestamp, getContext()));
    }

    private void initializeConfirmationDialog(final View alertView, final AlertDialog dialogInstance, final Pass pass, Agency agency) {
        final Button normal_button = alertView.findViewById(R.id.alert_activation_normal_action);
        TextView fine_print = alertView.findViewById(R.id.alert_activation_fine_print);
        // The fine print is always visible, but its text is replaced only for agencies with
        // default ticket settings. Non-empty validation instructions win; otherwise the
        // follow-instructions text is used when BLE v1 or NFC v2 is configured. In any other case
        // the layout's own text stays.
        fine_print.setVisibility(View.VISIBLE);
        if (agency.hasDefaultTicketSettings()) {
            TicketSettings.Configuration ticketConfig = pass.getTicketConfiguration();
            if (ticketConfig.validation != null &&
                ticketConfig.validation.instructions != null &&
                !ticketConfig.validation.instructions.equals("")) {
                fine_print.setText(ticketConfig.validation.instructions);
            } else if (ticketConfig.isBleV1Configured() || ticketConfig.isNfcV2Configured()) {
                fine_print.setText(R.string.follow_instructions);
            }
        }
        normal_button.setText(R.string.alert_activation_confirm);
        normal_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts activation with this view and dialog, then swaps the fine print for
                // loading indicators. The dialog stays open until confirmUsePass dismisses it on
                // success or on an out-of-sync error; other errors leave it open.
                confirmUsePass(pass, alertView, dialogInstance);
                alertView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
                alertView.findViewById(R.id.loading_indicator_fine_print).setVisibility(View.VISIBLE);
                fine_print.setVisibility(View.GONE);
            }
        });
    }

    private void showPassInformationInDialog(Agency agency, Pass inactive, final View alertView) {
        ((ImageView) alertView.findViewById(R.id.cancel_basic)).setImageResource(R.drawable.ic_cancel_circle);
        // The pass's own logo URL comes first and the agency's logo is the fallback. When both are
        // null, no image is loaded.
        ImageView logoView = alertView.findViewById(R.id.alert_activation_logo);
        String logoURL = inactive.getLogoUrl();
        if (logoURL == null && agency != null) {
            logoURL = agency.getLogoURL().get();
        }
        if (logoURL != null) {
            Picasso.with(DormeVik.getInstance())
                    .load(logoURL)
                    .fit()
                    .into(logoView);
        }
        logoView.setContentDescription(getString(R.string.content_description_agency_logo));

        TextView fare = alertView.findViewById(R.id.alert_activation_fare);
        // A fare without the fare or rider option shows an empty label rather than hiding the row.
        FareOptionValue fareOption = inactive.getFare().getOption(Fare.OPTION_FARE);
        fare.setText(fareOption == null ? "" : fareOption.getName());

        TextView rider = alertView.findViewById(R.id.alert_activation_rider);
        FareOptionValue riderDescription = inactive.getFare().getOption(Fare.OPTION_RIDER);
        rider.setText(riderDescription == null ? "" : riderDescription.getName());

        TextView alert_text = alertView.findViewById(R.id.alert_activation_alert_text);
        String fareAlertText = inactive.getFare().getAlertText();
        // The fare's alert line is hidden when its text is null or empty.
        if (fareAlertText == null || fareAlertText.equals("")) {
            alert_text.setVisibility(View.GONE);
        } else {
            alert_text.setText(fareAlertText);
            alert_text.setVisibility(View.VISIBLE);
        }
    }

    private void inactivePassAction(final Pass inactive) {
        Log.d(TAG, "Inactive pass selected = "+inactive.toString());
        TicketSettings.Configuration ticketConfig = inactive.getTicketConfiguration();
        walletActivity.requireHardware(TAG, ticketConfig, new TokenConfirmDialog.GenericDialogCallback() {
            @Override
            public void onConfirm() {
                inactivePassConfirm(inactive);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void inactivePassConfirm(Pass inactive) {
        Date now = new Date();
        // A pass that cannot be activated now only gets an error dialog. If a next valid start
        // exists, the message gives that time and date; otherwise the message says it is too late.
        if (!inactive.isActivatable(now)) {
            String detailedError = getString(R.string.fixed_time_pass_cannot_be_active_late);
            Date start = inactive.getNextValidTimeRangeStart(now);
            if (start != null) {
                String date = TimeFormat.formatDate(start);
                String time = TimeFormat.formatTime(start, getContext());
                String format = getString(R.string.fixed_time_pass_cannot_be_active_early);
                detailedError = String.format(Locale.getDefault(), format, time, date);
            }
            TokenConfirmDialog dialog = new TokenConfirmDialog(inactive.getPassId(), new TokenConfirmDialog.GenericDialogCallback() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {
                }
            }, getString(R.string.alert_announce_simple_confirm));
            dialog.setHeader("\ud83d\uddd2", "#FF0000");
            dialog.setMessage(detailedError, null, null, detailedError);
            dialog.display(walletActivity);
            return;
        }

        // Decides whether the stored end time may be stale. If more than a tenth of the
        // start-to-end range has passed, or more than ten minutes (600000 ms) since the start, the
        // pass is fetched again. Example: for a 60-minute pass 5 minutes in, 10*5 = 50 is less
        // than 60 and 5 is less than 10, so the local end time is used. At 7 minutes, 70 is more
        // than 60, so the pass is re-fetched. Before the start time, the offset is negative and
        // neither condition holds.
        long range = inactive.getEndTimestamp().getTime() - inactive.getStartTimestamp().getTime();
        long nowOffset = now.getTime() - inactive.getStartTimestamp().getTime();
        if (10 * nowOffset > range || nowOffset > 10 * 60 * 1000) {
            DormeVik.getInstance().getPass(inactive.getPassId(), new Callback<RawPass>() {
                @Override
                public void onResponse(Call<RawPass> call, Response<RawPass> response) {
                    if (!isAdded()) return;

                    // Only the end timestamp is taken from the fetched pass. The dialog still
                    // shows everything else from the local pass.
                    RawPass updatedPassInfo = response.body();
                    Date newEndTimestamp = updatedPassInfo.getEndTimestamp();
                    inactivePassContinueConfirm(inactive, newEndTimestamp);
                }

                @Override
                public void onFailure(Call<RawPass> call, Throwable t) {
                    if (!isAdded()) return;

                    // When the fetch fails, no confirmation dialog is shown, only an unknown-error
                    // dialog.
                    showActivationError(inactive.getPassId(), getString(R.string.error_unknown));
                }
            });
            return;
        }

        inactivePassContinueConfirm(inactive, inactive.getEndTimestamp());
    }

    private void inactivePassContinueConfirm(Pass inactive, Date updatedEndTime) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(walletActivity);
        final View alertView = mInflater.inflate(R.layout.alert_activation, null, false);

        // Without a matching agency, the dialog cannot show a logo fallback or fine print. The tap
        // is dropped after logging, and the user sees nothing.
        Agency agency = DormeVik.getInstance().getAgencyStore().getAgencyByGtfsId(inactive.getAgencyId());
        if (agency == null) {
            Log.e(TAG, "trying to activate a pass without knowing its agency");
            return;
        }

        showPassInformationInDialog(agency, inactive, alertView);

        TextView titleView = alertView.findViewById(R.id.alert_activation_expiration_title);
        TextView dateView = alertView.findViewById(R.id.alert_activation_date);
        TextView timeView = alertView.findViewById(R.id.alert_activation_time);
        displayExpirationInformation(titleView,
                                     timeView,
                                     dateView,
                                     inactive,
                                     updatedEndTime,
                                     agency.getTimeZone());

        alertDialogBuilder.setView(alertView);

        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Log.d(TAG, "Canceled");
            }
        });

        // Back, an outside touch, and both cancel buttons all end in cancel(), which only logs and
        // sends no request.
        alertDialogBuilder.setCancelable(true);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Called after create() because the confirm button needs the built dialog so a successful
        // activation can dismiss it.
        initializeConfirmationDialog(alertView, alertDialog, inactive, agency);

        final View.OnClickListener onCancel = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        };
        alertView.findViewById(R.id.cancel_basic).setOnClickListener(onCancel);
        alertView.findViewById(R.id.alert_activation_cancel).setOnClickListener(onCancel);

        alertDialog.show();
    }

    private void confirmUsePass(final Pass inactive, final View alertView, final AlertDialog alertDialog) {
        Log.e(TAG, "Confirm using pass"+inactive.toString());
        // Each attempt gets a fresh random request id. The snapshot's current passes state is sent
        // along with it.
        UUID requestId = UUID.randomUUID();
        DormeVik.getInstance().activatePass(
                inactive,
                requestId,
                mPassStateSnapshot.getPassesState(),
                new Callback<ActivatePassResponse>() {
            @Override
            public void onResponse(Call<ActivatePassResponse> call, Response<ActivatePassResponse> response) {
                if (!isAdded()) return;

                Log.d(TAG, "Display newly active pass = " + response.body().getActivatedPassId());

                // The activated pass is looked up in the current snapshot by the id the server
                // returned, so the snapshot must already contain it when this callback runs. If it
                // does not, an unknown activation error is shown.
                Pass active = mPassStateSnapshot.getActive(response.body().getActivatedPassId());
                if (active == null) {
                    String errorText = getString(R.string.activation_error_unknown);
                    showActivationError(inactive.getPassId(), getString(R.string.activate_pass_failure_format, errorText));
                } else if (active.getStatus() != PassStatus.ACTIVE) {
                    String details = null;
                    // Maps each non-active status to its message, with unactivated and
                    // stale-ticket sharing the unknown text. Any other status throws, so every new
                    // PassStatus value needs its own case here.
                    switch(active.getStatus()) {
                        case INVALID: {
                            details = getString(R.string.activation_error_invalid);
                            break;
                        }
                        case ACTIVE_ON_ANOTHER_DEVICE: {
                            details = getString(R.string.activation_error_another_device);
                            break;
                        }
                        case EXPIRED: {
                            details = getString(R.string.activation_error_expired);
                            break;
                        }
                        case REFUNDED: {
                            details = getString(R.string.activation_error_refunded);
                            break;
                        }
                        case FARE_CAPPED: {
                            details = getString(R.string.activation_error_fare_capped);
                            break;
                        }
                        case UNACTIVATED:
                        case STALE_TICKET: {
                            details = getString(R.string.activation_error_unknown);
                            break;
                        }
                        default: throw new IllegalStateException("missing case? "+active.getStatus());
                    }
                    String errorText = getString(R.string.activate_pass_failure_format, details);
                    showActivationError(active.getPassId(), errorText);
                } else {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    // Shows the new ticket as number 1 of the count of equivalent active passes in
                    // the snapshot. Only this success path and the out-of-sync path close the
                    // confirmation dialog.
                    List<Pass> fungiblePasses = mPassStateSnapshot.findEquivalentActivePasses(active);
                    int activePassTotal = fungiblePasses.size();

                    walletActivity.displayTicket(active, 1, activePassTotal);
                }
            }

            @Override
            public void onFailure(Call<ActivatePassResponse> call, Throwable t) {
                if (!isAdded()) return;

                Log.e(TAG, "Could not display pass: " + inactive.getPassId());
                // For the account_state_out_of_sync code, the dialog is closed and refreshPasses
                // reloads the passes state, so the next attempt sends a newer value.
                if (t instanceof APIErrorException && ((APIErrorException) t).code.equals("account_state_out_of_sync")) {
                    String errorText = getString(R.string.error_passes_state_refreshing);
                    showActivationError(inactive.getPassId(), getString(R.string.activate_pass_failure_format, errorText));
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }

                    // reload the passes state
                    refreshPasses();
                    return;
                }
                String errorText = getString(R.string.activate_pass_failure);
                // Same text scheme as refreshPasses: network detail, then the server message, then
                // the plain failure string.
                if (ErrorUtils.isNetworkError(t)) {
                    String details = getString(R.string.error_detail_network);
                    errorText = getString(R.string.activate_pass_failure_format, details);
                } else if (t instanceof APIErrorException) {
                    errorText = getString(R.string.activate_pass_failure_format, ((APIErrorException) t).message);
                }
                showActivationError(inactive.getPassId(), errorText);
                Log.e("activatePass", "error " + t + " " + t.getMessage());
            }
        });
    }

    public void showActivationError(String passId, String errorMessage) {
        // Shared error dialog keyed by the given id. Both of its buttons only close it.
        TokenConfirmDialog dialog = new TokenConfirmDialog(passId, new TokenConfirmDialog.GenericDialogCallback() {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onCancel() {
            }
        },  getString(R.string.alert_announce_simple_confirm));
        dialog.setHeader("\u26d4", "#E31E24");
        dialog.setMessage(errorMessage, null, null, errorMessage);
        dialog.display(walletActivity);
    }

    @Override
    public void onPassStoreChange() {
        // Moves to the UI thread before reloading the snapshot and notifying the adapter, because
        // list updates must run there.
        walletActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onNewNotification(AnnouncementResponse response) {
        String headerContents = response.header.image;
        // The header prefers the announcement's image and falls back to its text when the image is
        // null.
        if (headerContents == null) headerContents = response.header.text;

        TokenConfirmDialog dialog = new TokenConfirmDialog(response.id, new TokenConfirmDialog.GenericDialogCallback() {
            @Override
            public void onConfirm() {
                // Only confirming marks the announcement as seen; cancelling leaves it unseen.
                response.seen = true;
            }

            @Override
            public void onCancel() {
            }
        }, getString(R.string.alert_announce_simple_confirm));
        dialog.setHeader(headerContents, response.header.color);
        // The announcement's raw text and HTML forms are passed in the same argument slots that
        // the error dialogs use for their plain message.
        dialog.setMessage(response.message.raw_text, null, null, response.message.html);
        dialog.display(walletActivity);
    }
}
