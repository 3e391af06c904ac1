/*
 * Sign-in tests drive the login screen through its real round trip. Tapping login starts
 * AuthPickerActivity for a result, and pick runs that activity, fills its dialog and sends its
 * result back to MainActivity. The checks then cover the destination the app reaches, the user
 * held in UserViewModel, the footer, and the toasts for failed, offline and cancelled sign-ins.
 * Email users have to wait for a delayed check with a reload before they move on, and the tests
 * also cover that reload ending while the screen is paused or after it is gone. The last test
 * signs out and follows the restarted activity.
 */
package com.talvovo.myapplication.login

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.firebase.ui.auth.AuthPickerActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.talvovo.myapplication.AppTest
import com.talvovo.myapplication.MainActivity
import com.talvovo.myapplication.R
import com.talvovo.myapplication.user.vm.UserViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {

    /** Continue, then in the picker the button [buttonId] and the dialog's fields; its result goes back to the app. */
    private fun pick(activity: MainActivity, buttonId: Int, email: String, name: String = "Anna") {
        // Clicking login starts the picker for a result. Peeking leaves that request queued so it
        // can be answered below.
        activity.findViewById<View>(R.id.login).performClick()
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        // The picker is built from the app's own request intent, so it sees the options the app
        // passed.
        val picker = Robolectric.buildActivity(AuthPickerActivity::class.java, request).setup().get()
        picker.findViewById<View>(buttonId).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The dialog's first field takes the email and its second field takes the display name.
        dialog.findViewById<EditText>(android.R.id.text1).setText(email)
        dialog.findViewById<EditText>(android.R.id.text2).setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The picker must have finished, so its result code and intent are already set when they
        // are read on the next line.
        assertTrue(picker.isFinishing)
        // Delivers the picker's result to MainActivity as the answer to the original request, the
        // same path a real return takes.
        shadowOf(activity).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
    }

    /**
     * Throws if the view model has not posted a user yet.
     */
    private fun user(activity: MainActivity) = ViewModelProvider(activity).get(UserViewModel::class.java).currentUser.value!!

    @Test
    fun googleSignInReachesHome() {
        val activity = startApp()
        pick(activity, R.id.btn_google_login, "anna@example.com")
        assertEquals(R.id.homeListFragment, currentDestination(activity))
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The stored user's id must equal the Firebase uid, and its name and email must come from
        // the dialog.
        with(user(activity)) { assertEquals(listOf(uid, "Anna", "anna@example.com"), listOf(id, name, email)) }
        assertTrue(activity.findViewById<View>(R.id.create_new_profile_layout).isShown)
        assertTrue(activity.findViewById<View>(R.id.footer).isShown)
        // A new user with no profile yet sees the footer but not the profile tab.
        assertFalse(activity.findViewById<BottomNavigationView>(R.id.footer).menu.findItem(R.id.yourProfileFragment).isVisible)
    }

    @Test
    fun emailUserIsVerifiedThenContinues() {
        val activity = startApp()
        pick(activity, R.id.login_with_email, "ella@example.com", "Ella")
        // An email user stays on the login screen behind the verification view, and the login
        // button is relabelled to offer a different account.
        assertTrue(activity.findViewById<View>(R.id.validateEmail).isShown)
        assertEquals(activity.getString(R.string.continue_with_different_account),
            activity.findViewById<TextView>(R.id.login).text.toString())
        assertEquals(R.id.loginFragment, currentDestination(activity))
        // The check runs after 5 s. The extra idle runs whatever it posts before navigation is
        // asserted.
        idleFor(5000)
        idle()
        assertEquals(R.id.homeListFragment, currentDestination(activity))
        assertEquals("Ella", user(activity).name)
    }

    @Test
    fun aReloadEndingAfterTheScreenIsLeftWaitsForItsReturn() {
        val activity = startApp()
        pick(activity, R.id.login_with_email, "fay@example.com", "Fay")
        // Stops 1 ms short of the check, then runs exactly that one task so the reload has started
        // but not yet finished.
        idleFor(4999)
        shadowOf(Looper.getMainLooper()).runOneTask() // the 5 s check starts its reload
        // The reload ends while paused, yet the app stays on login. Navigation happens only after
        // resume.
        controller.pause()
        idle()
        assertEquals(R.id.loginFragment, currentDestination(activity))
        controller.resume()
        idle()
        assertEquals(R.id.homeListFragment, currentDestination(activity))

        // the screen is gone before the first reload ends
        FirebaseAuth.getInstance().signOut()
        signIn("ola@example.com", "Ola", EmailAuthProvider.PROVIDER_ID)
        // The activity is created and started but not yet resumed, and the removal of the nav host
        // is posted so it runs when the looper next idles.
        val started = Robolectric.buildActivity(MainActivity::class.java).create().start()
        val host = started.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        Handler(Looper.getMainLooper()).post { started.get().supportFragmentManager.beginTransaction().remove(host).commitNow() }
        started.resume()
        // No assertion follows. The test passes as long as the reload can end with the nav host
        // removed without throwing.
        idle()
    }

    @Test
    fun failedOrCancelledSignInStaysOnLogin() {
        val activity = startApp()
        // An empty email makes the sign-in fail, which shows the unknown_error toast.
        pick(activity, R.id.btn_facebook_login, "")
        assertEquals(activity.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast())
        // With no active network, an otherwise valid Google sign-in shows the offline toast
        // instead.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        pick(activity, R.id.btn_google_login, "anna@example.com")
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.login).performClick()
        // A cancelled result with no data adds no toast, so the count stays at 2 from the two
        // failures above.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(R.id.loginFragment, currentDestination(activity))
    }

    @Test
    fun logOutReturnsToLogin() {
        seedUser("anna@example.com", "Anna")
        // The user is seeded before start, so startAs signs in a user who already has a profile
        // and the profile tab can be opened.
        val activity = startAs("anna@example.com", "Anna")
        activity.findViewById<BottomNavigationView>(R.id.footer).selectedItemId = R.id.yourProfileFragment
        idle()
        activity.findViewById<View>(R.id.logOut).performClick()
        idle()
        assertTrue(activity.isFinishing)
        // Log out finishes the activity and starts a new MainActivity. The test builds that
        // activity from the intent it recorded.
        val restarted = Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(R.id.loginFragment, currentDestination(restarted))
        assertTrue(restarted.findViewById<View>(R.id.login).isShown)
        assertFalse(restarted.findViewById<View>(R.id.footer).isShown)
    }
}
