/*
 * Rebuilds a list of agency rows from scratch on every resume, each section under a header. The
 * sections are the PurchaseActivity's current agency, then agencies within NEARBY_METERS of the
 * cached location sorted by AgencyStore.AgencyDistanceComparator, then every agency sorted by
 * name. Tapping a row either keeps the current agency and empties its cart, or calls clearStack
 * and makes the tapped agency current in the agency store.
 */
package com.dormevik.dormevik.AgencyFarestructure

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.PurchasePass.PurchaseActivity
import com.dormevik.dormevik.R
import com.dormevik.dormevik.Utils.TokenFragment
import com.squareup.picasso.Picasso

/**
 * Lets the rider pick an agency: the current one, those near a known location (nearest first),
 * then all of them by name.
 */
class AgencyChoiceFragment : TokenFragment() {
    override fun getTitle(): String = getString(R.string.frangment_agency_choice)

    private lateinit var mList: LinearLayout
    /**
     * Set in onCreateView. add() reads this and mList, so no row can be added before the view
     * exists.
     */
    private lateinit var mInflater: LayoutInflater

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mInflater = inflater
        val view = inflater.inflate(R.layout.fragment_agency_choice, container, false)
        mList = view.findViewById(R.id.list_agencies)
        return view
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun add(layout: Int): View {
        // Inflating against mList without attaching gives the row the list's layout params. The
        // explicit addView then puts it at the end, so rows appear in call order.
        val view = mInflater.inflate(layout, mList, false)
        mList.addView(view)
        return view
    }

    private fun addHeader(title: Int) {
        add(R.layout.list_agency_choice_header).findViewById<TextView>(R.id.list_agency_choice_title).setText(title)
    }

    private fun addText(text: Int) {
        add(R.layout.list_agency_choice_text).findViewById<TextView>(R.id.list_agency_choice_text).setText(text)
    }

    private fun render() {
        val base = maybeGetBaseActivity() ?: return
        val location = base.getCachedLocation()
        val agencies = DormeVik.getInstance().agencyStore.agencies.values.sortedBy { it.name }
        // Rows from the previous render are dropped first, or each resume would append another
        // copy.
        mList.removeAllViews()
        // Only a PurchaseActivity has a current agency, so any other base activity skips this
        // section.
        val current = (base as? PurchaseActivity)?.agency
        if (current != null) {
            addHeader(R.string.agency_choice_current_agency_label)
            addAgency(current)
        }
        addHeader(R.string.agency_choice_nearby_agencies_label)
        if (location == null) {
            add(R.layout.list_agency_choice_request_location).findViewById<View>(R.id.trigger_location_request)
                .setOnClickListener { base.detectCurrentLocation() }
        } else {
            val nearby = agencies.filter {
                // An agency without a location never counts as nearby, and its distance must be
                // strictly below NEARBY_METERS.
                it.geoLocation.isPresent && it.geoLocation.get().distanceTo(location) < NEARBY_METERS
            }.sortedWith(AgencyStore.AgencyDistanceComparator(location))
            if (nearby.isEmpty()) addText(R.string.no_nearby_agencies)
            nearby.forEach { addAgency(it) }
        }
        addHeader(R.string.agency_choice_all_agencies_label)
        if (agencies.isEmpty()) addText(R.string.no_matching_agencies)
        agencies.forEach { addAgency(it) }
    }

    private fun addAgency(agency: Agency) {
        val item = add(R.layout.list_agency_choice_item)
        item.findViewById<TextView>(R.id.agency_choice_name).text = agency.name
        val region = item.findViewById<TextView>(R.id.agency_choice_region)
        region.text = agency.region
        // Hiding the region view when the value is null keeps an empty line out of the row.
        region.visibility = if (agency.region == null) View.GONE else View.VISIBLE
        val logoURL = agency.logoURL.get()
        if (logoURL != null) {
            // fit() scales the image to the logo view's size. The load uses the application
            // context rather than the fragment's activity.
            Picasso.with(DormeVik.getInstance().applicationContext).load(logoURL).fit()
                .into(item.findViewById<ImageView>(R.id.agency_choice_logo))
        }
        item.setOnClickListener { pick(agency) }
    }

    private fun pick(agency: Agency) {
        val base = maybeGetBaseActivity() ?: return
        val purchase = base as? PurchaseActivity
        // the same agency keeps its fares: only the cart and selection start over
        if (purchase != null && purchase.agency?.id == agency.id) {
            purchase.clearCartForAgencySelection()
            maybePopFragment()
            return
        }
        // A different agency, or any pick outside a PurchaseActivity, calls clearStack first and
        // then makes the tapped agency current.
        base.clearStack()
        DormeVik.getInstance().agencyStore.setCurrentAgency(agency.id)
    }

    companion object {
        private const val NEARBY_METERS = 100_000f
    }
}
