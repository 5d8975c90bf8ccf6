/*
 * Builds the wallet list as sections: passes from the pass store's snapshot are kept only if the
 * agency store knows their agency, then shown as a header plus active passes, followed by a header
 * plus inactive entries. Each section is dropped when its filtered list is empty. getCount,
 * getItem, getView and getItemViewType all walk the same layout by subtracting section sizes, so a
 * change to one must be mirrored in the others. When both lists are empty, a single placeholder
 * row opens the purchase flow on click.
 */
package com.dormevik.dormevik.Wallet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.dormevik.dormevik.AgencyFarestructure.AgencyStore
import com.dormevik.dormevik.PassTicket.PassOrPassGroup
import com.dormevik.dormevik.PassTicket.PassStateSnapshot
import com.dormevik.dormevik.PassTicket.PassStore
import com.dormevik.dormevik.R
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Pass
import com.dormevik.dormevik.Utils.BaseActivity

class WalletAdapter(private val mFragment: WalletFragment, private val mBaseActivity: BaseActivity, private val mPassStore: PassStore, private val mAgencyStore: AgencyStore) : BaseAdapter() {
    /**
     * Last snapshot read from the pass store. It is replaced together with both filtered lists in
     * the init block and in notifyDataSetChanged.
     */
    private var mPassStateSnapshot: PassStateSnapshot
    private var mActivePasses: List<Pass>
    private var mInactivePasses: List<PassOrPassGroup>
    private val mInflater: LayoutInflater

    init {
        mPassStateSnapshot = mPassStore.passStateSnapshot
        mActivePasses = filterActivePasses(mPassStateSnapshot.active)
        mInactivePasses = filterInactivePasses(mPassStateSnapshot.inactive)
        mInflater = mBaseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Rows typed TYPE_HEADER report as disabled. This includes the single empty-state row.
     */
    override fun isEnabled(position: Int): Boolean {
        return getItemViewType(position) != TYPE_HEADER
    }

    /**
     * Each non-empty section adds one header row. For example, 2 active and 3 inactive passes give
     * 3 + 4 = 7 rows, and an empty wallet gives 1.
     */
    override fun getCount(): Int {
        if (isEmpty) {
            return 1
        }

        var count = 0
        if (!mActivePasses.isEmpty()) {
            count += mActivePasses.size + 1
        }

        if (!mInactivePasses.isEmpty()) {
            count += mInactivePasses.size + 1
        }

        return count
    }

    /**
     * Walks the sections in order, subtracting each one's size. With 2 active and 3 inactive
     * passes, position 4 becomes 3 after the active header and 1 after the active passes; the
     * inactive header then takes it to 0, giving the first inactive entry.
     */
    override fun getItem(position: Int): Any? {
        var itemPosition = position

        if (isEmpty) {
            return "Empty"
        }

        if (!mActivePasses.isEmpty()) {
            if (itemPosition == 0) {
                return "Active"
            }
            --itemPosition
            if (itemPosition < mActivePasses.size) {
                return mActivePasses[itemPosition]
            }
            itemPosition -= mActivePasses.size
        }

        if (!mInactivePasses.isEmpty()) {
            if (itemPosition == 0) {
                return "Inactive"
            }
            --itemPosition
            if (itemPosition < mInactivePasses.size) {
                return mInactivePasses[itemPosition]
            }
            itemPosition -= mInactivePasses.size
        }

        // Positions beyond the last section return null.
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * convertView is reused only when its tag already holds the matching view holder class. Header
     * and empty-state views are inflated fresh on every call.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var itemPosition = position

        var currentView = convertView
        if (isEmpty) {
            val view = mInflater.inflate(R.layout.list_wallet_item_blank, parent, false)

            val image = view.findViewById<ImageView>(R.id.blank_wallet_illustration)
            Picasso.with(mBaseActivity).load(R.drawable.illustration).fit().centerCrop().into(image)

            view.setOnClickListener { mFragment.enterPurchaseFlow() }

            return view
        }

        if (!mActivePasses.isEmpty()) {
            if (itemPosition == 0) {
                return mInflater.inflate(R.layout.list_wallet_item_blank_header, parent, false)
            }
            itemPosition--
            if (itemPosition < mActivePasses.size) {
                if (currentView == null || currentView.tag !is WalletItemActiveViewHolder) {
                    currentView = WalletItemActiveViewHolder(mBaseActivity, mAgencyStore).inflate(parent)
                }
                val itemViewHolder = currentView.tag as WalletItemActiveViewHolder
                // The active Pass is wrapped in PassOrPassGroup.SinglePass before binding.
                itemViewHolder.setPass(PassOrPassGroup.SinglePass(mActivePasses[itemPosition]))
                return currentView
            }
            itemPosition -= mActivePasses.size
        }

        if (!mInactivePasses.isEmpty()) {
            if (itemPosition == 0) {
                // The inactive header shares its layout with no other row here and gets its title
                // text set on each inflate.
                val view = mInflater.inflate(R.layout.list_wallet_item_header, parent, false)
                val txt = view.findViewById<TextView>(R.id.list_wallet_item_header_title)
                txt.setText(R.string.wallet_header_inactive)
                return view
            }
            --itemPosition
            if (itemPosition < mInactivePasses.size) {
                if (currentView == null || currentView.tag !is WalletItemInactiveViewHolder) {
                    currentView = WalletItemInactiveViewHolder(mBaseActivity, mAgencyStore).inflate(parent)
                }
                val itemViewHolder = currentView.tag as WalletItemInactiveViewHolder
                itemViewHolder.setPass(mInactivePasses[itemPosition])
                itemViewHolder.setDynamicTapHeight()
                return currentView
            }
            itemPosition -= mInactivePasses.size
        }

        return null
    }

    /**
     * Three view types, taken from the size of viewTypes.
     */
    override fun getViewTypeCount(): Int {
        return viewTypes.size
    }

    /**
     * Mirrors getItem's walk. Positions past the end get IGNORE_ITEM_VIEW_TYPE, so the list does
     * not recycle those views.
     */
    override fun getItemViewType(position: Int): Int {
        var itemPosition = position

        if (isEmpty) {
            return WalletAdapter.TYPE_HEADER
        }

        if (!mActivePasses.isEmpty()) {
            if (itemPosition == 0) {
                return WalletAdapter.TYPE_HEADER
            }
            --itemPosition
            if (itemPosition < mActivePasses.size) {
                return WalletAdapter.TYPE_ACTIVE
            }
            itemPosition -= mActivePasses.size
        }

        if (!mInactivePasses.isEmpty()) {
            if (itemPosition == 0) {
                return WalletAdapter.TYPE_HEADER
            }
            --itemPosition
            if (itemPosition < mInactivePasses.size) {
                return WalletAdapter.TYPE_INACTIVE
            }
        }

        return Adapter.IGNORE_ITEM_VIEW_TYPE
    }

    override fun isEmpty(): Boolean {
        return mActivePasses.isEmpty() && mInactivePasses.isEmpty()
    }

    /**
     * Keeps only passes whose agencyId resolves through getAgencyByGtfsId. Order is preserved, and
     * a new list is returned.
     */
    private fun filterActivePasses(ps: List<Pass>): List<Pass> {
        val newPasses = ArrayList<Pass>()
        for (p in ps) {
            if (mAgencyStore.getAgencyByGtfsId(p.agencyId) != null) {
                newPasses.add(p)
            }
        }
        return newPasses
    }

    /**
     * Same filter for inactive entries, judged by the agency of someInactivePass.
     */
    private fun filterInactivePasses(ps: List<PassOrPassGroup>): List<PassOrPassGroup> {
        val newPasses = ArrayList<PassOrPassGroup>()
        for (p in ps) {
            if (mAgencyStore.getAgencyByGtfsId(p.someInactivePass!!.agencyId) != null) {
                newPasses.add(p)
            }
        }
        return newPasses
    }

    /**
     * Data is reloaded before the super call, so the counts and views the list asks for next come
     * from the fresh snapshot.
     */
    override fun notifyDataSetChanged() {
        mPassStateSnapshot = mPassStore.passStateSnapshot
        mActivePasses = filterActivePasses(mPassStateSnapshot.active)
        mInactivePasses = filterInactivePasses(mPassStateSnapshot.inactive)
        super.notifyDataSetChanged()
    }

    companion object {
        private val viewTypes = intArrayOf(R.layout.list_wallet_item_header, R.layout.list_wallet_item_active, R.layout.list_wallet_item_inactive)

        /**
         * Also returned for the empty-state row.
         */
        const val TYPE_HEADER = 0
        const val TYPE_ACTIVE = 1
        const val TYPE_INACTIVE = 2
    }
}
