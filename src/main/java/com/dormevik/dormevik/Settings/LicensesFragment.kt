/*
 * Static screen that inflates the licences layout and titles itself; on resume it tells a
 * WalletActivity host that a non-wallet screen is showing.
 */
package com.dormevik.dormevik.Settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dormevik.dormevik.R
import com.dormevik.dormevik.Utils.TokenFragment
import com.dormevik.dormevik.WalletActivity

/** Shows the licences of the libraries the app ships, as plain text. */
class LicensesFragment : TokenFragment() {

    override fun getTitle(): String = getString(R.string.fragment_licenses)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_licenses, container, false)
    }

    /**
     * The flag is set before super.onResume, and nothing happens when the host is not a
     * WalletActivity.
     */
    override fun onResume() {
        (activity as? WalletActivity)?.setNonWalletFragment(true)
        super.onResume()
    }
}
