/*
 * Lets the user pick a profile image from the gallery, preview it and upload it through a
 * UserViewModel shared with other fragments. On start it shows the stored image of the current
 * user. The add button opens a chooser, and the result is checked for size and turned into a file
 * that is handed to the model. The add button also reveals the submit button. A state observer
 * previews the chosen bitmap, and submit calls submitImage, which uploads with a navigation action
 * that subclasses can replace.
 */
package com.talvovo.myapplication.user.image

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import com.bumptech.glide.RequestManager
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.button.MaterialButton
import com.talvovo.myapplication.R
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.parents.ParentFragment
import com.talvovo.myapplication.user.vm.UserViewModel
import com.talvovo.myapplication.utils.FileUtil
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateSharedViewModel
import timber.log.Timber

open class UserPreferenceImageFragment : ParentFragment<UserViewModel>() {

    private val glideRequestManager by inject<RequestManager>()

    /**
     * Shared through Koin with a saved state handle, so the image chosen here is held by the same
     * model other screens see.
     */
    override val model: UserViewModel by stateSharedViewModel()

    override fun getTitleText(): String? = getString(R.string.your_profile_image)

    override fun getLayoutId(): Int = R.layout.fragment_user_preference_image

    override fun getProgressButton(): TextView? = requireView().findViewById<MaterialButton>(R.id.submit)

    override fun initItems() {
        super.initItems()
        // Requires currentUser to be set before this screen opens; a null value throws here.
        showImage(model.currentUser.value!!)
    }

    override fun setListeners() {

        requireView().findViewById<MaterialButton>(R.id.add_image).setOnClickListener {
            choosePictureFromGallery()
        }

        // Fires on every state change, so after setLocalImage the new bitmap replaces the stored
        // image in the preview.
        model.state.observe(viewLifecycleOwner, Observer {
            if (it?.localBitmap != null)
                showImage(it.localBitmap!!)
        })

        requireView().findViewById<MaterialButton>(R.id.submit).setOnClickListener {
            submitImage()
        }

    }

    /**
     * Open so a subclass can upload the same state user but navigate to a different destination.
     */
    open fun submitImage() {
        model.uploadImage(
            context, model.state.value?.user,
            R.id.action_userPreferenceImageFragment_to_userPreferenceMapFragment
        )
    }

    private fun showImage(userPreference: UserPreference) {

        requireView().findViewById<MaterialButton>(R.id.add_image).text =
            resources.getText(R.string.change_profile_image)

        // With no image URL nothing is loaded, and the view keeps whatever it showed before.
        if (userPreference.image != null) {
            // The signature is keyed on imageVersion, so Glide reloads instead of reusing its
            // cache when the version changes under the same URL.
            glideRequestManager.load(userPreference.image)
                .signature(ObjectKey(userPreference.imageVersion))
                .into(requireView().findViewById<AppCompatImageView>(R.id.profileImage))
        }
    }

    private fun showImage(bitmap: Bitmap) {

        requireView().findViewById<MaterialButton>(R.id.add_image).text =
            resources.getText(R.string.change_profile_image)
        glideRequestManager.load(bitmap)
            .into(requireView().findViewById<AppCompatImageView>(R.id.profileImage))
    }

    /**
     * The chosen content URI returns in onActivityResult tagged with CHOOSE_IMAGE.
     */
    private fun choosePictureFromGallery() {
        // user chooses the photo
        val intent = Intent()
        intent.setType("image/*")
        intent.setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(
            Intent.createChooser(
                intent,
                resources.getString(R.string.choose_picture)
            ), CHOOSE_IMAGE
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes, cancellations and results without a URI are ignored.
        if (requestCode == CHOOSE_IMAGE && resultCode == Activity.RESULT_OK && data?.data != null) {

            // An oversized image only shows an error dialog: no file is built and the submit
            // button is not revealed.
            if (isImageTooLarge(data.data)) {

                val errorMsg = getString(
                    R.string.image_max_size_error
                )
                val title = getString(R.string.error_ups_title)

                showErrorInDialog(errorMsg, title)
            } else {

                // Any exception while building the file or setting it is passed to the model, and
                // the submit button then stays hidden.
                try {

                    val file = FileUtil.from(activity, data.data!!)

                    model.setLocalImage(file)
                    requireView().findViewById<MaterialButton>(R.id.submit)
                        .visibility = View.VISIBLE
                } catch (e: Exception) {
                    model.onError(e)
                }
            }
        }
    }

    private fun isImageTooLarge(uri: Uri?): Boolean {

        val imageSize = if (uri != null) getSize(uri) else 0L

        Timber.e(imageSize.toString())

        // The limit is 10,000,000 bytes, so 12,000,000 fails and 9,500,000 passes. An unknown size
        // is read as 0, which always passes.
        return imageSize > 10000000
    }


    /**
     * Reads the SIZE column from the first row that the content resolver returns for the URI and
     * parses it to a Long. It returns 0 when there is no context, no cursor, no row or a null
     * value, and use closes the cursor afterwards.
     */
    private fun getSize(uri: Uri): Long {
        var result: String? = null
        val cursor = context?.contentResolver?.query(uri, null, null, null, null, null)
        cursor.use { cursor ->

            if (cursor != null && cursor.moveToFirst()) {

                val columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (!cursor.isNull(columnIndex)) {
                    result = cursor.getString(columnIndex);
                }
            }
        }

        return result?.toLong() ?: 0
    }

    companion object {
        /**
         * The request code that onActivityResult matches against the chooser started in
         * choosePictureFromGallery.
         */
        const val CHOOSE_IMAGE = 1
    }


}
