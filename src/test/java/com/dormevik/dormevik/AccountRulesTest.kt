/*
 * Robolectric tests of account handling against TestSupport's test server. They cover phone-login
 * validation, logout clearing stored state, account persistence and session fallback. They also
 * cover the APIResponse and CallbackPairManager callback wrappers. Most tests sign in or drive the
 * login screen, then poll with waitUntil for asynchronous results; the last two feed hand-made
 * responses to the callbacks.
 */
package com.dormevik.dormevik

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dormevik.dormevik.AccountConstants.AccountStore
import com.dormevik.dormevik.DormeVikServer.APIErrorException
import com.dormevik.dormevik.DormeVikServer.APIResponse
import com.dormevik.dormevik.DormeVikServer.AnnouncementResponse
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.DeveloperApiSession
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassesResponse
import com.dormevik.dormevik.DormeVikServer.UserState
import com.dormevik.dormevik.Login.LoginFragment
import com.dormevik.dormevik.Notifications.NotificationStore
import com.dormevik.dormevik.SQLStorage.AgencyFarestructuresDatabaseHandler
import com.dormevik.dormevik.TestSupport.callback
import com.dormevik.dormevik.TestSupport.current
import com.dormevik.dormevik.TestSupport.server
import com.dormevik.dormevik.TestSupport.waitUntil
import com.dormevik.dormevik.Utils.CallbackPair
import com.dormevik.dormevik.Utils.CallbackPairManager
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    /**
     * These are getters, not stored values, so each access reads the current application and
     * context.
     */
    private val app get() = DormeVik.getInstance()
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun malformedPhoneNumbersAreRefusedAndAWrongCodeStoresNothing() {
        val activity = TestSupport.startWallet().get()
        val form = current(activity)!!.requireView()
        val field = form.findViewById<EditText>(R.id.editTextPhone)
        // Login records counted before the bad attempts; the count is unchanged afterwards only if
        // none of them reached the server.
        val logins = server.getRecords("login").size
        for (bad in listOf("", "555-CALL-NOW", "12345", "+1234567")) {
            // Clearing the error first makes each assertion depend on this attempt alone.
            field.error = null
            field.setText(bad)
            form.findViewById<View>(R.id.login_next).performClick()
            waitUntil { true }
            // Every value in the list, the empty one included, must leave an error on the field.
            assertNotNull(bad, field.error)
        }
        assertEquals(logins, server.getRecords("login").size)

        val phone = TestSupport.newPhoneNumber()
        field.setText(phone)
        form.findViewById<View>(R.id.login_next).performClick()
        waitUntil { current(activity)?.view?.findViewById<View>(R.id.otp) != null }
        val verify = current(activity)!!.requireView()
        // Picks a code sure to differ from the one the server issued: 000000, or 000001 when
        // 000000 is the real code.
        val wrong = if (server.getLastCode(phone) == "000000") "000001" else "000000"
        verify.findViewById<EditText>(R.id.otp).setText(wrong)
        verify.findViewById<View>(R.id.otp_sign_in_button).performClick()
        val error = verify.findViewById<TextView>(R.id.error_message)
        waitUntil { error.visibility == View.VISIBLE }
        assertTrue(error.text.toString(), error.text.contains("The code is not valid."))
        // Both the in-memory store and a fresh AccountStore reading persisted data must show no
        // account, and the screen must stay on login.
        assertFalse(app.accountStore.accountReady())
        assertFalse(AccountStore(context).account.isPresent)
        assertTrue(current(activity) is LoginFragment)
    }

    @Test
    fun logoutClearsEveryStore() {
        TestSupport.signIn()
        var redeemed = false
        // Redeeming the code and loading passes gives the account at least one inactive pass, so
        // the empty check after logout shows logout removed it.
        app.redeemLink("WELCOME10", callback { redeemed = true })
        waitUntil { redeemed }
        var passes = false
        app.getPasses(callback<PassesResponse> { passes = true })
        waitUntil { passes }
        assertFalse(app.passStore.passStateSnapshot.inactive.isEmpty())
        val announced = ArrayList<AnnouncementResponse>()
        // The observer records every announcement, so a repeat after logout can be counted.
        app.notificationStore.addObserver(object : NotificationStore.Observer {
            override fun onNewNotification(response: AnnouncementResponse) { announced.add(response) }
        })
        waitUntil { announced.isNotEmpty() }
        // A copy is taken because announced keeps growing after logout.
        val first = ArrayList(announced)
        // commit rather than apply writes synchronously, so both values are stored before logout
        // runs.
        context.getSharedPreferences("local_settings", Context.MODE_PRIVATE).edit().putBoolean("x", true).commit()
        app.purchasePrefStore.edit().putString("x", "y").commit()

        app.logout()
        waitUntil { true }
        // Each check below covers one store: account, passes, agencies in memory and in the
        // database, local settings and purchase preferences.
        assertFalse(app.accountStore.accountReady())
        assertFalse(AccountStore(context).account.isPresent)
        assertTrue(app.passStore.passStateSnapshot.inactive.isEmpty())
        assertFalse(app.agencyStore.hasAgencies())
        assertNull(app.agencyStore.getAgencyByGtfsId("northline"))
        // A new database handler reads the persisted tables rather than any state held by the app
        // instance.
        val db = AgencyFarestructuresDatabaseHandler(context)
        assertTrue(db.allAgencies.isEmpty() && db.allFareStructures.isEmpty() && db.allTicketSettings.isEmpty())
        assertTrue(context.getSharedPreferences("local_settings", Context.MODE_PRIVATE).all.isEmpty())
        assertTrue(app.purchasePrefStore.all.isEmpty())
        // a cleared notification store tells the same announcement again
        app.notificationStore.set(first)
        // Every earlier announcement must arrive a second time, doubling the count; for example, 1
        // before logout gives 2.
        waitUntil { announced.size == 2 * first.size }
    }

    @Test
    fun theAccountSurvivesARestart() {
        val phone = TestSupport.signIn()
        // Everything written after sign-in must be read back by a separate AccountStore built from
        // the context.
        app.accountStore.setDetails("rider@example.org", "Rider")
        app.accountStore.setLastFareID("nl-day", "ag-northline")
        val stored = app.accountStore.account.get()
        val read = AccountStore(context).account.get()
        assertEquals(phone, read.phoneNumber)
        assertEquals(server.getUserToken(phone), read.userID.get().token)
        assertEquals("test", read.userID.get().constants.apiEnv)
        assertEquals("rider@example.org", read.emailAddress.get())
        assertEquals("Rider", read.name.get())
        assertEquals("nl-day", read.lastFareID.get())
        assertEquals("ag-northline", read.lastFareIDAgency.get())
        // Values the test does not set itself are compared with the live store instead of fixed
        // literals.
        assertEquals(stored.stripeCustomerID.get(), read.stripeCustomerID.get())
        assertEquals(stored.acceptedTermsUrl, read.acceptedTermsUrl)
        assertEquals(stored.session, read.session)
    }

    @Test
    fun aServerStateWithoutAStripeCustomerStillUpdatesTheAccount() {
        val phone = TestSupport.signIn()
        // The User carries only a phone number and a name, with no Stripe customer fields, and
        // processAccount must still apply the name.
        app.processAccount(UserState.User().apply { phone_number = phone; name = "Rider" })
        assertEquals("Rider", app.accountStore.account.get().name.get())
    }

    @Test
    fun aRejectedSessionCookieFallsBackToTheToken() {
        TestSupport.signIn()
        val userID = app.accountStore.account.get().userID.get()
        // The session gets an expired cookie value and a save callback that ignores any new
        // session, so only the token can make the getPasses call below return 200.
        val session = DeveloperApiSession(userID.constants.apiBaseUrl, userID.constants.apiKey, userID.token,
            "user_session_id=expired; Path=/", object : DeveloperApiSession.SaveSessionCallback {
                override fun saveSession(token: String, session: String) {}
            })
        assertEquals(200, session.developerApiService.getPasses(true, true, true, "none", "en").execute().code())
    }

    @Test
    fun apiResponseCallbackTurnsErrorBodiesIntoApiErrorException() {
        val results = ArrayList<Any?>()
        val wrapped = APIResponse.Callback(object : Callback<String> {
            override fun onResponse(call: Call<String>?, response: Response<String>) { results.add(response) }
            override fun onFailure(call: Call<String>?, t: Throwable) { results.add(t) }
        })
        // A null Call is enough, since the wrapper is only handed responses and failures here.
        val call: Call<String>? = null
        val json = MediaType.parse("application/json")
        val ok = Response.success("fine")
        wrapped.onResponse(call, ok)
        // Expected mapping: a JSON error body yields its own code and message, and a 502 with an
        // HTML body yields the status "502" as the code. A plain IOException passes through as the
        // same object.
        wrapped.onResponse(call, Response.error(400, ResponseBody.create(json,
            """{"error":{"type":"invalid_request_error","code":"invalid_email","message":"Invalid email address"}}""")))
        wrapped.onResponse(call, Response.error(502, ResponseBody.create(json, "<html>Bad gateway</html>")))
        val offline = IOException("offline")
        wrapped.onFailure(call, offline)
        waitUntil { results.size == 4 }
        assertSame(ok, results[0])
        val e = results[1] as APIErrorException
        assertEquals("invalid_email", e.code)
        assertEquals("Invalid email address", e.message)
        assertEquals("502", (results[2] as APIErrorException).code)
        assertSame(offline, results[3])
    }

    @Test
    fun callbackPairManagerAnswersOnce() {
        val heard = ArrayList<String>()
        // Each scenario gets a fresh manager, since a manager reports at most once.
        fun manager() = CallbackPairManager(object : CallbackPair<String, Int>() {
            override fun onResponse(call1: Call<String>?, response1: Response<String>, call2: Call<Int>?, response2: Response<Int>) {
                heard.add("ok ${response1.body()} ${response2.body()}")
            }
            override fun onFailure(call1: Call<String>?, call2: Call<Int>?, t: Throwable) { heard.add("fail ${t.message}") }
        })
        val both = manager()
        both.leftCallback.onResponse(null, Response.success("a"))
        // Nothing is reported while only one side has answered.
        assertTrue(heard.isEmpty())
        both.rightCallback.onResponse(null, Response.success(1))
        both.rightCallback.onResponse(null, Response.success(2))
        // After the combined "ok a 1", the second right response and the late left failure are
        // ignored.
        both.leftCallback.onFailure(null, IOException("late"))
        assertEquals(listOf("ok a 1"), heard)

        heard.clear()
        val failing = manager()
        failing.rightCallback.onFailure(null, IOException("first"))
        // A failure alone is also held until the other side answers.
        assertTrue(heard.isEmpty())
        failing.leftCallback.onFailure(null, IOException("second"))
        failing.leftCallback.onResponse(null, Response.success("a"))
        failing.rightCallback.onResponse(null, Response.success(1))
        // The first failure's message is the one reported, and the responses after it are ignored.
        assertEquals(listOf("fail first"), heard)
    }
}
