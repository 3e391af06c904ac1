/*
 * Builds a new feed post from the text typed into a GifEditText, with an optional link preview and
 * image attachment, and hands it to the shared FeedViewModel. Each text edit scans for the first
 * web URL and asks TextCrawler for a preview. The callback writes the preview into the shared
 * textMessage and shows the preview card. An attachment comes either as pasted rich content,
 * stored as a URI string in textMessage.attachment, or as a gallery pick, which is size-checked
 * and stored as a File in imagePath. On send, id, text, timestamp and current user are written
 * into the same textMessage, which goes to sendNewFeedMessage along with imagePath. The open
 * methods let subclasses change the id, the timestamp and what happens after a successful post.
 */
package com.talvovo.myapplication.feed

import android.app.Activity
import android.content.ClipDescription
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.bumptech.glide.RequestManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.leocardz.link.preview.library.LinkPreviewCallback
import com.leocardz.link.preview.library.SourceContent
import com.leocardz.link.preview.library.TextCrawler
import com.talvovo.myapplication.R
import com.talvovo.myapplication.feed.vm.FeedViewModel
import com.talvovo.myapplication.models.FeedMessage
import com.talvovo.myapplication.parents.ParentFragment
import com.talvovo.myapplication.user.vm.UserViewModel
import com.talvovo.myapplication.utils.FileUtil
import com.talvovo.myapplication.utils.Utils
import com.talvovo.myapplication.widgets.GifEditText
import id.zelory.compressor.loadBitmap
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateSharedViewModel
import timber.log.Timber
import java.io.File
import java.util.UUID

open class NewFeedFragment : ParentFragment<FeedViewModel>() {

    /**
     * File for a gallery-picked image, sent with the message. Rich content, the clear button and a
     * failed decode each set it back to null.
     */
    var imagePath: File? = null

    // Model /////////////////////////////////////////////////////////
    private val feedModel: FeedViewModel by stateSharedViewModel()

    /**
     * Read only when sending; currentUser.value may be null at that moment, and then the message
     * carries no user.
     */
    internal val userModel: UserViewModel by stateSharedViewModel()
    ////////////////////////////////////////////////////////////////////

    // koin //////////////////////////////////////////////////////////////
    val glideManager: RequestManager by inject()
    ////////////////////////////////////////////////////////////////////

    // Link preview ///////////////////////////////////////////////
    var textCrawler = TextCrawler()
    /**
     * One mutable message for the whole screen: link fields, attachment and send-time fields all
     * accumulate here, and nothing here resets them after a send.
     */
    var textMessage = FeedMessage()

    var linkPreviewCallback = object : LinkPreviewCallback {
        override fun onPos(sourceContent: SourceContent, isNull: Boolean) {
            // The URL fields are stored before the view check, so the message keeps the preview
            // data even if the screen's view is already gone.
            setUrlParams(sourceContent)
            // The screen may be left before the preview arrives.
            if (view == null) return
            // get the image
            val imageUrl = sourceContent.images.firstOrNull()
            // Set values
            requireView().findViewById<ConstraintLayout>(R.id.linkContainer).isVisible =
                imageUrl != null
            // When there is no image URL, Glide is still given null, but the container above is
            // hidden, so nothing is shown.
            glideManager.load(imageUrl).fitCenter()
                .into(requireView().findViewById(R.id.image))
            requireView().findViewById<MaterialTextView>(R.id.linkTitle).text =
                sourceContent.title
            requireView().findViewById<MaterialTextView>(R.id.linkDescription).text =
                sourceContent.description


        }

        override fun onPre() {

        }


    }

    /**
     * Runs on every text change, so each edit starts a new preview request. Only the first match
     * is used: for "see a.com and b.org" the preview is for a.com. If there is no URL, the link
     * fields are cleared and the card is hidden.
     */
    private fun loadUrlPreview(text: String) {
        val urls = ArrayList<String>()
        val matcher = Patterns.WEB_URL.matcher(text)
        while (matcher.find()) {
            urls.add(matcher.group())
        }
        val url = urls.firstOrNull()
        if (url == null) {
            setUrlParams(null)
            requireView().findViewById<ConstraintLayout>(R.id.linkContainer).isVisible = false
        } else {
            textCrawler.makePreview(linkPreviewCallback, url)
        }


    }

    /**
     * A null argument clears all four link fields on the message.
     */
    private fun setUrlParams(sourceContent: SourceContent?) {
        textMessage.urlImage = sourceContent?.images?.firstOrNull()
        textMessage.url = sourceContent?.url
        textMessage.urlTitle = sourceContent?.title
        textMessage.urlDescription = sourceContent?.description
    }

    ////////////////////////////////////////////////////////////////////

    override fun getLayoutId(): Int {
        return R.layout.fragment_new_feed_message
    }

    /**
     * The base class and the error path in onActivityResult use this shared FeedViewModel.
     */
    override val model: FeedViewModel get() = feedModel

    override fun setListeners() {

    }

    override fun initItems() {
        super.initItems()
        // Called once here so the length counter shows before the user types anything.
        setDescriptionHelperText()

        requireView().findViewById<GifEditText>(R.id.description).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Order per edit: refresh the preview, then the counter, then the send button. The
            // button is enabled only for non-empty text, so an attachment alone cannot be posted.
            override fun afterTextChanged(text: Editable?) {
                loadUrlPreview(text.toString())
                setDescriptionHelperText()
                requireView().findViewById<MaterialButton>(R.id.newMessage).isEnabled =
                    text.toString().isNotEmpty()
            }
        })
        requireView().findViewById<GifEditText>(R.id.description)
            .setOnRichContentListener(object : GifEditText.OnRichContentListener {

                override fun onRichContent(contentUri: Uri?, description: ClipDescription) {
                    // Pasted rich content replaces any gallery image, so only the URI string is
                    // sent as the attachment.
                    imagePath = null
                    textMessage.attachment = contentUri.toString()
                    loadGif()
                }
            })

        // Clears both attachment sources; loadGif then hides the attachment view and this button.
        requireView().findViewById<AppCompatImageView>(R.id.clearAttachment).setOnClickListener {
            imagePath = null
            textMessage.attachment = null
            loadGif()
        }

        // All send-time fields are filled at tap time, so each tap gets a fresh id and timestamp.
        // If the context is null, nothing is sent.
        requireView().findViewById<MaterialButton>(R.id.newMessage).setOnClickListener {
            textMessage.id = getPostId()
            textMessage.message =
                requireView().findViewById<GifEditText>(R.id.description).text?.toString()
            textMessage.timeStamp = getTimeStamp()
            textMessage.user = userModel.currentUser.value

            context?.let { ctx ->
                feedModel.sendNewFeedMessage(ctx, textMessage, imagePath) { success ->
                    if (success) {
                        showSnackBarMessage(R.string.post_created)
                        onSubmitted()
                    } else {
                        showSnackBarMessage(R.string.post_creation_error)
                    }

                }
            }
        }


        requireView().findViewById<AppCompatImageView>(R.id.addImage).setOnClickListener {
            choosePictureFromGallery()
        }
    }

    /**
     * Attachment view and clear button are shown only while textMessage.attachment is set. Glide
     * loads that value into the view.
     */
    private fun loadGif() {
        requireView().findViewById<AppCompatImageView>(R.id.attachment).isVisible =
            textMessage.attachment != null
        requireView().findViewById<AppCompatImageView>(R.id.clearAttachment).isGone =
            textMessage.attachment == null
        glideManager.load(textMessage.attachment).fitCenter()
            .into(requireView().findViewById(R.id.attachment))
    }

    override fun getTitleText(): String? {
        return getString(R.string.new_post)
    }


    private fun setDescriptionHelperText() {

        // Shows the current length in the max_description_size string: 42 typed characters give
        // "42", and empty text gives 0.
        requireView().findViewById<TextInputLayout>(R.id.descriptionContainer).helperText =
            getString(
                R.string.max_description_size,
                (requireView().findViewById<GifEditText>(R.id.description).text?.length ?: "0").toString()
            )

    }

    /**
     * A random UUID per call.
     */
    open fun getPostId(): String {
        return UUID.randomUUID().toString()
    }

    open fun getTimeStamp(): String {
        return Utils.generateTimestamp()
    }

    /**
     * By default, goes to the feed list after a successful post.
     */
    open fun onSubmitted() {

        onNavigating(R.id.action_newFeedFragment_to_feedListFragment)
    }


    private fun choosePictureFromGallery() {

        // Asks for any image through ACTION_GET_CONTENT inside a chooser. Request code 1 is the
        // value onActivityResult checks.
        val galleryIntent = Intent()
        galleryIntent.type = "image/*"
        galleryIntent.action = Intent.ACTION_GET_CONTENT


        startActivityForResult(
            Intent.createChooser(
                galleryIntent,
                resources.getString(R.string.choose_image)
            ), 1
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1 with RESULT_OK is handled. Cancelled picks and results with no data
        // leave the current state as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.data != null) {

                // Size is checked before any file is made. An oversized pick shows a dialog and
                // returns, leaving imagePath unchanged.
                if (isImageTooLarge(data.data)) {
                    val errorDescription =
                        getString(R.string.image_max_size_error)
                    val errorDialogTitle = getString(
                        R.string.error_ups_title
                    )

                    showErrorInDialog(errorDescription, errorDialogTitle)
                    return
                }
                try {
                    // The picked URI is turned into a File, then decoded. If either step throws,
                    // imagePath is cleared and the exception goes to model.onError.
                    imagePath = FileUtil
                        .from(activity, data.data)
                    // imagePath is set before decoding and cleared below if decoding throws.
                    val compressedBitmap = loadBitmap(imagePath!!)


                    requireView().findViewById<AppCompatImageView>(R.id.attachment).isVisible =
                        true
                    // The preview shows the decoded bitmap, while the message uses the File in
                    // imagePath.
                    glideManager.load(compressedBitmap)
                        .into(requireView().findViewById(R.id.attachment))

                } catch (exception: Exception) {
                    imagePath = null
                    model.onError(exception)
                }


            }

        }
    }

    private fun isImageTooLarge(uri: Uri?): Boolean {
        val fileSize: Long = if (uri != null) getSize(uri) else 0
        Timber.e(fileSize.toString())
        // The limit is 10,000,000 bytes: 12,000,000 is rejected, and exactly 10,000,000 passes. An
        // unknown size counts as 0 and passes.
        return fileSize > 10000000
    }

    private fun getSize(uri: Uri): Long {
        // Reads OpenableColumns.SIZE from the content resolver. use closes the cursor, and also
        // handles a null cursor.
        val cursor = context?.contentResolver?.query(uri, null, null, null, null, null)
        var fileSize: String? = null
        cursor.use {
            if (it != null && it.moveToFirst()) {
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                fileSize = if (!it.isNull(sizeIndex)) it.getString(sizeIndex) else null
            }
        }
        // A missing cursor, an empty result or a null size column all give 0. Otherwise the size
        // string is parsed as a Long.
        if (fileSize == null) {
            return 0
        } else {
            return fileSize!!.toLong()

        }
    }


}
