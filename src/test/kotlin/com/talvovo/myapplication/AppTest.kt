package com.talvovo.myapplication

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Shared test helper: a clean stand-in state per test, the app started as Android starts it. */
abstract class AppTest {

    @Before
    fun cleanState() {
        FirebaseFirestore.clear()
        FirebaseAuth.getInstance().signOut()
    }

    @After
    fun stopApp() {
        stopKoin()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun startApp(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }
}
