/*
 * Tests the drawer screens for history, settings, licences and feedback under Robolectric,
 * reaching each one the way a rider does. drawer clicks the drawer item showing a title. rows
 * draws every row of a fragment's list through its adapter, and tapSetting clicks a settings row
 * found by its first text. Assertions compare what is shown with the stored account, the server's
 * records and the intents the wallet starts.
 */
package com.dormevik.dormevik

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.dormevik.dormevik.AccountConstants.AccountStore
import com.dormevik.dormevik.History.HistoryFragment
import com.dormevik.dormevik.Login.LoginFragment
import com.dormevik.dormevik.Settings.AccountFragment
import com.dormevik.dormevik.Settings.LicensesFragment
import com.dormevik.dormevik.Settings.SettingsFragment
import com.dormevik.dormevik.TestSupport.current
import com.dormevik.dormevik.TestSupport.texts
import com.dormevik.dormevik.TestSupport.waitUntil
import com.dormevik.dormevik.Wallet.WalletFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = DormeVik.getInstance()

    private fun wallet(): WalletActivity {
        val w = TestSupport.startWallet().get()
        waitUntil { current(w) is WalletFragment }
        return w
    }

    /**
     * Collects every view of the type in the tree, a match before its descendants, which are
     * searched as well.
     */
    private fun <T : View> find(root: View, type: Class<T>): List<T> =
        (if (type.isInstance(root)) listOf(type.cast(root)) else emptyList()) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it), type) } } ?: emptyList())

    /** Taps the drawer item with this title, as a rider does. */
    private fun drawer(w: WalletActivity, title: Int) {
        // Finds the drawer library's RecyclerView and clicks the item whose texts include the
        // title. single() fails when no item matches or more than one does.
        val items = find(w.window.decorView, RecyclerView::class.java).single { it.id == com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view }
        (0 until items.childCount).map { items.getChildAt(it) }.single { w.getString(title) in texts(it) }.performClick()
        waitUntil { true }
    }

    /** The rows of the current fragment's list, as its adapter draws them. */
    private fun rows(w: WalletActivity, id: Int): List<List<String>> {
        // Rows are drawn with the adapter's getView instead of read from on-screen children, so
        // rows outside the visible area are included.
        val list = current(w)!!.requireView().findViewById<ListView>(id)
        return (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)) }
    }

    private fun tapSetting(w: WalletActivity, title: Int) {
        val list = current(w)!!.requireView().findViewById<ListView>(R.id.list_settings)
        val position = rows(w, R.id.list_settings).indexOfFirst { it.first() == w.getString(title) }
        // performItemClick calls the list's item listener as a tap would.
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        waitUntil { true }
    }

    @Test
    fun historyListsThePassesBoughtNewestFirst() {
        TestSupport.signIn()
        // Buys a paid single ride first, then a free transfer with an empty payment type. History
        // shows the later purchase first.
        TestSupport.buy("ag-northline", "nl-single", "card")
        TestSupport.buy("ag-northline", "nl-transfer", "")
        val w = wallet()
        drawer(w, R.string.history)
        waitUntil { current(w) is HistoryFragment && rows(w, R.id.list_history).size == 2 }
        val rows = rows(w, R.id.list_history)
        // Each history row starts with fare name, price and agency name.
        assertEquals(listOf("Free transfer", "\$0.00", "Northline Transit"), rows[0].take(3))
        assertEquals(listOf("Single ride", "\$2.50", "Northline Transit"), rows[1].take(3))
    }

    @Test
    fun settingsShowTheAccountAndAccountDetailsStoreWhatTheServerKeeps() {
        val phone = TestSupport.signIn()
        val w = wallet()
        drawer(w, R.string.settings)
        assertTrue(current(w) is SettingsFragment)
        val phoneShown = rows(w, R.id.list_settings)[0][1]
        // Only digits are compared, since the shown number is formatted.
        assertEquals(phone.filter { it.isDigit() }, phoneShown.filter { it.isDigit() })
        // These are the two-text rows after the phone row. Name and email, not set yet, show "Tap
        // to add", and the last shows 1.0.
        assertEquals(listOf("Tap to add", "Tap to add", "1.0"), rows(w, R.id.list_settings).filter { it.size == 2 }.drop(1).map { it[1] })
        // The stored account gives the URLs that the privacy and terms rows should open.
        val account = AccountStore(w).account.get()!!
        tapSetting(w, R.string.settings_privacy_policy)
        assertEquals(account.acceptedPrivacyUrl, shadowOf(w).nextStartedActivity.dataString)
        tapSetting(w, R.string.settings_tos)
        assertEquals(account.acceptedTermsUrl, shadowOf(w).nextStartedActivity.dataString)

        tapSetting(w, R.string.settings_name)
        (current(w) as AccountFragment).requireView().findViewById<EditText>(R.id.account_edit).apply { setText(" Ada Byrne ") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil { current(w) is SettingsFragment }
        assertEquals(listOf("Name", "Ada Byrne"), rows(w, R.id.list_settings)[1])
        assertEquals("Ada Byrne", AccountStore(w).account.get()!!.name.get())

        tapSetting(w, R.string.settings_email)
        val email = current(w)!!.requireView().findViewById<EditText>(R.id.account_edit)
        // An invalid email puts the server's error on the field. The edit fragment stays open and
        // no email is stored.
        email.setText("ada@@example")
        email.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil { email.error != null }
        assertEquals("Could not update your account: Invalid email address", email.error.toString())
        assertTrue(current(w) is AccountFragment)
        assertFalse(AccountStore(w).account.get()!!.emailAddress.isPresent)
    }

    @Test
    fun logoutThroughTheDialogShowsTheLoginScreenAndLocksTheDrawer() {
        TestSupport.signIn()
        val w = wallet()
        drawer(w, R.string.settings)
        tapSetting(w, R.string.settings_logout)
        // Confirming the logout dialog shows login, locks the drawer closed on the start side and
        // leaves no ready account.
        TestSupport.shownDialog(w.getString(R.string.settings_confirm_logout))!!.findViewById<View>(R.id.alert_announcement_ok).performClick()
        waitUntil { current(w) is LoginFragment }
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, find(w.window.decorView, DrawerLayout::class.java).single().getDrawerLockMode(android.view.Gravity.START))
        assertFalse(app.accountStore.accountReady())
    }

    @Test
    fun licencesShowTheLibrariesAndHelpOpensTheSupportPage() {
        TestSupport.signIn()
        val w = wallet()
        drawer(w, R.string.fragment_licenses)
        assertTrue(current(w) is LicensesFragment)
        // The licences fragment shows exactly one text, the libraries' licence string.
        assertEquals(listOf(w.getString(R.string.lib_licenses)), texts(current(w)!!.requireView()))
        w.onBackPressed()
        waitUntil { current(w) is WalletFragment }
        // The feedback item starts a VIEW intent for the support page instead of changing
        // fragments.
        drawer(w, R.string.nav_feedback)
        val intent = shadowOf(w).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://support.fareapp.example", intent.dataString)
    }
}
