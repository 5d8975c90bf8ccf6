/*
 * Rebuilds the whole purchase screen from PurchaseActivity state on each render: the list is
 * cleared and refilled with cards for the agency, a loading or error state, service alerts, one
 * card per fare-tree level, the selected fare and the cart rows. Renders are triggered by the
 * shared view model's loadingAgency and by the reply to each cart request; buttons call back into
 * the activity, which holds the selection, fare tree and cart.
 */
package com.dormevik.dormevik.PurchasePass

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Fare
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawCart
import com.dormevik.dormevik.PurchasePass.faretree.SelectableOption
import com.dormevik.dormevik.PurchasePass.faretree.SelectedOption
import com.dormevik.dormevik.R
import com.dormevik.dormevik.Utils.Price
import com.dormevik.dormevik.Utils.TokenFragment
import com.squareup.picasso.Picasso
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The purchase screen: the agency, the fare options chosen so far, the chosen fare, the cart and
 * its total, and the button that goes to checkout.
 */
class SelectFareFragment : TokenFragment() {
    override fun getTitle(): String = getString(R.string.title_activity_purchase)

    private lateinit var mList: LinearLayout
    private lateinit var mTotal: TextView
    private lateinit var mCheckout: Button
    private lateinit var viewModel: PurchaseViewModel

    /**
     * Success and failure both re-render from whatever cart the activity holds once the request
     * has finished.
     */
    private val cartCallback = object : Callback<RawCart> {
        override fun onResponse(call: Call<RawCart>, response: Response<RawCart>) = render()
        override fun onFailure(call: Call<RawCart>, t: Throwable) = render()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_select_fare, container, false)
        mList = view.findViewById(R.id.list_purchase_options)
        mTotal = view.findViewById(R.id.price)
        mCheckout = view.findViewById(R.id.buy)
        mCheckout.setOnClickListener {
            // When the activity is gone or the cart is null, the click does nothing.
            val activity = activity as PurchaseActivity?
            activity?.cart?.let { activity.tryPurchase(it) }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so this fragment and the activity share one PurchaseViewModel
        // instance.
        viewModel = ViewModelProvider(requireActivity()).get(PurchaseViewModel::class.java)
        // LiveData delivers its current value when the observer becomes active, so the first
        // render happens once the view exists.
        viewModel.loadingAgency.observe(viewLifecycleOwner) { render() }
    }

    /**
     * Inflates against mList for its layout params but attaches by hand, so cards appear in call
     * order.
     */
    private fun add(layout: Int): View {
        val view = layoutInflater.inflate(layout, mList, false)
        mList.addView(view)
        return view
    }

    private fun render() {
        val pa = activity as PurchaseActivity? ?: return
        // Stops callbacks that arrive before onCreateView has set the lateinit views, or after the
        // view is gone.
        if (view == null) return
        mList.removeAllViews()
        pa.agency?.let { agency ->
            val card = add(R.layout.list_purchase_agency_card)
            card.findViewById<TextView>(R.id.agency_text).text = agency.nameAndRegion
            val logoURL = agency.logoURL.get()
            if (logoURL != null) {
                Picasso.with(DormeVik.getInstance().applicationContext).load(logoURL).fit()
                    .into(card.findViewById<ImageView>(R.id.agency_logo))
            }
            card.setOnClickListener { pa.forceAgencyChoice() }
        }
        val cart = pa.cart
        // Total and checkout state are set before the early returns below, so they stay current
        // while loading or in error.
        mTotal.text = cart?.let { Price.formatWithDiscountFP(it.totalPrice, it.discountedTotalPrice) } ?: ""
        // Enabled only with at least one cart item; with a null cart the comparison is null ==
        // true, which disables it.
        mCheckout.isEnabled = cart?.items?.isNotEmpty() == true
        val loadError = pa.agencyLoadError
        // Loading takes precedence over a stored error; either case stops before alerts, options
        // and cart are drawn.
        if (viewModel.loadingAgency.value == true) {
            add(R.layout.list_purchase_loading_card)
            return
        } else if (loadError != null) {
            val card = add(R.layout.list_purchase_error_card)
            card.findViewById<TextView>(R.id.error_message).text = loadError
            // Refresh reloads the current agency through the activity.
            card.findViewById<View>(R.id.refresh_button).setOnClickListener { pa.onCurrentAgencyChange() }
            return
        }
        for (alert in pa.developerApiAgency?.serviceAlerts ?: listOf()) {
            val card = add(R.layout.list_service_alert)
            card.findViewById<TextView>(R.id.alert_title).text = alert.title
            card.findViewById<TextView>(R.id.alert_content).text = alert.description
        }
        val options = pa.flattenedOptions
        // Unlike a load error, this card has no refresh button and rendering goes on, so the cart
        // is still shown.
        if (pa.fareTree == null || options.isEmpty()) {
            val card = add(R.layout.list_purchase_error_card)
            card.findViewById<TextView>(R.id.error_message).setText(R.string.no_fares_available)
            card.findViewById<View>(R.id.refresh_button).visibility = View.GONE
        }
        // a level with a single value needs no choice: selecting it also fills the levels after it
        val open = options.lastOrNull()
        // Returning the recursive call ends this pass; its removeAllViews drops the cards already
        // added here, so each is drawn once.
        if (open is SelectableOption && open.values.size == 1) {
            pa.selectOption(open.type(), open.values[0].id)
            return render()
        }
        for (option in options) {
            val card = add(R.layout.list_purchase_option_card)
            card.findViewById<TextView>(R.id.purchase_option_label).text = optionLabel(requireContext(), option.type())
            val text = card.findViewById<TextView>(R.id.purchase_option_text)
            // A chosen level shows its value's name and a check; an open level shows the select
            // prompt and a down arrow.
            if (option is SelectedOption) {
                text.text = option.value.key.name
                card.findViewById<View>(R.id.purchase_option_down).visibility = View.GONE
            } else {
                text.setText(R.string.select)
                card.findViewById<View>(R.id.purchase_option_check).visibility = View.GONE
            }
            // Chosen and open levels both open the value list, so an earlier choice can be
            // changed.
            card.setOnClickListener { pa.pushChoiceFragment(option) }
        }
        pa.selectedFare()?.let { fare ->
            val card = add(R.layout.list_purchase_summary_card)
            card.findViewById<TextView>(R.id.fare_name).text = fare.fareName
            card.findViewById<TextView>(R.id.price).text = Price.formatWithDiscountFP(fare.price, fare.discountedPrice)
            // Null parts are dropped; e.g. a description plus a restricted purchase with no custom
            // text gives two lines, the second the default restricted text.
            val details = listOfNotNull(fare.description, fare.alertText,
                if (fare.restrictedPurchase == true) fare.restrictedPurchaseText ?: getString(R.string.default_restricted_purchase_text) else null)
            card.findViewById<TextView>(R.id.details).text = details.joinToString("\n")
            // Sends this fare's id to addFare; the reply re-renders through cartCallback.
            card.findViewById<View>(R.id.select_primary).setOnClickListener { pa.addFare(fare.fareId, true, cartCallback) }
        }
        if (cart == null || cart.items.isEmpty()) {
            add(R.layout.list_purchase_cart_none)
        }
        for (item in cart?.items ?: listOf()) {
            val row = add(R.layout.list_purchase_cart_item)
            row.findViewById<TextView>(R.id.purchase_item_text).text = item.fare.fareName
            row.findViewById<TextView>(R.id.purchase_item_quantity).text = item.quantity.toString()
            row.findViewById<TextView>(R.id.purchase_item_price).text =
                Price.formatWithDiscountFP(item.fare.price, item.fare.discountedPrice)
            // Plus and minus send this item's fare id to addFare or removeFare; either reply
            // re-renders through the same callback.
            row.findViewById<View>(R.id.purchase_item_plus).setOnClickListener { pa.addFare(item.fare.fareId, true, cartCallback) }
            row.findViewById<View>(R.id.purchase_item_minus).setOnClickListener { pa.removeFare(item.fare.fareId, true, cartCallback) }
        }
    }

    companion object {
        /**
         * Known types get translated labels; any other type is shown with its first character
         * uppercased, e.g. "period" becomes "Period".
         */
        fun optionLabel(ctx: Context, type: String): String = when (type) {
            Fare.OPTION_FARE -> ctx.getString(R.string.choice_label_fare)
            Fare.OPTION_RIDER -> ctx.getString(R.string.choice_label_rider)
            Fare.OPTION_ZONE -> ctx.getString(R.string.zone)
            else -> type.replaceFirstChar { it.uppercase() }
        }
    }
}
