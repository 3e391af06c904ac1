/*
 * Screen with one continue button that navigates to the home list through the navigation helper
 * inherited from ParentFragment.
 */
package com.talvovo.myapplication.user.completed

import com.google.android.material.button.MaterialButton
import com.talvovo.myapplication.R
import com.talvovo.myapplication.parents.ParentFragment
import com.talvovo.myapplication.user.completed.vm.UserPreferenceCompletedViewModel
import org.koin.androidx.viewmodel.ext.android.stateViewModel

class UserPreferenceCompletedFragment : ParentFragment<UserPreferenceCompletedViewModel>() {

    override val model: UserPreferenceCompletedViewModel by stateViewModel()

    override fun getLayoutId()= R.layout.fragment_user_preference_completed

    override fun setListeners() {
        // view!! throws if this runs before the layout view exists or after it is destroyed, so it
        // must be called while the view is attached.
        view!!.findViewById<MaterialButton>(R.id.button_continue).apply {
            setOnClickListener {
                onNavigating(R.id.action_userPreferenceCompletedFragment_to_homeListFragment)
            }
        }
    }

}
