/*
 * Binds a wallet row for a pass not yet activated, or for a group of them. inflate builds the row
 * and caches its views; setPass writes a multi-line description from one inactive pass.
 * setDynamicTapHeight later resizes the tap area to the row's measured height. Both methods depend
 * on inflate having run first, and the logo comes from the active holder's shared loadLogo.
 */
package com.dormevik.dormevik.Wallet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dormevik.dormevik.AgencyFarestructure.AgencyStore
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Fare
import com.dormevik.dormevik.PassTicket.PassOrPassGroup
import com.dormevik.dormevik.R
import com.dormevik.dormevik.Utils.BaseActivity
import com.dormevik.dormevik.Utils.TimeFormat

/** A row of the wallet for an unactivated pass, or a group of equivalent ones. */
class WalletItemInactiveViewHolder(private val activity: BaseActivity, private val agencyStore: AgencyStore) {
    private lateinit var view: View
    private lateinit var logo: ImageView
    private lateinit var action: TextView
    private lateinit var tap: View

    fun inflate(parent: ViewGroup): View {
        view = LayoutInflater.from(activity).inflate(R.layout.list_wallet_item_inactive, parent, false)
        logo = view.findViewById(R.id.list_wallet_item_inactive_logo)
        action = view.findViewById(R.id.list_wallet_item_inactive_action)
        tap = view.findViewById(R.id.list_wallet_item_inactive_tap)
        view.tag = this
        return view
    }

    fun setPass(p: PassOrPassGroup) {
        // Rows of this kind need a non-null someInactivePass; the !! throws NullPointerException
        // otherwise.
        val pass = p.someInactivePass!!
        WalletItemActiveViewHolder.loadLogo(activity, agencyStore, pass, logo)
        val lines = mutableListOf(pass.fare.fareName)
        pass.fare.getOption(Fare.OPTION_RIDER)?.let { lines.add(it.name) }
        // A pass book's unactivated count takes precedence, and without one the group size is
        // used. For example, a group of 3 gives the rides text with 3, while a count of 1 gives
        // the single-ride text.
        val remaining = pass.passBook?.unactivatedRemainingCount ?: p.passes.size
        lines.add(if (remaining > 1) activity.getString(R.string.inactive_use_rides, remaining)
                  else activity.getString(R.string.inactive_single_ride_pass))
        // Unlike the active row, the date comes before the time here.
        lines.add(activity.getString(R.string.alert_activation_expires) + " " +
                  TimeFormat.formatDate(pass.endTimestamp) + " " + TimeFormat.formatTime(pass.endTimestamp, activity))
        action.text = lines.joinToString("\n")
    }

    /** Stretches the tap area to the height of the row once the row is laid out. */
    fun setDynamicTapHeight() {
        // post runs the block after the pending layout pass; before layout, view.height is still
        // 0.
        view.post {
            // The changed params are assigned back, because setting layoutParams is what requests
            // a new layout.
            tap.layoutParams = tap.layoutParams.apply { height = view.height }
        }
    }
}
