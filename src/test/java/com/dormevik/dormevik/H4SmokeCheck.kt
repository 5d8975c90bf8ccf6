package com.dormevik.dormevik

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Cart
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawCart
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassesResponse
import com.dormevik.dormevik.Settings.*
import com.dormevik.dormevik.History.HistoryFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class H4SmokeCheck {
    @Test
    fun smoke() {
        val s = TestSupport
        val phone = s.signIn()
        val app = DormeVik.getInstance()
        var raw: RawCart? = null
        app.addFareToCart("ag-northline", null, "nl-single", s.callback { raw = it }); s.waitUntil { raw != null }
        var bought = false
        app.purchaseCart(Cart.fromRaw(raw!!), "pm_x", s.server.getPassesState(phone), UUID.randomUUID(), s.callback<PassesResponse> { bought = true }); s.waitUntil { bought }
        raw = null
        app.addFareToCart("ag-harbor", null, null, s.callback { raw = it })
        val a = s.startWallet().get()
        println("START " + s.current(a))
        a.changeFragments(R.id.nav_history); s.waitUntil { (s.current(a) as? HistoryFragment)?.view?.findViewById<ListView>(R.id.list_history)?.adapter?.count ?: 0 > 0 }
        s.waitUntil { true }
        println("HISTORY " + s.texts(a.window.decorView))
        a.changeFragments(R.id.nav_settings); s.waitUntil { s.current(a) is SettingsFragment }
        println("SETTINGS " + s.texts(a.window.decorView))
        val list = s.current(a)!!.view!!.findViewById<ListView>(R.id.list_settings)
        list.performItemClick(null, 1, 0); s.waitUntil { s.current(a) is AccountFragment }
        println("ACCOUNT " + s.texts(a.window.decorView))
        var edit = s.current(a)!!.view!!.findViewById<EditText>(R.id.account_edit)
        edit.setText("Ada Rider"); edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        s.waitUntil { s.current(a) is SettingsFragment }
        println("SETTINGS2 " + s.texts(a.window.decorView))
        val list2 = s.current(a)!!.view!!.findViewById<ListView>(R.id.list_settings)
        list2.performItemClick(null, 2, 0); s.waitUntil { s.current(a) is AccountFragment }
        edit = s.current(a)!!.view!!.findViewById(R.id.account_edit)
        edit.setText("bad"); edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        s.waitUntil { edit.error != null }
        println("EMAIL ERR " + edit.error)
        a.changeFragments(R.id.license_view); s.waitUntil { s.current(a) is LicensesFragment }
        println("LIC " + s.texts(a.window.decorView).first().take(80))
        a.onBackPressed(); a.onBackPressed(); s.waitUntil { true }
        a.changeFragments(R.id.nav_settings); s.waitUntil { s.current(a) is SettingsFragment }
        val list3 = s.current(a)!!.view!!.findViewById<ListView>(R.id.list_settings)
        list3.performItemClick(null, 6, 0); s.waitUntil { true }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        println("DIALOG " + s.texts(d.window!!.decorView))
        d.findViewById<android.view.View>(R.id.alert_announcement_ok).performClick(); s.waitUntil { true }
        println("AFTER LOGOUT " + s.current(a) + " ready=" + app.accountStore.accountReady() + " title=" + a.supportActionBar?.title)
    }
}
