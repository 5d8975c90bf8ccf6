/*
 * onCreateView wires the pull-to-refresh layout and a list adapter and then loads at once, and
 * each swipe loads again; every load replaces the list's whole contents. bind fills each row from
 * the pass's fare and falls back to the pass details when the fare is absent. Both callbacks
 * return early once the fragment is detached, because its views and getString are no longer usable
 * then.
 */
package com.dormevik.dormevik.History

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassesResponse
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawPass
import com.dormevik.dormevik.R
import com.dormevik.dormevik.Utils.Price
import com.dormevik.dormevik.Utils.TokenFragment
import com.dormevik.dormevik.WalletActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Every pass of the rider (DormeVik.getAllPasses), newest purchase first; pull to refresh. */
class HistoryFragment : TokenFragment() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var adapter: ArrayAdapter<RawPass>

    override fun getTitle(): String = getString(R.string.fragment_history)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_history, container, false)
        swipeRefreshLayout = view.findViewById(R.id.history_swipe_refresh_layout)
        swipeRefreshLayout.setOnRefreshListener { refresh() }
        // Android can hand back a recycled row as convertView, and that row is then re-bound
        // instead of inflated again.
        adapter = object : ArrayAdapter<RawPass>(requireContext(), R.layout.list_history_entry) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView ?: inflater.inflate(R.layout.list_history_entry, parent, false)
                // getItem cannot be null here, because positions come from the adapter's own
                // contents.
                bind(row, getItem(position)!!)
                return row
            }
        }
        view.findViewById<ListView>(R.id.list_history).adapter = adapter
        // Loads on every view creation, so returning from the back stack fetches the passes again.
        refresh()
        return view
    }

    /**
     * Flags the wallet activity before super.onResume; in any other activity the cast gives null
     * and nothing is flagged.
     */
    override fun onResume() {
        (activity as? WalletActivity)?.setNonWalletFragment(true)
        super.onResume()
    }

    private fun refresh() {
        // Set here as well as by the swipe gesture, so the first load from onCreateView also shows
        // the spinner.
        swipeRefreshLayout.isRefreshing = true
        DormeVik.getInstance().getAllPasses(object : Callback<PassesResponse> {
            override fun onResponse(call: Call<PassesResponse>, response: Response<PassesResponse>) {
                // The answer can arrive after the user has left the screen, and touching views or
                // strings then would throw.
                if (!isAdded) return
                swipeRefreshLayout.isRefreshing = false
                adapter.clear()
                // A non-2xx answer has a null body and empties the list without any message.
                // Newest first: a pass bought on 9 May lists above one with no purchase time that
                // started on 1 May, and passes with neither time sort last.
                adapter.addAll((response.body()?.passes ?: listOf())
                    .sortedByDescending { it.purchaseTimestamp ?: it.startTimestamp })
            }

            override fun onFailure(call: Call<PassesResponse>?, t: Throwable) {
                if (!isAdded) return
                swipeRefreshLayout.isRefreshing = false
                val message = t.localizedMessage
                // With no message in the throwable the plain text shows; otherwise the message is
                // inserted into the format.
                val text = if (message.isNullOrEmpty()) getString(R.string.retrieve_passes_failure)
                           else getString(R.string.retrieve_passes_failure_format, message)
                Toast.makeText(DormeVik.getContext(), text, Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun bind(row: View, pass: RawPass) {
        val fare = pass.fare
        val date = pass.purchaseTimestamp ?: pass.startTimestamp
        // When both sources are null the text is set to null, which leaves the field empty.
        row.findViewById<TextView>(R.id.history_title).text = fare?.fareName ?: pass.details?.name
        row.findViewById<TextView>(R.id.history_agency).text = fare?.agencyName ?: pass.details?.agencyName
        // Both the date and the time follow the device's locale, and the time also follows its 12-
        // or 24-hour setting.
        row.findViewById<TextView>(R.id.history_date).text = date?.let { DateFormat.getMediumDateFormat(context).format(it) }
        row.findViewById<TextView>(R.id.history_time).text = date?.let { DateFormat.getTimeFormat(context).format(it) }
        // A missing amount or currency becomes 0 or an empty string, but with no price object at
        // all the field stays blank.
        row.findViewById<TextView>(R.id.history_price).text = fare?.price?.let { Price(it.amount ?: 0, it.currency ?: "").print() }
        row.findViewById<TextView>(R.id.history_id).text = pass.passId
    }
}
