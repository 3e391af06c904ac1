/*
 * Text field that accepts images committed by the keyboard and reports them to a registered
 * listener. onCreateInputConnection advertises PNG, GIF and JPEG and wraps the connection, so each
 * commit reaches getGif. getGif stores the link URI in richUri, handles the temporary read grant
 * and notifies the listener. getTextWithRichContent then packs richUri and the typed text into
 * RichText JSON. Without a listener, commits are refused.
 */
package com.talvovo.myapplication.widgets

import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Toast

import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.talvovo.myapplication.R

import timber.log.Timber

class GifEditText : TextInputEditText {

    /**
     * Set by the last accepted commit. While it is non-null, getTextWithRichContent returns JSON
     * instead of plain text.
     */
    var richUri: Uri? = null
    private var onRichContentListener: OnRichContentListener? = null

    fun setOnRichContentListener(onRichContentListener: OnRichContentListener) {
        this.onRichContentListener = onRichContentListener
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun getTextWithRichContent(): String {
        // For example, the text hi with a link URI gives a JSON object holding richLink and text.
        // With no URI, the raw text is returned.
        return when (val uri = richUri) {
            null -> text.toString()
            else -> Gson().toJson(RichText(uri.toString(), text.toString()))
        }
    }

    override fun onCreateInputConnection(editorInfo: EditorInfo): InputConnection {
        val connection = super.onCreateInputConnection(editorInfo)
        EditorInfoCompat.setContentMimeTypes(editorInfo, arrayOf("image/png", "image/gif", "image/jpeg"))
        val callback =
            InputConnectionCompat.OnCommitContentListener { inputContentInfo, flags, opts ->
                val requestPermission = Build.VERSION.SDK_INT >= 25
                        && (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0
                getGif(inputContentInfo = inputContentInfo, requestPermission = requestPermission)
            }

        // The wrapper routes content commits to the callback. The !! requires the superclass to
        // have returned a connection.
        return InputConnectionCompat.createWrapper(connection!!, editorInfo, callback)
    }

    private fun getGif(inputContentInfo: InputContentInfoCompat, requestPermission: Boolean): Boolean {
        return try {
            onRichContentListener?.let { listener ->
                if (inputContentInfo.linkUri == null) {
                    Toast.makeText(context, R.string.chosen_gif_image_not_supported, Toast.LENGTH_SHORT)
                        .show()
                    false
                } else {
                    richUri = inputContentInfo.linkUri
                    if (requestPermission) {
                        // Permission is requested before the listener runs and released right
                        // after it returns, so the listener must read the content synchronously.
                        inputContentInfo.requestPermission()
                    }
                    listener.onRichContent(inputContentInfo.linkUri, inputContentInfo.description)
                    inputContentInfo.releasePermission()
                    true
                }
            } ?: false // with no listener the content is not taken

        } catch (e: Exception) {
            // Any failure, including one thrown by the listener, is logged and the commit is
            // reported as not accepted.
            Timber.e("Error accepting rich content: %s", e.message)
            e.printStackTrace()
            false
        }
    }

    /**
     * Holder that getTextWithRichContent serialises with Gson. As a Parcelable, it writes and
     * reads its fields in the same order, link then text.
     */
    data class RichText(val richLink: String?, val text: String?) : Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(richLink)
            parcel.writeString(text)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<RichText> {
            override fun createFromParcel(parcel: Parcel): RichText = RichText(parcel)
            override fun newArray(size: Int): Array<RichText?> = arrayOfNulls(size)
        }
    }

    interface OnRichContentListener {
        /**
         * contentUri receives the keyboard's link URI.
         */
        fun onRichContent(contentUri: Uri?, description: ClipDescription)
    }


}
