/*
 * Builds a fixed list of settings rows from the stored account and the package info and shows it
 * in a ListView through an inline ArrayAdapter. Each row has a title, an optional detail and an
 * optional action; rows without an action are disabled. Actions push AccountFragment or
 * LicensesFragment, open the accepted policy or terms page in a web view, or ask for confirmation
 * before logging the WalletActivity out. The rows are built once per view, so a changed name or
 * email shows when the view is created again.
 */
package com.dormevik.dormevik.Settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.R
import com.dormevik.dormevik.Utils.Format
import com.dormevik.dormevik.Utils.TokenConfirmDialog
import com.dormevik.dormevik.Utils.TokenFragment
import com.dormevik.dormevik.WalletActivity

/** The stored account, the app version, the legal pages, the licences and logout. */
class SettingsFragment : TokenFragment() {

    /**
     * A null action marks a read-only row: isEnabled returns false and the click listener invokes
     * nothing.
     */
    private class Entry(val title: String, val detail: String?, val action: (() -> Unit)?)

    override fun getTitle(): String = getString(R.string.fragment_settings)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        val list = view.findViewById<ListView>(R.id.list_settings)
        val entries = entries()
        list.adapter = object : ArrayAdapter<Entry>(requireContext(), R.layout.list_settings_entry, entries) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // convertView is reused when given; title and detail are both set again, so a
                // recycled row keeps nothing from its previous entry.
                val row = convertView ?: inflater.inflate(R.layout.list_settings_entry, parent, false)
                val entry = entries[position]
                row.findViewById<TextView>(R.id.list_settings_title).text = entry.title
                val detail = row.findViewById<TextView>(R.id.list_settings_detail)
                detail.text = entry.detail
                // GONE rather than INVISIBLE, so a row without a detail takes the height of its
                // title only.
                detail.visibility = if (entry.detail == null) View.GONE else View.VISIBLE
                return row
            }

            override fun isEnabled(position: Int): Boolean = entries[position].action != null
        }
        list.setOnItemClickListener { _, _, position, _ -> entries[position].action?.invoke() }
        return view
    }

    override fun onResume() {
        (activity as? WalletActivity)?.setNonWalletFragment(true)
        super.onResume()
    }

    private fun entries(): List<Entry> {
        // With no stored account the phone detail is null, because phoneNumberOrInput returns null
        // for a null number, and is hidden; name and email then show the notSet text.
        val account = DormeVik.getInstance().accountStore.account.get()
        val notSet = getString(R.string.update_account_info)
        val context = requireContext()
        // Reads this app's own package, so its versionName is shown in the last row.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return listOf(
            Entry(getString(R.string.settings_phone), Format.phoneNumberOrInput(account?.phoneNumber, context), null),
            Entry(getString(R.string.settings_name), account?.name?.get() ?: notSet) {
                maybeGetBaseActivity()?.pushFragment(AccountFragment.newInstance(AccountFragment.FIELD_NAME))
            },
            Entry(getString(R.string.settings_email), account?.emailAddress?.get() ?: notSet) {
                maybeGetBaseActivity()?.pushFragment(AccountFragment.newInstance(AccountFragment.FIELD_EMAIL))
            },
            Entry(getString(R.string.settings_privacy_policy), null) {
                // The URL is taken from the account captured when the list was built and may be
                // null when there is none.
                maybeGetBaseActivity()?.invokeWebview(account?.acceptedPrivacyUrl)
            },
            Entry(getString(R.string.settings_tos), null) {
                maybeGetBaseActivity()?.invokeWebview(account?.acceptedTermsUrl)
            },
            Entry(getString(R.string.settings_licenses), null) {
                maybeGetBaseActivity()?.pushFragment(LicensesFragment())
            },
            Entry(getString(R.string.settings_logout), null) { confirmLogout() },
            Entry(getString(R.string.settings_version), version, null)
        )
    }

    private fun confirmLogout() {
        // With the message set below and no HTML, the dialog's duplicate key is the confirmation
        // text, not the "logout" tag.
        val dialog = TokenConfirmDialog("logout", object : TokenConfirmDialog.GenericDialogCallback {
            override fun onConfirm() {
                (activity as? WalletActivity)?.logout()
            }

            override fun onCancel() {}
        }, getString(R.string.settings_logout), R.layout.alert_announce_either)
        dialog.setMessage(getString(R.string.settings_confirm_logout), null, null)
        dialog.setCancel(getString(R.string.cancel))
        dialog.display(maybeGetBaseActivity())
    }
}
