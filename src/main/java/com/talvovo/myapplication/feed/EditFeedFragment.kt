/*
 * Reuses the new-post screen to edit an existing post. After the parent builds its views,
 * initItems fills them from the feed message selected in the shared model, shows the link preview
 * and attachment only when present, and reveals a delete button. The post id and timestamp come
 * from that message, so submitting targets the same post. Deleting asks for confirmation, calls
 * the model, and returns to the feed list on success.
 */
package com.talvovo.myapplication.feed

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import com.talvovo.myapplication.R
import com.talvovo.myapplication.widgets.GifEditText

class EditFeedFragment : NewFeedFragment(){

    override fun initItems() {
        // The parent runs first, so the values set below replace its defaults rather than being
        // overwritten by them.
        super.initItems()
        model.selectedFeedMessage.value?.let { feedMessage ->
            textMessage = feedMessage
        }
        requireView().findViewById<MaterialButton>(R.id.newMessage).text =
            getString(R.string.publish_edited_message)
        requireView().findViewById<MaterialButton>(R.id.deleteMessage).visibility = View.VISIBLE
        // Only the image URL decides whether the link preview shows; title and description are
        // filled even when it stays hidden.
        requireView().findViewById<ConstraintLayout>(R.id.linkContainer).visibility =
            if(model.selectedFeedMessage.value?.urlImage != null) View.VISIBLE else View.GONE
        glideManager.load(model.selectedFeedMessage.value?.urlImage)
            .fitCenter()
            .into(requireView().findViewById<AppCompatImageView>(R.id.image))
        requireView().findViewById<MaterialTextView>(R.id.linkTitle).text = model.selectedFeedMessage.value?.urlTitle
        requireView().findViewById<MaterialTextView>(R.id.linkDescription).text = model.selectedFeedMessage.value?.urlDescription
        val attachment = model.selectedFeedMessage.value?.attachment
        requireView().findViewById<AppCompatImageView>(R.id.attachment).apply {
            // With no attachment the view is hidden, but the load below still runs with a null
            // source.
            visibility = if(attachment == null) View.GONE else View.VISIBLE
        }
        glideManager.load(attachment)
            .fitCenter()
            .into(requireView().findViewById<AppCompatImageView>(R.id.attachment))
        requireView().findViewById<GifEditText>(R.id.description).setText(model.selectedFeedMessage.value?.message)
    }

    /**
     * With no selected message, this falls back to the parent's id, as if creating a new post.
     */
    override fun getPostId(): String =
         model.selectedFeedMessage.value?.id ?: super.getPostId()

    override fun getTimeStamp(): String =
        model.selectedFeedMessage.value?.timeStamp ?: super.getTimeStamp()

    override fun onSubmitted() {
        // Sends the user to the feed list instead of using the parent's post-submit behavior.
        onNavigating(R.id.action_editFeedFragment_to_feedListFragment)
    }

    override fun setListeners() {
        super.setListeners()
        requireView().findViewById<MaterialButton>(R.id.deleteMessage).setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.delete_post_title))
                .setMessage(getString(R.string.delete_post_description))
                .setPositiveButton(getString(R.string.delete_post_ok)) {
                        // If no message or id is selected, the tap does nothing and the dialog
                        // stays open.
                        dialog, _ -> model.selectedFeedMessage.value?.id?.let { postId ->
                    model.deleteFeedMessage(postId){
                        // The callback reports success as a boolean; on failure the dialog stays
                        // open so the user can retry or cancel.
                        if(it){
                            dialog.dismiss()
                            showSnackBarMessage(R.string.post_deleted)
                            onSubmitted()
                        } else {
                            showSnackBarMessage(R.string.post_deletion_error)
                        }
                    }
                }
                }
                .setNegativeButton(getString(R.string.cancel)) {
                        dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }
    }

}
