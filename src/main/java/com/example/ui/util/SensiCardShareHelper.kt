/*
 * Turns a SensiShareCardData into a 1080 by 1350 pixel PNG and hands it to the system share sheet.
 * shareSensiCardPng calls drawCard to paint the card onto a Bitmap and writes it to a new file in
 * the app cache. It then wraps that file in a FileProvider content URI and starts a chooser with a
 * send intent. drawCard paints the background, an outlined card, the header text, six labelled
 * bars and a footer line at fixed pixel positions.
 */
package com.example.ui.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import com.example.ui.theme.CrimsonGlow
import com.example.ui.theme.CrimsonPrimary
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import java.io.File
import java.io.FileOutputStream

/**
 * The text and values drawn on a shared sensitivity card.
 */
data class SensiShareCardData(
    val modeTitle: String,
    val profileName: String,
    val deviceName: String,
    val general: Int,
    val redDot: Int,
    val scope2x: Int,
    val scope4x: Int,
    val sniper: Int,
    val freeLook: Int,
    val fireSize: Int,
    val dpi: Int
)

object SensiCardShareHelper {
    /**
     * FileProvider.getUriForFile fails unless this authority and the shared_cards folder match a
     * FileProvider declared for the app.
     */
    private const val AUTHORITY = "com.example.fileprovider"
    private const val DIR_NAME = "shared_cards"

    /**
     * Draws the card as a PNG in cacheDir/shared_cards (shared by R.xml.file_paths) and opens the
     * share chooser with it.
     */
    fun shareSensiCardPng(context: Context, data: SensiShareCardData) {
        val bitmap = drawCard(data)
        val dir = File(context.cacheDir, DIR_NAME).apply { mkdirs() }
        // The millisecond timestamp gives each share its own file name.
        val file = File(dir, "sensi_card_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The pixels are already in the file, so the bitmap's memory is released before the intent
        // is built.
        bitmap.recycle()

        val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "${data.modeTitle} • ${data.deviceName}")
            // This flag lets the receiving app read the content URI without file permissions of
            // its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "Share Sensi Card")
        // Starting an activity from a non-Activity context, such as the application context, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    private fun drawCard(data: SensiShareCardData): Bitmap {
        val width = 1080
        val height = 1350
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(ObsidianBackground.toArgb())

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = ObsidianSurface.toArgb()
        // One Paint draws the filled card, then its 4px crimson outline over the same rectangle.
        // Its style is set back to FILL afterwards so the bars below are filled.
        canvas.drawRoundRect(RectF(48f, 48f, width - 48f, height - 48f), 36f, 36f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.color = CrimsonPrimary.toArgb()
        canvas.drawRoundRect(RectF(48f, 48f, width - 48f, height - 48f), 36f, 36f, paint)
        paint.style = Paint.Style.FILL

        val text = Paint(Paint.ANTI_ALIAS_FLAG)
        text.typeface = Typeface.DEFAULT_BOLD
        text.color = CrimsonGlow.toArgb()
        text.textSize = 56f
        canvas.drawText("ViveX SENSI", 96f, 160f, text)
        text.color = TextPrimary.toArgb()
        text.textSize = 44f
        canvas.drawText(data.modeTitle, 96f, 240f, text)
        text.typeface = Typeface.DEFAULT
        text.color = TextSecondary.toArgb()
        text.textSize = 36f
        canvas.drawText(data.profileName, 96f, 300f, text)
        canvas.drawText(data.deviceName, 96f, 352f, text)

        val rows = listOf(
            "General" to data.general,
            "Red Dot" to data.redDot,
            "2x Scope" to data.scope2x,
            "4x Scope" to data.scope4x,
            "Sniper Scope" to data.sniper,
            "Free Look" to data.freeLook
        )
        var y = 460f
        val barLeft = 96f
        val barRight = width - 96f
        rows.forEach { (label, value) ->
            text.color = TextPrimary.toArgb()
            text.textSize = 38f
            canvas.drawText(label, barLeft, y, text)
            val valueText = value.toString()
            // The number is right-aligned by starting it its own measured width before the right
            // margin.
            canvas.drawText(valueText, barRight - text.measureText(valueText), y, text)
            paint.color = ObsidianBorder.toArgb()
            canvas.drawRoundRect(RectF(barLeft, y + 20f, barRight, y + 36f), 8f, 8f, paint)
            paint.color = CrimsonPrimary.toArgb()
            // Bars scale against 200, with the value clamped. With the track running from 96 to
            // 984px, a value of 100 ends at 96 + 888 * 0.5 = 540px, and anything above 200 fills
            // the whole track.
            val fill = barLeft + (barRight - barLeft) * (value.coerceIn(0, 200) / 200f)
            canvas.drawRoundRect(RectF(barLeft, y + 20f, fill, y + 36f), 8f, 8f, paint)
            // Six rows 110px apart start at 460 and leave y at 1120, so the footer baseline sits
            // at 1140, inside the card's bottom edge at 1302px.
            y += 110f
        }

        text.color = TextPrimary.toArgb()
        text.textSize = 40f
        canvas.drawText("Fire Button: ${data.fireSize}%", barLeft, y + 20f, text)
        val dpiText = "DPI: ${data.dpi} dp"
        canvas.drawText(dpiText, barRight - text.measureText(dpiText), y + 20f, text)
        return bitmap
    }
}
