package com.fenrolio.genieeleves

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * Pictures for the camera and the sign-up photo: faces drawn as skin-tone ovals on a blue wall,
 * each person with their own features.
 */
object Visages {

    private val mur = Color.rgb(40, 70, 140)

    /** A person's face: the skin tone and the dark features (eyes, mouth or beard) that tell them apart. */
    enum class Personne(val peau: Int, val traits: List<RectF>) {
        ANNE(Color.rgb(224, 172, 130), listOf(RectF(0.25f, 0.3f, 0.4f, 0.42f), RectF(0.6f, 0.3f, 0.75f, 0.42f), RectF(0.35f, 0.7f, 0.65f, 0.78f))),
        BRUNO(Color.rgb(170, 110, 70), listOf(RectF(0.0f, 0.55f, 1.0f, 1.0f), RectF(0.2f, 0.0f, 0.8f, 0.18f))),
        /** Anne again, winking with a half smile: less like her sign-up photo. */
        ANNE_CLIN_D_OEIL(ANNE.peau, listOf(RectF(0.6f, 0.3f, 0.75f, 0.42f), RectF(0.2f, 0.7f, 0.5f, 0.78f)))
    }

    fun image(vararg personnes: Personne, largeur: Int = 320, hauteur: Int = 240): Bitmap {
        val image = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888)
        val toile = Canvas(image)
        toile.drawColor(mur)
        val pinceau = Paint()
        val pas = largeur / personnes.size.coerceAtLeast(1)
        personnes.forEachIndexed { i, personne ->
            val visage = RectF(i * pas + pas * 0.2f, hauteur * 0.15f, i * pas + pas * 0.8f, hauteur * 0.85f)
            pinceau.color = personne.peau
            toile.drawOval(visage, pinceau)
            pinceau.color = Color.rgb(30, 20, 20)
            personne.traits.forEach { t ->
                toile.drawRect(
                    visage.left + t.left * visage.width(), visage.top + t.top * visage.height(),
                    visage.left + t.right * visage.width(), visage.top + t.bottom * visage.height(), pinceau
                )
            }
        }
        return image
    }

    fun fichier(nom: String, vararg personnes: Personne): File {
        val fichier = File("target/images/$nom.png")
        fichier.parentFile!!.mkdirs()
        FileOutputStream(fichier).use { image(*personnes).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return fichier
    }

    /**
     * The person as the front camera held in portrait saves them: the picture on its side, in a
     * JPEG whose EXIF tag gives the quarter turn that sets it upright.
     */
    fun fichierEnPortrait(nom: String, personne: Personne): File {
        val droite = image(personne)
        val couchee = Bitmap.createBitmap(droite, 0, 0, droite.width, droite.height, Matrix().apply { postRotate(-90f) }, true)
        val fichier = File("target/images/$nom.jpg")
        fichier.parentFile!!.mkdirs()
        FileOutputStream(fichier).use { couchee.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(fichier).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        return fichier
    }
}
