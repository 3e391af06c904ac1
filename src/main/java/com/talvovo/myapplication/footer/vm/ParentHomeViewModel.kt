/*
 * View model holding a SavedStateHandle and a ParentHomeRepository, with no behaviour beyond
 * ParentViewModel.
 */
package com.talvovo.myapplication.footer.vm

import androidx.lifecycle.SavedStateHandle
import com.talvovo.myapplication.footer.repository.ParentHomeRepository
import com.talvovo.myapplication.parents.ParentViewModel

class ParentHomeViewModel (val handle: SavedStateHandle,val repo: ParentHomeRepository): ParentViewModel(){

}
