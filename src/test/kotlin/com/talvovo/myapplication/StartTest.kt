/*
 * Launches the app as a signed-out user under Robolectric with native graphics, prints every
 * visible text and renders the whole window into target/start.png, then checks that the login
 * views are the ones showing. The recursive text walker drops any view that is not shown, together
 * with everything under it, so hidden screens add nothing to the printout.
 */
package com.talvovo.myapplication

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Android's way in (manifest Application + launcher activity) under Robolectric. Prints the
 * texts on screen and saves target/start.png; also the start job's test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {

    @Test
    fun opensOnTheLoginScreen() {
        val activity = startApp()
        val root = activity.window.decorView
        visibleTexts(root).forEach { println("screen: $it") }
        // Both sides are raised to at least 1 because createBitmap rejects a zero size, which a
        // window that has not been laid out would report.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        assertNull(FirebaseAuth.getInstance().currentUser)
        // The login and its container must be shown while the email-validation view stays hidden,
        // which ties the screen to the null current user checked just above.
        assertTrue(activity.findViewById<View>(R.id.login).isShown)
        assertTrue(activity.findViewById<View>(R.id.loginContainer).isShown)
        assertFalse(activity.findViewById<View>(R.id.validateEmail).isShown)
    }

    /**
     * Depth first: a TextView gives its text only if it is not blank, and a ViewGroup joins its
     * children's results in child order.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
