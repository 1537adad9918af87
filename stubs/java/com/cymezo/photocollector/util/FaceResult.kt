// Stand-in for the native face detection and portrait (matting/beautifying) SDK that the capture
// screens drive; no registry here serves such an SDK. Everything is computed from the photo's
// pixels with plain rules, no fixed answers:
// - border colour: the mean colour of the top, left and right 5% strips (the bottom is skipped,
//   because the shoulders usually reach it);
// - subject pixel: colour distance from the border colour above SUBJECT_DISTANCE;
// - face found: more than 30% subject pixels in the middle third of the photo;
// - subject box [left, top, right, bottom] (right/bottom exclusive, like Rect): the columns and
//   rows holding at least 2% subject pixels.
package com.cymezo.photocollector.util

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * [width] x [height] is the size of the made photo. Of the ten ratios only r0..r3 are read: the
 * margins added left, above, right and below the subject box before cutting, as fractions of the
 * box's width (left, right) or height (above, below); negative values count as 0 and values are
 * capped at 2. r4..r9 are kept but not used by this stand-in.
 */
class FaceResult(
    bitmap: Bitmap, width: Int, height: Int,
    r0: Double, r1: Double, r2: Double, r3: Double, r4: Double,
    r5: Double, r6: Double, r7: Double, r8: Double, r9: Double
) {
    interface ProcessCallback {
        fun onQualityChecked(headPose: Boolean, hScore: Int, iScore: Int, cScore: Int, gScore: Int)
        fun onFaceArea(lTop: Boolean, area: IntArray)
        fun onBeautifying()
        fun onGeneratingPhoto()
        fun onProcessed(made: Bitmap, beautified: Bitmap, mask: Bitmap)
    }

    private val outW = max(1, width)
    private val outH = max(1, height)
    private val ratios = doubleArrayOf(r0, r1, r2, r3, r4, r5, r6, r7, r8, r9)
    private val margins = DoubleArray(4) { i -> if (ratios[i] > 0) min(ratios[i], 2.0) else 0.0 }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var source: Bitmap? = bitmap
    private var analysis: Analysis? = null
    @Volatile private var released = false

    /** Calls back on the main thread with whether a face was found. */
    fun detect(callback: (Boolean) -> Unit) = inBackground {
        val a = analyse() ?: return@inBackground
        deliver { callback(a.faceFound) }
    }

    /** Recycles the photo; no callback is delivered after this. */
    fun release() = synchronized(lock) {
        released = true
        source?.recycle()
        source = null
        analysis = null
    }

    /**
     * Checks quality, then the face area, then cuts the photo; the callbacks arrive on the main
     * thread in the order of [ProcessCallback]'s members. It stops after onQualityChecked when
     * headPose is false and after onFaceArea when lTop is false. The made photo's background is a
     * vertical gradient from [startColor] at the top to [endColor] at the bottom.
     */
    fun process(startColor: Int, endColor: Int, callback: ProcessCallback) = inBackground {
        val a = analyse() ?: return@inBackground
        val s = a.scores()
        val headPose = s.all { it >= PASS_SCORE }
        deliver { callback.onQualityChecked(headPose, s[0], s[1], s[2], s[3]) }
        if (!headPose) return@inBackground

        val lTop = a.box[1] > 0
        deliver { callback.onFaceArea(lTop, a.box.copyOf()) }
        if (!lTop) return@inBackground

        deliver { callback.onBeautifying() }
        val cut = cutRect(a)
        val beautified = IntArray(outW * outH)
        val made = IntArray(outW * outH)
        val mask = IntArray(outW * outH)
        for (oy in 0 until outH) {
            val sy = cut[1] + oy * cut[3] / outH
            val bg = mix(startColor, endColor, if (outH > 1) oy.toDouble() / (outH - 1) else 0.0)
            for (ox in 0 until outW) {
                val i = sy * a.w + cut[0] + ox * cut[2] / outW
                val o = oy * outW + ox
                beautified[o] = a.pixels[i]
                made[o] = if (a.subject[i]) a.pixels[i] else bg
                mask[o] = if (a.subject[i]) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
            }
        }
        val beautifiedBm = toBitmap(beautified)
        deliver { callback.onGeneratingPhoto() }
        val madeBm = toBitmap(made)
        val maskBm = toBitmap(mask)
        deliver { callback.onProcessed(madeBm, beautifiedBm, maskBm) }
    }

    private fun inBackground(work: () -> Unit) = Thread(work, "FaceResult").start()

    private fun deliver(action: () -> Unit) {
        mainHandler.post { if (!released) action() }
    }

    /** Reads the photo once; null after release(). */
    private fun analyse(): Analysis? = synchronized(lock) {
        if (analysis == null) {
            val bm = source ?: return null
            val pixels = IntArray(bm.width * bm.height)
            bm.getPixels(pixels, 0, bm.width, 0, 0, bm.width, bm.height)
            analysis = Analysis(bm.width, bm.height, pixels)
        }
        analysis
    }

    /**
     * [x, y, w, h] of the cut: the subject box grown by the margins, widened or heightened to the
     * made photo's aspect around its centre, shrunk to fit the photo and moved inside it.
     */
    private fun cutRect(a: Analysis): IntArray {
        val box = if (a.box[2] > a.box[0] && a.box[3] > a.box[1]) a.box else intArrayOf(0, 0, a.w, a.h)
        val bw = (box[2] - box[0]).toDouble()
        val bh = (box[3] - box[1]).toDouble()
        val l = box[0] - margins[0] * bw
        val t = box[1] - margins[1] * bh
        val r = box[2] + margins[2] * bw
        val b = box[3] + margins[3] * bh
        val aspect = outW.toDouble() / outH
        var cw = r - l
        var ch = b - t
        if (cw < ch * aspect) cw = ch * aspect else ch = cw / aspect
        val fit = min(1.0, min(a.w / cw, a.h / ch))
        cw *= fit
        ch *= fit
        val x = ((l + r) / 2 - cw / 2).coerceIn(0.0, max(0.0, a.w - cw))
        val y = ((t + b) / 2 - ch / 2).coerceIn(0.0, max(0.0, a.h - ch))
        return intArrayOf(x.toInt(), y.toInt(), max(1, cw.toInt()), max(1, ch.toInt()))
    }

    private fun toBitmap(pixels: IntArray): Bitmap =
        Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, outW, 0, 0, outW, outH)
        }

    private class Analysis(val w: Int, val h: Int, val pixels: IntArray) {
        val border: Int
        val subject = BooleanArray(w * h)
        val faceFound: Boolean
        val box: IntArray

        init {
            val fw = max(1, w / 20)
            val fh = max(1, h / 20)
            var r = 0L; var g = 0L; var b = 0L; var n = 0L
            for (y in 0 until h) for (x in 0 until w) {
                if (y < fh || x < fw || x >= w - fw) {
                    val c = pixels[y * w + x]
                    r += red(c); g += green(c); b += blue(c); n++
                }
            }
            border = if (n == 0L) 0 else rgb((r / n).toInt(), (g / n).toInt(), (b / n).toInt())

            val colCount = IntArray(w)
            val rowCount = IntArray(h)
            var central = 0
            for (y in 0 until h) for (x in 0 until w) {
                if (distance(pixels[y * w + x], border) > SUBJECT_DISTANCE) {
                    subject[y * w + x] = true
                    colCount[x]++
                    rowCount[y]++
                    if (x >= w / 3 && x < 2 * w / 3 && y >= h / 3 && y < 2 * h / 3) central++
                }
            }
            val centralArea = max(1, (2 * w / 3 - w / 3) * (2 * h / 3 - h / 3))
            faceFound = central > CENTRAL_SHARE * centralArea

            val minCol = max(1, h / 50)
            val minRow = max(1, w / 50)
            val left = colCount.indexOfFirst { it >= minCol }
            val top = rowCount.indexOfFirst { it >= minRow }
            box = if (left < 0 || top < 0) intArrayOf(0, 0, 0, 0) else intArrayOf(
                left, top, colCount.indexOfLast { it >= minCol } + 1, rowCount.indexOfLast { it >= minRow } + 1)
        }

        /**
         * [hScore, iScore, cScore, gScore], each 0..100, from the subject pixels:
         * head pose = balance of subject pixels left and right of the box's centre column;
         * brightness = mean luminance / 255; evenness of light = 100 - luminance std-dev scaled so
         * that a std-dev of 128 gives 0 (ProcessFragment's hint for a low cScore is uneven light);
         * background = distance between the subject's and the background's mean colours, 200 = 100.
         */
        fun scores(): IntArray {
            val centre = (box[0] + box[2]) / 2
            var leftN = 0L; var rightN = 0L; var n = 0L; var bgN = 0L
            var lum = 0.0; var lum2 = 0.0
            val sub = LongArray(3)
            val bg = LongArray(3)
            for (y in 0 until h) for (x in 0 until w) {
                val c = pixels[y * w + x]
                if (subject[y * w + x]) {
                    if (x < centre) leftN++ else rightN++
                    val l = 0.299 * red(c) + 0.587 * green(c) + 0.114 * blue(c)
                    lum += l; lum2 += l * l; n++
                    sub[0] += red(c).toLong(); sub[1] += green(c).toLong(); sub[2] += blue(c).toLong()
                } else {
                    bg[0] += red(c).toLong(); bg[1] += green(c).toLong(); bg[2] += blue(c).toLong(); bgN++
                }
            }
            if (n == 0L) return intArrayOf(0, 0, 0, 0)
            val mean = lum / n
            val sd = sqrt(max(0.0, lum2 / n - mean * mean))
            val subMean = rgb((sub[0] / n).toInt(), (sub[1] / n).toInt(), (sub[2] / n).toInt())
            val bgMean = if (bgN == 0L) border else rgb((bg[0] / bgN).toInt(), (bg[1] / bgN).toInt(), (bg[2] / bgN).toInt())
            return intArrayOf(
                score(100.0 * min(leftN, rightN) / max(1L, max(leftN, rightN))),
                score(mean * 100 / 255),
                score(100 - sd * 100 / 128),
                score(distance(subMean, bgMean) * 100 / 200))
        }
    }

    companion object {
        private const val SUBJECT_DISTANCE = 60.0
        private const val CENTRAL_SHARE = 0.3
        private const val PASS_SCORE = 35

        private fun red(c: Int) = (c shr 16) and 0xFF
        private fun green(c: Int) = (c shr 8) and 0xFF
        private fun blue(c: Int) = c and 0xFF
        private fun rgb(r: Int, g: Int, b: Int) = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        private fun score(v: Double) = v.roundToInt().coerceIn(0, 100)

        private fun distance(a: Int, b: Int): Double {
            val dr = (red(a) - red(b)).toDouble()
            val dg = (green(a) - green(b)).toDouble()
            val db = (blue(a) - blue(b)).toDouble()
            return sqrt(dr * dr + dg * dg + db * db)
        }

        /** Channel-wise mix of two ARGB colours, f = 0 gives a, f = 1 gives b. */
        private fun mix(a: Int, b: Int, f: Double): Int {
            var out = 0
            for (shift in intArrayOf(24, 16, 8, 0)) {
                val ca = (a ushr shift) and 0xFF
                val cb = (b ushr shift) and 0xFF
                out = out or ((ca + (cb - ca) * f).roundToInt() shl shift)
            }
            return out
        }
    }
}
