/*
 * Profile form screen that copies the current user held by a shared view model into text fields
 * and chips, and writes the field values back into that same user object on submit. initItems
 * fills the form and runs the validity check once. setListeners attaches a click handler to
 * submit, plus text and chip listeners that rerun the check on each change, so the button is
 * enabled only while every required field is filled. The navigation target after submit comes from
 * the overridable submit method.
 */
package com.talvovo.myapplication.user.text

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import com.talvovo.myapplication.R
import com.talvovo.myapplication.parents.ParentFragment
import com.talvovo.myapplication.user.vm.UserViewModel
import com.talvovo.myapplication.utils.Utils
import kotlinx.android.synthetic.main.fragment_create_user_preference.view.*
import org.koin.androidx.viewmodel.ext.android.stateSharedViewModel

open class CreateUserPreferenceFragment : ParentFragment<UserViewModel>() {

    /**
     * The model is scoped to the host activity, so edits to currentUser stay visible to other
     * fragments of that activity.
     */
    override val model: UserViewModel by stateSharedViewModel()


    override fun getTitleText(): String? {
        return getString(R.string.your_profile)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_create_user_preference
    }

    override fun getProgressButton(): TextView? {
        return requireView().submit
    }

    override fun setListeners() {
        requireView().submit.setOnClickListener {

            // Fields are changed on the object the LiveData already holds; its value is not
            // reassigned here, and a null value makes each !! throw.
            model.currentUser.value!!.name = requireView().name.text.toString()
            model.currentUser.value!!.description = requireView().description.text.toString()
            model.currentUser.value!!.hasDaughter = requireView().daughterChip.isChecked
            model.currentUser.value!!.hasSon = requireView().sonChip.isChecked
            model.currentUser.value!!.token = FirebaseInstanceId.getInstance().token
            // Maps the checked count chip to a number; with no chip checked the result is 0,
            // though validation keeps submit disabled in that case.
            model.currentUser.value!!.kidCount =
                    when (requireView().countGroup.checkedChipId) {
                        R.id.one -> 1
                        R.id.two -> 2
                        R.id.three -> 3
                        else -> 0
                    }
            model.currentUser.value!!.languages = requireView().languages.text.toString()
            model.currentUser.value!!.walkTime = requireView().walkTime.text.toString()
            model.currentUser.value!!.kidsAgeZeroAndMore = requireView().zeroAndMore.isChecked
            model.currentUser.value!!.kidsAgeOneToTwo = requireView().oneToTwo.isChecked
            model.currentUser.value!!.kidsAgeThreeAndMore = requireView().threeAndMore.isChecked
            model.currentUser.value!!.profileEditTime = Utils.generateTimestamp()
            // Called only after every field is written, so the model receives the completed user.
            submit()
        }

        // One watcher serves all four text fields; each edit reruns validation.
        requireView().name.addTextChangedListener(textWatcher)
        requireView().description.addTextChangedListener(textWatcher)
        requireView().languages.addTextChangedListener(textWatcher)
        requireView().walkTime.addTextChangedListener(textWatcher)
        requireView().countGroup.setOnCheckedChangeListener { _, _ ->
            validateSubmit()
        }
        requireView().sonChip.setOnCheckedChangeListener { _, _ ->
            validateSubmit()
        }
        requireView().daughterChip.setOnCheckedChangeListener { _, _ ->
            validateSubmit()
        }
        requireView().zeroAndMore.setOnCheckedChangeListener { _, _ ->
            validateSubmit()
        }
        requireView().oneToTwo.setOnCheckedChangeListener { _, _ ->
            validateSubmit()
        }
        requireView().threeAndMore.setOnCheckedChangeListener { _, _ ->
            validateSubmit()
        }
    }

    /**
     * Only afterTextChanged acts; the other two callbacks are required by the interface and do
     * nothing.
     */
    val textWatcher = object : TextWatcher{
        override fun afterTextChanged(s: Editable?) {
            validateSubmit()
        }

        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {

        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

    }

    /**
     * Open so a subclass can send the same data to a different navigation action.
     */
    open fun submit(){
        model.submitText(R.id.action_createUserPreferenceFragment_to_userPreferenceImageFragment)
    }

    /**
     * Submit is enabled only when name, description, languages and walk time are non-empty and at
     * least one gender chip, a count chip and at least one age chip are checked; for example, with
     * everything filled but no age chip checked, it stays disabled.
     */
    private fun validateSubmit(){
        requireView().submit.isEnabled = (requireView().name.text.isNullOrEmpty())
                .not() && (requireView().description.text.isNullOrEmpty()).not()
                && isChildGenderChecked() && isChildCountSelected() && isAgeSelected() &&
                (requireView().languages.text.isNullOrEmpty()).not() &&
               (requireView().walkTime.text.isNullOrEmpty()).not()
    }

    private fun isChildGenderChecked():Boolean{
        return requireView().sonChip.isChecked || requireView().daughterChip.isChecked
    }

    private fun isChildCountSelected():Boolean{
        // checkedChipId is View.NO_ID while no chip in the group is checked.
        return requireView().countGroup.checkedChipId != View.NO_ID
    }

    private fun isAgeSelected(): Boolean {
        return (requireView().zeroAndMore.isChecked || requireView().oneToTwo.isChecked
                || requireView().threeAndMore.isChecked)
    }


    override fun initItems() {
        super.initItems()
        requireView().name.setText(model.currentUser.value!!.name)
        requireView().description.setText(model.currentUser.value!!.description)
        // Comparing with true turns a null flag into an unchecked chip.
        requireView().sonChip.isChecked = model.currentUser.value!!.hasSon == true
        requireView().daughterChip.isChecked = model.currentUser.value!!.hasDaughter == true
        // Any other count, such as 0, leaves every count chip unchecked, so the user must pick one
        // before submitting.
        when (model.currentUser.value!!.kidCount) {
            1 -> requireView().one.isChecked = true
            2 -> requireView().two.isChecked = true
            3 -> requireView().three.isChecked = true
        }
        requireView().languages.setText(model.currentUser.value!!.languages)
        requireView().zeroAndMore.isChecked = model.currentUser.value!!.kidsAgeZeroAndMore == true
        requireView().oneToTwo.isChecked = model.currentUser.value!!.kidsAgeOneToTwo == true
        requireView().threeAndMore.isChecked = model.currentUser.value!!.kidsAgeThreeAndMore == true
        requireView().walkTime.setText(model.currentUser.value!!.walkTime)
        // Sets the button state to match the loaded values.
        validateSubmit()
    }
}
