/*
 * Same profile form, but submitting follows the action leading to your-profile screen.
 */
package com.talvovo.myapplication.user.text

import com.talvovo.myapplication.R

class EditUserPreferenceFragment : CreateUserPreferenceFragment() {
    override fun submit() {
        model.submitText(R.id.action_editUserPreferenceFragment_to_yourProfileFragment)
    }

}
