/*
 * Shows one row per value of the purchase activity's current option, with a checkmark on the value
 * already chosen for that option type. Tapping a row hands the choice to the activity and then
 * pops this fragment; a choice the activity rejects is shown as an error and the list stays open.
 */
package com.dormevik.dormevik.PurchasePass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Fare
import com.dormevik.dormevik.R
import com.dormevik.dormevik.Utils.TokenFragment

/**
 * Lists the values of the activity's current option; picking one selects it and goes back.
 */
class ChoiceFragment : TokenFragment() {
    override fun getTitle(): String {
        // The cast to a nullable type gives null before attach or after detach, so the title falls
        // back to the generic label.
        val option = (activity as PurchaseActivity?)?.currentOption ?: return getString(R.string.select)
        return SelectFareFragment.optionLabel(requireContext(), option.type())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_choice, container, false)
        val pa = activity as PurchaseActivity
        // With no current option the layout is returned as is, with no label text and no rows.
        val option = pa.currentOption ?: return view
        val type = option.type()
        view.findViewById<TextView>(R.id.purchase_choice_label).text = when (type) {
            Fare.OPTION_FARE -> getString(R.string.choice_select_fare_type)
            Fare.OPTION_RIDER -> getString(R.string.choice_select_rider_type)
            else -> getString(R.string.select_type, SelectFareFragment.optionLabel(requireContext(), type))
        }
        val list = view.findViewById<LinearLayout>(R.id.list_choices)
        for (value in option.values) {
            val item = inflater.inflate(R.layout.list_choice_item, list, false)
            item.findViewById<TextView>(R.id.text).text = value.name
            // The stored selection for this option type is compared with the value's id; a type
            // with nothing selected marks no row.
            item.findViewById<View>(R.id.checkmark).visibility =
                if (pa.selectedOptions[type] == value.id) View.VISIBLE else View.INVISIBLE
            item.setOnClickListener {
                // A RuntimeException from selectOption skips the pop, so the fragment stays while
                // displayError shows the message.
                try {
                    pa.selectOption(type, value.id)
                    maybePopFragment()
                } catch (e: RuntimeException) {
                    pa.displayError(e)
                }
            }
            list.addView(item)
        }
        return view
    }
}
