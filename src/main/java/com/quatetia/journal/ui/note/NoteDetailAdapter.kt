/*
 * Shows a note's parts as one RecyclerView list, choosing a row layout and holder from each
 * NoteDetail's type code. onCreateViewHolder inflates the layout for the view type, and
 * onBindViewHolder casts the holder back and calls its bind to fill views and wire clicks. Most
 * taps and long presses are passed to the owner through OnNoteDetailItemClickListener with the
 * row's adapter position. Video and audio taps open a VideoPlayerDialog on the host activity
 * instead. Text rows write editor edits back into the shared list, and the activate flag switches
 * text rows between the live editor and a saved image.
 */
package com.quatetia.journal.ui.note

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.ui.note.audio.AudioRecorder
import com.quatetia.journal.utils.NotesEditor
import com.quatetia.journal.utils.VideoPlayerDialog
import com.quatetia.journal.utils.hideKeyboard
import com.quatetia.journal.utils.preventTwoClick
import com.quatetia.journal.utils.setIcon
import com.quatetia.journal.utils.setMoodTopIcon
import com.squareup.picasso.Picasso

import java.util.Timer
import java.util.TimerTask

import timber.log.Timber

/**
 * The list is held by reference, so edits made in text rows change the caller's NoteDetail objects
 * directly; listener receives row events and activity supplies the context and fragment manager
 * for dialogs.
 */
class NoteDetailAdapter(
    private var noteList: ArrayList<NoteDetail>,
    var listener: OnNoteDetailItemClickListener, var activity: BaseActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Set only through shareContent; while true, text rows show their saved image in place of the
     * editor.
     */
    private var activate = false

    /**
     * Overwritten by every audio row bind, so it refers to the player of the audio row bound most
     * recently, or null if that row had no audioPath.
     */
    var audioPlayer: AudioRecorder? = null
    /**
     * Every type code has its own layout; any other view type, including the -1 from
     * getItemViewType, gets a text row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_IMAGE -> ImageViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_item_image, parent, false)
            )
            TYPE_CANVAS -> CanvasViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_item_canvas, parent, false)
            )
            TYPE_TEXT -> TextViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_item_web_view, parent, false)
            )
            TYPE_VIDEO -> VideoViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_item_video, parent, false)
            )
            TYPE_AUDIO -> AudioViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_item_audio, parent, false)
            )
            TYPE_ACTIVITY -> ActivityViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_item_activity, parent, false)
            )
            TYPE_LOCATION -> LocationViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_item_location, parent, false)
            )
            TYPE_MOOD -> MoodViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_item_mood, parent, false)
            )
            TYPE_TAG -> TagHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_item_tag, parent, false)
            )
            else -> TextViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_item_web_view, parent, false)
            )
        }
    }


    /**
     * Type codes and view types share the same constants, so codes 0 to 8 pass through unchanged
     * and any other code maps to -1.
     */
    override fun getItemViewType(position: Int): Int {
        return when (noteList[position].type) {
            TYPE_IMAGE -> TYPE_IMAGE
            TYPE_CANVAS -> TYPE_CANVAS
            TYPE_TEXT -> TYPE_TEXT
            TYPE_VIDEO -> TYPE_VIDEO
            TYPE_AUDIO -> TYPE_AUDIO
            TYPE_ACTIVITY->TYPE_ACTIVITY
            TYPE_LOCATION->TYPE_LOCATION
            TYPE_MOOD->TYPE_MOOD
            TYPE_TAG->TYPE_TAG
            else -> {
               -1
            }
        }
    }

    override fun getItemCount(): Int {
        return noteList.size
    }

    /**
     * Text, canvas, image, video, audio and activity holders are marked non-recyclable, so each
     * keeps its own views and listeners; location, mood and tag holders can be reused. A type
     * outside 0 to 8 binds nothing and leaves an empty text row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (noteList[position].type) {
            TYPE_TEXT -> {
                holder.setIsRecyclable(false)
                // A transparent overlay over the editor takes the tap: the keyboard is hidden
                // first, then the owner gets the position and the editor itself.
                holder.itemView.findViewById<View>(R.id.view_transparent).setOnClickListener {
                    holder.itemView.findViewById<NotesEditor>(R.id.notes_editor).hideKeyboard()
                    listener.onTextItemClick(
                        holder.adapterPosition,
                        holder.itemView.findViewById<NotesEditor>(R.id.notes_editor)
                    )
                }

                // The lambda captures this bind's position, so every text change stores the
                // editor's full HTML into that list item's content, not just the changed text.
                holder.itemView.findViewById<NotesEditor>(R.id.notes_editor)
                    .setOnTextChangeListener { text ->
                        noteList[position].content =
                            holder.itemView.findViewById<NotesEditor>(R.id.notes_editor).html
                    }

                // The editor is loaded with the stored HTML, then with the font family, and then
                // with size and colour only when those are set.
                holder.itemView.findViewById<NotesEditor>(R.id.notes_editor)
                    .html = noteList[position].content

                holder.itemView.findViewById<NotesEditor>(R.id.notes_editor)
                    .setEditorFontFamily(noteList[position].fontFamily)

                noteList[position].fontSize?.let{
                    holder.itemView.findViewById<NotesEditor>(R.id.notes_editor).setEditorFontSize(it)
                }

                noteList[position].fontColor?.let{
                    holder.itemView.findViewById<NotesEditor>(R.id.notes_editor).setEditorFontColor(it)
                }

                (holder as TextViewHolder).bind(noteList[position])
            }
            TYPE_CANVAS -> {
                holder.setIsRecyclable(false)
                (holder as CanvasViewHolder).bind(noteList[position])
            }
            TYPE_IMAGE -> {
                holder.setIsRecyclable(false)
                (holder as ImageViewHolder).bind(noteList[position])
            }
            TYPE_VIDEO -> {
                holder.setIsRecyclable(false)
                (holder as VideoViewHolder).bind(noteList[position])
            }
            TYPE_AUDIO -> {
                holder.setIsRecyclable(false)
                (holder as AudioViewHolder).bind(noteList[position])
            }
            TYPE_ACTIVITY -> {
                holder.setIsRecyclable(false)
                (holder as ActivityViewHolder).bind(noteList[position])
            }
            TYPE_LOCATION -> {
                (holder as LocationViewHolder).bind(noteList[position])
            }
            TYPE_MOOD -> {
                (holder as MoodViewHolder).bind(noteList[position])
            }
            TYPE_TAG -> {
                (holder as TagHolder).bind(noteList[position])
            }
        }
    }


    inner class TextViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(noteDetail: NoteDetail) {
            // A missing or unreadable file makes decodeFile return null, which clears the image
            // view rather than failing.
            if (noteDetail.contentUri != null) {
                val myBitmap: Bitmap? = BitmapFactory.decodeFile(noteDetail.contentUri)
                itemView.findViewById<AppCompatImageView>(R.id.img_notes_editor)
                    .setImageBitmap(myBitmap)
            }
            // Exactly one of the two views is visible, chosen by the adapter-wide activate flag.
            if (activate) {
                itemView.findViewById<AppCompatImageView>(R.id.img_notes_editor).visibility =
                    View.VISIBLE
                itemView.findViewById<NotesEditor>(R.id.notes_editor).visibility = View.GONE
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.img_notes_editor).visibility =
                    View.GONE
                itemView.findViewById<NotesEditor>(R.id.notes_editor).visibility = View.VISIBLE
            }
            itemView.findViewById<NotesEditor>(R.id.notes_editor).setPadding(8, 28, 8, 28)
        }
    }

    inner class CanvasViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(noteDetail: NoteDetail) {
            // The drawing is stored as an image file path and decoded in full on the main thread
            // for each bind.
            if (noteDetail.canvasImageUri != null) {
                val myBitmap: Bitmap? = BitmapFactory.decodeFile(noteDetail.canvasImageUri)
                itemView.findViewById<AppCompatImageView>(R.id.rv_canvas_image)
                    .setImageBitmap(myBitmap)
            }

            // A tap reports the canvas for opening, while a long press goes to the shared
            // long-click callback; returning true consumes the long press.
            itemView.findViewById<AppCompatImageView>(R.id.rv_canvas_image)
                .setOnClickListener { listener.onCanvasImageItemClicked(adapterPosition) }
            itemView.findViewById<AppCompatImageView>(R.id.rv_canvas_image)
                .setOnLongClickListener {
                    listener.onLongClickItem(adapterPosition)
                    true
                }

        }
    }

    inner class ImageViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(noteDetail: NoteDetail) {
            // Picasso loads the URI into the view asynchronously, so the image may appear after
            // bind returns.
            val uri = Uri.parse(noteDetail.imageUri)
            Picasso.with(itemView.findViewById<AppCompatImageView>(R.id.rv_image_view).context)
                .load(uri)
                .into(itemView.findViewById<ImageView>(R.id.rv_image_view))
            itemView.findViewById<AppCompatImageView>(R.id.rv_image_view).setOnLongClickListener {
                listener.onLongClickItem(adapterPosition)
                true
            }
        }
    }

    inner class VideoViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(noteDetail: NoteDetail) {
            val videoUri = Uri.parse(noteDetail.videoUri)
            // The thumbnail frame is read synchronously during bind; a null result leaves the view
            // without an image.
            itemView.findViewById<AppCompatImageView>(R.id.rv_video_view)
                .setImageBitmap(showThumbNail(videoUri))

            // The dialog is built from the same URI as the thumbnail and shown on the host
            // activity's fragment manager.
            itemView.findViewById<AppCompatImageView>(R.id.img_play_video).setOnClickListener {
                val videoPlayer =
                    VideoPlayerDialog(activity, videoUri)
                videoPlayer.show(activity.supportFragmentManager, videoPlayer.tag)
            }
            itemView.findViewById<AppCompatImageView>(R.id.rv_video_view).setOnLongClickListener {
                listener.onLongClickItem(adapterPosition)
                true
            }
        }

        /**
         * A frame from the video is pulled with MediaMetadataRetriever. Any exception is printed
         * and null returned, and the finally block releases the retriever whether or not
         * setDataSource succeeded.
         */
        private fun showThumbNail(videoUri: Uri?): Bitmap? {
            var bitmap: Bitmap? = null
            var retriever: MediaMetadataRetriever? = null
            try {
                retriever = MediaMetadataRetriever()
                retriever.setDataSource(activity.applicationContext, videoUri)
                bitmap = retriever.frameAtTime
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            } finally {
                retriever?.release()
            }
            return bitmap
        }
    }

    inner class AudioViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(noteDetail: NoteDetail) {

            // A new AudioRecorder is made for this row's path and replaces whatever player the
            // field held before.
            audioPlayer =
                noteDetail.audioPath?.let { path -> AudioRecorder(path) }
            // Recorded clips read their length from the file's metadata; picked clips use the
            // stored audioTime. Any other audioType leaves the duration text as the layout gave
            // it.
            if (noteDetail.audioType == "record") {
                try {
                    val mmr = MediaMetadataRetriever()
                    mmr.setDataSource(noteDetail.audioPath)
                    // The duration arrives as a millisecond string; a null or missing value ends
                    // in an exception that the catch below logs, leaving the text unchanged.
                    val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    val millSecond: Long? = durationStr?.toLong()
                    // For example 75000 ms gives s = 75000 % 60000 / 1000 = 15 and m = 1, shown as
                    // "01:15"; 5000 ms gives s = "5" and m = "0", padded to "00:05".
                    val s = (millSecond!! % 60000 / 1000).toString() // seconds
                    val m = (millSecond / 60000).toString() // minutes

                    // Only the seconds are padded to two digits; minutes always get one leading
                    // zero, so 12 minutes shows as "012".
                    if (s.length == 1) {
                        itemView.findViewById<AppCompatTextView>(R.id.tv_voice_duration).text =
                            "0$m:0$s"
                    } else {
                        itemView.findViewById<AppCompatTextView>(R.id.tv_voice_duration).text =
                            "0$m:$s"
                    }
                    // Release runs only on the success path, after the text is set.
                    mmr.release()
                } catch (e: java.lang.Exception) {
                    Timber.d("exception" + e.message)
                    e.printStackTrace()
                }
            } else if (noteDetail.audioType == "pick") {
                // The same split as above, done in Int milliseconds with safe calls on the stored
                // time.
                val millSecond = noteDetail.audioTime?.toInt()
                val s =
                    (millSecond?.rem(60000))?.div(1000).toString()
                val m = (millSecond?.div(60000)).toString()
                if (s.length == 1) {
                    itemView.findViewById<AppCompatTextView>(R.id.tv_voice_duration).text =
                        "0$m:0$s"
                } else {
                    itemView.findViewById<AppCompatTextView>(R.id.tv_voice_duration).text =
                        "0$m:$s"
                }
            }

            // With a path, the audio opens in the same dialog class used for video; the button is
            // then passed to preventTwoClick whether or not a dialog opened.
            itemView.findViewById<AppCompatImageView>(R.id.img_play_audio).setOnClickListener {
                if(noteDetail.audioPath!=null){
                     val audioPlayerDialog = VideoPlayerDialog(activity, Uri.parse(noteDetail.audioPath))
                     audioPlayerDialog.show(activity.supportFragmentManager, audioPlayerDialog.tag)
                }
                preventTwoClick(itemView.findViewById<AppCompatImageView>(R.id.img_play_audio))
            }
            // Here the long press is on the whole row, not on a single child view.
            itemView.setOnLongClickListener {
                listener.onLongClickItem(adapterPosition)
                true
            }

        }

        /**
         * A Timer posts every 1000 ms after a 1000 ms delay and copies the player's current
         * position into the seek bar while a player exists.
         */
        private fun setSeekBar() {
            val timer = Timer()
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    audioPlayer?.mp?.isPlaying?.let {
                        if (audioPlayer?.mp != null) {
                            audioPlayer?.mp?.currentPosition?.let { currentPosition ->
                                itemView.findViewById<SeekBar>(R.id.seek_bar).progress = currentPosition
                                Timber.d("current2  $currentPosition")
                            }
                        }
                    }
                }
            }, 1000, 1000)
        }
    }

    inner class ActivityViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * The label gets the activity's name plus an icon chosen from activityIcon by the setIcon
         * extension.
         */
        fun bind(noteDetail: NoteDetail) {
            itemView.findViewById<AppCompatTextView>(R.id.tv_activity).text = noteDetail.activityName
            itemView.findViewById<AppCompatTextView>(R.id.tv_activity).setIcon(noteDetail.activityIcon)

            itemView.findViewById<AppCompatTextView>(R.id.tv_activity).setOnClickListener {
                listener.onActivityItemClicked(adapterPosition)
            }
            itemView.findViewById<AppCompatTextView>(R.id.tv_activity).setOnLongClickListener {
                listener.onLongClickItem(adapterPosition)
                true
            }

        }
    }

    inner class LocationViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(noteDetail: NoteDetail) {

            itemView.findViewById<AppCompatTextView>(R.id.tv_location).text = noteDetail.location
            itemView.findViewById<AppCompatTextView>(R.id.tv_location).setOnClickListener {
                // The item itself is passed with the position so the owner can use the stored
                // location without looking it up.
                listener.onLocationItemClicked(adapterPosition,noteDetail)

            }
            itemView.findViewById<AppCompatTextView>(R.id.tv_location).setOnLongClickListener {
                listener.onLongClickItem(adapterPosition)
                true
            }

        }
    }
    inner class MoodViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(noteDetail: NoteDetail) {
            itemView.findViewById<AppCompatTextView>(R.id.tv_mood).text = noteDetail.moodName
            // The icon name and colour go to the setMoodTopIcon extension along with the value 1.
            itemView.findViewById<AppCompatTextView>(R.id.tv_mood).setMoodTopIcon(noteDetail.moodIconName, noteDetail.moodIconColor,1)

            itemView.findViewById<AppCompatTextView>(R.id.tv_mood).setOnLongClickListener {
                listener.onLongClickItem(adapterPosition)
                true
            }

        }
    }

    inner class TagHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: NoteDetail) {
            Timber.d("tag")


            // Tags are shown as one prebuilt string from the item, not as separate views.
            itemView.findViewById<AppCompatTextView>(R.id.tv_tag).text = item.tagString

            itemView.findViewById<AppCompatTextView>(R.id.tv_tag).setOnLongClickListener {
                listener.onLongClickItem(adapterPosition)
                true
            }

        }

    }

    /**
     * Callbacks for row events, each given the adapter position at the moment of the event.
     * Activity and location clicks have empty default bodies, so owners must implement only the
     * canvas, long-click and text callbacks.
     */
    interface OnNoteDetailItemClickListener {
        fun onCanvasImageItemClicked(position: Int)
        fun onLongClickItem(position: Int)
        fun onActivityItemClicked(position: Int){}

        fun onLocationItemClicked(position: Int, noteDetail: NoteDetail) {}

        fun onTextItemClick(position: Int, notesEditor: NotesEditor)
    }


    /**
     * The new list replaces the old reference, and every row is rebound from it.
     */
    fun updateAdapter(noteDetailList: ArrayList<NoteDetail>) {
        noteList = noteDetailList
        notifyDataSetChanged()
    }

    /**
     * Stores the flag and rebinds all rows so every text row switches between editor and image at
     * once.
     */
    fun shareContent(activate: Boolean) {
        this.activate = activate
        notifyDataSetChanged()
    }

    /**
     * Reaches only the player held in audioPlayer, which is the one from the audio row bound last.
     */
    fun clearPlayer() {
        audioPlayer?.clearMediaPlayer()
    }

    /**
     * These values serve both as NoteDetail.type codes and as RecyclerView view types, so they
     * must stay distinct.
     */
    companion object {
        const val TYPE_IMAGE = 0
        const val TYPE_CANVAS = 1
        const val TYPE_TEXT = 2
        const val TYPE_VIDEO = 3
        const val TYPE_AUDIO = 4
        const val TYPE_ACTIVITY= 5
        const val TYPE_LOCATION= 6
        const val TYPE_MOOD= 7
        const val TYPE_TAG= 8
    }

}
