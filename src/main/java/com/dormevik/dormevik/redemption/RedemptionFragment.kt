/*
 * Shows the details of a redemption link, lets the user redeem it, and sends them to the passes
 * screen afterwards. onCreate reads the link from the arguments, and onCreateView puts it into an
 * editable field. Tapping redeem passes the field's current text to a view model shared at
 * activity scope. Four LiveData streams from that model then drive the UI: working shows or hides
 * a blocking spinner, details picks which controls show, error shows inline text or a dialog, and
 * success shows a dialog. The host activity must be a RedemptionActivity, or the casts in the
 * click handlers and dialogs throw.
 */
package com.dormevik.dormevik.redemption

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.dormevik.dormevik.R
import com.dormevik.dormevik.DormeVikServer.APIErrorException
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawRedemptionLinkInfo
import com.dormevik.dormevik.Utils.TokenConfirmDialog
import com.dormevik.dormevik.Utils.TokenFragment

class RedemptionFragment : TokenFragment() {

    companion object {
        val ARG_LINK = "link"

        /**
         * Use this factory so the arguments hold ARG_LINK. onCreate asserts the value with !!, so
         * a fragment built without it crashes.
         */
        fun create(link: String) : RedemptionFragment {
            val args = Bundle()
            args.putString(ARG_LINK, link)
            val result = RedemptionFragment()
            result.arguments = args
            return result
        }
    }

    override fun getTitle() : String {
        return getString(R.string.redeem_title);
    }

    private lateinit var link : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is read before onCreateView, which needs it to fill the input field.
        this.link = requireArguments().getString(ARG_LINK)!!
    }

    private lateinit var model : RedemptionViewModel
    private lateinit var redemptionLinkInput: EditText
    private lateinit var detailsCard: View
    private lateinit var detailsMessage: TextView
    private lateinit var redeemButton: Button
    private lateinit var errorText: TextView
    private lateinit var viewPassesButton: Button
    private lateinit var requestErrorText: TextView
    private lateinit var spinnerLayer: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The model is scoped to the activity, so its state outlives this fragment's view and is
        // shared with anything else that gets it from the same activity.
        this.model = ViewModelProvider(this.requireActivity()).get(RedemptionViewModel::class.java)

        val view = inflater.inflate(R.layout.fragment_link_redemption, container, false)
        redemptionLinkInput = view.findViewById(R.id.redemption_link_input)
        detailsCard = view.findViewById(R.id.details_card)
        detailsMessage = view.findViewById(R.id.details_message)
        redeemButton = view.findViewById(R.id.redeem_button)
        errorText = view.findViewById(R.id.redemption_error_text)
        viewPassesButton = view.findViewById(R.id.view_passes_button)
        requestErrorText = view.findViewById(R.id.request_error_text)
        spinnerLayer = view.findViewById(R.id.spinner_layer)

        // The empty listener takes the clicks, so views under the visible spinner don't get them.
        spinnerLayer.setOnClickListener { } /* disable touches behind spinner */

        redemptionLinkInput.setText(link)
        // The field is read at click time, so a link the user has edited is redeemed instead of
        // the original argument.
        redeemButton.setOnClickListener { model.redeem(redemptionLinkInput.text.toString()) }
        viewPassesButton.setOnClickListener { (requireActivity() as RedemptionActivity).viewPassesAndRefresh() }


        // The observers are bound to the view lifecycle, so they stop when the view is destroyed
        // and get the latest values when it is recreated.
        model.working.observe(viewLifecycleOwner, { updateSpinner(it) })
        model.details.observe(viewLifecycleOwner, {
            // A null value and a value with null details both clear the card.
            renderDetails(it?.details)
        })
        model.error.observe(viewLifecycleOwner, { renderError(it) })
        model.success.observe(viewLifecycleOwner, { onSuccess(it) })
        return view
    }

    /**
     * There are four outcomes. Null hides all four controls. No error shows the message and the
     * redeem button. The "redemption_already_used" code shows the error text and the view-passes
     * button. Any other error shows only the error text. The title falls back to redeem_title when
     * there are no details or no title.
     */
    private fun renderDetails(linkDetails: RawRedemptionLinkInfo?) {
        mListener.onSetTitle(linkDetails?.title ?: getString(R.string.redeem_title))
        if (linkDetails == null) {
            detailsMessage.visibility = View.GONE
            redeemButton.visibility = View.GONE
            errorText.visibility = View.GONE
            viewPassesButton.visibility = View.GONE;
            return
        }
        detailsMessage.visibility = View.VISIBLE
        // The message is parsed as HTML, and a null message becomes empty text.
        detailsMessage.text = Html.fromHtml(linkDetails.message ?: "")

        val error = linkDetails.error
        if (error == null) {
            redeemButton.visibility = View.VISIBLE
            errorText.visibility = View.GONE
            viewPassesButton.visibility = View.GONE
        } else {
            if (error.code == "redemption_already_used") {
                redeemButton.visibility = View.GONE;
                errorText.visibility = View.VISIBLE
                errorText.text = error.message;
                viewPassesButton.visibility = View.VISIBLE
            } else {
                redeemButton.visibility = View.GONE;
                errorText.visibility = View.VISIBLE
                errorText.text = error.message;
                viewPassesButton.visibility = View.GONE
            }
        }
    }

    /**
     * Null clears the inline error. An APIErrorException with the already-used code opens a dialog
     * instead of showing inline text. Every other throwable shows its message inline.
     */
    private fun renderError(t: Throwable?) {
        if (t == null) {
            requestErrorText.visibility = View.GONE
        } else if (t is APIErrorException) {
            if (t.code == "redemption_already_used") {
                val parent = requireActivity() as RedemptionActivity
                val modal = TokenConfirmDialog("redeemed_link", 
                        object : TokenConfirmDialog.GenericDialogCallback {
                    override fun onConfirm() {
                        (requireActivity() as RedemptionActivity).viewPassesAndRefresh()
                    }

                    // Cancelling runs the same code as confirming, so dismissing the dialog still
                    // opens the passes screen.
                    override fun onCancel() {
                        onConfirm()
                    }
                }, parent.getString(R.string.OK))
                modal.setHeader(R.drawable.ic_check_circle, R.color.colorDark)
                modal.setMessage(t.message, null, null, t.message)
                modal.display(parent)
            } else {
                requestErrorText.visibility = View.VISIBLE
                requestErrorText.text = t.message
            }
        } else {
            requestErrorText.visibility = View.VISIBLE
            requestErrorText.text = t.message
        }
    }

    private fun updateSpinner(working: Boolean) {
        spinnerLayer.visibility = if (working) View.VISIBLE else View.GONE
    }

    private fun onSuccess(success: Boolean) {
        // Only true opens the dialog; false does nothing.
        if (!success) return
        val parent = requireActivity() as RedemptionActivity
        val modal = TokenConfirmDialog("redeemed_link", 
                        object : TokenConfirmDialog.GenericDialogCallback {
                    override fun onConfirm() {
                        (requireActivity() as RedemptionActivity).viewPassesAndRefresh()
                    }

                    override fun onCancel() {
                        onConfirm()
                    }
                }, parent.getString(R.string.OK))
        val message = getString(R.string.redemption_successful)
        modal.setHeader(R.drawable.ic_check_circle, R.color.colorDark)
        modal.setMessage(message, null, null, message)
        modal.display(parent)
    }
}
