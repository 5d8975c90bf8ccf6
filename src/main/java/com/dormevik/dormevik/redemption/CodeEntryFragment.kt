/*
 * Lets the user type a redemption link and submit it. The text field and continue button only
 * forward events to a RedemptionViewModel, while the screen renders the model's working and error
 * LiveData as a spinner overlay and an error card. The view fields are lateinit, so they are valid
 * only after onCreateView has run.
 */
package com.dormevik.dormevik.redemption

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.dormevik.dormevik.R
import com.dormevik.dormevik.DormeVikServer.APIErrorException
import com.dormevik.dormevik.Utils.TokenFragment

class CodeEntryFragment : TokenFragment() {

    private lateinit var model: RedemptionViewModel
    private lateinit var inputContinueButton: Button
    private lateinit var redemptionLinkInput: EditText
    private lateinit var errorCard: View
    private lateinit var errorText: TextView
    private lateinit var spinnerLayer: View

    override fun getTitle(): String {
        return getString(R.string.code_entry_title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Scoped to the activity, so other fragments in the same activity share this model
        // instance and its state.
        model = ViewModelProvider(requireActivity()).get(RedemptionViewModel::class.java)

        val view = inflater.inflate(R.layout.fragment_link_entry, container, false)

        // Standard View init:
        redemptionLinkInput = view.findViewById(R.id.redemption_link_input)
        inputContinueButton = view.findViewById(R.id.redemption_link_continue_button)
        errorCard = view.findViewById(R.id.error_card)
        errorText = view.findViewById(R.id.redemption_error_text)
        // The empty click listener set next makes this layer consume taps while visible, so
        // controls beneath it cannot be pressed mid-request.
        spinnerLayer = view.findViewById(R.id.spinner_layer)

        // Mask the spinner layer
        spinnerLayer.setOnClickListener { }

        // Link text edited
        redemptionLinkInput.requestFocus()
        // Every text change calls redemptionLinkEdited without the text itself. The text is read
        // from the field only on continue.
        redemptionLinkInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                model.redemptionLinkEdited()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Continue Button
        inputContinueButton.setOnClickListener {

            // Hide keyboard
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(inputContinueButton.windowToken, 0)

            // Text is read at click time and passed as typed, even if empty.
            model.fetchDetails(redemptionLinkInput.text.toString())
        }

        // Observe working state and errors from model
        model.working.observe(viewLifecycleOwner, {
            // Observing with viewLifecycleOwner stops updates when the view is destroyed, and a
            // recreated view registers fresh observers.
            updateSpinner(it)
        })

        model.error.observe(viewLifecycleOwner, {
            renderError(it)
        })

        return view
    }

    /**
     * null hides the card. Any throwable shows the card with its message, and API errors are
     * rendered the same way as other throwables.
     */
    private fun renderError(t: Throwable?) {
        if (t == null) {
            errorCard.visibility = View.GONE
        } else {
            when (t) {
                is APIErrorException -> {
                    errorCard.visibility = View.VISIBLE
                    errorText.text = t.message
                }
                else -> {
                    errorCard.visibility = View.VISIBLE
                    errorText.text = t.message
                }
            }
        }
    }

    private fun updateSpinner(working: Boolean) {
        spinnerLayer.visibility = if (working) View.VISIBLE else View.GONE
    }
}
