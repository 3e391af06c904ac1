/*
 * Drives the chat flows end to end: opening a chat from the home list or the chat list, sending
 * text and GIFs, paging older messages, joining walks, unread markers, picking members for a new
 * chat, and the mail sent for a new chat. A GreenMail SMTP server on a free local port runs around
 * each test. The MainActivity extensions all read from the current fragment's view. rows() forces
 * a layout so the list has children before they are read. say() plays another member's device by
 * calling ChatRepository directly with the sender added to the recipients, then idles so the
 * listeners on screen catch up.
 */
package com.talvovo.myapplication.chat

import android.app.AlertDialog
import android.content.ClipDescription
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.FirebaseFirestore
import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.talvovo.myapplication.AppTest
import com.talvovo.myapplication.MainActivity
import com.talvovo.myapplication.R
import com.talvovo.myapplication.chat.repository.ChatRepository
import com.talvovo.myapplication.chat.vm.ChatViewModel
import com.talvovo.myapplication.models.ChatObject
import com.talvovo.myapplication.models.ChatObject.ChatMessage
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.parents.ParentAdapter
import com.talvovo.myapplication.utils.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest() {
    private lateinit var mail: GreenMail
    private val store get() = FirebaseFirestore.getInstance()

    @Before
    fun localMailServer() {
        // Port 0 lets the system pick a free port, and the port actually bound is read back below;
        // authentication is off so a client can send without credentials.
        mail = GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication()).apply { start() }
        // Points the JavaMail SMTP host, port and SSL properties at the local server; the mail
        // test at the end depends on the app sending through these settings.
        System.setProperty("mail.smtp.host", "127.0.0.1")
        System.setProperty("mail.smtp.port", "${mail.smtp.port}")
        System.setProperty("mail.smtp.ssl.enable", "false")
    }

    @After
    fun stopMailServer() {
        mail.stop()
        // Clears all three properties, so a later test does not pick up a port from a server that
        // has already stopped.
        listOf("host", "port", "ssl.enable").forEach { System.clearProperty("mail.smtp.$it") }
    }

    private fun MainActivity.view(): View = currentFragment(this).requireView()

    /**
     * A RecyclerView creates child views only during layout, so it is measured and laid out at
     * exactly 1080 by 1920 first; childCount then covers only the rows that fit in that area, not
     * the whole adapter.
     */
    private fun MainActivity.rows(): List<View> {
        val rv = view().findViewById<RecyclerView>(R.id.recyclerView)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Each row must have an R.id.text TextView, or findViewById returns null and the call throws.
     */
    private fun MainActivity.texts() = rows().map { it.findViewById<TextView>(R.id.text).text.toString() }

    /**
     * Returns performClick's Boolean after idle() has run the main-looper work the click queued,
     * so the effects of the click are visible to the next line.
     */
    private fun MainActivity.click(id: Int) = view().findViewById<View>(id).performClick().also { idle() }

    /**
     * Taps the first member in the home region list, then the button of the screen that opens; the
     * first test checks that this lands on the chat fragment.
     */
    private fun MainActivity.openFromHomeList() {
        findViewById<RecyclerView>(R.id.recyclerViewByRegion).getChildAt(0).findViewById<View>(R.id.container).performClick()
        idle()
        click(R.id.button)
    }

    private fun MainActivity.openChatList() {
        // Setting selectedItemId switches the destination the same way a tap on the bottom bar
        // does.
        findViewById<BottomNavigationView>(R.id.footer).selectedItemId = R.id.chatListFragment
        idle()
    }

    private fun MainActivity.send(text: String) {
        view().findViewById<TextView>(R.id.input).text = text
        click(R.id.send)
    }

    private fun title(a: MainActivity) = a.view().findViewById<TextView>(R.id.title).text.toString()

    /** Another member's device sends through the app's repository. */
    private fun say(from: UserPreference, text: String, vararg to: UserPreference, time: String = Utils.generateTimestamp(), new: Boolean = false) =
        ChatRepository().sendChatMessage(
            ChatMessage(UUID.randomUUID().toString(), from.id, text, time, currentMessageUser = from.name),
            (to.toList() + from).associateBy { it.id }, new
        ).also { idle() }


    @Test
    fun firstMessageOfANewChatCreatesItAndShowsForTheOtherMember() {
        val ann = seedUser("ann@x.lv", "Ann") { locations = mutableListOf() } // no region drawn yet
        val bea = seedUser("bea@x.lv", "Bea")
        val a = startAs(ann.email!!, "Ann")
        a.openFromHomeList()
        assertEquals(R.id.chatFragment, currentDestination(a))
        assertEquals("Bea", title(a))
        a.send("Hello")
        a.send("How are you?")
        // single() fails if the two sends made two chat documents, so this also checks that the
        // second send reused the chat the first one created.
        val chat = store.collection("chat").get().result.toObjects(ChatObject::class.java).single()
        // idOfUsers maps the id of each member, the sender included, to true.
        assertEquals(mapOf(ann.id to true, bea.id to true), chat.idOfUsers)
        assertEquals("How are you?", chat.lastMessage?.message)
        assertEquals(listOf("Hello", "How are you?"), a.texts())
        // one listener for the sends; none while the chat is paused
        val events = FirebaseAnalytics.getInstance(a).events.apply { clear() }
        // The event list was cleared just before, so the count covers only this incoming message;
        // exactly one NEW_CHAT_MESSAGE means a single listener handled it.
        say(bea, "Fine", ann)
        assertEquals(1, events.count { it == "NEW_CHAT_MESSAGE" })
        // While paused, the view model's message LiveData must have no observers; after resume and
        // idle the message that arrived earlier is in the list, so nothing is lost by detaching.
        controller.pause()
        assertFalse(ViewModelProvider(a).get(ChatViewModel::class.java).chatMessagesLiveData.hasObservers())
        controller.resume()
        idle()
        assertEquals(listOf("Hello", "How are you?", "Fine"), a.texts())

        val b = startAs(bea.email!!, "Bea")
        b.openChatList()
        // single() requires the second member's chat list to hold exactly one chat.
        b.rows().single().findViewById<View>(R.id.container).performClick()
        idle()
        assertEquals("Ann", title(b))
        assertEquals(listOf("Hello", "How are you?", "Fine"), b.texts())
        // her picture in a message opens her detail
        b.rows()[0].findViewById<View>(R.id.imageLeft).performClick()
        idle()
        assertEquals(R.id.userDetailFragment, currentDestination(b))
        // a member whose profile is gone: nothing opens, the progress ends
        b.onBackPressed()
        idle()
        // With the user document deleted, tapping the picture must open nothing; after a second of
        // looper time the screen is still the chat and the progress overlay is hidden again.
        store.collection("user").document(ann.id).delete()
        b.rows()[0].findViewById<View>(R.id.imageLeft).performClick()
        idleFor(1000)
        assertEquals(R.id.chatFragment, currentDestination(b))
        assertFalse(b.findViewById<View>(R.id.containerProgressBar).isShown)
    }

    @Test
    fun reusedRowsShowTheirOwnPicturesAndChecks() {
        val ann = seedUser("ann@x.lv", "Ann")
        val cleo = seedUser("cleo@x.lv", "Cleo")
        // The fixed early timestamp makes this one-to-one chat older than the group chat sent next
        // with the current time, so the group chat sits at position 0 and this one at position 1,
        // as rebind relies on.
        say(seedUser("dora@x.lv", "Dora"), "Hi", ann, new = true, time = "2024-05-01T10:00:00:000")
        say(seedUser("bea@x.lv", "Bea"), "Hi all", ann, cleo, new = true)
        val a = startAs(ann.email!!, "Ann")
        a.openChatList()
        // Takes the holder now at position 0 and binds it to another position, as RecyclerView
        // does when it reuses a row, so any picture or check left from the previous binding must
        // be reset by the adapter.
        fun rebind(position: Int): View {
            val rv = a.view().findViewById<RecyclerView>(R.id.recyclerView)
            a.rows()
            val holder = rv.findViewHolderForAdapterPosition(0)!!
            rv.adapter!!.bindViewHolder(holder, position)
            return holder.itemView
        }
        // The group row showed a second picture; once rebound to the one-to-one chat, that picture
        // must be hidden.
        assertFalse(rebind(1).findViewById<View>(R.id.image1).isShown) // the group row now shows Dora's chat

        // newChat puts the list in selection mode; one member is picked, and the same holder
        // rebound to another position must come out unchecked while the view model still holds
        // exactly one picked member.
        a.click(R.id.newChat)
        val model = ViewModelProvider(a).get(ChatViewModel::class.java)
        a.rows()[0].findViewById<View>(R.id.container).performClick()
        assertFalse(rebind(1).findViewById<CheckBox>(R.id.checkbox).isChecked)
        assertEquals(1, model.getSelectedChatUser().size)
    }

    @Test
    fun anEmptySendSendsNothing() {
        seedUser("ann@x.lv", "Ann")
        seedUser("bea@x.lv", "Bea")
        val a = startAs("ann@x.lv", "Ann")
        a.openFromHomeList()
        // An empty text must create neither a chat document nor a message row.
        a.send("")
        assertTrue(store.collection("chat").get().result.isEmpty)
        assertTrue(a.rows().isEmpty())
    }

    @Test
    fun aGifFromThePickerOrTheKeyboardIsSentAsAnAttachment() {
        seedUser("ann@x.lv", "Ann")
        seedUser("bea@x.lv", "Bea")
        val a = startAs("ann@x.lv", "Ann")
        a.openFromHomeList()
        // The GIF button opens an AlertDialog with an edit field; the text entered there is the id
        // that appears in the first attachment URL asserted below.
        a.click(R.id.giphy)
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        picker.findViewById<EditText>(android.R.id.edit).setText("abc")
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val info = EditorInfo()
        // onCreateInputConnection fills info with the MIME types the field accepts, and
        // commitContent then hands over a GIF the way a soft keyboard sends rich content; its link
        // URI is what gets stored.
        val input = a.view().findViewById<EditText>(R.id.input).onCreateInputConnection(info)
        InputConnectionCompat.commitContent(input, info, InputContentInfoCompat(Uri.parse("content://kb/1"),
            ClipDescription("gif", arrayOf("image/gif")), Uri.parse("https://kb.example/1.gif")), 0, null)
        idle()
        // The messages of the only chat, ordered by timeStamp, give the attachments in send order:
        // the picker's first, the keyboard's second.
        val chat = store.collection("chat").document(store.collection("chat").get().result.single().id).collection("messages")
        assertEquals(listOf("https://media.giphy.com/media/abc/giphy.gif", "https://kb.example/1.gif"),
            chat.orderBy("timeStamp").get().result.toObjects(ChatMessage::class.java).map { it.attachment })
    }

    @Test
    fun olderMessagesLoadWhenScrolledToTheTop() {
        val ann = seedUser("ann@x.lv", "Ann")
        val bea = seedUser("bea@x.lv", "Bea")
        say(bea, "m00", ann, new = true)
        (1..25).forEach { say(bea, "m%02d".format(it), ann, time = "2024-05-01T10:%02d:00:000".format(it)) }
        val a = startAs(ann.email!!, "Ann")
        a.openFromHomeList()
        val rv = a.view().findViewById<RecyclerView>(R.id.recyclerView)
        // The first page holds 20 messages, m06 to m25 in ascending order, read from the adapter's
        // list rather than from the views.
        assertEquals((6..25).map { "m%02d".format(it) }, (rv.adapter as ParentAdapter<*>).list.map { (it as ChatMessage).message })
        // Scrolling to the top and running a layout pass makes the screen load older messages;
        // afterwards m01 to m25 are there, so the second load brought the 5 missing ones.
        rv.scrollToPosition(0)
        a.rows()
        idle()
        assertEquals((1..25).map { "m%02d".format(it) }, (rv.adapter as ParentAdapter<*>).list.map { (it as ChatMessage).message })
    }

    @Test
    fun aWalkJoinedByAnotherMemberCountsForBothAndCancelUndoesIt() {
        val ann = seedUser("ann@x.lv", "Ann")
        val bea = seedUser("bea@x.lv", "Bea")
        val a = startAs(ann.email!!, "Ann")
        a.openFromHomeList()
        a.click(R.id.more)
        assertTrue(a.view().findViewById<View>(R.id.moreContainer).isShown)
        a.click(R.id.startWalk)
        a.click(R.id.more)
        // After a walk is started, reopening the panel shows the disabled label with this text in
        // place of the start control.
        assertEquals("6h", a.view().findViewById<TextView>(R.id.startWalkDisabled).text.toString())

        val b = startAs(bea.email!!, "Bea")
        b.openChatList()
        b.rows().single().findViewById<View>(R.id.container).performClick()
        idle()
        // Joining the walk row lists both members under joinedUsers and raises walksTogether to 1
        // for each; the second tap below undoes both counters back to 0.
        b.rows().single().findViewById<View>(R.id.join).performClick()
        idle()
        assertEquals("Ann, Bea", b.rows().single().findViewById<TextView>(R.id.joinedUsers).text.toString())
        assertEquals(listOf(1L, 1L), listOf(storedUser(ann.id).walksTogether, storedUser(bea.id).walksTogether))
        b.rows().single().findViewById<View>(R.id.join).performClick()
        idle()
        assertEquals("Ann", b.rows().single().findViewById<TextView>(R.id.joinedUsers).text.toString())
        assertEquals(listOf(0L, 0L), listOf(storedUser(ann.id).walksTogether, storedUser(bea.id).walksTogether))
    }

    @Test
    fun theChatListMarksAChatUnreadUntilItIsOpened() {
        val ann = seedUser("ann@x.lv", "Ann")
        val bea = seedUser("bea@x.lv", "Bea")
        val a = startAs(ann.email!!, "Ann")
        a.openChatList()
        // With no chats yet, the empty container is shown with the no_messages text.
        assertEquals(a.getString(R.string.no_messages), a.view().findViewById<TextView>(R.id.emptyText).text.toString())
        assertTrue(a.view().findViewById<View>(R.id.emptyContainer).isShown)
        say(bea, "Hi", ann, new = true)
        // Going to the home tab and back re-enters the chat list, so the chat created in the
        // meantime is listed.
        a.findViewById<BottomNavigationView>(R.id.footer).selectedItemId = R.id.homeListFragment
        a.openChatList()
        // A lambda, so each call lays the list out again and returns the current row view instead
        // of a stale one.
        val row = { a.rows().single() }
        assertEquals("Bea", row().findViewById<TextView>(R.id.name).text.toString())
        assertEquals("Hi", row().findViewById<TextView>(R.id.description).text.toString())
        // The indicator marks the chat unread; opening it and going back clears it, and a later
        // message from the other member sets it again.
        assertTrue(row().findViewById<View>(R.id.indicator).isShown)
        row().findViewById<View>(R.id.container).performClick()
        idle()
        a.onBackPressed()
        idle()
        assertFalse(row().findViewById<View>(R.id.indicator).isShown)
        say(bea, "Still there?", ann)
        a.findViewById<BottomNavigationView>(R.id.footer).selectedItemId = R.id.homeListFragment
        a.openChatList()
        assertTrue(row().findViewById<View>(R.id.indicator).isShown)
    }

    @Test
    fun pickingMembersEnablesTheButtonAndOpensTheirChat() {
        val ann = seedUser("ann@x.lv", "Ann")
        say(seedUser("bea@x.lv", "Bea"), "Hi", ann, new = true)
        say(seedUser("cleo@x.lv", "Cleo"), "Hey", ann, new = true)
        val a = startAs(ann.email!!, "Ann")
        a.openChatList()
        a.click(R.id.newChat)
        val button = a.view().findViewById<View>(R.id.newMessage)
        // The button stays disabled until at least one member is picked; the list offers the
        // members of existing chats, and once both are picked the chat that opens has a title
        // joining their names with ", ".
        assertFalse(button.isEnabled)
        assertEquals(listOf("Bea", "Cleo"), a.rows().map { it.findViewById<TextView>(R.id.name).text.toString() }.sorted())
        a.rows().forEach { it.findViewById<View>(R.id.container).performClick() }
        assertTrue(button.isEnabled)
        a.click(R.id.newMessage)
        assertEquals(R.id.chatFragment, currentDestination(a))
        assertEquals(listOf("Bea", "Cleo"), title(a).split(", ").sorted())
    }

    @Test
    fun aNewChatMailsTheOtherMemberThroughTheLocalSmtpServer() {
        seedUser("ann@x.lv", "Ann")
        seedUser("bea@x.lv", "Bea")
        val a = startAs("ann@x.lv", "Ann")
        a.openFromHomeList()
        a.send("Hello")
        // Waits up to 5000 ms for one message; it must go only to the other member, with a subject
        // built from email_title and the sender's name and an HTML body.
        assertTrue(mail.waitForIncomingEmail(5000, 1))
        val m = mail.receivedMessages.single()
        assertEquals("bea@x.lv", m.allRecipients.single().toString())
        assertEquals(a.getString(R.string.email_title, "Ann"), m.subject)
        assertTrue(m.contentType.startsWith("text/html"))
    }
}
