/*
 * Placeholder fragment that inflates only the loading layout, without attaching it to the
 * container, and uses the my-passes string as its title.
 */
package com.dormevik.dormevik.Wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dormevik.dormevik.R
import com.dormevik.dormevik.Utils.TokenFragment

/** Shown while the agencies load. */
class LoadingFragment : TokenFragment() {
    override fun getTitle(): String = getString(R.string.my_passes)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_loading, container, false)
}
