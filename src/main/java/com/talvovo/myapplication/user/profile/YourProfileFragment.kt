/*
 * Shows the signed-in user's own profile by reusing the parent user detail screen, with its user
 * always taken from the current value of loggedInUserModel.currentUser. initItems hides the
 * parent's button and region colour views, reveals the edit and log out controls, and redraws the
 * image whenever the current user changes. setListeners sends each edit button to its navigation
 * action and the log out text to signOut. signOut logs out of Facebook and AuthUI, then restarts
 * the host activity. Drawing the selected user's polygon on the map is turned off here.
 */
package com.talvovo.myapplication.user.profile

import android.view.View
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import com.facebook.login.LoginManager
import com.firebase.ui.auth.AuthUI
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.talvovo.myapplication.R
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.user.detail.UserDetailFragment
import org.koin.android.ext.android.inject

class YourProfileFragment : UserDetailFragment() {

    private val authUi: AuthUI by inject()

    /**
     * Read fresh on every access, so it follows the latest LiveData value; it throws if
     * currentUser holds no value yet.
     */
    override val user: UserPreference get() {
        return loggedInUserModel.currentUser.value!!
    }

    override fun initItems() {
        super.initItems()
        // view!! needs the fragment view to exist, so initItems must run after the view is
        // created.
        view!!.findViewById<MaterialButton>(R.id.button).visibility = View.GONE
        view!!.findViewById<View>(R.id.region_color).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.region_color_title).visibility = View.GONE
        view!!.findViewById<MaterialButton>(R.id.changeImage).visibility = View.VISIBLE
        view!!.findViewById<MaterialButton>(R.id.changeRegion).visibility = View.VISIBLE
        view!!.findViewById<MaterialButton>(R.id.changeText).visibility = View.VISIBLE
        view!!.findViewById<MaterialTextView>(R.id.logOut).visibility = View.VISIBLE
        // Tied to viewLifecycleOwner, so updates stop once the view is destroyed; for example,
        // when imageUploadProcessing changes from 1 to another value, the spinner gives way to the
        // image.
        loggedInUserModel.currentUser.observe(viewLifecycleOwner) {
            showUserImage()
        }
    }

    override fun showUserImage() {
        // While an upload is flagged as 1 only the progress bar is shown; any other value falls
        // back to the parent's image display.
        if (user.imageUploadProcessing == 1) {
            view!!.findViewById<ContentLoadingProgressBar>(R.id.progressBar).show()
        } else {
            super.showUserImage()
        }
    }

    override fun setListeners() {
        super.setListeners()
        view!!.findViewById<MaterialButton>(R.id.changeText).setOnClickListener {
            onNavigating(R.id.action_yourProfileFragment_to_editUserPreferenceFragment)
        }
        view!!.findViewById<MaterialButton>(R.id.changeImage).setOnClickListener {
            onNavigating(R.id.action_yourProfileFragment_to_editUserPreferenceImageFragment)
        }
        view!!.findViewById<MaterialButton>(R.id.changeRegion).setOnClickListener {
            onNavigating(R.id.action_yourProfileFragment_to_editUserPreferenceMapFragment)
        }
        view!!.findViewById<MaterialTextView>(R.id.logOut).setOnClickListener {
            signOut()
        }
    }

    private fun signOut() {
        // Does nothing when the fragment has no context.
        context?.let {
            LoginManager.getInstance().logOut()
            authUi.signOut(it)
                .addOnCompleteListener {
                    // restart the activity so it comes back signed out
                    val intent = activity?.intent
                    activity?.finish()
                    activity?.startActivity(intent)
                }
        }
    }


    override fun hideMyRegionAndShowLocation(): Boolean {
        return false
    }

    override fun getTitleText(): String? {
        return getString(R.string.your_profile)
    }

    override fun drawSelectedUserPolygon(map: GoogleMap?) {
        // do not need to draw polygon from here
    }
}
