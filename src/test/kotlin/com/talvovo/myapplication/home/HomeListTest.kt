/*
 * Covers the home screen's three member lists (by region, all members, by location), the filter
 * dialog, the walking-now button, paging, the member detail screen and the medal notice. square()
 * builds a four-corner region around a point. rows() reads only the rows a list has laid out,
 * while names() reads the adapter's whole list in order. locate() fakes a last known GPS fix and a
 * geocoder answer, taps the location tab and completes the permission request by starting the
 * Dexter activity itself. detailMap() fetches the detail screen's GoogleMap after an idle.
 */
package com.talvovo.myapplication.home

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.karumi.dexter.DexterActivity
import com.talvovo.myapplication.AppTest
import com.talvovo.myapplication.MainActivity
import com.talvovo.myapplication.R
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.parents.ParentAdapter
import com.talvovo.myapplication.utils.PreferenceHelper
import com.talvovo.myapplication.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeListTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Corners go around the square; square(56.95, 24.11, 0.005) spans latitude 56.945 to 56.955
     * and longitude 24.105 to 24.115.
     */
    private fun square(lat: Double, lng: Double, d: Double) = UserPreference.Region(mutableListOf(
        GeoPoint(lat - d, lng - d), GeoPoint(lat - d, lng + d), GeoPoint(lat + d, lng + d), GeoPoint(lat + d, lng - d)))

    private fun rows(a: MainActivity, id: Int): List<View> = a.findViewById<RecyclerView>(id).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Unchecked because the element type is erased at runtime; an adapter holding other items
     * would only fail when name is read.
     */
    @Suppress("UNCHECKED_CAST")
    private fun names(a: MainActivity, id: Int) =
        (a.findViewById<RecyclerView>(id).adapter as ParentAdapter<UserPreference>).list.map { it.name }

    /**
     * Unlike the start test's walker, this one also collects hidden and blank texts.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A direct document reference, used to change stored fields without going through the app.
     */
    private fun userDoc(u: UserPreference) = FirebaseFirestore.getInstance().collection("user").document(u.id)


    @Test
    fun regionListSortedByScoreWithBadgesAndWalkInfo() {
        seedUser("me@x.lv", "Me")
        seedUser("a@x.lv", "Anna") {
            locations = mutableListOf(square(56.95, 24.11, 0.005)) // all 4 of her points in my region
            walkStartTime = Utils.generateTimestamp(); walkInfo = "Park at 5"; isPep = true
        }
        seedUser("b@x.lv", "Berta", 56.955, 24.115) // one point each way: 2
        // This member sits far from the others but lists two sub-localities, and is still expected
        // third in the region list; the member seeded with a different sub-locality is expected to
        // be left out.
        seedUser("d@x.lv", "Dora", 50.0, 20.0) { locationSubLocalities = listOf("Centrs", "Old") }
        seedUser("c@x.lv", "Cilla", subLocality = "Other")
        val a = startAs("me@x.lv", "Me")
        // Idles 1100 ms of looper time so delayed work more than a second out has run before the
        // lists are read.
        idleFor(1100)

        assertEquals(listOf("Anna", "Berta", "Dora"), names(a, R.id.recyclerViewByRegion))
        // Destructuring takes the first two laid-out rows, the two highest in the list.
        val (anna, berta) = rows(a, R.id.recyclerViewByRegion)
        assertEquals(View.VISIBLE, anna.findViewById<View>(R.id.regionMatch).visibility)
        assertEquals(View.VISIBLE, anna.findViewById<View>(R.id.isPep).visibility)
        assertEquals("Last online Today", anna.findViewById<TextView>(R.id.lastOnline).text.toString())
        assertEquals(View.VISIBLE, anna.findViewById<View>(R.id.walkingNow).visibility)
        assertEquals(View.GONE, berta.findViewById<View>(R.id.walkingNow).visibility)
        assertFalse(a.findViewById<View>(R.id.emptyContainerRegion).isShown)

        // The label opens a dialog whose texts include the walk info.
        anna.findViewById<View>(R.id.labelContainer).performClick()
        idle()
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Park at 5"))
        // Position 2 is brought into view so its row exists; that row must hide the region-match
        // badge the first row shows.
        a.findViewById<RecyclerView>(R.id.recyclerViewByRegion).scrollToPosition(2)
        idle()
        assertEquals(View.GONE, rows(a, R.id.recyclerViewByRegion).last().findViewById<View>(R.id.regionMatch).visibility)
    }

    @Test
    fun regionListKeepsLastOnlineOrderForEqualScores() {
        seedUser("me@x.lv", "Me")
        // Sorted by id so the indexes follow id order; lastOnline becomes 1000, 1001 and 1002, and
        // the expected reversed order shows that members with the same score come latest online
        // first.
        val same = listOf("Ada", "Bo", "Cy").map { seedUser("$it@x.lv", it) }.sortedBy { it.id }
        same.forEachIndexed { i, u -> userDoc(u).update("lastOnline", 1000L + i) }
        val a = startAs("me@x.lv", "Me")
        idleFor(1100)
        assertEquals(same.reversed().map { it.name }, names(a, R.id.recyclerViewByRegion))
    }

    @Test
    fun allListOrderedByLastOnlineThenNarrowedBySavedFilter() {
        seedUser("me@x.lv", "Me")
        seedUser("a@x.lv", "Anna") { hasSon = true; lastOnline = 1000L }
        seedUser("b@x.lv", "Berta") { hasSon = false; lastOnline = 2000L }
        seedUser("e@x.lv", "Eva") { profileCompleted = false }
        val a = startAs("me@x.lv", "Me")
        a.findViewById<View>(R.id.byAll).performClick()
        idle()
        // Ordered by lastOnline, 2000 before 1000; the member with an incomplete profile is not
        // listed.
        assertEquals(listOf("Berta", "Anna"), names(a, R.id.recyclerViewByAll))

        a.findViewById<View>(R.id.filter).performClick()
        // Turning the son switch on and confirming leaves only members with hasSon; the query is
        // saved through PreferenceHelper and the filter icon is built from the selected drawable.
        ShadowDialog.getLatestDialog().findViewById<SwitchCompat>(R.id.sonCheckBox).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnNext).performClick()
        idle()
        assertEquals(listOf("Anna"), names(a, R.id.recyclerViewByAll))
        assertTrue(PreferenceHelper(app).getUserQuery().sonChecked())
        assertEquals(R.drawable.filter_icon_selected,
            shadowOf(a.findViewById<android.widget.ImageView>(R.id.filter).drawable).createdFromResId)

        // The dialog starts from the saved query; clearing it goes back to the default icon and the full list.
        a.findViewById<View>(R.id.filter).performClick()
        // The reopened dialog starts from the saved query, so the switch is already on and one tap
        // clears it.
        val son = ShadowDialog.getLatestDialog().findViewById<SwitchCompat>(R.id.sonCheckBox)
        assertTrue(son.isChecked)
        son.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnNext).performClick()
        idle()
        assertEquals(listOf("Berta", "Anna"), names(a, R.id.recyclerViewByAll))
        assertEquals(R.drawable.filter_icon,
            shadowOf(a.findViewById<android.widget.ImageView>(R.id.filter).drawable).createdFromResId)
    }

    /** Selects the location tab at (56.951, lng), or with no known location; the user grants the permission Dexter asks for. */
    private fun locate(a: MainActivity, lng: Double?) {
        // With lng null no last known location is set, which is the case that shows the snackbar.
        if (lng != null) shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 56.951; longitude = lng })
        // The Geocoder is the one Koin hands out, and its shadow answers every lookup with this
        // one address.
        shadowOf(KoinJavaComponent.get(Geocoder::class.java) as Geocoder)
            .setFromLocation(listOf(Address(Locale.ENGLISH).apply { subLocality = "Centrs"; locality = "Riga" }))
        a.findViewById<View>(R.id.byLocation).performClick()
        // Tapping the tab starts DexterActivity, which asks for the permission; the test grants it
        // and builds that activity from the captured intent so the request completes as granted.
        val ask = shadowOf(a).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, ask.component!!.className)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.buildActivity(DexterActivity::class.java, ask).setup()
        idleFor(1100)
    }

    @Test
    fun locationListFromTheLastKnownLocation() {
        seedUser("me@x.lv", "Me")
        // The added square of ±0.01 gives this member a second region, which the detail map later
        // shows as the second polygon.
        seedUser("a@x.lv", "Anna", 56.95, 24.11) { locations.add(square(56.952, 24.112, 0.01)) }
        seedUser("b@x.lv", "Berta", 56.955, 24.115)
        seedUser("d@x.lv", "Dora", 50.0, 20.0)
        seedUser("c@x.lv", "Cilla", subLocality = "Other")
        val a = startAs("me@x.lv", "Me")
        locate(a, 24.111)
        assertEquals(listOf("Anna", "Berta", "Dora"), names(a, R.id.recyclerViewByCity))
        assertFalse(a.findViewById<View>(R.id.emptyContainerCity).isShown)

        // Opened from the location list, the detail map shows only her regions.
        rows(a, R.id.recyclerViewByCity)[0].performClick()
        idle()
        assertEquals(R.id.userDetailFragment, currentDestination(a))
        // Opened from the location list, the map holds exactly two polygons.
        assertEquals(2, detailMap(a).polygons.size)
    }

    @Test
    fun noLocationShowsSnackbarAndEmptyTexts() {
        seedUser("me@x.lv", "Me")
        val a = startAs("me@x.lv", "Me")
        locate(a, null)
        // Without a location the snackbar shows unable_to_get_your_location and both the location
        // and the region lists show their empty containers.
        assertTrue(texts(a.window.decorView).contains(a.getString(R.string.unable_to_get_your_location)))
        assertTrue(a.findViewById<View>(R.id.emptyContainerCity).isShown)
        a.findViewById<View>(R.id.byRegion).performClick()
        assertTrue(a.findViewById<View>(R.id.emptyContainerRegion).isShown)
    }

    @Test
    fun walkingNowStartsEndsAndScoresOnceEveryTwoHours() {
        val me = seedUser("me@x.lv", "Me")
        val a = startAs("me@x.lv", "Me")
        val walk = a.findViewById<View>(R.id.walkingStart)
        assertTrue(walk.isShown)

        fun start(comment: String) {
            walk.performClick()
            val d = ShadowDialog.getLatestDialog()
            d.findViewById<TextView>(R.id.comment).text = comment
            d.findViewById<View>(R.id.startWalking).performClick()
            idle()
        }
        start("Park at 5")
        storedUser(me.id).let {
            assertEquals("Park at 5", it.walkInfo)
            assertTrue(it.walkStartTime != null)
            assertEquals(1L, it.walkingNowScore)
        }
        // The button's tag is 1 while walking and 0 after the walk ends.
        assertEquals(1, walk.tag)

        walk.performClick() // ends the walk
        idle()
        assertNull(storedUser(me.id).walkStartTime)
        assertEquals(0, walk.tag)

        start("Again") // within two hours: no point
        assertEquals(1L, storedUser(me.id).walkingNowScore)
        walk.performClick(); idle()

        val threeHoursAgo = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -3) }.time
        // Backdates the saved walk time by three hours, written in Utils.timeStampFormat; only a
        // start more than two hours after it earns the second point.
        PreferenceHelper(app).saveString(HomeListFragment.PREFERENCE_WALK_NOW_INFO_KEY, Utils.timeStampFormat.format(threeHoursAgo))
        start("Later")
        assertEquals(2L, storedUser(me.id).walkingNowScore)
    }

    @Test
    fun pagingLoadsTheNextPageUntilAnEmptyOne() {
        seedUser("me@x.lv", "Me") { lastOnline = 0L }
        // lastOnline runs from 10000 for U0 down to 9796 for U204, so U204 is last in the list.
        repeat(205) { seedUser("u$it@x.lv", "U$it") { lastOnline = 10_000L - it } }
        val a = startAs("me@x.lv", "Me")
        a.findViewById<View>(R.id.byAll).performClick()
        idle()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerViewByAll)
        // The first page holds 200 members; up to three scrolls to the end load the last 5 and
        // then an empty page, after which 205 stay and the last row is U204.
        assertEquals(200, rv.adapter!!.itemCount)
        repeat(3) {
            rv.scrollToPosition(rv.adapter!!.itemCount - 1)
            idle()
        }
        assertEquals(205, rv.adapter!!.itemCount)
        assertEquals("U204", texts(rv.getChildAt(rv.childCount - 1)).first { it.startsWith("U") })
    }

    private fun detailMap(a: MainActivity): GoogleMap {
        var map: GoogleMap? = null
        (currentFragment(a).childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idle()
        return map!!
    }

    @Test
    fun detailShowsProfileBadgesMapAndOpensTheChat() {
        seedUser("me@x.lv", "Me")
        seedUser("a@x.lv", "Anna", 56.955, 24.115) {
            description = "<b>Hi</b>"; languages = "LV"; kidsAgeOneToTwo = true; walkingNowScore = 10
            walkTime = "Mornings"; kidCount = 2; userCreationTime = System.currentTimeMillis()
        }
        val a = startAs("me@x.lv", "Me")
        idle()
        rows(a, R.id.recyclerViewByRegion)[0].performClick()
        idle()
        assertEquals(R.id.userDetailFragment, currentDestination(a))
        val v = currentFragment(a).requireView()
        assertEquals("Anna", v.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("Hi", v.findViewById<TextView>(R.id.description).text.toString())
        assertEquals("LV", v.findViewById<TextView>(R.id.languages).text.toString())
        assertTrue(v.findViewById<View>(R.id.oneToTwo).isShown)
        assertFalse(v.findViewById<View>(R.id.zeroAndMore).isShown)
        assertEquals("Mornings", v.findViewById<TextView>(R.id.times).text.toString())
        // A kid count of 2 is shown as the two string.
        assertEquals(a.getString(R.string.two), v.findViewById<TextView>(R.id.count).text.toString())
        assertTrue(v.findViewById<View>(R.id.lastEdited).isShown)
        // walks together (threshold 0) bronze, walking now 10: bronze and silver
        assertEquals("2", v.findViewById<TextView>(R.id.bronzeBadge).text.toString())
        assertEquals("1", v.findViewById<TextView>(R.id.silverBadge).text.toString())
        assertEquals("0", v.findViewById<TextView>(R.id.goldBadge).text.toString())
        val badges = v.findViewById<ViewGroup>(R.id.badges)
        // There are three badge views; the third opens a dialog showing the silver score as "10 /
        // 10".
        assertEquals(3, badges.childCount)
        badges.getChildAt(2).performClick()
        assertEquals("10 / 10", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.silverScore).text.toString())

        val map = detailMap(a)
        assertEquals(2, map.polygons.size)
        // The camera is zoomed in past 9 and its target latitude is checked to within 1e-6.
        assertTrue(map.cameraPosition.zoom > 9f)
        assertEquals(56.9525, map.cameraPosition.target.latitude, 1e-6)

        v.findViewById<View>(R.id.button).performClick()
        idle()
        assertEquals(R.id.chatFragment, currentDestination(a))
    }

    @Test
    fun gainedMedalShowsSnackbarAndConfettiOnce() {
        val me = seedUser("me@x.lv", "Me")
        val a = startAs("me@x.lv", "Me")
        val badge = a.getString(R.string.new_badge_received)
        // Raising postScore straight in the store shows the new-badge snackbar and starts the
        // confetti; after 5000 ms the snackbar is gone, raising the score to 2 shows nothing, and
        // a comment medal earned on the feed tab shows it again.
        userDoc(me).update("postScore", 1L)
        idle()
        assertTrue(texts(a.window.decorView).contains(badge))
        assertTrue(a.findViewById<nl.dionsegijn.konfetti.KonfettiView>(R.id.badgeAnimation).isActive())

        idleFor(5000)
        assertFalse(texts(a.window.decorView).contains(badge))
        userDoc(me).update("postScore", 2L) // no new medal
        idle()
        assertFalse(texts(a.window.decorView).contains(badge))

        a.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.footer).selectedItemId = R.id.feedListFragment
        idle()
        userDoc(me).update("commentScore", 1L)
        idle()
        assertTrue(texts(a.window.decorView).contains(badge))
    }
}
