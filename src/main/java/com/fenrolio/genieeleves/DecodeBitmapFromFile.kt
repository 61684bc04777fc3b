package com.fenrolio.genieeleves

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

/**
 * Returns null when the file is missing or cannot be decoded.
 */
internal suspend fun decodeBitmapFromFile(
    fichier: File
): Bitmap? =
    BitmapFactory.decodeFile(fichier.absolutePath)
