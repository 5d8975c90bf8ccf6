/*
 * Shows the checkout summary for the cart that PurchaseActivity holds and lets the user start the
 * purchase or change how to pay. onCreateView inflates the layout and caches its views.
 * onActivityCreated then reads the agency and checkoutCart from the activity, fills in the price,
 * logo, fare line, alert and terms, and observes the activity-scoped PurchaseViewModel. render
 * redraws the button state, loading panel and payment row from the ViewModel's three LiveData
 * values. It runs once directly and again on every change to any of them. The purchase itself and
 * the payment picker are handed back to PurchaseActivity through purchase() and
 * triggerPaymentUi(false).
 */
package com.dormevik.dormevik.PurchasePass

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.squareup.picasso.Picasso
import com.stripe.android.PaymentSessionData
import com.stripe.android.model.PaymentMethod
import com.dormevik.dormevik.AgencyFarestructure.Agency
import com.dormevik.dormevik.R
import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Cart
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Severity
import com.dormevik.dormevik.Utils.Price
import com.dormevik.dormevik.Utils.TokenConfirmDialog
import com.dormevik.dormevik.Utils.TokenFragment
import com.dormevik.dormevik.stripe.Brand
import java.util.UUID

class CheckoutFragment : TokenFragment() {
    override fun getTitle(): String = getString(R.string.fragment_purchase)

    private val TAG = "CheckoutFragment"
    private var purchaseActivity: PurchaseActivity? = null
    private lateinit var mInflater: LayoutInflater
    private lateinit var mLogo: ImageView
    private lateinit var mLoading: TextView
    private  var currentAgency: Agency? = null
    private lateinit var mInfo: View
    private lateinit var mFare: TextView
    private lateinit var mPurchaseAlert: TextView
    private lateinit var mFinePrint: TextView
    private lateinit var mLoadingIndicator: ProgressBar
    private lateinit var mPrice: TextView
    private lateinit var mTermsFinePrint: TextView
    private var mCart: Cart? = null
    private lateinit var mPaymentTap: View
    private lateinit var mPayment: TextView
    private lateinit var mPaymentImage: ImageView
    private lateinit var mPaymentSpinner: View
    private lateinit var mPurchaseButton: Button
    private lateinit var viewModel: PurchaseViewModel


    /**
     * Every lateinit view field is assigned here, so this must run before onActivityCreated or
     * render touch them; otherwise they throw UninitializedPropertyAccessException.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        mInflater = inflater

        val  view = inflater.inflate(R.layout.fragment_checkout, container, false)
        mPrice = view.findViewById(R.id.alert_purchase_price)
        mLogo = view.findViewById(R.id.alert_purchase_logo)
        mLoading = view.findViewById(R.id.loading_text)
        mLoadingIndicator = view.findViewById(R.id.loading_indicator)
        mInfo = view.findViewById(R.id.pass_info)
        mFare = view.findViewById(R.id.alert_purchase_fare)
        mPurchaseAlert = view.findViewById(R.id.fare_purchase_alert)
        mTermsFinePrint = view.findViewById(R.id.alert_terms_fine_print)
        mFinePrint = view.findViewById(R.id.alert_purchase_fine_print)
        mPaymentTap = view.findViewById(R.id.payment_tap)
        mPayment = view.findViewById(R.id.payment)
        mPaymentImage = view.findViewById(R.id.payment_image)
        mPaymentImage.contentDescription = getString(R.string.content_description_set_payment)
        mPaymentSpinner = view.findViewById(R.id.payment_spinner)
        mPurchaseButton = view.findViewById(R.id.alert_purchase_normal_action)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast and the later !! calls mean this fragment can only be hosted by a
        // PurchaseActivity.
        purchaseActivity = activity as PurchaseActivity?
        val agency = purchaseActivity!!.agency
        currentAgency = agency
        // Throws if the activity has no agency; afterwards the local agency is smart-cast to
        // non-null for the rest of the method.
        agency!!

        // The activity must already have a checkout cart when this fragment is attached, or this
        // throws.
        val cart = purchaseActivity!!.checkoutCart!!
        mCart = cart

        // Both the full and discounted totals are passed so the formatter can show the final price
        // against the original.
        mPrice.text = Price.formatFinalFP(cart.totalPrice, cart.discountedTotalPrice)
        val logoURL = agency.logoURL
        // Without a logo URL the image view keeps its layout default and gets no content
        // description.
        if (logoURL.isPresent) {
            Picasso.with(DormeVik.getInstance().applicationContext)
                    .load(logoURL.get())
                    .fit()
                    .into(mLogo)
            mLogo.contentDescription = agency.name
        }
        // Sums units across all cart items: items with quantities 2 and 1 give 3 and the summary
        // string; a single item of quantity 1 falls to the else branch and shows that item's fare
        // name, so the cart is expected to hold at least one item.
        var quantity = 0
        for (item in cart.items) {
            quantity += item.quantity
        }
        if (quantity > 1) {
            mFare.text = getString(R.string.checkout_cart_summary, quantity)
        } else {
            val fare = cart.items.get(0).fare
            mFare.text = fare.fareName
        }

        val purchaseAlertText = cart.purchaseAlertText
        // The alert view is only made visible when the cart carries non-empty alert text;
        // otherwise it keeps its layout visibility.
        if (!purchaseAlertText.isNullOrEmpty()) {
            mPurchaseAlert.text = purchaseAlertText
            mPurchaseAlert.visibility = View.VISIBLE
        }

        // Without a GTFS ID the error is logged, a confirm-only dialog is shown and the fragment
        // is asked to pop. The method still continues below, using an empty string for the ID in
        // the terms text.
        if (agency.gtfsId == null) {
            val msg = String.format("Agency without gtfs ID. agency %s (%s)", agency.id, agency.gtfsId)
            DormeVik.getInstance().logDebug(Severity.ERROR, msg)

            val dialog = TokenConfirmDialog(
                    UUID.randomUUID().toString(),
                    TokenConfirmDialog.EmptyCallback(),
                    getString(R.string.alert_announce_simple_confirm))
            val message = getString(R.string.error_unknown)
            dialog.setHeader("⛔", "#E31E24")
            dialog.setMessage(message, null, null, message)
            dialog.display(purchaseActivity!!)

            maybePopFragment()
        }

        // Name and ID are HTML-escaped before going into the HTML string resource, so they render
        // as text; LinkMovementMethod makes the links in the result tappable.
        mTermsFinePrint.text = Html.fromHtml(getString(R.string.purchase_terms_fine_print,
                Html.escapeHtml(agency.name), Html.escapeHtml(agency.gtfsId ?: "")))
        mTermsFinePrint.movementMethod = LinkMovementMethod.getInstance()

        // model from activity (payment)
        viewModel = ViewModelProvider(requireActivity()).get(PurchaseViewModel::class.java)

        mFinePrint.visibility = View.VISIBLE

        // Switches to the loading view and disables the button at once, before the ViewModel
        // reports purchasing; the next render then sets these from the LiveData values.
        mPurchaseButton.setOnClickListener{v ->
            mInfo.visibility = View.GONE
            mLoading.visibility = View.VISIBLE
            mLoadingIndicator.visibility = View.VISIBLE
            mPurchaseButton.isEnabled = false
            purchaseActivity!!.purchase()
        }

        // if credit card changes -- re-render
        val renderObserver = Observer<Any> {
            render()
        }
        // Bound to viewLifecycleOwner so the observers stop when this fragment's view is
        // destroyed.
        viewModel.paymentSessionData.observe(viewLifecycleOwner, renderObserver)

        // in case communication updates or purchasing updates
        viewModel.communicating.observe(viewLifecycleOwner, renderObserver)
        viewModel.purchasing.observe(viewLifecycleOwner, renderObserver)

        render()
    }

    private fun render() {
        val communicating = viewModel.communicating.value
        val purchasing = viewModel.purchasing.value

        // Uses == false rather than != true, so a value that is still null keeps the button
        // disabled; e.g. communicating null and purchasing false gives disabled.
        mPurchaseButton.isEnabled = communicating == false && purchasing == false

        // Only an explicit true shows the loading panel; null or false shows the pass info.
        if (purchasing == true) {
            mInfo.visibility = View.GONE
            mLoading.visibility = View.VISIBLE
            mLoadingIndicator.visibility = View.VISIBLE
        } else {
            mInfo.visibility = View.VISIBLE
            mLoading.visibility = View.GONE
            mLoadingIndicator.visibility = View.GONE
        }

        // While communicating, a spinner replaces the payment text and image.
        if (communicating == true) {
            mPayment.visibility = View.GONE
            mPaymentImage.visibility = View.GONE
            mPaymentSpinner.visibility = View.VISIBLE
        } else {
            mPayment.visibility = View.VISIBLE
            mPaymentImage.visibility = View.VISIBLE
            mPaymentSpinner.visibility = View.GONE

            // Set again on each non-communicating render; during communication the listener from
            // an earlier render stays attached.
            mPaymentTap.setOnClickListener { v ->
                val activity: PurchaseActivity? = maybeGetBaseActivity() as? PurchaseActivity
                if (activity != null) {
                    activity.triggerPaymentUi(false)
                }
            }

            // The wrapper carries its own useGooglePay flag beside Stripe's session data; the logs
            // print both so they can be compared.
            val wrappedSessionData = viewModel.paymentSessionData.value
            val data: PaymentSessionData? = wrappedSessionData?.paymentSessionData
            val method: PaymentMethod? = data?.paymentMethod
            Log.d(TAG, "payment method: ${method}")
            Log.d(TAG, "is payment ready to charge: " + data?.isPaymentReadyToCharge.toString())
            Log.d(TAG, "useGooglePay: stripe ${data?.useGooglePay} / us ${wrappedSessionData?.useGooglePay}")

            // Order of precedence: the wrapper's Google Pay flag wins over any card, then no
            // method shows the enter-payment prompt at half opacity, then a card method, then any
            // other method type.
            if (wrappedSessionData != null && wrappedSessionData.useGooglePay) {
                mPaymentImage.setImageResource(R.drawable.ic_google_pay_mark_800_cropped)
                mPaymentImage.alpha = 1F
                mPayment.text = "Google Pay"
            } else if (method == null) {
                mPaymentImage.setImageResource(R.drawable.ic_credit_card)
                mPaymentImage.alpha = 0.5f
                mPayment.setText(R.string.enter_payment)
            } else {
                val card: PaymentMethod.Card? = method.card
                if (card != null) {
                    // Shows the brand's display name followed by the card's last four digits, with
                    // the brand's own image at full opacity.
                    mPayment.text = "${card.brand.displayName} ${card.last4}"
                    mPaymentImage.setImageResource(Brand.fromCard(card).image())
                    mPaymentImage.alpha = 1f
                } else {
                    // A payment method without card details is drawn like the empty state but
                    // labelled as an unknown payment source.
                    mPaymentImage.setImageResource(R.drawable.ic_credit_card)
                    mPaymentImage.alpha = 0.5f
                    mPayment.setText(R.string.unknown_payment_source)
                }
            }
        }
    }
}
