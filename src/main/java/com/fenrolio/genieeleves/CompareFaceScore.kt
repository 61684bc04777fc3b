/*
 * Scores how closely the current face matches the reference, using the activity's
 * faceEmbeddingManager.
 */
package com.fenrolio.genieeleves

import android.graphics.Bitmap

internal suspend fun ConcoursActivity.compareFaceScore(
    reference: Bitmap,
    visageActuel: Bitmap
): Float =
    faceEmbeddingManager.compareFaces(
        reference,
        visageActuel
    )
