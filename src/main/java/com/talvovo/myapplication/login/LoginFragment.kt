/*
 * Runs a login screen that opens a FirebaseUI sign-in activity offering Google, Facebook and email
 * providers in a custom picker layout. Entry requires the signed-in user to be linked to Facebook
 * or to have a verified email. Each resume reloads the Firebase user and calls checkIfLoggedIn,
 * which shows one of three states: it hands a qualifying user to the shared UserViewModel, shows a
 * verify-email prompt and starts a five-second polling loop, or shows the plain continue button.
 * The polling runnable reloads the user and posts itself again until verification succeeds, and
 * onPause and the login button cancel it.
 */
package com.talvovo.myapplication.login

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.facebook.login.LoginManager
import com.firebase.ui.auth.AuthMethodPickerLayout
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.talvovo.myapplication.R
import com.talvovo.myapplication.parents.ParentFragment
import com.talvovo.myapplication.user.vm.UserViewModel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateSharedViewModel

class LoginFragment : ParentFragment<UserViewModel>() {

    /**
     * The same login button whose click listener is set in setListeners.
     */
    override fun getProgressButton(): TextView? = requireView().findViewById<MaterialButton>(R.id.login)

    override fun getLayoutId() = R.layout.fragment_login

    /**
     * Koin's state-shared view model is scoped to the hosting activity, so user fields written in
     * onUserLoggedIn reach it.
     */
    override val model: UserViewModel by stateSharedViewModel()
    override fun isBackButtonEnabled() = false

    override fun isTopBarVisible(): Boolean {
        return false
    }

    override fun initItems() {
        super.initItems()
        val termsText = requireView().findViewById<MaterialTextView>(R.id.termsAndPrivacy)
        // Without LinkMovementMethod, links in the terms text would not respond to taps.
        termsText.movementMethod = LinkMovementMethod.getInstance()
    }

    companion object {
        /**
         * onActivityResult matches this code to recognise the result of the sign-in activity.
         */
        const val RC_SIGN_IN = 123
    }

    internal val firebaseAuth: FirebaseAuth by inject()
    private val authUi: AuthUI by inject()
    val providers = arrayListOf(
            AuthUI.IdpConfig.GoogleBuilder().build(),
            AuthUI.IdpConfig.FacebookBuilder().build(),
            AuthUI.IdpConfig.EmailBuilder().build()
    )
    /**
     * These ids must exist in fragment_social_login for FirebaseUI to attach each provider to its
     * button.
     */
    val customLayout = AuthMethodPickerLayout.Builder(R.layout.fragment_social_login)
        .setGoogleButtonId(R.id.btn_google_login)
        .setEmailButtonId(R.id.login_with_email)
        .setFacebookButtonId(R.id.btn_facebook_login)
        .build()
    /**
     * This initializer runs when the fragment is constructed, so the lazily injected authUi is
     * resolved then rather than on the first click.
     */
    val authIntent = authUi.createSignInIntentBuilder().setAuthMethodPickerLayout(customLayout)
        .setAvailableProviders(providers)
        .setTheme(R.style.AppThemeFirebaseAuth)
        .build()

    override fun setListeners() {
        requireView().findViewById<MaterialButton>(R.id.login).setOnClickListener {
            // Both sessions are ended first, and polling stopped, so the picker starts without the
            // previous account.
            LoginManager.getInstance().logOut()
            firebaseAuth.signOut()
            stopValidationTimer()
            startSignInScreen()
        }
    }


    /**
     * The handler uses the looper of the thread that constructs the fragment, and posted runnables
     * run there.
     */
    private val emailValidationTimerHandler = Handler()

    // Reloads the user until the e-mail address is verified, then continues the login.
    private val emailValidationTimerRunner = Runnable {
        firebaseAuth.currentUser?.reload()?.addOnCompleteListener {
            // A paused screen goes on in onResume.
            if (!isResumed) return@addOnCompleteListener
            if (isVerifiedOrFacebookUser()) {
                checkIfLoggedIn()
            } else {
                startValidationChecker()
            }
        }
    }

    private fun stopValidationTimer() {
        // A null token removes every pending callback and message on this handler, including
        // emailValidationTimerRunner.
        emailValidationTimerHandler.removeCallbacksAndMessages(null)
    }

    internal fun startValidationChecker() {
        // The runner posts itself again after each unverified reload, so checks run about every
        // 5000 ms.
        emailValidationTimerHandler.postDelayed(emailValidationTimerRunner, 5000L)
    }

    override fun onResume() {
        super.onResume()
        val currentUser = firebaseAuth.currentUser
        if (currentUser != null) {
            // reload refreshes isEmailVerified and providerData before they are checked.
            currentUser.reload().addOnCompleteListener {
                if (it.exception != null) {
                    // The sign-out only happens when the exception carries a message. It leaves
                    // currentUser null, so checkIfLoggedIn then shows the continue state.
                    it.exception?.message?.let { message ->
                        showErrorInDialog(message, getString(R.string.error_ups_title))
                        firebaseAuth.signOut()
                        LoginManager.getInstance().logOut()
                    }
                }
                // A screen left meanwhile checks again when it resumes.
                if (isResumed) checkIfLoggedIn()
            }
        } else {
            checkIfLoggedIn()
        }


    }

    internal fun checkIfLoggedIn() {
        val loggedUser = firebaseAuth.currentUser
        // A user who is neither Facebook-linked nor verified stays signed in but sees the prompt
        // until polling succeeds.
        if (loggedUser != null) {
            if (isVerifiedOrFacebookUser()) {
                stopValidationTimer()
                requireView().findViewById<MaterialTextView>(R.id.validateEmail)?.isVisible = false
                requireView().findViewById<ConstraintLayout>(R.id.loginContainer)?.isVisible = false
                onUserLoggedIn(loggedUser)
            } else {
                requireView().findViewById<MaterialTextView>(R.id.validateEmail)?.isVisible = true
                // Relabelled because pressing it now signs out and opens the picker to choose
                // another account.
                requireView().findViewById<MaterialButton>(R.id.login)?.text =
                    getString(R.string.continue_with_different_account)
                requireView().findViewById<ConstraintLayout>(R.id.loginContainer)?.isVisible = true

                startValidationChecker()
            }
        } else {
            requireView().findViewById<MaterialButton>(R.id.login).text =
                getString(R.string.continue_text)
            requireView().findViewById<MaterialTextView>(R.id.validateEmail).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.loginContainer).visibility =
                View.VISIBLE
        }
    }

    private fun checkIfFacebookUser(): Boolean {
        firebaseAuth.currentUser?.let {
            // Any Facebook entry among the linked providers is enough, even if Google is linked as
            // well.
            for (profile in it.providerData) {
                if (profile.providerId == FacebookAuthProvider.PROVIDER_ID) {
                    return true
                }
            }
        }
        return false
    }

    internal fun isVerifiedOrFacebookUser(): Boolean {
        if (checkIfFacebookUser()) {
            return true
        } else {
            // Comparing with true turns a missing user into false.
            return firebaseAuth.currentUser?.isEmailVerified == true
        }
    }

    private fun onUserLoggedIn(user: FirebaseUser?) {
        if (user != null) {
            // Requires the view model's currentUser to already hold a value, or the !! throws. The
            // email is assigned after checkUserSnapshotAfterLogin is called.
            model.currentUser.value!!.id = user.uid
            model.currentUser.value!!.name = user.displayName
            model.checkUserSnapshotAfterLogin(R.id.action_loginFragment_to_parentHomeFragment)
            model.currentUser.value!!.email = FirebaseAuth.getInstance().currentUser?.email
        }
    }

    private fun startSignInScreen() {
        startActivityForResult(authIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            val response = IdpResponse.fromResultIntent(data)
            if (resultCode == Activity.RESULT_OK) {
                // let without ?. also runs for a null user, which goes straight to checkIfLoggedIn
                // and shows the continue state.
                firebaseAuth.currentUser.let {
                    if(isVerifiedOrFacebookUser() || it == null) {
                        checkIfLoggedIn()
                        return
                    }
                    // An unverified user is sent a verification mail, and checkIfLoggedIn then
                    // shows the prompt and starts polling.
                    it.sendEmailVerification()
                    checkIfLoggedIn()
                }
            } else if(response != null) {
                // Only a no-network error gets its own message, and every other failure is
                // reported as unknown.
                if(response.error != null && response.error?.errorCode == ErrorCodes.NO_NETWORK) {
                    model.onError(Exception(resources.getString(R.string.no_internet_connection)))
                } else {
                    model.onError(Exception(resources.getString(R.string.unknown_error)))
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Polling stops while the screen is hidden, and onResume resumes it through
        // checkIfLoggedIn.
        stopValidationTimer()
    }

    override fun getProgressButtonText(): Int {
        return R.string.login_in_progress
    }
}
