/*
 * Reuses the region map screen for editing, submitting with another destination and a false flag.
 */
package com.talvovo.myapplication.user.map

import com.talvovo.myapplication.R

class EditUserPreferenceMapFragment : UserPreferenceMapFragment() {
    override fun submitRegion()  {
        model.submitRegion(R.id.action_editUserPreferenceMapFragment_to_yourProfileFragment,false)
    }

}
