/*
 * Same image screen, but after upload it navigates to the profile screen.
 */
package com.talvovo.myapplication.user.image

import com.talvovo.myapplication.R

class EditUserPreferenceImageFragment : UserPreferenceImageFragment() {

    override fun submitImage() {
        model.uploadImage(context, model.state.value?.user,
            R.id.action_editUserPreferenceImageFragment_to_yourProfileFragment)
    }

}
