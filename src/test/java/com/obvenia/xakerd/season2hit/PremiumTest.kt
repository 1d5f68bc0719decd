/*
 * Robolectric tests of the ads-off screen against a stub server that starts once for the class.
 * Before each test the server is reset, the database is forgotten and AppSettings is reloaded from
 * the preferences. After each test AppSettings.isLoad is cleared. The helpers reach PrimeActivity
 * through the settings list, press the ads-off button and hand an account name back as the
 * chooser's result. The tests then check the toast, the status text and the "is_load" and
 * "load_data" preferences that a paid answer writes.
 */
package com.obvenia.xakerd.season2hit

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvenia.xakerd.season2hit.fragment.SettingActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.PromoTvActivity
import com.obvenia.xakerd.season2hit.util.AesCryptographer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

// The ads-off (premium) screen: the account choice and the server's premium check, which stays
// in force; only the test's own setPaid makes an account paid.
@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    /**
     * The stub server starts once per class, so the started method must reset it before each test
     * to drop accounts marked paid by an earlier test.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun started() {
        // Resetting the server, forgetting the database and only then reloading the preferences
        // means AppSettings begins each test from the stored preferences, not from what a previous
        // test left in memory.
        StubServer.reset()
        forgetDatabase()
        AppSettings.loadPreferences(prefs(), true)
    }

    @After
    fun unpaid() {
        // AppSettings outlives the test
        AppSettings.isLoad = false
    }

    // the ads-off row of the settings list, as the user opens it
    private fun primeScreen(): PrimeActivity {
        val settings = Robolectric.buildActivity(SettingActivity::class.java, Intent(app, SettingActivity::class.java)).setup().get()
        val list = settings.findViewById<RecyclerView>(ViewIds.listSettings)
        // The RecyclerView has no size until it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition returns null for position 4 and the !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2400)
        list.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        // The click only records the intent, so the test checks that it names PrimeActivity and
        // then builds that activity from the same intent.
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(PrimeActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(PrimeActivity::class.java, next).setup().get()
    }

    // presses "ads off" and picks the account in the account chooser
    private fun checkAccount(activity: PrimeActivity, account: String) {
        activity.findViewById<Button>(R.id.buttonAdsOff).performClick()
        // The chooser itself never runs. Its start is taken from the shadow, and receiveResult
        // delivers RESULT_OK with KEY_ACCOUNT_NAME as if the user had picked that account.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account))
    }

    private fun status(activity: PrimeActivity) = activity.findViewById<TextView>(R.id.textViewPrimeStatus).text.toString()

    // SET-9
    @Test
    fun anUnpaidAccountStaysOnTheDefaultVersion() {
        val activity = primeScreen()
        assertEquals(app.getString(R.string.text_default_version), status(activity))
        checkAccount(activity, "someone@example.org")
        // The premium check finishes asynchronously, so waitUntil polls until some toast appears,
        // and assertTrue fails if none ever does.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(app.getString(R.string.text_ads_off_false), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.text_default_version), status(activity))
        // An unpaid answer must leave both premium keys unwritten, not merely set to false.
        assertFalse(prefs().contains("is_load"))
        assertFalse(prefs().contains("load_data"))
    }

    @Test
    fun aPaidAccountTurnsAdsOffAndKeepsTheProof() {
        // Only this call marks the account paid on the stub server. The screen is opened directly
        // here, not through the settings list.
        StubServer.setPaid("paid@example.org", true)
        val activity = Robolectric.buildActivity(PrimeActivity::class.java).setup().get()
        checkAccount(activity, "paid@example.org")
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(app.getString(R.string.text_ads_off_true), ShadowToast.getTextOfLatestToast())
        assertTrue(status(activity).startsWith("Премиум-версия"))
        assertTrue(prefs().getBoolean("is_load", false))
        // "load_data" keeps the account name encrypted, and a fresh AesCryptographer must decrypt
        // it back to the chosen name.
        assertEquals("paid@example.org", AesCryptographer().decrypt(prefs().getString("load_data", "")!!))
        assertTrue(AppSettings.isLoad)

        // after a new start the screen says premium, and a TV card opens its page with no promo
        prefs().edit().putInt("interface_mode", 1).commit()
        // The interface_mode value 1 is committed before startTv, so the new start reads it.
        val feed = startTv().get().openSection(app.getString(R.string.text_update))
        val row = feed.rows().single()
        // The feed loads asynchronously, and settle waits until its single row holds five films.
        assertTrue(settle { row.films().size == 5 })
        assertTrue(status(Robolectric.buildActivity(PrimeActivity::class.java).setup().get()).startsWith("Премиум-версия"))
        feed.click(row, row.films().first())
        // Of all started activities, only film-page and promo starts are kept. The list must then
        // be exactly one PageFilmActivity, so no promo page was opened.
        assertEquals(listOf(PageFilmActivity::class.java.name), startedActivities().map { it.component?.className }
            .filter { it == PageFilmActivity::class.java.name || it == PromoTvActivity::class.java.name })
    }

    @Test
    fun withoutANetworkNothingIsCheckedAndTheUserIsTold() {
        val activity = Robolectric.buildActivity(PrimeActivity::class.java).setup().get()
        // No active network is set before the account is picked, so the check meets an offline
        // device.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        checkAccount(activity, "someone@example.org")
        // Idling the main looper runs the work the pick posted, so the toast exists when it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.join_in_network), ShadowToast.getTextOfLatestToast())
        // Reading the full map checks that "is_load" was never written, not just that it reads
        // false.
        assertNull(prefs().all["is_load"])
    }
}
