/*
 * Lets the user change one account field, picked by the fragment argument, and submits it to the
 * server. onCreateView fills the edit box from the stored account and wires the keyboard's Done
 * action to save. save sends the trimmed text through addDetails; a reply hides the keyboard and
 * pops this screen, and a failure leaves the screen open with an error on the edit box.
 */
package com.dormevik.dormevik.Settings

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.DormeVikServer.APIErrorException
import com.dormevik.dormevik.DormeVikServer.AddDetailsResponse
import com.dormevik.dormevik.R
import com.dormevik.dormevik.Utils.Optional
import com.dormevik.dormevik.Utils.TokenFragment
import com.dormevik.dormevik.WalletActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Edits the account's name or email (argument "field"); on success goes back to the settings, which show the stored value. */
class AccountFragment : TokenFragment() {

    companion object {
        const val ARG_FIELD = "field"
        const val FIELD_NAME = "name"
        const val FIELD_EMAIL = "email"

        /**
         * The field goes into the arguments bundle rather than a constructor, so it survives the
         * system recreating the fragment.
         */
        @JvmStatic
        fun newInstance(field: String): AccountFragment {
            val fragment = AccountFragment()
            fragment.arguments = Bundle().apply { putString(ARG_FIELD, field) }
            return fragment
        }
    }

    private lateinit var edit: EditText

    /**
     * Read from the arguments on every access; any value other than "email", a missing argument
     * included, is treated as the name field.
     */
    private val isEmail: Boolean
        get() = arguments?.getString(ARG_FIELD) == FIELD_EMAIL

    override fun getTitle(): String = getString(if (isEmail) R.string.account_email else R.string.account_name)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_account, container, false)
        // The account may be null; the safe calls then pass null to setText, which leaves the box
        // empty.
        val account = DormeVik.getInstance().accountStore.account.get()
        view.findViewById<TextView>(R.id.account_label).text = getTitle()
        edit = view.findViewById(R.id.account_edit)
        if (isEmail) {
            edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            edit.setHint(R.string.account_new_email)
            edit.setText(account?.emailAddress?.get())
        } else {
            edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            edit.setHint(R.string.account_new_name)
            edit.setText(account?.name?.get())
        }
        // Only Done saves; returning true consumes it, and any other action returns false so the
        // default handling goes on.
        edit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                save()
                true
            } else false
        }
        return view
    }

    override fun onResume() {
        (activity as? WalletActivity)?.setNonWalletFragment(true)
        super.onResume()
    }

    fun save() {
        // Trimmed, so "  Ann " is sent as "Ann"; an empty box sends an Optional holding "" rather
        // than an empty Optional.
        val value = Optional(edit.text.toString().trim())
        val none = Optional.empty<String>()
        // The first argument carries the value when editing the email and the second when editing
        // the name; the other slot gets an empty Optional.
        DormeVik.getInstance().addDetails(if (isEmail) value else none, if (isEmail) none else value,
            object : Callback<AddDetailsResponse> {
                override fun onResponse(call: Call<AddDetailsResponse>, response: Response<AddDetailsResponse>) {
                    // The reply can arrive after the fragment has left its activity; isAdded stops
                    // it touching the keyboard, the back stack or resources then.
                    if (!isAdded) return
                    maybeGetBaseActivity()?.dismissSoftInput()
                    maybePopFragment()
                }

                override fun onFailure(call: Call<AddDetailsResponse>?, t: Throwable) {
                    if (!isAdded) return
                    // An APIErrorException's message is put into the formatted text; any other
                    // throwable, such as a network failure, gets the generic text.
                    edit.error = if (t is APIErrorException) {
                        getString(R.string.add_details_failure_format, t.message)
                    } else {
                        getString(R.string.add_details_failure)
                    }
                }
            })
    }
}
