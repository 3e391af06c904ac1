/*
 * Holds only the SavedStateHandle passed to it and adds no behaviour to ParentViewModel.
 */
package com.talvovo.myapplication.user.completed.vm

import androidx.lifecycle.SavedStateHandle
import com.talvovo.myapplication.parents.ParentViewModel

class UserPreferenceCompletedViewModel(val handle: SavedStateHandle) : ParentViewModel() {

}
