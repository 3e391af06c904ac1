package com.talvovo.myapplication.user.text

import com.talvovo.myapplication.R
import com.talvovo.myapplication.parents.getModel

/**
 * Same form, but saving returns to the profile screen instead of the image step.
 */
class EditUserPreferenceFragment : CreateUserPreferenceFragment() {
    override fun submit() {
        getModel().submitText(R.id.action_editUserPreferenceFragment_to_yourProfileFragment)
    }

}
