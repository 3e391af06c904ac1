/*
 * Walks the profile screens under Robolectric: the new-profile wizard (text, picture, map regions,
 * completed), the picture size limit, and the edit screens that return to the profile. The helpers
 * look views up inside the current fragment's view, idle after each click, answer the gallery
 * chooser with a chosen Uri, and open the map after running any permission activity it started.
 * The tests set up location, permission and geocoder answers through shadows before the app
 * starts, because the map and region screens read them. Drawing on the map adds a point on each
 * camera idle, so moveTo moves the camera and idles to add one. waitUntil covers work done off the
 * main thread, such as image compression and loading.
 */
package com.talvovo.myapplication.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import com.karumi.dexter.DexterActivity
import com.talvovo.myapplication.AppTest
import com.talvovo.myapplication.MainActivity
import com.talvovo.myapplication.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {

    /**
     * Views are found inside the current fragment's view, and requireView throws if that fragment
     * has none.
     */
    private fun <T : View> v(a: MainActivity, id: Int): T = currentFragment(a).requireView().findViewById(id)

    private fun click(a: MainActivity, id: Int) {
        v<View>(a, id).performClick()
        idle()
    }

    private fun type(a: MainActivity, id: Int, text: String) = v<EditText>(a, id).setText(text)

    private fun check(a: MainActivity, vararg ids: Int) = ids.forEach { v<Chip>(a, it).isChecked = true }

    /** Idles the main looper while background work (compression, Glide) goes on, until cond holds. */
    private fun waitUntil(cond: () -> Boolean) {
        // Tries up to 1000 times with an idle and a 20 ms sleep each, then fails the test.
        repeat(1000) { if (cond()) return; idle(); Thread.sleep(20) }
        fail("condition not reached")
    }

    /** Answers the gallery chooser the screen started with this Uri. */
    private fun pick(a: MainActivity, uri: Uri) {
        click(a, R.id.add_image)
        val chooser = shadowOf(a).nextStartedActivityForResult
        // The add-image button must open a chooser. The test answers it with the Uri as if an
        // image had been picked.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /**
     * A 2 KB temporary file, far below the size that is refused later in this class.
     */
    private fun imageFile() = File.createTempFile("kid", ".png").apply { writeBytes(ByteArray(2048) { it.toByte() }) }

    /** The map screen's map, once Dexter's permission activity (if started) has run. */
    private fun openMap(a: MainActivity): GoogleMap {
        idle()
        // If the screen started an activity, Dexter's permission request, it is run so its answer
        // reaches the screen. If none was started, nothing happens here.
        shadowOf(a).nextStartedActivity?.let { Robolectric.buildActivity(DexterActivity::class.java, it).setup() }
        idle()
        var map: GoogleMap? = null
        (currentFragment(a).childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idle()
        // Throws if no map was delivered.
        return map!!
    }

    private fun moveTo(map: GoogleMap, lat: Double, lng: Double) {
        map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
        idle()
    }

    @Test
    fun newProfileTextPictureRegionsThenHome() {
        val app = RuntimeEnvironment.getApplication()
        // Permission, a last known location and one geocoder address are set before start. The map
        // screen centres on the location and the saved region takes its codes from the address.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 56.96; longitude = 24.12 })
        // The geocoder is taken from Koin so the shadow's answer affects the instance the app
        // uses, which the assertion near the end of this test depends on.
        shadowOf(KoinJavaComponent.get(Geocoder::class.java)).setFromLocation(listOf(Address(Locale.ENGLISH).apply {
            countryCode = "LV"; postalCode = "LV-1010"; locality = "Riga"; subLocality = "Centrs"
        }))
        val a = startAs("ann@example.com", "Ann")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertTrue(v<View>(a, R.id.create_new_profile_layout).isShown)
        click(a, R.id.new_profile)

        // text: every field but the walk time keeps submit disabled
        type(a, R.id.name, "Ann K")
        type(a, R.id.description, "Two boys")
        type(a, R.id.languages, "LV, EN")
        check(a, R.id.sonChip, R.id.two, R.id.oneToTwo)
        // Name, description, languages and chips are filled in, but submit stays disabled until
        // the walk time is also set.
        assertFalse(v<View>(a, R.id.submit).isEnabled)
        type(a, R.id.walkTime, "Mornings")
        assertTrue(v<View>(a, R.id.submit).isEnabled)
        click(a, R.id.submit)
        storedUser(uid).run {
            assertEquals(listOf("Ann K", "Two boys", "LV, EN", "Mornings"), listOf(name, description, languages, walkTime))
            // The chip checked as two gives kidCount 2.
            assertEquals(2, kidCount)
            // After the text step the profile is saved but not yet marked completed.
            assertTrue(hasSon == true && kidsAgeOneToTwo == true && !profileCompleted)
            assertEquals(FirebaseInstanceId.getInstance().token, token)
        }
        assertEquals(R.id.userPreferenceImageFragment, currentDestination(a))

        // picture
        pick(a, Uri.fromFile(imageFile()))
        click(a, R.id.submit)
        // The picture is handled in the background, so the test waits for navigation to the map.
        waitUntil { currentDestination(a) == R.id.userPreferenceMapFragment }

        // regions: the map moves to the last known location; each camera idle while drawing adds a point
        val map = openMap(a)
        assertEquals(LatLng(56.96, 24.12), map.cameraPosition.target)
        click(a, R.id.draw)
        // Starting to draw places one point at the camera centre, shown as a circle.
        assertEquals(1, map.circles.size)
        moveTo(map, 56.97, 24.12)
        // Two points are not enough, so submit stays disabled. A third point makes a three-point
        // polygon.
        assertFalse(v<View>(a, R.id.submit).isEnabled)
        moveTo(map, 56.97, 24.14)
        assertEquals(3, map.polygons.last().points.size)
        // Undo removes the third point and submit is disabled again. The next move brings the
        // count back to three.
        click(a, R.id.undo)
        assertFalse(v<View>(a, R.id.submit).isEnabled)
        moveTo(map, 56.96, 24.14)
        click(a, R.id.submit)
        storedUser(uid).run {
            assertTrue(profileCompleted)
            // Submitting saves one region of 3 points and the geocoded address fields, and the
            // profile is now complete.
            assertEquals(3, locations.single().region!!.size)
            assertEquals(listOf("LV", "LV-1010", "Riga", "Centrs"),
                listOf(locationCountriesCodes, locationPostalCodes, locationLocalities, locationSubLocalities).map { it.single() })
        }
        assertEquals(R.id.userPreferenceCompletedFragment, currentDestination(a))
        click(a, R.id.button_continue)
        assertEquals(R.id.homeListFragment, currentDestination(a))
        assertFalse(v<View>(a, R.id.create_new_profile_layout).isShown)
    }

    @Test
    fun pictureOverTheLimitIsRefusedAGoodOneShowsOnTheProfile() {
        val me = seedUser("bea@example.com", "Bea")
        val a = startAs("bea@example.com", "Bea")
        a.findViewById<BottomNavigationView>(R.id.footer).selectedItemId = R.id.yourProfileFragment
        idle()
        assertEquals("Bea", v<TextView>(a, R.id.name).text.toString())
        click(a, R.id.changeImage)

        val big = Uri.parse("content://com.example.gallery/images/1")
        shadowOf(a.contentResolver).setCursor(big, RoboCursor().apply {
            // The cursor reports 10,000,001 bytes for this Uri, so the screen refuses the image,
            // shows the dialog and hides submit.
            setColumnNames(listOf(OpenableColumns.SIZE)); setResults(arrayOf(arrayOf<Any>(10_000_001L)))
        })
        pick(a, big)
        assertEquals("The image is too large", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(View.GONE, v<View>(a, R.id.submit).visibility)

        pick(a, Uri.fromFile(imageFile()))
        click(a, R.id.submit)
        waitUntil { currentDestination(a) == R.id.yourProfileFragment }
        // After returning to the profile a progress bar shows until the new image is loaded.
        assertTrue(v<View>(a, R.id.progressBar).isShown)
        idleFor(1000)
        // One second on, the saved user's imageVersion has gone up to 1.
        assertEquals(1L, storedUser(me.id).imageVersion)
        // The image loads off the main thread. After it appears and 500 ms more pass, the progress
        // bar is gone.
        waitUntil { v<ImageView>(a, R.id.image).drawable != null }
        idleFor(500)
        assertFalse(v<View>(a, R.id.progressBar).isShown)
    }

    @Test
    fun editScreensReturnToTheProfileWithTheNewValue() {
        seedUser("cis@example.com", "Cis") {
            // The seeded profile has two kids, so the profile shows a count of 2.
            kidCount = 2; hasDaughter = true; kidsAgeZeroAndMore = true; languages = "LV"; walkTime = "Evenings"
        }
        val a = startAs("cis@example.com", "Cis")
        a.findViewById<BottomNavigationView>(R.id.footer).selectedItemId = R.id.yourProfileFragment
        idle()
        assertEquals("2", v<TextView>(a, R.id.count).text.toString())
        click(a, R.id.changeText)
        // The edit screen starts filled with the stored name.
        assertEquals("Cis", v<EditText>(a, R.id.name).text.toString())
        type(a, R.id.description, "New in town")
        click(a, R.id.submit)
        assertEquals(R.id.yourProfileFragment, currentDestination(a))
        assertEquals("New in town", v<TextView>(a, R.id.description).text.toString())
    }

    @Test
    fun editRegionsAddsAHullRegionAndReturnsToTheProfile() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val me = seedUser("dora@example.com", "Dora")
        val a = startAs("dora@example.com", "Dora")
        a.findViewById<BottomNavigationView>(R.id.footer).selectedItemId = R.id.yourProfileFragment
        idle()
        click(a, R.id.changeRegion)
        val map = openMap(a)
        // The camera starts at this position, and the user's existing four-point region is drawn.
        assertEquals(LatLng(56.950598, 24.113657), map.cameraPosition.target)
        assertEquals(4, map.polygons.single().points.size)
        click(a, R.id.add_additional)
        // The add button hides once tapped, so only one new region is started.
        assertFalse(v<View>(a, R.id.add_additional).isShown)
        click(a, R.id.draw)
        moveTo(map, 56.97, 24.11)
        moveTo(map, 56.96, 24.14)
        moveTo(map, 56.96, 24.12) // inside the triangle: left out of the hull
        // Four points were drawn, counting the one placed when drawing starts. The point inside
        // the triangle is left out, so the hull has 3 points.
        assertEquals(3, map.polygons.last().points.size)
        click(a, R.id.submit)
        assertEquals(R.id.yourProfileFragment, currentDestination(a))
        // The saved user keeps the old four-point region and adds the new three-point one.
        assertEquals(listOf(4, 3), storedUser(me.id).locations.map { it.region!!.size })
    }
}
