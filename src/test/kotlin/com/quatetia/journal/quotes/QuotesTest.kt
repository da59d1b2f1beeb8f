/*
 * Runs the quotes category screen and the favourites screen under Robolectric against a local
 * quotes HTTP server. The server listens on the port of the app's quotes API URL, and favourites
 * are read straight from the Room quote_table. Helpers click a view and idle briefly, poll up to
 * twenty seconds for network or database work, and read a row's text or the text inside a share
 * chooser. Stored rows are listed as "category: quote", sorted by quote. The tests cover loading
 * and switching categories, paging, sharing after a reversed swipe, favouriting, cloud sync and
 * fetch, recreation with open dialogs, and retry after offline or failed loads.
 */
package com.quatetia.journal.quotes

import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.AppTest
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.QuoteEntity
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.QuotesCategory.QuotesCategoryActivity
import com.quatetia.journal.ui.quotesCategory.CategoryDialog
import com.quatetia.journal.ui.syncQuotes.SyncFetchQuotesDialog
import com.quatetia.journal.ui.syncQuotes.SyncQuotesActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.quotes.QuotesServer
import java.io.File
import java.net.URL

/** Issue 6: the quotes screen against the stand-in quotes server, favourites in Room and their cloud sync. */
class QuotesTest : AppTest() {
    /**
     * Null until a test starts the server, so stopServer does nothing for tests that never load
     * quotes.
     */
    private var server: QuotesServer? = null

    /** A device always has an ANDROID_ID (the guest sign-up sends it); Robolectric's settings start without one. */
    @Before
    fun setDeviceId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device-id")
    }

    private fun startServer(dataFile: String = "stubs/standin/quotes/quotes.txt") {
        // The port is taken from the string resource the app uses for its requests, so they reach
        // this server. The default data path is relative to the test's working directory.
        server = QuotesServer(URL(app.getString(R.string.quotes_api_url)).port, File(dataFile)).apply { start() }
    }

    @After
    fun stopServer() {
        // Stopped after each test so the next one can bind the same port.
        server?.stop()
    }

    private fun waitUntil(condition: () -> Boolean) {
        // After the condition holds, a further 100 ms of idling lets UI work posted by that change
        // run before assertions.
        waitFor(20_000, condition)
        idleFor(100)
    }

    private fun BaseActivity.click(id: Int) {
        // Idles 100 ms after the click so work the click posts has run before the next step.
        findViewById<View>(id).performClick()
        idleFor(100)
    }

    private fun BaseActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun RecyclerView.rowText(position: Int) = findViewHolderForAdapterPosition(position)!!
        .itemView.findViewById<TextView>(R.id.tv_quote_text).text.toString()

    /**
     * Sharing starts a chooser; the quote is the EXTRA_TEXT of the intent wrapped in its
     * EXTRA_INTENT. Reading nextStartedActivity also consumes that start.
     */
    private fun sharedText(activity: BaseActivity) = shadowOf(activity).nextStartedActivity
        .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

    /**
     * Queries the table directly, bypassing the DAO, and orders by quote so lists compare in a
     * fixed order. The sequence ends at the first failed moveToNext, and use closes the cursor.
     */
    private fun storedQuotes(): List<String> = AppDatabase.getDataBase(app)!!.openHelper.readableDatabase
        .query("select category, quote from quote_table order by quote").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) + ": " + c.getString(1) else null }.toList()
        }

    private fun launchQuotes(): QuotesCategoryActivity =
        Robolectric.buildActivity(QuotesCategoryActivity::class.java).setup().get()

    private fun loadedQuotes(): QuotesCategoryActivity {
        startServer()
        // The title reading "Motivation" marks the end of sign-up, category fetch and first list
        // load.
        return launchQuotes().apply { waitUntil { text(R.id.tv_quote_category) == "Motivation" } }
    }

    private fun snackbarAction(activity: BaseActivity): TextView = activity.window.decorView
        .findViewById(com.google.android.material.R.id.snackbar_action)

    @Test
    fun signsUpFetchesCategoriesAndShowsTheFirst() {
        val rv = loadedQuotes().findViewById<RecyclerView>(R.id.rv_quotes)
        // The first category holds three quotes.
        assertEquals(3, rv.adapter!!.itemCount)
        assertEquals("Well begun is half done.", rv.rowText(0))
    }

    @Test
    fun categoryDialogSwitchesCategory() {
        val activity = loadedQuotes()
        activity.click(R.id.tv_quote_category)
        val dialog = activity.supportFragmentManager.findFragmentByTag("tag") as CategoryDialog
        val categories = dialog.requireView().findViewById<RecyclerView>(R.id.rv_category)
        assertEquals(3, categories.adapter!!.itemCount)
        // Position 1 in the dialog is the Wisdom category; the switch only takes effect after
        // apply is pressed.
        categories.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idleFor(100)
        dialog.requireView().findViewById<View>(R.id.tv_dialog_apply).performClick()
        idleFor(100)
        assertEquals("Wisdom", activity.text(R.id.tv_quote_category))
        assertEquals("Know thyself.", activity.findViewById<RecyclerView>(R.id.rv_quotes).rowText(0))
    }

    @Test
    fun previousNextAndShare() {
        val activity = loadedQuotes()
        // At index 0, previous only shows a toast. Three nexts from index 0 reach 1, then 2, and
        // the third shows "Last Item!" without moving, so share sends the third quote.
        activity.click(R.id.tv_previous_quote)
        assertEquals("First Item!", ShadowToast.getTextOfLatestToast())
        activity.click(R.id.tv_next_quote)
        activity.click(R.id.tv_next_quote)
        activity.click(R.id.tv_next_quote)
        assertEquals("Last Item!", ShadowToast.getTextOfLatestToast())
        activity.click(R.id.tv_share_quote)
        assertEquals("Fortune favours the bold.", sharedText(activity))
    }

    @Test
    fun favouriteIsStoredInRoomAndUnfavouriteRemovesIt() {
        val activity = loadedQuotes()
        activity.click(R.id.tv_set_fav_quote)
        // unfavouring deletes the entity that the screen's favourites observer has received
        val observed = QuotesCategoryActivity::class.java.getDeclaredField("localQuoteList").apply { isAccessible = true }
        // The private localQuoteList field is read by reflection. The test waits until the row is
        // both stored and delivered to the screen before unfavouriting.
        waitUntil { storedQuotes() == listOf("Motivation: Well begun is half done.") && (observed.get(activity) as List<*>).isNotEmpty() }
        activity.click(R.id.tv_set_fav_quote)
        waitUntil { storedQuotes().isEmpty() }
        activity.click(R.id.tv_favourite_quotes)
        // The favourites button opens the sync screen.
        assertEquals(SyncQuotesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Drags the list on until the next quote covers its centre, then back; the next quote came into view and left
     * again. Nothing idles in between, so no late list refresh rebinds the rows.
     */
    private fun RecyclerView.swipeOnAndBack() {
        // With a 1000 px wide list, this scrolls 510 px forward and then 510 px back, so the next
        // row briefly passes the centre.
        scrollBy(width / 2 + 10, 0)
        scrollBy(-(width / 2 + 10), 0)
    }

    @Test
    fun aSwipeThatTurnsBackSharesTheQuoteInView() {
        val activity = loadedQuotes()
        val quotes = activity.findViewById<RecyclerView>(R.id.rv_quotes).apply { swipeOnAndBack() }
        activity.click(R.id.tv_share_quote)
        // After the swipe turns back, the shared text must be the row in view, not the one that
        // briefly covered the centre. The same is checked on the favourites screen.
        assertEquals(quotes.rowText(0), sharedText(activity))

        storeFavourites()
        val favourites = launchFavourites()
        val favouriteQuotes = favourites.findViewById<RecyclerView>(R.id.rv_sync_quotes).apply { swipeOnAndBack() }
        favourites.click(R.id.tv_share_quote_sync_quotes)
        assertEquals(favouriteQuotes.rowText(0), sharedText(favourites))
    }

    @Test
    fun dialogsShownWhenTheScreenIsRecreatedCloseWithoutACrash() {
        startServer()
        val quotes = Robolectric.buildActivity(QuotesCategoryActivity::class.java).setup()
        quotes.get().apply { waitUntil { text(R.id.tv_quote_category) == "Motivation" } }.click(R.id.tv_quote_category)
        // Recreating with the category dialog open must leave no fragment under the dialog's tag,
        // and the sync dialog is checked the same way.
        quotes.recreate()
        idleFor(100)
        assertNull(quotes.get().supportFragmentManager.findFragmentByTag("tag"))

        val favourites = Robolectric.buildActivity(SyncQuotesActivity::class.java).setup()
        favourites.get().click(R.id.tv_sync_quotes)
        favourites.recreate()
        idleFor(100)
        assertNull(favourites.get().supportFragmentManager.findFragmentByTag("syncFetchDialog"))
    }

    private fun storeFavourites() = runBlocking {
        // runBlocking waits for the insert of two favourites before any screen is launched.
        AppDatabase.getDataBase(app)!!.quoteDao().addQuote(
            QuoteEntity(null, "Wisdom", "Know thyself.", true), QuoteEntity(null, "Motivation", "Fortune favours the bold.", true)
        )
    }

    /**
     * The default count of 2 matches the two rows storeFavourites inserts.
     */
    private fun launchFavourites(count: Int = 2): SyncQuotesActivity =
        Robolectric.buildActivity(SyncQuotesActivity::class.java).setup().get().apply {
            waitUntil { findViewById<RecyclerView>(R.id.rv_sync_quotes).adapter!!.itemCount == count }
        }

    @Test
    fun favouritesPageAndUnfavourite() {
        storeFavourites()
        val activity = launchFavourites()
        // Pages to the second favourite, shares it to learn its text, then unfavourites it. One
        // row must remain, and it must not be the shared quote.
        activity.click(R.id.tv_next_quote_sync_quotes)
        activity.click(R.id.tv_share_quote_sync_quotes)
        val shared = sharedText(activity)!!
        activity.click(R.id.tv_set_fav_quote_sync_quotes)
        waitUntil { storedQuotes().size == 1 }
        assertTrue(storedQuotes().none { it.endsWith(shared) })
    }

    @Test
    fun favouritesSyncToTheCloudAndFetchBack() {
        PrefManager.putFirebaseUserId("user-1")
        storeFavourites()
        val activity = launchFavourites()
        activity.click(R.id.tv_sync_quotes)
        (activity.supportFragmentManager.findFragmentByTag("syncFetchDialog") as SyncFetchQuotesDialog)
            .requireView().findViewById<View>(R.id.tv_dialog_sync).performClick()
        // The sync dialog's upload ends by finishing the screen.
        waitUntil { activity.isFinishing }
        // Room deletes by primary key, so this removes the row with id 1 whatever its text,
        // leaving one row.
        runBlocking { AppDatabase.getDataBase(app)!!.quoteDao().apply { deleteQuote(QuoteEntity(1, "", "")) } }
        assertEquals(1, storedQuotes().size)

        val second = launchFavourites(1)
        second.click(R.id.tv_sync_quotes)
        (second.supportFragmentManager.findFragmentByTag("syncFetchDialog") as SyncFetchQuotesDialog)
            .requireView().findViewById<View>(R.id.tv_dialog_fetch).performClick()
        // Fetching on a new screen brings the deleted favourite back from the cloud, so both rows
        // are stored again.
        waitUntil { storedQuotes().size == 2 }
        assertEquals(listOf("Motivation: Fortune favours the bold.", "Wisdom: Know thyself."), storedQuotes())
    }

    @Test
    fun offlineOffersRetryThatLoadsOnceOnline() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The current network is saved first so it can be restored; setting null makes the device
        // look offline, and the screen offers a retry snackbar.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val activity = launchQuotes()
        idleFor(100)
        assertEquals(app.getString(R.string.retry), snackbarAction(activity).text.toString())
        connectivity.setActiveNetworkInfo(online)
        startServer()
        // Retry runs only after the network is restored and the server is up, and the first
        // category then loads.
        snackbarAction(activity).performClick()
        waitUntil { activity.text(R.id.tv_quote_category) == "Motivation" }
    }

    @Test
    fun unreachableServerOffersRetryAndAFailedListIsToldByToast() {
        val activity = launchQuotes()
        // No server is running yet, so the first load fails and shows the retry snackbar.
        waitUntil { activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        // The server restarts with another data file, after which the list request is expected to
        // fail, show the error toast and set the title to the no-data text.
        startServer("stubs/standin/quotes/missing.txt")
        snackbarAction(activity).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_in_api) }
        assertEquals(app.getString(R.string.no_data), activity.text(R.id.tv_quote_category))
    }
}
