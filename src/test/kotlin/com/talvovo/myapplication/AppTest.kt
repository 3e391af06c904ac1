package com.talvovo.myapplication

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.talvovo.myapplication.models.UserPreference
import org.junit.After
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Shared test helper: a clean stand-in state per test, the app started as Android starts it, users seeded. */
abstract class AppTest {

    @Before
    fun cleanState() {
        FirebaseFirestore.clear()
        FirebaseAuth.getInstance().signOut()
    }

    /** A crash in a coroutine reaches the thread's handler instead of the test: it fails the test too. */
    private val uncaught = mutableListOf<Throwable>()

    @Before
    fun catchUncaught() = Thread.currentThread().setUncaughtExceptionHandler { _, e -> uncaught.add(e) }

    @After
    fun noUncaught() {
        uncaught.firstOrNull()?.let { throw it }
    }

    @After
    fun stopApp() {
        FirebaseAuth.getInstance().signOut()
        stopKoin()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The last started activity's lifecycle, to pause or resume it. */
    lateinit var controller: ActivityController<MainActivity>

    fun startApp(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller.get()
    }

    fun signIn(email: String, name: String, provider: String = GoogleAuthProvider.PROVIDER_ID): FirebaseUser =
        FirebaseAuth.getInstance().signIn(email, name, provider)

    /** A user document with a completed profile and one square region around (lat, lng). */
    fun seedUser(
        email: String, name: String, lat: Double = 56.95, lng: Double = 24.11, subLocality: String = "Centrs",
        edit: UserPreference.() -> Unit = {}
    ): UserPreference {
        val d = 0.01
        val user = UserPreference().apply {
            id = signIn(email, name).uid
            this.name = name
            this.email = email
            description = "About $name"
            profileCompleted = true
            locations = mutableListOf(UserPreference.Region(mutableListOf(
                GeoPoint(lat - d, lng - d), GeoPoint(lat - d, lng + d), GeoPoint(lat + d, lng + d), GeoPoint(lat + d, lng - d))))
            locationSubLocalities = listOf(subLocality)
            locationLocalities = listOf("Riga")
            lastOnline = System.currentTimeMillis()
            edit()
        }
        FirebaseAuth.getInstance().signOut()
        FirebaseFirestore.getInstance().collection("user").document(user.id).set(user)
        return user
    }

    /** Signs this user in and starts the app: it goes past the login screen to the home list. */
    fun startAs(email: String, name: String): MainActivity {
        signIn(email, name)
        return startApp().also { idle() }
    }

    fun storedUser(id: String): UserPreference =
        FirebaseFirestore.getInstance().collection("user").document(id).get().result.toObject(UserPreference::class.java)!!

    fun currentFragment(activity: MainActivity): Fragment =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    fun currentDestination(activity: MainActivity): Int =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination!!.id
}
