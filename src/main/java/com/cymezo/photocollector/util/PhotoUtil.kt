package com.cymezo.photocollector.util

import android.os.Environment
import com.cymezo.photocollector.main.App
import com.cymezo.photocollector.main.AppStorage
import com.squareup.picasso.Picasso
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The width, in pixels, that ID-card photos are scaled to.
 */
val maxImageSize = 856

/**
 * Photos are kept on external storage, so no job starts while it is not mounted.
 */
fun isStorageReady() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

// A new format each time, since the loaders format and parse on their own threads.
private val dateTimeFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

/**
 * A new instance on each read, for the same thread reason. Matches the day parameter of getAlbum.
 */
val dayFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

/**
 * Text that does not fit the pattern gives null instead of throwing.
 */
fun parseDateTime(text: String): Date? = try {
    dateTimeFormat.parse(text)
} catch (e: ParseException) {
    null
}

fun formatDateTime(date: Date): String = dateTimeFormat.format(date)

/**
 * The paging cursor of a first page: the server returns the records whose id is greater.
 */
fun getFirstPageCursor() = 0L

/**
 * Created on first use, which needs the App instance to exist.
 */
val picasso: Picasso by lazy { Picasso.with(App.getInstance()) }

/**
 * Each call creates a new empty file with a unique name in the app's cache directory.
 */
fun createImageFile(): File = File.createTempFile("IMG_", ".jpg", AppStorage.getCacheDir())
