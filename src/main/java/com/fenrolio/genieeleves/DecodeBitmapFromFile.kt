package com.fenrolio.genieeleves

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface

import java.io.File

/**
 * Returns null when the file is missing or cannot be decoded. A camera photo is turned upright as
 * its EXIF orientation tag says (a front camera held in portrait saves it on its side), so that
 * face detection and the crop see the face as it stood.
 */
internal suspend fun decodeBitmapFromFile(
    fichier: File
): Bitmap? {
    val bitmap = BitmapFactory.decodeFile(fichier.absolutePath) ?: return null
    val rotation = ExifInterface(fichier.absolutePath).rotationDegrees
    if (rotation == 0) return bitmap
    val matrice = Matrix().apply { postRotate(rotation.toFloat()) }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrice, true)
}
