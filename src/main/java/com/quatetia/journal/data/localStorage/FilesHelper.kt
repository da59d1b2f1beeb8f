/*
 * Saves, finds and deletes note media in the app's external files directories. Imported images are
 * written as JPEGs under Pictures/saved_media/customImages. Canvas and web view covers are looked
 * up in sibling folders there, and audio and video directly in the Music and Movies roots. Each
 * lookup ties a file to a note when the text before the file name's last '>' equals the note
 * title, so titles act as keys. Deletion either removes the stored file of each NoteDetail or
 * wipes the whole saved_media tree.
 */
package com.quatetia.journal.data.localStorage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment

import com.quatetia.journal.base.BaseApp
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.NoteDetail

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import timber.log.Timber

object FilesHelper {
    /**
     * Read once, when the object is first used; every folder path below comes from this context's
     * app-specific external directories.
     */
    val context = BaseApp.context

    /** Gives null, and keeps no file, when the image can't be read or written. */
    fun createAndSaveCustomImageFromUri(title: String, uri: Uri): Uri? {
        val bitmap = BitmapFactory.decodeFile(uri.path)

        val localContentPath =
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        val mediaDir = File("${localContentPath}/saved_media/customImages")
        // The timestamp has one-second resolution, so two saves of the same title within one
        // second get the same name; the delete below lets the newer image replace the older one.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        if (!mediaDir.isDirectory)
            mediaDir.mkdirs()
        // File name is "<note title>><timestamp>.jpg"; the '>' separates the note title
        val file = File(mediaDir, "$title>$timeStamp.jpg")
        if (file.exists())
            file.delete()
        try {
            val fOut: FileOutputStream = FileOutputStream(file)
            // Writes JPEG at quality 50. If decodeFile could not read the source, bitmap is null,
            // this call throws, and the catch handles it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut)
            fOut.flush()
            fOut.close()
        } catch (e: Exception) {
            e.printStackTrace()
            file.delete()
            return null
        }

        // A file-scheme Uri; in deleteLocalFile, the imageUri branch recovers a path from such a
        // value through Uri.parse(...).path.
        return Uri.fromFile(file)
    }

    /**
     * Returns null when the customImages folder does not exist, and an empty list when it exists
     * but no name matches. Results are grouped in the order of selectedNotes, and a title listed
     * twice adds its files twice. Every selected note must have a non-null title, because title!!
     * throws otherwise.
     */
    fun getCustomImagesFiles(selectedNotes: ArrayList<Note>): ArrayList<File>? {
        val localContentPath =
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val mediaDir = File("${localContentPath}/saved_media/customImages")

        val allImages = if (mediaDir.isDirectory)
            mediaDir.listFiles()
        else
            null
        var imageFiles: ArrayList<File>? = null
        allImages?.let {
            imageFiles = arrayListOf()
            selectedNotes.forEach { note ->
                val noteTitle = note.title!!
                it.forEach { file ->
                    val fileName = file.name
                    // Cuts at the last '>', so a title that itself contains '>' still matches: for
                    // "a>b>T.jpg" the prefix is "a>b". Every file in the folder needs a '>', since
                    // lastIndexOf gives -1 and substring(0, -1) throws.
                    val subStr = fileName.substring(0, fileName.lastIndexOf('>'))
                    if (subStr == noteTitle) {
                        imageFiles?.add(file)
                        Timber.d("----)))) CUSTOM IMAGES Matched subStr $subStr file name $fileName  note Title $noteTitle")
                    }

                }

            }
        }
        return imageFiles

    }

    /**
     * Same matching and null/empty results as getCustomImagesFiles, over the canvasCovers folder,
     * whose files must follow the same "<title>>..." naming.
     */
    fun getCanvasCoverImageFiles(selectedNotes: ArrayList<Note>): ArrayList<File>? {
        val localContentPath =
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val mediaDir = File("${localContentPath}/saved_media/canvasCovers")

        val allImages = if (mediaDir.isDirectory)
            mediaDir.listFiles()
        else
            null
        var imageFiles: ArrayList<File>? = null
        allImages?.let {
            imageFiles = arrayListOf()
            selectedNotes.forEach { note ->
                val noteTitle = note.title!!
                it.forEach { file ->
                    val fileName = file.name
                    val subStr = fileName.substring(0, fileName.lastIndexOf('>'))
                    if (subStr == noteTitle) {
                        imageFiles?.add(file)
                        Timber.d("----)))) CANVAS COVERS Matched subStr $subStr file name $fileName  note Title $noteTitle size ${imageFiles?.size} selectedNotes ${selectedNotes.size}")
                    }

                }

            }
        }
        return imageFiles

    }

    /**
     * Same matching and null/empty results as getCustomImagesFiles, over the webViewCovers folder.
     */
    fun getWebViewCoverImageFiles(selectedNotes: ArrayList<Note>): ArrayList<File>? {
        val localContentPath =
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val mediaDir = File("${localContentPath}/saved_media/webViewCovers")

        val allImages = if (mediaDir.isDirectory)
            mediaDir.listFiles()
        else
            null
        var imageFiles: ArrayList<File>? = null
        allImages?.let {
            imageFiles = arrayListOf()
            selectedNotes.forEach { note ->
                val noteTitle = note.title!!
                it.forEach { file ->
                    val fileName = file.name
                    val subStr = fileName.substring(0, fileName.lastIndexOf('>'))
                    if (subStr == noteTitle) {
                        imageFiles?.add(file)
                        Timber.d("----)))) WEB VIEW COVER Matched subStr $subStr file name $fileName  note Title $noteTitle")
                    }

                }

            }
        }
        return imageFiles

    }
    /**
     * Searches the Music root itself rather than a subfolder, so every file there is checked
     * against the titles and needs a '>' in its name; returns null if the folder is missing.
     */
    fun getAudioFiles(selectedNotes: ArrayList<Note>): ArrayList<File>? {
        val localMusicPath =
            context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        val mediaDir = File("${localMusicPath}")

        val allAudios = if (mediaDir.isDirectory)
            mediaDir.listFiles()
        else
            null
        var audioFiles: ArrayList<File>? = null
        allAudios?.let {
            audioFiles = arrayListOf()
            selectedNotes.forEach { note ->
                val noteTitle = note.title!!
                it.forEach { file ->
                    val fileName = file.name
                    val subStr = fileName.substring(0, fileName.lastIndexOf('>'))
                    if (subStr == noteTitle) {
                        audioFiles?.add(file)
                        Timber.d("----))))AUDIO FILE Matched subStr $subStr file name $fileName  note Title $noteTitle")
                    }

                }

            }
        }
        return audioFiles

    }

    /**
     * Same matching as getAudioFiles, over the Movies root.
     */
    fun getVideoFiles(selectedNotes: ArrayList<Note>): ArrayList<File>? {
        val localMoviesPath =
            context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        val mediaDir = File("${localMoviesPath}")

        val allVideos = if (mediaDir.isDirectory)
            mediaDir.listFiles()
        else
            null
        var videoFiles: ArrayList<File>? = null
        allVideos?.let {
            videoFiles = arrayListOf()
            selectedNotes.forEach { note ->
                val noteTitle = note.title!!
                it.forEach { file ->
                    val fileName = file.name
                    val subStr = fileName.substring(0, fileName.lastIndexOf('>'))
                    if (subStr == noteTitle) {
                        videoFiles?.add(file)
                        Timber.d("----))))VIDEO FILE Matched subStr $subStr file name $fileName  note Title $noteTitle")
                    }

                }

            }
        }
        return videoFiles

    }

    /**
     * Deletes at most one file per item. The first non-null field decides, in the order audio,
     * canvas image, content, video, image. For example, an item with both audioPath and imageUri
     * loses only its audio file. Missing files are skipped without error.
     */
    fun deleteLocalFile(item: NoteDetail) {
        val deleteFile = when {
            item.audioPath != null -> File(item.audioPath!!)
            item.canvasImageUri != null -> File(item.canvasImageUri!!)
            item.contentUri != null -> File(item.contentUri!!)
            item.videoUri != null -> File(item.videoUri!!)
            // imageUri is stored as a Uri string, so its path is extracted first; the other fields
            // are used directly as file paths.
            item.imageUri != null -> File(Uri.parse(item.imageUri).path!!)
            else -> null
        }
        if (deleteFile != null) {
            if (deleteFile.exists())
                deleteFile.delete()

        }


    }

    /**
     * Applies the same per-item choice as deleteLocalFile to each detail of the note; a null
     * noteDetail list deletes nothing.
     */
    fun deleteLocalFilesOfNote(note: Note) {
        note.noteDetail?.forEach { item ->
            val deleteFile = when {
                item.audioPath != null -> File(item.audioPath!!)
                item.canvasImageUri != null -> File(item.canvasImageUri!!)
                item.contentUri != null -> File(item.contentUri!!)
                item.videoUri != null -> File(item.videoUri!!)
                item.imageUri != null -> File(Uri.parse(item.imageUri).path!!)
                else -> null
            }
            if (deleteFile != null) {
                if (deleteFile.exists())
                    deleteFile.delete()

            }
        }


    }

    /**
     * Removes the whole saved_media tree, so custom images and canvas and web view covers all go,
     * and their three lookups return null afterwards. Files in Music and Movies are left alone.
     */
    fun clearTempLocalFiles() {
        val localContentPath =
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val deleteDir = File("${localContentPath}/saved_media")
        if (deleteDir.exists() && deleteDir.isDirectory)
            deleteDir.deleteRecursively()
    }

}
