/*
 * Hosts the redemption screens in a generic fragment container and shares one RedemptionViewModel
 * with them. On first creation it shows code entry, or, for a deep link, the details screen while
 * the fetch starts. Afterwards, the details observer moves from code entry to the details screen
 * once a fetch completes. Result codes report either that passes need refreshing or that a
 * deep-link launch was backed out of.
 */
package com.dormevik.dormevik.redemption

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.dormevik.dormevik.R
import com.dormevik.dormevik.Utils.BaseActivity

/**
 * Redeems a link or code: typed in CodeEntryFragment, or handed over as a deep link, whose details
 * are fetched here. RedemptionFragment shows the details and redeems.
 */
class RedemptionActivity : BaseActivity() {
    private lateinit var model: RedemptionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setFragmentContainerId(R.id.fragment_container)
        // Scoped to this activity, so the same model survives configuration changes.
        model = ViewModelProvider(this).get(RedemptionViewModel::class.java)

        val deepLink = intent.data?.toString()
        // On recreation the fragment manager restores the fragments, so adding them again would
        // duplicate the screen.
        if (savedInstanceState == null) {
            if (deepLink == null) {
                replaceFragment(CodeEntryFragment())
            } else {
                replaceFragment(RedemptionFragment.create(deepLink))
                model.fetchDetails(deepLink)
            }
        }
        model.details.observe(this) {
            // Pushing only from code entry keeps the deep-link path, which already shows
            // RedemptionFragment, from opening a second copy.
            if (it != null && currentFragment() is CodeEntryFragment) {
                pushFragment(RedemptionFragment.create(it.link))
            }
        }
    }

    fun viewPassesAndRefresh() {
        setResult(RESULT_NEEDS_REFRESH)
        finish()
    }

    override fun onBackPressed() {
        // Only deep-link launches report a cancel; a typed-code flow keeps the default result.
        if (intent.data != null) setResult(RESULT_DEEPLINK_CANCELLED)
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val RESULT_NEEDS_REFRESH = Activity.RESULT_FIRST_USER + 1
        const val RESULT_DEEPLINK_CANCELLED = Activity.RESULT_FIRST_USER + 2
    }
}
