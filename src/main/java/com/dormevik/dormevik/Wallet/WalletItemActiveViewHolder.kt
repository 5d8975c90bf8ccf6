/*
 * Binds one wallet row for an activated pass. inflate builds the row, caches its child views in
 * the lateinit fields and stores this holder in the view's tag. setPass then fills those views
 * from the first pass of a PassOrPassGroup, so it must follow inflate. The companion's loadLogo is
 * also used by the inactive row holder.
 */
package com.dormevik.dormevik.Wallet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dormevik.dormevik.AgencyFarestructure.AgencyStore
import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Fare
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Pass
import com.dormevik.dormevik.PassTicket.PassOrPassGroup
import com.dormevik.dormevik.R
import com.dormevik.dormevik.Utils.BaseActivity
import com.dormevik.dormevik.Utils.TimeFormat
import com.squareup.picasso.Picasso
import java.util.Date

/** A row of the wallet for an activated pass. */
class WalletItemActiveViewHolder(private val activity: BaseActivity, private val agencyStore: AgencyStore) {
    /**
     * Assigned only in inflate; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var background: View
    private lateinit var logo: ImageView
    private lateinit var action: TextView
    private lateinit var rider: TextView
    private lateinit var timeLeft: TextView
    private lateinit var timeRemaining: TextView
    private lateinit var unitsRemaining: TextView

    fun inflate(parent: ViewGroup): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.list_wallet_item_active, parent, false)
        background = view.findViewById(R.id.list_wallet_item_active_background)
        logo = view.findViewById(R.id.list_wallet_item_active_logo)
        action = view.findViewById(R.id.list_wallet_item_active_action)
        rider = view.findViewById(R.id.list_wallet_item_active_rider)
        timeLeft = view.findViewById(R.id.list_wallet_item_active_time_left)
        timeRemaining = view.findViewById(R.id.list_wallet_item_active_time_remaining)
        unitsRemaining = view.findViewById(R.id.list_wallet_item_active_units_remaining)
        // The tag lets this holder be fetched back from the row view without looking its children
        // up again.
        view.tag = this
        return view
    }

    fun setPass(p: PassOrPassGroup) {
        // Only the first pass of a group is shown; first() throws NoSuchElementException on an
        // empty group.
        val pass = p.passes.first()
        val now = Date()
        loadLogo(activity, agencyStore, pass, logo)
        action.text = pass.fare.fareName
        rider.text = pass.fare.getOption(Fare.OPTION_RIDER)?.name ?: ""
        // Validity is read once, at this moment, and only chooses the background colour; the text
        // shows the expiry whether or not it has passed.
        val valid = pass.hasValidTicket(now)
        // The ticket's own expiration is shown when set; otherwise the pass's end timestamp is
        // used.
        val expiry = pass.ticketExpirationTimestamp ?: pass.endTimestamp
        timeLeft.setText(R.string.valid_until)
        // The time comes first, then the date, joined by a comma.
        timeRemaining.text = "${TimeFormat.formatTime(expiry, activity)}, ${TimeFormat.formatDate(expiry)}"
        background.setBackgroundColor(ContextCompat.getColor(activity, if (valid) R.color.activePass else R.color.expiredActivePass))
        val numbers = DormeVik.getInstance().passStore.passStateSnapshot.getPassNumbers(pass)
        // The counter shows only when the pass is one of several. For example, numbers (2, 5)
        // shows x_of_y with 2 and 5, while (1, 1) hides it; the text is set either way.
        unitsRemaining.visibility = if (numbers.second > 1) View.VISIBLE else View.GONE
        unitsRemaining.text = activity.getString(R.string.x_of_y, numbers.first, numbers.second)
    }

    companion object {
        /** The pass's own logo, else its agency's. */
        fun loadLogo(activity: BaseActivity, agencyStore: AgencyStore, pass: Pass, logo: ImageView) {
            // The pass's own logo URL wins; otherwise the agency found by the pass's agencyId
            // supplies one, and a missing agency or URL gives null.
            val url = pass.logoUrl ?: agencyStore.getAgencyByGtfsId(pass.agencyId)?.logoURL?.get()
            // Clearing the drawable when there is no URL keeps a logo from an earlier bind off
            // this view.
            if (url != null) Picasso.with(activity).load(url).fit().into(logo) else logo.setImageDrawable(null)
            logo.contentDescription = activity.getString(R.string.content_description_agency_logo)
        }
    }
}
