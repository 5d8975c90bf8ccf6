/*
 * Runs the pass purchase flow in one activity. It loads the current agency's fares and option
 * definitions, lets the rider narrow down to one fare by picking options in order, and keeps a
 * server-side cart through add and remove calls. It then checks out with a Stripe payment method
 * or Google Pay. Agency changes arrive through the AgencyStore observer callback, which clears
 * state and starts a fetch tagged with an incrementing load counter, so results from superseded
 * fetches are ignored. The Stripe PaymentSession exists only after the Google Pay readiness check
 * completes, and every successful purchase path ends in continuePurchase, which finishes the
 * activity with RESULT_NEEDS_REFRESH.
 */
package com.dormevik.dormevik.PurchasePass

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.stripe.android.ApiResultCallback
import com.stripe.android.CustomerSession
import com.stripe.android.GooglePayConfig
import com.stripe.android.PaymentSession
import com.stripe.android.PaymentSessionConfig
import com.stripe.android.PaymentSessionData
import com.stripe.android.Stripe
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.dormevik.dormevik.AgencyFarestructure.Agency
import com.dormevik.dormevik.AgencyFarestructure.AgencyChoiceFragment
import com.dormevik.dormevik.AgencyFarestructure.AgencyStore
import com.dormevik.dormevik.PurchasePass.faretree.FareTree
import com.dormevik.dormevik.PurchasePass.faretree.FlattenedOption
import com.dormevik.dormevik.PurchasePass.faretree.SelectableOption
import com.dormevik.dormevik.PurchasePass.faretree.SelectedOption
import com.dormevik.dormevik.R
import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.DormeVikServer.APIErrorException
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Cart
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Fare
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.FareOptionDefinition
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.FaresResponse
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassesResponse
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawAgency
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawCart
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Severity
import com.dormevik.dormevik.Utils.BaseActivity
import com.dormevik.dormevik.Utils.CallbackPair
import com.dormevik.dormevik.Utils.ConnectionListener
import com.dormevik.dormevik.Utils.ErrorUtils
import com.dormevik.dormevik.Utils.Price
import com.dormevik.dormevik.Utils.TokenConfirmDialog
import com.dormevik.dormevik.Utils.TokenFragment
import com.dormevik.dormevik.stripe.TtEphemeralKeyProvider
import com.dormevik.dormevik.stripe.WrappedPaymentSessionData
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serves as both the TokenFragment listener and an AgencyStore observer. It registers with the
 * store in onCreate and unregisters in onDestroy, so agency changes are only delivered between
 * those two calls.
 */
class PurchaseActivity : BaseActivity(),
    TokenFragment.OnFragmentInteractionListener, AgencyStore.AgencyStoreObserver {

    /**
     * The agency currently shown. onCurrentAgencyChange sets it as soon as the store reports it,
     * before any fares arrive. Null means no agency is chosen, and onBackPressed uses that to
     * close from the agency picker.
     */
    var agency: Agency? = null
        private set
    /**
     * The agency as returned by the fares/agency fetch; it stays null until resetInternalVariables
     * accepts a successful fetch.
     */
    var developerApiAgency: com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Agency? = null
        private set
    /**
     * All fares for the agency. selectedFare matches the chosen options against each fare's option
     * map.
     */
    var fares: List<Fare>? = null
        private set
    /**
     * Built from fares and option definitions. It is null before loading and when FareTree.from
     * rejects the fares. selectOption and pushChoiceFragment need it to be non-null.
     */
    var fareTree: FareTree? = null
        private set
    /**
     * Maps option type to the chosen option id. Each change assigns a new map instead of editing
     * the current one.
     */
    var selectedOptions = mapOf<String, String>()
        private set
    /**
     * The selectable option that the next ChoiceFragment should present; pushChoiceFragment sets
     * it just before pushing that fragment.
     */
    var currentOption: SelectableOption? = null
        private set
    /**
     * The local copy of the server cart, rebuilt from add/remove responses when updateCart is
     * true. While it is null, addFare sends the agency's gtfsId and no token; once set, its
     * cartToken names the cart in later calls.
     */
    var cart: Cart? = null
        private set
    /**
     * The cart being paid for, set by tryPurchase. sendPurchase, purchase and continuePurchase all
     * read it.
     */
    var checkoutCart: Cart? = null
        private set

    // if true, we triggered the payment ui to enter a transition to a checkout screen (checkoutFragment)
    // so don't go to the next checkout transition if the rider selects a payment method but backs out of the confirmation
    private var inPaymentUiForCheckoutTransition = false

    /**
     * Incremented once per fares/agency fetch; each callback compares it with the value it
     * captured. Example: two quick agency changes start loads 1 and 2, and load 1's response sees
     * 2 here and returns without touching state.
     */
    private var agencyLoad = 0

    /**
     * User-facing message from the last failed fetch. It is reset to null when a new fetch starts,
     * and out-of-sync failures never set it.
     */
    var agencyLoadError: String? = null

    private lateinit var mSpinnerLayer: View
    /**
     * Number of outstanding spinner requests. The overlay is hidden only when this count returns
     * to zero.
     */
    private var mSpinnerRequests = 0

    /**
     * Value taken from the launch intent and passed unchanged to purchaseCart.
     */
    private var userState: String? = null

    private lateinit var viewModel: PurchaseViewModel

    /**
     * Each call must be paired with exactly one endSpinnerRequest, or the overlay stays up. Both
     * cart calls pair them in success and failure.
     */
    private fun startSpinnerRequest() {
        mSpinnerRequests++
        mSpinnerLayer.visibility = View.VISIBLE
    }

    private fun endSpinnerRequest() {
        mSpinnerRequests--
        if (mSpinnerRequests == 0) {
            mSpinnerLayer.visibility = View.GONE
        }
    }

    /**
     * Returns a list of options which can be shown in the UI by iterating through the option tree
     * with the currently selected options so far.
     */
    val flattenedOptions: List<FlattenedOption>
        get() =
            fareTree?.flatten(selectedOptions) ?: listOf()

    private var purchaseReady = false
    private var paymentSession: PaymentSession? = null
    private var paymentsClient: PaymentsClient? = null

    /**
     * Returns the one fare whose whole option map equals the current selections. Example: fare
     * {zone:A, rider:adult} with selection {zone:A} fails because rider is not chosen. Zero
     * matches, several matches, or fares not loaded all give null.
     */
    fun selectedFare(): Fare? {
        val _fares = fares ?: return null
        val matchedFares = _fares.filter { f ->
            f.options!!.all {
                selectedOptions[it.key] == it.value
            }
        }
        return if (matchedFares.size == 1) matchedFares[0] else null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)

        mSpinnerLayer = findViewById(R.id.spinner_layer)
        // An empty click listener makes the overlay consume taps, so views behind it cannot be
        // pressed while a request runs.
        mSpinnerLayer.setOnClickListener {}
        setFragmentContainerId(R.id.content_purchase)

        // Set up before checkGooglePayReady builds the PaymentSession, which works through the
        // customer session and its ephemeral key provider.
        CustomerSession.initCustomerSession(this, TtEphemeralKeyProvider())

        // Registered before the onCurrentAgencyChange call below, so later store changes also
        // reach this activity.
        DormeVik.getInstance().agencyStore.addAgencyStoreObserver(this)
        purchaseReady = false
        // The view model must exist before onCurrentAgencyChange runs, because that method writes
        // loadingAgency.
        viewModel = ViewModelProvider(this).get(PurchaseViewModel::class.java)
        // this starts refreshing the previous selected agency
        onCurrentAgencyChange()

        // Must be assigned before checkGooglePayReady, which dereferences it with !!.
        this.paymentsClient =
            Wallet.getPaymentsClient(
                this,
                DormeVik.getInstance().walletOptions)

        // Stored now and sent only at purchase time by continuePurchase.
        userState = intent.getStringExtra(EXTRA_USER_STATE)
        DormeVik.getInstance().logDebug(Severity.DEBUG, "PurchaseActivity created with userState $userState")

        // Starts the asynchronous readiness check. Until it completes, paymentSession is null and
        // triggerPaymentUi only shows a loading toast.
        checkGooglePayReady()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the observer that onCreate registered.
        DormeVik.getInstance().agencyStore.removeAgencyStoreObserver(this)
    }

    /**
     * Drops everything tied to the current agency. currentOption and the payment session state are
     * kept.
     */
    fun clearInternalVariables() {
        agency = null
        developerApiAgency = null
        fares = null
        fareTree = null
        selectedOptions = mapOf()
        cart = null
        checkoutCart = null
    }

    // don't clear fares when currentagency is still the same
    fun clearCartForAgencySelection() {
        cart = null
        checkoutCart = null
        selectedOptions = mapOf()
    }

    /**
     * Installs freshly loaded agency data and restores the previous fare choice when it belongs to
     * this agency. If the account is not ready, it returns before changing anything, leaving the
     * cleared state from onCurrentAgencyChange with agency set but fares null.
     */
    fun resetInternalVariables(
        agency: Agency,
        developerApiAgency: com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Agency,
        fares: List<Fare>,
        fareOptions: List<FareOptionDefinition>) {

        if (!DormeVik.getInstance().accountStore.accountReady()) {
            return
        }
        this.agency = agency
        this.developerApiAgency = developerApiAgency
        this.fares = fares
        try {
            // Option definitions are passed alongside the fares so the tree can order and label
            // the choices.
            this.fareTree = FareTree.from(fares, fareOptions)
        } catch (ex: FareTree.IdenticalOptionsFaresException) {
            // The error dialog is shown, but agency and fares stay set. flattenedOptions is then
            // empty because the tree is null.
            displayError(ex)
            this.fareTree = null
        }
        this.selectedOptions = mapOf()
        // Only cart is cleared here; checkoutCart keeps whatever it held.
        this.cart = null

        // persist selection when we resume the activity (unless the rider selected another agency)
        val acct = DormeVik.getInstance().accountStore.account.get()
        // The saved fare counts only if its agency matches this agency's id or gtfsId and the fare
        // id still exists in the new list. Its whole option map then becomes the selection.
        // Example: lastFareID f7 with options {zone:A} preselects zone A.
        if (acct.lastFareID.isPresent) {
            val lastFareAgency = acct.lastFareIDAgency.get()
            if (lastFareAgency != null && (lastFareAgency == agency.id || lastFareAgency == agency.gtfsId)) {
                val fareID = acct.lastFareID.get()
                val matchedFare = fares.find { it.fareId == fareID }
                if (matchedFare != null) {
                    selectedOptions = matchedFare.options ?: mapOf()
                }
            }
        }
    }

    public fun clearSelectedOptions() {
        selectedOptions = mapOf()
    }


    /**
     * Selects the option with the given id for the given option type,
     * keeping the selections made before it.
     */
    fun selectOption(type: String, id: String) {
        // Returning here also keeps the selections after this type, which the path below would
        // discard.
        if (selectedOptions[type] == id) {
            // we might continually re-select the same option
            // if they go back then forward.
            return
        }

        // Keeps only the selections for options listed before this type, so changing an earlier
        // choice drops every later one. Example: with {zone:A, rider:adult} chosen in that order,
        // picking zone B starts again from {} plus zone B.
        val prevSelected = selectedOptionsUpTo(type)

        // add the new selection
        prevSelected[type] = id
        // we call this fareTree.autofillOptions here again to verify that prevSelected
        // is a legal set of options and that the fareTree truly has a selectableoption
        // at this point. Every time you select an option
        // we recompute from the current root. This means that if you go backwards
        // and select another option,
        // we recompute. This is good because prevSelected may contain lots of
        // selected options above the currently recomended option.
        fareTree!!.autofillOptions(prevSelected)
        selectedOptions = prevSelected
    }

    /**
     * Given the selected options and AN unselected option, return
     * the prevSelected options up to the root node.
     */
    private fun selectedOptionsUpTo(type: String): MutableMap<String, String> {
        val flatOptions = flattenedOptions
        val prevSelected = mutableMapOf<String, String>()
        for (flattenedOption in flatOptions) {
            val option = flattenedOption.getFareOption()

            if (option.type == type) {
                break
            }

            // have to walk forward through the selected options in order
            if (flattenedOption !is SelectedOption) {
                throw RuntimeException("Error: trying to select a later option than expected!!")
            }
            // Stores the chosen option's id under its type, matching the shape of selectedOptions.
            prevSelected[option.type] = flattenedOption.value.key.id
        }
        return prevSelected
    }

    /**
     * Adds a fare to the server cart. Without a local cart, the agency's gtfsId is sent with a
     * null token so the server starts one; with a cart, the agency id is null and the token
     * identifies it. The caller's callback runs after the local cart update, and failures are
     * shown through displayError before being forwarded.
     */
    fun addFare(
        fareId: String,
        updateCart: Boolean,
        callback: Callback<RawCart>
    ) {
        var agencyId: String? = null
        if (cart == null) {
            agencyId = agency!!.gtfsId
        }

        startSpinnerRequest()
        DormeVik.getInstance().addFareToCart(agencyId, cart?.cartToken, fareId, object : Callback<RawCart> {
            override fun onResponse(call: Call<RawCart>, response: Response<RawCart>) {
                endSpinnerRequest()
                // With updateCart false, the local cart is left unchanged and only the caller sees
                // the response.
                if (updateCart) {
                    cart = Cart.fromRaw(response.body()!!)
                }
                callback.onResponse(call, response)
            }

            override fun onFailure(call: Call<RawCart>, t: Throwable) {
                endSpinnerRequest()
                displayError(t)
                callback.onFailure(call, t)
            }
        })
    }

    /**
     * Requires an existing cart, since its token is read with !!. The agency id is always sent as
     * null. Spinner, error display and callback forwarding work as in addFare.
     */
    fun removeFare(fareId: String, updateCart: Boolean, callback: Callback<RawCart>) {
        startSpinnerRequest()
        DormeVik.getInstance().removeFareFromCart(
            null,
            cart!!.cartToken,
            fareId, object : Callback<RawCart> {
                override fun onResponse(call: Call<RawCart>, response: Response<RawCart>) {
                    endSpinnerRequest()
                    if (updateCart) {
                        cart = Cart.fromRaw(response.body()!!)
                    }
                    callback.onResponse(call, response)
                }

                override fun onFailure(call: Call<RawCart>, t: Throwable) {
                    endSpinnerRequest()
                    displayError(t)
                    callback.onFailure(call, t)
                }
            })
    }

    /**
     * Works out the tree's selectable option from the selections made before choiceOption, stores
     * it in currentOption, and pushes a ChoiceFragment. It throws if the tree's next selectable
     * option has a different type, for example when choiceOption lies past the first unselected
     * option.
     */
    fun pushChoiceFragment(choiceOption: FlattenedOption) {
        val previouslySelected = selectedOptionsUpTo(choiceOption.type())
        val selectableChoice = fareTree!!.getSelectableOption(previouslySelected)

        if (selectableChoice.type() != choiceOption.type()) {
            throw RuntimeException("got unexpected selectableoption")
        }

        // the choice fragments are possibly frames for different selectable options
        // so rather than recreate them every time with arguments
        currentOption = selectableChoice
        pushFragment(ChoiceFragment())
    }

    /**
     * Handles three cases. On the agency picker with no agency, it closes the activity. On the
     * fare selection screen with items in the cart, it asks for confirmation first. Otherwise it
     * uses the default back handling.
     */
    override fun onBackPressed() {
        if (agency == null && currentFragment() is AgencyChoiceFragment) {
            finish()
        } else if (cart?.items?.isNotEmpty() == true && currentFragment() is SelectFareFragment) {
            val dialog = TokenConfirmDialog(UUID.randomUUID().toString(), object : TokenConfirmDialog.GenericDialogCallback {
                override fun onConfirm() {
                    // super@PurchaseActivity calls the base handler directly, so confirming leaves
                    // the screen instead of reopening this dialog.
                    super@PurchaseActivity.onBackPressed()
                }

                override fun onCancel() {

                }
            }, getString(R.string.abandon_cart_ok), R.layout.alert_announce_either_simple)
            val message = getString(R.string.abandon_cart_confirm)
            dialog.setMessage(message, null, null, message)
            dialog.setCancel(getString(R.string.abandon_cart_cancel))
            dialog.display(this)
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar home arrow runs through the same cart-abandon checks as the system back
            // button.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called from onCreate and by the agency store. It clears agency state, then either shows the
     * agency picker when there is no current agency, or starts fetching fares and agency. In that
     * second case it replaces the screen with fare selection right away, with loadingAgency true
     * until the fetch ends.
     */
    override fun onCurrentAgencyChange() {
        Log.d(TAG, "onCurrentAgencyChange")
        val newCurrentAgency = DormeVik.getInstance().agencyStore.getCurrentAgencyOrNull(getCachedLocation())

        clearInternalVariables()
        this.agency = newCurrentAgency
        if (newCurrentAgency == null) {
            Log.d(TAG, "null agency, showing choice fragment")
            pushFragment(AgencyChoiceFragment())
        } else {
            agencyLoadError = null
            viewModel.loadingAgency.value = true
            // Captures this fetch's number; both callbacks compare it with agencyLoad before
            // touching any state.
            val thisLoad = ++agencyLoad
            DormeVik.getInstance().getFaresAndAgency(newCurrentAgency.id, object : CallbackPair<FaresResponse, RawAgency>() {
                override fun onResponse(
                    faresCall: Call<FaresResponse>,
                    faresResponse: Response<FaresResponse>,
                    agencyCall: Call<RawAgency>,
                    agencyResponse: Response<RawAgency>
                ) {
                    // Parsing happens before the staleness check, so a stale response with an
                    // empty body still throws at the !! here.
                    val optionDefinitions = faresResponse.body()!!.fareOptions?.map { FareOptionDefinition.fromRaw(it) } ?: listOf()
                    val optionDefinitionsByType = optionDefinitions.associateBy { it.type }
                    val devApiAgency = com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Agency.fromRaw(agencyResponse.body()!!)

                    // a newer fetch has been started since this one
                    if (agencyLoad != thisLoad) {
                        Log.d(TAG, "ignoring fares/agency result for old fetch")
                        return
                    }

                    // Fares are parsed with definitions keyed by type. With associateBy, a later
                    // definition of the same type replaces an earlier one.
                    val fares = faresResponse.body()!!.fares?.map { Fare.fromRaw(it, optionDefinitionsByType) } ?: listOf()
                    // This may return early if the account is not ready, but loadingAgency is
                    // still set to false below.
                    resetInternalVariables(newCurrentAgency, devApiAgency, fares, optionDefinitions)
                    viewModel.loadingAgency.value = false
                }

                override fun onFailure(faresCall: Call<FaresResponse>, agencyCall: Call<RawAgency>, t: Throwable) {
                    // A failure from a superseded fetch is logged only, so it cannot overwrite the
                    // newer fetch's state.
                    if (agencyLoad != thisLoad) {
                        Log.d(TAG, "not surfacing failure fetching fares/agency", t)
                        return
                    }
                    // Out-of-sync errors go to displayError, whose OK button finishes with
                    // RESULT_NEEDS_REFRESH. This branch leaves agencyLoadError and loadingAgency
                    // untouched.
                    if (isOutOfSyncError(t)) {
                        displayError(t)
                    } else {
                        val message: String
                        // Network errors get the generic format with a network detail, and
                        // APIErrorException gets its own message. Any other throwable is logged
                        // with its stack trace and shown as error_unknown.
                        if (ErrorUtils.isNetworkError(t)) {
                            val detailError = getString(R.string.error_detail_network)
                            message = getString(R.string.generic_error_format, detailError)
                        } else if (t is APIErrorException) {
                            if (t.message.contains("Invalid email address")) {
                                message = getString(R.string.reenter_email)
                            } else if (t.code != null && t.code == "account_state_out_of_sync") {
                                // see isOutOfSyncError() for when this is handled
                                throw IllegalStateException("Should not be in out-of-sync case")
                            } else {
                                message = getString(R.string.generic_error_format, t.message)
                            }
                        } else {
                            DormeVik.getInstance().logDebug(Severity.ERROR, "displaying generic error for exception: " + t.stackTraceToString())
                            message = getString(R.string.error_unknown)
                        }
                        agencyLoadError = message
                        viewModel.loadingAgency.value = false
                    }
                }
            })
            // Runs right after the fetch starts rather than when it completes; the screen follows
            // loadingAgency and agencyLoadError for progress.
            replaceFragment(SelectFareFragment())
        }
    }

    /**
     * Shows the connectivity alert while offline and hides it when the connection returns.
     */
    override fun onConnectionStateChange(event: ConnectionListener.Status) {
        when (event) {
            ConnectionListener.Status.GAINED_CONNECTION -> findViewById<View>(R.id.wallet_wifi_alert).visibility = View.GONE
            ConnectionListener.Status.LOST_CONNECTION -> findViewById<View>(R.id.wallet_wifi_alert).visibility = View.VISIBLE
        }
    }

    /**
     * Remembers the cart as checkoutCart, then passes its ticket configurations to
     * notifyAboutHardware. sendPurchase runs only from that confirm callback, and cancelling does
     * nothing.
     */
    fun tryPurchase(cart: Cart) {
        this.checkoutCart = cart
        notifyAboutHardware(TAG, cart.items.map { it.ticketConfiguration }, object: TokenConfirmDialog.GenericDialogCallback  {
            override fun onConfirm() {
                sendPurchase()
            }

            override fun onCancel() {

            }
        })
    }

    /**
     * Validates checkoutCart and connectivity, then moves toward checkout. It opens the payment
     * picker first only in one case: a paid cart, session data present, card chosen over Google
     * Pay, and no payment method yet. Otherwise it pushes CheckoutFragment directly.
     */
    fun sendPurchase() {
        if (checkoutCart == null) {
            val dialog = TokenConfirmDialog(UUID.randomUUID().toString(), TokenConfirmDialog.EmptyCallback(), getString(R.string.alert_announce_simple_confirm))
            val message = getString(R.string.error_unknown)
            dialog.setHeader("⛔", "#E31E24")
            dialog.setMessage(message, null, null, message)
            dialog.display(this)

            DormeVik.getInstance().logDebug(Severity.ERROR, "null cart, cannot proceed with purchase")
            return
        }
        if (checkoutCart!!.items.isEmpty()) {
            viewModel.purchasing.value = false
            val dialog = TokenConfirmDialog(
                UUID.randomUUID().toString(),
                TokenConfirmDialog.EmptyCallback(),
                getString(R.string.alert_announce_simple_confirm)
            )
            val message = getString(R.string.error_unknown)
            dialog.setHeader("⛔", "#E31E24")
            dialog.setMessage(message, null, null, message)
            dialog.display(this)

            DormeVik.getInstance().logDebug(Severity.ERROR, "no items in cart, cannot proceed with purchase")
            return
        }

        // Offline: a toast is shown and nothing else happens, so the rider can retry later.
        if (!mConnectionListener!!.isConnected) {
            val error = getString(R.string.error_poor_connectivity)
            Toast.makeText(this, error, Toast.LENGTH_LONG).show()
            return
        }

        val sessionData = viewModel.paymentSessionData.value
        // Example: a zero-cost cart, or session data not yet received, skips the picker and goes
        // straight to CheckoutFragment. Passing true marks that onActivityResult should push
        // CheckoutFragment once a method is chosen.
        if (!checkoutCart!!.isZeroCostPurchase && sessionData!= null && !sessionData.useGooglePay && sessionData.paymentSessionData.paymentMethod == null) {
            triggerPaymentUi(true)
        } else {
            pushFragment(CheckoutFragment())
        }
    }

    /**
     * Deleting saved payment methods is allowed, no shipping data is asked for, and the Google Pay
     * row appears only when the readiness check allows it.
     */
    private fun createPaymentSessionConfig(googlePayAvailable: Boolean): PaymentSessionConfig {
        return PaymentSessionConfig.Builder()
            .setCanDeletePaymentMethods(true)
            .setShippingInfoRequired(false)
            .setShippingMethodsRequired(false)
            .setShouldShowGooglePay(googlePayAvailable)
            .build()
    }

    /**
     * Asks Google Pay whether card payment is available, then builds the Stripe PaymentSession.
     * The Google Pay option depends on whether that task succeeded. The session is created even on
     * failure, just without Google Pay, and its callbacks forward communication state and session
     * data to the view model.
     */
    private fun checkGooglePayReady() {
        try {
            paymentsClient!!.isReadyToPay(createIsReadyToPayRequest())
                    .addOnCompleteListener { task: Task<Boolean> ->
                        Log.d(TAG, "google pay available: " + task.isSuccessful)
                        paymentSession = PaymentSession(this, createPaymentSessionConfig(task.isSuccessful))
                                paymentSession!!.init(object : PaymentSession.PaymentSessionListener {
                                    override fun onCommunicatingStateChanged(isCommunicating: Boolean) {
                                        viewModel.onCommunicatingStateChanged(isCommunicating)
                                    }

                                    // Stripe session errors are logged and shown as a generic
                                    // error dialog; the session itself is kept.
                                    override fun onError(errorCode: Int, errorMessage: String) {
                                        DormeVik.getInstance().logDebug(Severity.ERROR, "stripe payment session error: $errorCode $errorMessage")
                                        val dialog = TokenConfirmDialog(UUID.randomUUID().toString(), TokenConfirmDialog.EmptyCallback(), getString(R.string.alert_announce_simple_confirm))
                                        val message = getString(R.string.error_unknown)
                                        dialog.setHeader("⛔", "#E31E24")
                                        dialog.setMessage(message, null, null, message)
                                        dialog.display(this@PurchaseActivity)
                                    }

                                    override fun onPaymentSessionDataChanged(data: PaymentSessionData) {
                                        viewModel.onPaymentSessionDataChanged(data)
                                    }
                                })
                    }
        } catch (e: JSONException) {
            Log.e(TAG, "Error with gpay isReadyToPay request", e)
        }
    }

    /**
     * Google Pay API version 2.0 request whose only allowed payment method is the card method from
     * createCardPaymentMethod.
     */
    private fun createIsReadyToPayRequest(): IsReadyToPayRequest {
        val allowedPaymentMethods = JSONArray()
        allowedPaymentMethods.put(createCardPaymentMethod())
        val isReadyToPayRequestJson = JSONObject()
        isReadyToPayRequestJson.put("apiVersion", 2)
        isReadyToPayRequestJson.put("apiVersionMinor", 0)
        isReadyToPayRequestJson.put("allowedPaymentMethods", allowedPaymentMethods)
        return IsReadyToPayRequest.fromJson(isReadyToPayRequestJson.toString())
    }

    /**
     * Handles two kinds of results: the Stripe payment method picker, which the session consumes,
     * and the Google Pay sheet, tagged with LOAD_PAYMENT_DATA_REQUEST_CODE.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        paymentSession?.apply {
            // The CheckoutFragment push only happens when the picker was opened by sendPurchase. A
            // result from purchase or another picker launch just updates the session data.
            if (handlePaymentData(requestCode, resultCode, data)) {
                if (inPaymentUiForCheckoutTransition) {
                    inPaymentUiForCheckoutTransition = false
                    pushFragment(CheckoutFragment())
                }
            }
        }
        // rider closed the payment screen without selecting a payment method,
        // so reset the unfulfilled transition (because, if we don't do it here, then they back out and click
        // the confirm button to bring up the payment UI, we could auto-transition even when they had intended to cancel)
        if (requestCode == 6000) {
            inPaymentUiForCheckoutTransition = false
        }

        if (requestCode == LOAD_PAYMENT_DATA_REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // On success the payment data continues in onGooglePayResult, which ends in
                    // continuePurchase.
                    data?.apply { onGooglePayResult(this) }
                }
                Activity.RESULT_CANCELED -> {
                    Log.d(TAG, "GPay cancelled")
                    viewModel.purchasing.value = false
                }
                AutoResolveHelper.RESULT_ERROR -> {
                    val status = AutoResolveHelper.getStatusFromIntent(data)
                    DormeVik.getInstance().logDebug(Severity.ERROR, "Error invoking google pay: $status")
                    viewModel.purchasing.value = false

                    // An empty or missing status message falls back to error_unknown before being
                    // put into the Google Pay error format.
                    val raw = status?.statusMessage
                    val statusMsg =
                        if (raw == null || raw == "") getString(R.string.error_unknown
                        ) else raw
                    val message = getString(R.string.gpay_error_format, statusMsg)
                    val dialog = TokenConfirmDialog(UUID.randomUUID().toString(), TokenConfirmDialog.EmptyCallback(), getString(R.string.alert_announce_simple_confirm))
                    dialog.setHeader("⛔", "#E31E24")
                    dialog.setMessage(message, null, null, message)
                    dialog.display(this)
                }
            }
        }
    }

    /**
     * Sets purchasing, then pays by one of three routes. A zero-cost cart goes straight to
     * continuePurchase with an empty payment string. Google Pay opens the sheet and continues
     * through onActivityResult. A chosen card passes its payment method id directly.
     */
    fun purchase() {
        viewModel.purchasing.value = true
        if (checkoutCart == null) {
            viewModel.purchasing.value = false
            val dialog = TokenConfirmDialog(UUID.randomUUID().toString(), TokenConfirmDialog.EmptyCallback(), getString(R.string.alert_announce_simple_confirm))
            val message = getString(R.string.error_unknown)
            dialog.setHeader("⛔", "#E31E24")
            dialog.setMessage(message, null, null, message)
            dialog.display(this)

            DormeVik.getInstance().logDebug(Severity.ERROR, "null cart, cannot proceed with purchase")
            return
        }

        if (checkoutCart!!.isZeroCostPurchase) {
            continuePurchase("")
            return
        }

        val sessionData = viewModel.paymentSessionData.value

        // Missing session data or a missing card opens the picker without the transition flag.
        // Choosing a method then does not resume the purchase; purchase has to be called again.
        if (sessionData == null) {
            viewModel.purchasing.value = false
            triggerPaymentUi(false)
            return
        }
        if (sessionData.useGooglePay) {
            payWithGoogle(checkoutCart!!)
        } else {
            val paymentMethod = sessionData.paymentSessionData.paymentMethod

            if (paymentMethod == null) {
                viewModel.purchasing.value = false
                triggerPaymentUi(false)
                return
            }
            continuePurchase(paymentMethod.id)
        }
    }

    /**
     * Until checkGooglePayReady has created the session, this only shows a toast, and the
     * transition flag is left unchanged.
     */
    fun triggerPaymentUi(forTransition: Boolean) {
        if (paymentSession == null) {
            Toast.makeText(DormeVik.getInstance().applicationContext, getString(R.string.loading_payment_info), Toast.LENGTH_SHORT).show()
            return
        }

        // this is needed because the transition only occurs if we're in a state where we just completed a transition to the confirmation
        // screen, and we were in the process of waiting to make a payment choice
        if (forTransition) {
            inPaymentUiForCheckoutTransition = true
        }

        paymentSession!!.presentPaymentMethodSelection(null)
    }

    /**
     * Starts the Google Pay sheet for the cart's total. The result comes back through
     * onActivityResult under LOAD_PAYMENT_DATA_REQUEST_CODE.
     */
    private fun payWithGoogle(cart: Cart) {
        AutoResolveHelper.resolveTask(
                paymentsClient!!.loadPaymentData(createPaymentDataRequest(cart)!!),
            this, LOAD_PAYMENT_DATA_REQUEST_CODE)
    }

    /**
     * Card method allowing PAN_ONLY and CRYPTOGRAM_3DS on five networks, without a billing
     * address. It is shared by the readiness check and the payment request, and only the payment
     * request adds a tokenization spec.
     */
    private fun createCardPaymentMethod(): JSONObject {
        try {
            return JSONObject()
                    .put("type", "CARD")
                    .put("parameters", JSONObject()
                            .put("allowedAuthMethods", JSONArray()
                                    .put("PAN_ONLY")
                                    .put("CRYPTOGRAM_3DS"))
                            .put("allowedCardNetworks", JSONArray()
                                    .put("AMEX")
                                    .put("DISCOVER")
                                    .put("JCB")
                                    .put("MASTERCARD")
                                    .put("VISA"))
                            .put("billingAddressRequired", false))
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Adds Stripe's tokenization spec from GooglePayConfig to the card method and sets a FINAL
     * total, from getEffectiveUserPrice, in the cart's currency. Returns null if building the JSON
     * throws JSONException.
     */
    private fun createPaymentDataRequest(cart: Cart): PaymentDataRequest? {
        try {
            val tokenizationSpec = GooglePayConfig(this).tokenizationSpecification

            val cardPaymentMethod = createCardPaymentMethod()
            cardPaymentMethod.put("tokenizationSpecification", tokenizationSpec)

            val price = Price.from(cart.getEffectiveUserPrice()
            )

            val transactionInfo = JSONObject()
                    .put("totalPrice", price.printNumber())
                    .put("totalPriceStatus", "FINAL")
                    .put("currencyCode", price.currency)
            val merchantInfo = JSONObject()
                    .put("merchantName", "Token Transit")
            val paymentDataRequest = JSONObject()
                    .put("apiVersion", 2)
                    .put("apiVersionMinor", 0)
                    .put("allowedPaymentMethods",
                            JSONArray().put(cardPaymentMethod))
                    .put("transactionInfo", transactionInfo)
                    .put("merchantInfo", merchantInfo)
                    .put("emailRequired", false)
            return PaymentDataRequest.fromJson(paymentDataRequest.toString())
        } catch (ex: JSONException) {
            return null
        }
    }

    /**
     * Converts the Google Pay payment data into Stripe PaymentMethod params, creates the method
     * through Stripe, and continues the purchase with its id. If there is no payment data, it
     * returns without changing purchasing.
     */
    private fun onGooglePayResult(data: Intent) {
        val paymentData = PaymentData.getFromIntent(data) ?: return
        try {
            val paymentMethodCreateParams =
                    PaymentMethodCreateParams.createFromGooglePay(
                            JSONObject(paymentData.toJson()))
            DormeVik.getInstance().getStripe(this).createPaymentMethod(paymentMethodCreateParams, callback = object : ApiResultCallback<PaymentMethod> {
                override fun onSuccess(result: PaymentMethod) {
                    continuePurchase(result.id)
                }

                // Creation failures clear purchasing and show a dialog. Network errors get the
                // purchase failure format with a network detail; everything else shows
                // error_unknown.
                override fun onError(e: Exception) {
                    DormeVik.getInstance().logDebug(Severity.ERROR, "something went wrong creating payment method: $e")
                    viewModel.purchasing.value = false
                    var msg = getString(R.string.error_unknown)
                    if (ErrorUtils.isNetworkError(e)) {
                        val detailError = getString(R.string.error_detail_network)
                        msg = getString(R.string.purchase_fare_failure_format, detailError)
                    }
                    val dialog = TokenConfirmDialog(UUID.randomUUID().toString(), TokenConfirmDialog.EmptyCallback(), getString(R.string.alert_announce_simple_confirm))
                    dialog.setHeader("⛔", "#E31E24")
                    dialog.setMessage(msg, null, null, msg)
                    dialog.display(this@PurchaseActivity)
                }
            })
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    // either google pay token id or payment method id
    private fun continuePurchase(paymentMethodOrToken: String?) {
        val cart = checkoutCart!!

        // A new random id is generated for each call, so every attempt is sent with its own
        // purchase id.
        val purchaseId = UUID.randomUUID()

        DormeVik.getInstance().purchaseCart(cart, paymentMethodOrToken, userState, purchaseId, object : Callback<PassesResponse> {
            override fun onResponse(call: Call<PassesResponse>, response: Response<PassesResponse>) {
                // Any call to onResponse finishes the activity with RESULT_NEEDS_REFRESH.
                setResult(RESULT_NEEDS_REFRESH)
                finish()
            }

            // Clears purchasing and picks a message: network detail, re-enter email, state
            // refreshing for out-of-sync, or the API message. For out-of-sync, the OK button also
            // finishes with RESULT_NEEDS_REFRESH; cancelling the dialog only logs.
            override fun onFailure(call: Call<PassesResponse>, t: Throwable) {
                viewModel.purchasing.value = false
                var message = getString(R.string.purchase_fare_failure)
                var stateErr = false
                if (ErrorUtils.isNetworkError(t)) {
                    val detailError = getString(R.string.error_detail_network)
                    message = getString(R.string.purchase_fare_failure_format, detailError)
                } else if (t is APIErrorException) {
                    Log.d(TAG, t.type + " " + t.code + " " + t.message)
                    if (t.message.contains("Invalid email address")) {
                        message = getString(R.string.reenter_email)
                    } else if (t.code != null && t.code == "account_state_out_of_sync") {
                        message = getString(R.string.purchase_fare_failure_format, getString(R.string.error_passes_state_refreshing))
                        stateErr = true
                    } else {
                        message = getString(R.string.purchase_fare_failure_format, t.message)
                    }
                }
                val builder = AlertDialog.Builder(this@PurchaseActivity)
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok) { dialogInterface, i ->
                            if (stateErr) {
                                dialogInterface.cancel()
                                setResult(RESULT_NEEDS_REFRESH)
                                finish()
                            }
                            dialogInterface.cancel() }
                        .setOnCancelListener { Log.d(TAG, "Purchase cancelled by rider") }
                        .setCancelable(true)
                builder.create().show()
                Log.e(TAG, t.message ?: t.toString())
            }
        })
    }

    /**
     * True only for an APIErrorException whose code is account_state_out_of_sync.
     */
    private fun isOutOfSyncError(t: Throwable): Boolean {
        return t is APIErrorException && t.code != null && t.code == "account_state_out_of_sync"
    }

    /**
     * Maps the throwable to a message the same way as the fetch failure handler, but out-of-sync
     * gets the state-refreshing text here. The dialog cannot be dismissed without OK, and for
     * out-of-sync OK finishes with RESULT_NEEDS_REFRESH.
     */
    fun displayError(t: Throwable) {
        val message: String
        if (ErrorUtils.isNetworkError(t)) {
            val detailError = getString(R.string.error_detail_network)
            message = getString(R.string.generic_error_format, detailError)
        } else if (t is APIErrorException) {
            if (t.message.contains("Invalid email address")) {
                message = getString(R.string.reenter_email)
            } else if (t.code != null && t.code == "account_state_out_of_sync") {
                val stateError = getString(R.string.error_passes_state_refreshing)
                message = getString(R.string.generic_error_format, stateError)
            } else {
                message = getString(R.string.generic_error_format, t.message)
            }
        } else {
            DormeVik.getInstance().logDebug(Severity.ERROR, "displaying generic error for exception: ${t.stackTraceToString()}")
            message = getString(R.string.error_unknown)
        }

        val outOfSyncError = isOutOfSyncError(t)

        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                    dialogInterface.cancel()
                    if (outOfSyncError) {
                        setResult(RESULT_NEEDS_REFRESH)
                        finish()
                    }
                }
                .setCancelable(false)
        builder.create().show()
        DormeVik.getInstance().logDebug(Severity.ERROR, t.message)
    }

    companion object {
        val TAG = "PurchaseActivity"
        /**
         * Tags the Google Pay sheet launched in payWithGoogle so onActivityResult can tell its
         * result apart from the others.
         */
        private const val LOAD_PAYMENT_DATA_REQUEST_CODE = 53
        private const val EXTRA_USER_STATE = "user_state"

        var RESULT_SOME_FAILURE = 1
        @JvmField
        var RESULT_NEEDS_REFRESH = 2

        @JvmStatic
        fun createIntent(ctx: Context, userState: String?): Intent {
            val intent = Intent(ctx, PurchaseActivity::class.java)
            intent.putExtra(EXTRA_USER_STATE, userState)
            return intent
        }
    }
}
