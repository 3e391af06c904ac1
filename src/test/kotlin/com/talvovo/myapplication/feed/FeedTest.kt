/*
 * Exercises the feed: posts with link previews, the post button's enabled state, who may post,
 * likes, editing and deleting one's own post, and comments. Before every test two members are
 * seeded, and only the first may create posts. post() writes a FeedMessage straight into the feed
 * collection and doc() reads one back, returning null once it is deleted. The view helpers look
 * ids up in the current fragment's view. leaveNow() pops the back stack before idling, to check
 * that work started on a screen still completes after the screen is gone.
 */
package com.talvovo.myapplication.feed

import android.app.AlertDialog.BUTTON_POSITIVE
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import com.talvovo.myapplication.AppTest
import com.talvovo.myapplication.MainActivity
import com.talvovo.myapplication.R
import com.talvovo.myapplication.models.ChatObject.ChatMessage
import com.talvovo.myapplication.models.FeedMessage
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class FeedTest : AppTest() {
    private val db get() = FirebaseFirestore.getInstance()
    private lateinit var anna: UserPreference
    private lateinit var bea: UserPreference
    private lateinit var activity: MainActivity

    @Before
    fun users() {
        anna = seedUser("anna@example.com", "Anna") { canCreateNewPosts = true }
        bea = seedUser("bea@example.com", "Bea")
    }

    private fun post(id: String, user: UserPreference, text: String, vararg comments: ChatMessage) =
        db.collection("feed").document(id)
            .set(FeedMessage(id, text, Utils.generateTimestamp(), user, comments = comments.toList()))

    private fun doc(id: String) = db.collection("feed").document(id).get().result.toObject(FeedMessage::class.java)


    private fun openFeed(email: String = "anna@example.com", name: String = "Anna") {
        activity = startAs(email, name)
        activity.findViewById<BottomNavigationView>(R.id.footer).selectedItemId = R.id.feedListFragment
        idle()
    }

    /**
     * The cast to T happens at the call site, so asking for the wrong view type throws
     * ClassCastException there.
     */
    private fun <T : View> v(id: Int): T = currentFragment(activity).requireView().findViewById(id)

    private fun click(id: Int) { v<View>(id).performClick(); idle() }

    /** The row at this adapter position of a list on screen, after a layout pass. */
    private fun row(list: Int, position: Int = 0): View {
        val recycler = v<RecyclerView>(list)
        // A tall fixed area of 1000 by 5000 lets several rows lay out;
        // findViewHolderForAdapterPosition gives null for a position outside it, and the !! then
        // throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1000, 5000)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun postWithLinkKeepsPreviewAndRaisesPostScore() {
        // The page carries a title, a description meta tag and a relative image path; the saved
        // post must hold the first two and an image URL ending in /pic.png.
        val page = "<html><head><title>Park walks</title><meta name=\"description\" content=\"Shady paths\"></head>" +
            "<body><img src=\"/pic.png\"></body></html>"
        val served = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path gets the same page, but only requests for /park are counted, so served
            // counts the preview fetches of the posted link.
            createContext("/") { ex -> page.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } }; if (ex.requestURI.path == "/park") served.incrementAndGet() }
            start()
        }
        try {
            openFeed()
            click(R.id.newFeed)
            val link = "http://127.0.0.1:${server.address.port}/park"
            v<TextView>(R.id.description).text = "Come along $link"
            // One 10-second deadline bounds both waits in this test.
            val end = System.currentTimeMillis() + 10000
            // The preview is fetched off the main thread, so the loop sleeps 20 ms and idles in
            // turn until the preview container shows or the deadline passes.
            while (!v<View>(R.id.linkContainer).isShown && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
            assertEquals("Park walks", text(currentFragment(activity).requireView(), R.id.linkTitle))
            // The helper text counts the description's characters against 1000; "Come along " is
            // 11 characters, so with a 30-character link it reads "41 / 1000".
            assertEquals("${link.length + 11} / 1000", v<TextInputLayout>(R.id.descriptionContainer).helperText.toString())
            click(R.id.newMessage)

            // leaving before a preview arrives
            click(R.id.newFeed)
            v<TextView>(R.id.description).text = link
            leaveNow()
            // Waits until the second draft's fetch was served, then 200 ms more for its answer to
            // arrive; the single stored post asserted below shows that the abandoned draft was not
            // saved.
            while (served.get() < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
            Thread.sleep(200)
            idle()
        } finally {
            // In finally, so the server stops even when an assertion inside fails.
            server.stop(0)
        }
        val saved = db.collection("feed").get().result.toObjects(FeedMessage::class.java).single()
        assertEquals(listOf("Park walks", "Shady paths", "anna@example.com"), listOf(saved.urlTitle, saved.urlDescription, saved.user?.email))
        assertTrue(saved.urlImage!!.endsWith("/pic.png"))
        // One published post gives a postScore of 1.
        assertEquals(1L, storedUser(anna.id).postScore)
        assertEquals(R.id.feedListFragment, currentDestination(activity))
        val row = row(R.id.recyclerViewAllPosts)
        assertTrue(row.findViewById<View>(R.id.linkContainer).isShown)
        assertEquals("Shady paths", text(row, R.id.linkDescription))
    }

    @Test
    fun emptyTextKeepsPostButtonDisabled() {
        openFeed()
        click(R.id.newFeed)
        val button = v<Button>(R.id.newMessage)
        // The button follows the text: disabled while it is empty, enabled as soon as it has any.
        assertFalse(button.isEnabled)
        v<TextView>(R.id.description).text = "Hi"
        assertTrue(button.isEnabled)
        v<TextView>(R.id.description).text = ""
        assertFalse(button.isEnabled)
    }

    @Test
    fun newPostButtonOnlyForAllowedUsers() {
        openFeed("bea@example.com", "Bea")
        // A member without canCreateNewPosts does not see the new-post button.
        assertFalse(v<View>(R.id.newFeed).isShown)
    }

    @Test
    fun likeOfAnotherUsersPostTogglesCountButNotMyOwn() {
        post("p1", bea, "Bea's walk")
        post("p2", anna, "Anna's walk")
        openFeed()
        fun heart(id: String): Button {
            // Picks, from the first two rows, the one whose description contains the given text,
            // so the test does not depend on the order of the posts.
            val rows = (0..1).map { row(R.id.recyclerViewAllPosts, it) }
            return rows.first { text(it, R.id.description).contains(id) }.findViewById(R.id.heartCount)
        }
        heart("Bea").performClick(); idle()
        // A like adds the liker's id and the count shows "1"; a second tap removes it and the
        // count shows an empty string, not "0"; tapping the heart on one's own post leaves its
        // likes empty.
        assertEquals("1", heart("Bea").text.toString())
        assertEquals(listOf(anna.id), doc("p1")!!.likes)
        heart("Bea").performClick(); idle()
        assertEquals("", heart("Bea").text.toString())
        assertEquals(emptyList<String>(), doc("p1")!!.likes)
        heart("Anna").performClick(); idle()
        assertEquals(emptyList<String>(), doc("p2")!!.likes)
    }

    @Test
    fun editAndDeleteMyPost() {
        post("p1", anna, "Old text")
        // The stored timestamp is kept so the edit can be shown not to change it.
        val time = doc("p1")!!.timeStamp
        openFeed()
        click(R.id.allPosts) // already selected: stays
        // Child 0 of the switcher is the all-posts list; myPosts switches to the other one.
        assertEquals(0, v<ViewSwitcher>(R.id.switcher).displayedChild)
        click(R.id.myPosts)
        row(R.id.recyclerViewYourPosts).findViewById<View>(R.id.container).performClick(); idle()
        assertEquals(R.id.editFeedFragment, currentDestination(activity))
        assertEquals("Publish changes", v<Button>(R.id.newMessage).text.toString())
        assertEquals("Old text", v<TextView>(R.id.description).text.toString())
        v<TextView>(R.id.description).text = "New text"
        click(R.id.newMessage)
        // Across all documents there must be exactly one post, with its old id and time and the
        // new text.
        assertEquals(listOf("p1", "New text", time), db.collection("feed").get().result.toObjects(FeedMessage::class.java).flatMap { listOf(it.id, it.message, it.timeStamp) })
        assertEquals(R.id.feedListFragment, currentDestination(activity))

        click(R.id.myPosts)
        row(R.id.recyclerViewYourPosts).findViewById<View>(R.id.container).performClick(); idle()
        // Delete asks for confirmation in an AlertDialog; only its positive button removes the
        // document, after which doc() returns null.
        click(R.id.deleteMessage)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick(); idle()
        assertNull(doc("p1"))
        assertEquals(R.id.feedListFragment, currentDestination(activity))
    }

    @Test
    fun commentAppearsNewestFirstAndRaisesCommentScore() {
        post("p1", bea, "Bea's walk", ChatMessage("c1", bea.id, "First", "2020-01-01T10:00:00:000", currentMessageUser = "Bea"))
        openFeed()
        row(R.id.recyclerViewAllPosts).findViewById<View>(R.id.container).performClick(); idle()
        assertEquals(R.id.feedDetailFragment, currentDestination(activity))
        // Sending with an empty input adds nothing, so the post still has one comment.
        click(R.id.send)
        assertEquals(1, doc("p1")!!.comments.size)
        v<TextView>(R.id.input).text = "Hi there"
        click(R.id.send)
        // Stored comments are oldest first, while the list shows them newest first at position 0.
        assertEquals(listOf("First", "Hi there"), doc("p1")!!.comments.map { it.message })
        assertEquals(1L, storedUser(anna.id).commentScore)
        val newest = row(R.id.recyclerComments, 0)
        assertEquals("Hi there", text(newest, R.id.text))
        assertNull(newest.findViewById(R.id.imageLeft)) // comments_current_user
        assertEquals("First", text(row(R.id.recyclerComments, 1), R.id.text))

        // leaving before the comment is stored
        v<TextView>(R.id.input).text = "Bye"
        // No idle between the click and leaving, so storing the comment must finish after the
        // screen is gone, giving 3 comments.
        v<View>(R.id.send).performClick()
        leaveNow()
        assertEquals(3, doc("p1")!!.comments.size)
    }

    /** Goes back at once, before the screen's pending callbacks run, then lets them run. */
    private fun leaveNow() {
        // popBackStack and executePendingTransactions remove the screen at once; only then does
        // idle() run the callbacks the screen left queued.
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        host.navController.popBackStack()
        host.childFragmentManager.executePendingTransactions()
        idle()
    }
}
