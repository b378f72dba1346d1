/*
 * Stateless helpers for several unrelated jobs: packing and unpacking integers in 8-bit and
 * 7-bit-per-byte big-endian form, bit tests and Latin-1 copying for binary headers, lookups in a
 * zip4j central directory, coloring search matches in a SpannableString, HTTP method checks,
 * stream copying and Android UI tweaks. The object holds no fields, so no call depends on an
 * earlier one. readInt and readSynchsafeInt build on unsignedShift, highlightAllah feeds
 * colorMatches, getFileHeader retries findFileHeaderExact with other path separators, and
 * readAllBytes drives copyTo. styleDialogButtons shows an AlertDialog and then rebuilds its button
 * bar according to how many buttons carry text.
 */
package com.kaopiz.kprogresshud

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass
import net.cyteria.quran_persian.R
import net.lingala.zip4j.exception.ZipException
import app.arabic.ArabicText as TextSearch
import app.audio.dpToPxInt
import app.audio.resolveThemeColor
import net.lingala.zip4j.model.FileHeader
import net.lingala.zip4j.model.ZipModel
import net.lingala.zip4j.util.InternalZipConstants
import net.lingala.zip4j.util.Zip4jUtil
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.lang.Boolean as JavaBoolean
import java.lang.Byte as JavaByte
import java.lang.Double as JavaDouble
import java.lang.Float as JavaFloat
import java.lang.Long as JavaLong
import java.lang.Short as JavaShort

object AppUtils {
    /**
     * Resolves the theme's colorTextAllah attribute to a color int and hands it to colorMatches,
     * so the same SpannableString comes back with spans added, not a copy.
     */
    fun highlightAllah(text: SpannableString, context: Context): SpannableString {
        val color = context.resolveThemeColor(R.attr.colorTextAllah)
        return AppUtils.colorMatches(text, "allah", color)
    }

    /**
     * Returns a new array holding original[from, to). When from equals to the result is empty and
     * the copy is skipped; when from is greater than to the size is negative and the allocation
     * throws.
     */
    fun copyOfRange(original: ByteArray, from: Int, to: Int): ByteArray {
        val target = ByteArray(to - from)
        if (to - from > 0) {
            System.arraycopy(original, from, target, 0, to - from)
        }
        return target
    }
    /**
     * Joins four bytes big-endian with b1 most significant, masking each byte to 0..255 so sign
     * extension can't leak in. Example: 0x00, 0x00, 0x01, 0x02 gives 256 + 2 = 258. A b1 of 0x80
     * or more puts its top bit into the sign bit and gives a negative Int.
     */
    fun readInt(b1: Byte, b2: Byte, b3: Byte, b4: Byte): Int {
        return (b4.toInt() and 0xff) + unsignedShift(b3.toByte(), -8) + unsignedShift(b2.toByte(), -16) + unsignedShift(b1.toByte(), -24)
    }

    /**
     * Widens b to 0..255 first, then shifts right for a positive s and left by -s for a negative
     * s; the readers pass negative counts to move bytes upward. Example: unsignedShift(0x80, -8)
     * is 0x8000 = 32768.
     */
    fun unsignedShift(b : Byte, s : Int) : Int {
        var i: Int = b.toInt() and 0xff
        return when {
            s == 0 -> i
            s > 0 -> i shr s
            else -> i shl -s
        }
    }

    fun until(from: Int, to: Int): IntRange {
        // The guard exists because to - 1 would wrap from Int.MIN_VALUE to Int.MAX_VALUE and give
        // a huge range instead of an empty one.
        return if (to <= Int.MIN_VALUE) IntRange.EMPTY else from..to - 1
    }

    /**
     * Splits value into four 7-bit groups stored big-endian at buff[pos..pos+3], so each stored
     * byte has its top bit clear and bits above 28 are dropped. Example: 200 is written as 0x00,
     * 0x00, 0x01, 0x48, since 200 = 1 × 128 + 72.
     */
    fun writeSynchsafeInt(value: Int, buff: ByteArray, pos: Int) {
        buff[pos + 3] = (value and 0x7f).toByte()
        buff[pos + 2] = (value shr 7 and 0x7f).toByte()
        buff[pos + 1] = (value shr 14 and 0x7f).toByte()
        buff[pos + 0] = (value shr 21 and 0x7f).toByte()
    }

    fun isBitSet(b: Byte, bit: Int): Boolean {
        return (b.toInt() shr bit and 0x1) == 1
    }

    /**
     * Encodes source[start, start+length) as ISO-8859-1, one byte per character, and copies the
     * bytes into buffer at offset. buffer needs length free bytes from offset, or arraycopy
     * throws. Characters outside Latin-1 become the encoder's replacement byte instead of raising
     * an error.
     */
    fun writeLatin1(source: String, start: Int, length: Int, buffer: ByteArray, offset: Int) {
        val bytes = source.substring(start..<start+length).toByteArray(charset("ISO-8859-1"))
        if (bytes.isNotEmpty()) {
            System.arraycopy(bytes, 0, buffer, offset, bytes.size)
        }
    }

    /**
     * Counts from start down to end inclusive. Example: downTo(3, 1) yields 3, 2, 1; a start below
     * end gives an empty progression.
     */
    fun downTo(start: Int, end: Int): IntProgression {
        return IntProgression.fromClosedRange(start, end, -1)
    }

    /**
     * Returns a changed copy and leaves b as it was. Example: withBit(0x0F, 0, false) gives 0x0E,
     * and withBit(0, 3, true) gives 0x08.
     */
    fun withBit(b: Byte, bit: Int, value: Boolean): Byte = if (value) {
        (b.toInt() or (1 shl bit)).toByte()
    } else {
        (b.toInt() and (1 shl bit).inv()).toByte()
    }

    /**
     * Reverses writeSynchsafeInt by masking each byte to its low 7 bits and shifting them up by 0,
     * 7, 14 and 21, so a stray top bit is ignored. Example: 0x00, 0x00, 0x01, 0x48 gives 128 + 72
     * = 200. The largest possible result is 2^28 - 1.
     */
    fun readSynchsafeInt(b1: Byte, b2: Byte, b3: Byte, b4: Byte): Int {
        return (b4.toInt() and 0x7f).toByte() +
                unsignedShift((b3.toInt() and 0x7f).toByte(), -7) +
                unsignedShift((b2.toInt() and 0x7f).toByte(), -14) +
                unsignedShift((b1.toInt() and 0x7f).toByte(), -21)
    }

    /**
     * Uses the system Resources density, not a context's, and truncates toward zero. Example: 3 dp
     * at density 1.5 is 4.5, which becomes 4 px.
     */
    fun dpToPx(dp: Float): Int {
        val displayMetrics = Resources.getSystem().displayMetrics
        return (dp * displayMetrics.density).toInt()
    }

    /**
     * Throws when the bounds are reversed and otherwise clamps. Example: 15.coerceIn(0, 10) is 10.
     */
    fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
        if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
        return when {
            this < minimumValue -> minimumValue
            this > maximumValue -> maximumValue
            else -> this
        }
    }

    /**
     * Adds a ForegroundColorSpan over each match reported by TextSearch.findNormalized and mutates
     * the given SpannableString in place. A search string of length 0 or 1 returns it untouched.
     */
    fun colorMatches(string: SpannableString, searchStr: String, color: Int): SpannableString {
        if (searchStr.length == 0 || searchStr.length == 1) return string
        val str = string.toString()
        // The result is read as a pair: element 0 is the match start and element 1 its end. The
        // span end expression reduces to element 1, and the loop ends once the start is negative.
        var pair = TextSearch.findNormalized(str, searchStr, 0, false)
        var found = pair[0]
        var someIndices = pair[1]
        while (found >= 0) {
            string.setSpan(
                ForegroundColorSpan(color),
                found,
                found + someIndices - found,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Resumes from the previous match's end, so a new search does not begin inside a span
            // that is already set.
            pair = TextSearch.findNormalized(str, searchStr, found + someIndices - found, false)
            found = pair[0]
            someIndices = pair[1]
        }

        return string
    }

    /**
     * Drops trailing characters whose code is at most a space, which includes tabs, newlines and
     * other control characters. Example: "ab \n" becomes "ab". The method returns s itself when
     * nothing trails and the empty string when every character qualifies.
     */
    fun trimTrailing(s: String): String {
        var lastIndex = s.length - 1
        while (lastIndex >= 0 && s[lastIndex] <= ' ') {
            lastIndex--
        }
        if (lastIndex == s.length - 1) return s
        return if (lastIndex < 0)
            ""
        else
            s.substring(0, lastIndex + 1)
    }

    fun requiresRequestBody(method: String) = method == "POST" || method == "PATCH" || method == "PUT" || method == "DELETE" || method == "MOVE"

    /**
     * Tries the name as given, then with backslashes turned into forward slashes, then the
     * reverse, and returns the first hit or null. Each attempt goes through findFileHeaderExact,
     * so a null model or an empty name throws ZipException on the first try.
     */
    fun getFileHeader(
        zipModel: ZipModel?,
        fileName: String
    ): FileHeader? {
        var fileHeader: FileHeader? = findFileHeaderExact(zipModel, fileName)

        if (fileHeader == null) {
            fileHeader = findFileHeaderExact(zipModel, fileName.replace("\\", "/"))
            if (fileHeader == null) {
                fileHeader = findFileHeaderExact(zipModel, fileName.replace("/", "\\"))
            }
        }

        return fileHeader
    }

    /**
     * The checks run in order: a null model, an empty name, a missing central directory and a
     * missing header list each throw ZipException, while an empty list returns null. The scan then
     * returns the first header whose name equals fileName ignoring case, skipping headers with
     * empty names.
     */
    fun findFileHeaderExact(zipModel: ZipModel?, fileName: String): FileHeader? {
        if (zipModel == null) {
            throw ZipException("zip model is null, cannot determine file header with exact match for fileName: $fileName")
        }

        if (!Zip4jUtil.isStringNotNullAndNotEmpty(fileName)) {
            throw ZipException("file name is null, " +
                    "cannot determine file header with exact match for fileName: $fileName")
        }

        if (zipModel.centralDirectory == null) {
            throw ZipException("central directory is null, " +
                    "cannot determine file header with exact match for fileName: $fileName")
        }

        if (zipModel.centralDirectory.fileHeaders == null) {
            throw ZipException("file Headers are null, " +
                    "cannot determine file header with exact match for fileName: $fileName")
        }

        if (zipModel.centralDirectory.fileHeaders.size == 0) {
            return null
        }

        for (fileHeader in zipModel.centralDirectory.fileHeaders) {
            val fileNameInHeader = fileHeader.fileName
            if (Zip4jUtil.isStringNotNullAndNotEmpty(fileNameInHeader)) {
                if (fileName.equals(fileNameInHeader, ignoreCase = true)) {
                    return fileHeader
                }
            }
        }

        return null
    }

    /**
     * Returns the list position of the first header whose name matches fileHeader's name ignoring
     * case, or -1. Null arguments throw even when the directory is empty. An absent or empty
     * directory returns -1 before the name is checked, and an empty name in a non-empty directory
     * throws.
     */
    fun indexOfFileHeader(zipModel: ZipModel?, fileHeader: FileHeader?): Int {
        var i = -1
        if (zipModel == null || fileHeader == null) {
            throw ZipException("input parameters is null, cannot determine index of file header")
        }

        if (zipModel.centralDirectory == null ||
            zipModel.centralDirectory.fileHeaders == null ||
            zipModel.centralDirectory.fileHeaders.size <= 0) {
            return -1
        }

        val fileName = fileHeader.fileName
        if (!Zip4jUtil.isStringNotNullAndNotEmpty(fileName)) {
            throw ZipException("file name in file header is empty or null, " +
                    "cannot determine index of file header")
        }

        val fileHeaders = zipModel.centralDirectory.fileHeaders
        for (k in 0 until fileHeaders.size) {
            val fileNameForHdr = fileHeaders[k].fileName
            if (Zip4jUtil.isStringNotNullAndNotEmpty(fileNameForHdr)) {
                if (fileName.equals(fileNameForHdr, ignoreCase = true)) {
                    return k
                }
            }
        }
        return i
    }

    /**
     * A length below 1 returns the empty string without touching bytes. Otherwise each byte
     * becomes one character, and a bad offset or length makes the String constructor throw.
     */
    fun toLatin1String(bytes: ByteArray, offset: Int, length: Int): String? {
        return try {
            if (length < 1) "" else String(bytes, offset, length, charset("ISO-8859-1"))
        } catch (ignored: UnsupportedEncodingException) { // can't happen
            null
        }
    }

    fun hasBroadcastReceivers(context: Context, intent: Intent): Boolean {
        // Queries receivers with no flags and treats a null list as zero, so the result is true
        // only when at least one receiver matches.
        return context.packageManager.queryBroadcastReceivers(intent, 0)?.size ?: 0 > 0
    }

    // Maps primitive classes to their boxed wrapper classes
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> KClass<T>.java() : Class<T> {
        // The cast works only for a KClass backed by ClassReference and otherwise throws
        // ClassCastException. A non-primitive class is returned as it is.
        val res = (this as ClassReference).jClass
        if (!res.isPrimitive) {
            return res as Class<T>
        }

        // Example: Int::class carries the primitive int class, which becomes Integer::class.java.
        // A primitive name not listed falls through unchanged.
        return when (res.name) {
            "double" -> JavaDouble::class.java
            "int" -> Integer::class.java
            "byte" -> JavaByte::class.java
            "char" -> Character::class.java
            "long" -> JavaLong::class.java
            "void" -> Void::class.java
            "boolean" -> JavaBoolean::class.java
            "float" -> JavaFloat::class.java
            "short" -> JavaShort::class.java
            else -> res
        } as Class<T>
    }

    fun Intent.putParcelableExtra(name: String?, value: Parcelable?) {
        // The Parcelable? parameter type makes this call resolve to the Parcelable overload of
        // putExtra.
        this.putExtra(name, value)
    }

    /**
     * Picks the animation pair by layout direction, with right-to-left mirroring left-to-right.
     * Like any overridePendingTransition call, it takes effect only right after startActivity or
     * finish.
     */
    fun Activity.slideInForward() {
        if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_LTR) {
            overridePendingTransition(
                R.anim.from_left_in,
                R.anim.from_right_out
            )
        } else {
            overridePendingTransition(
                R.anim.from_right_in,
                R.anim.from_left_out
            )
        }
    }


    /**
     * Uses the pair that slideInForward uses for the other direction, so going back slides the
     * opposite way.
     */
    fun Activity.slideInBackward() {
        if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_LTR) {
            overridePendingTransition(
                R.anim.from_right_in,
                R.anim.from_left_out
            )
        } else {
            overridePendingTransition(
                R.anim.from_left_in,
                R.anim.from_right_out
            )
        }
    }

    fun AlertDialog.styleDialogButtons() {
        try {
            // getButton returns views only after the dialog has been created, which show()
            // triggers. Any failure is swallowed and the buttons are read anyway.
            show()
        } catch (ignored: Throwable) {

        }


        val btnPositive = getButton(AlertDialog.BUTTON_POSITIVE)
        val btnNegative = getButton(AlertDialog.BUTTON_NEGATIVE)
        val btnNeutral = getButton(AlertDialog.BUTTON_NEUTRAL)

        var buttonsCount = 0
        // Only the count of buttons with non-empty text chooses the layout, not which buttons they
        // are.
        for (button in listOf(btnPositive, btnNegative, btnNeutral)) {
            if (button.text.isNotEmpty()) {
                buttonsCount++
            }
        }


        // This one LayoutParams object is later assigned to several buttons, so they share it and
        // a change to it reaches all of them.
        val layoutParams = btnPositive.layoutParams as LinearLayout.LayoutParams

        val horizontalPadding = context.dpToPxInt(6)
        btnPositive.setPadding(horizontalPadding, btnPositive.paddingTop, horizontalPadding, btnPositive.paddingBottom)
        btnNegative.setPadding(horizontalPadding, btnNegative.paddingTop, horizontalPadding, btnNegative.paddingBottom)
        btnNeutral.setPadding(horizontalPadding, btnNeutral.paddingTop, horizontalPadding, btnNeutral.paddingBottom)

        (btnPositive.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER
        (btnNegative.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER
        (btnNeutral.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER


        // A count of 0 matches no branch, leaving only the padding, gravity, background and Space
        // removal.
        when (buttonsCount) {
            1 -> {

                // Width 0 with a weight lets the weight set the width.
                layoutParams.weight = 10.0F
                layoutParams.width = 0

                btnPositive.layoutParams = layoutParams
                btnNegative.layoutParams = layoutParams
            }
            2 -> {
                // The new row is attached to the old bar's parent, whose minimum height becomes 56
                // scaled pixels, for example 112 px at a scaledDensity of 2.
                val componentOld = btnPositive.parent.parent as ViewGroup
                componentOld.minimumHeight = (56 * context.resources.displayMetrics.scaledDensity).toInt()


                val buttonContainerOld = btnPositive.parent as ViewGroup
                val modePadBottom = (btnPositive.parent as LinearLayout).paddingBottom
                val modePadRight = (btnPositive.parent as LinearLayout).paddingRight
                val modePadLeft = (btnPositive.parent as LinearLayout).paddingLeft
                val modePadTop = (btnPositive.parent as LinearLayout).paddingTop

                componentOld.removeView(buttonContainerOld)

                val buttonContainer = LinearLayout(context)
                buttonContainer.orientation = LinearLayout.HORIZONTAL
                buttonContainer.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)


                componentOld.addView(buttonContainer)

                buttonContainer.setPadding(modePadLeft, modePadTop, modePadRight, modePadBottom)

                // A view must have no parent before addView accepts it, so each button is detached
                // from the old bar first.
                buttonContainerOld.removeView(btnPositive)
                buttonContainerOld.removeView(btnNegative)
                buttonContainerOld.removeView(btnNeutral)

                (buttonContainer as LinearLayout).addView(btnNeutral)
                buttonContainer.addView(btnNegative)
                buttonContainer.addView(btnPositive)


                // Text shrinks uniformly from its current size down to 4 in steps of 1, where unit
                // 0 means pixels, so a long label fits its single line.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnPositive, 4, btnPositive.textSize.toInt(), 1, 0)
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnNegative, 4, btnNegative.textSize.toInt(), 1, 0)


                layoutParams.weight = 10.0F
                layoutParams.width = 0

                btnPositive.layoutParams = layoutParams
                btnNegative.layoutParams = layoutParams

                btnPositive.setLines(1)
                btnNegative.setLines(1)


                // The divider is inserted at index 2, after the neutral and negative buttons. Its
                // width is fixed at 1 dp with weight 0, so the weighted buttons share the
                // remaining width.
                val line2 = ImageView(context)
                line2.setBackgroundResource(R.drawable.alert_line)
                // Vertical divider between the negative and positive buttons
                (btnPositive.parent as LinearLayout).addView(line2, 2)
                (line2.layoutParams as LinearLayout.LayoutParams).weight = 0F
                (line2.layoutParams as LinearLayout.LayoutParams).width = context.dpToPxInt(1)
                (line2.layoutParams as LinearLayout.LayoutParams).height = ViewGroup.LayoutParams.MATCH_PARENT

            }
            3 -> {
                val componentOld = btnPositive.parent.parent as ViewGroup
                // Twice the minimum height used for two buttons, for example 224 px at a
                // scaledDensity of 2.
                componentOld.minimumHeight = (56 * context.resources.displayMetrics.scaledDensity * 2).toInt()

                val buttonContainerOld = btnPositive.parent as ViewGroup
                val modePadBottom = (btnPositive.parent as LinearLayout).paddingBottom
                val modePadRight = (btnPositive.parent as LinearLayout).paddingRight
                val modePadLeft = (btnPositive.parent as LinearLayout).paddingLeft
                val modePadTop = (btnPositive.parent as LinearLayout).paddingTop

                componentOld.removeView(buttonContainerOld)

                buttonContainerOld.removeView(btnPositive)
                buttonContainerOld.removeView(btnNegative)
                buttonContainerOld.removeView(btnNeutral)

                // The FrameLayout stacks its children: the divider layer is added first and the
                // button column is drawn over it.
                val dialogLayout = FrameLayout(context)
                componentOld.addView(dialogLayout)

                val component = LinearLayout(context)
                component.orientation = LinearLayout.VERTICAL
                component.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // With weightSum 3 and two weight-1 spacers, each spacer gets a third of the
                // height left after the two 1 dp lines. The lines therefore fall at about one and
                // two thirds, near the borders of three equal rows, and the last third stays
                // empty.
                component.weightSum = 3.0F

                dialogLayout.addView(component)

                // Background layer: spacers with horizontal divider lines between the stacked buttons
                val line1 = Space(context)
                line1.setBackgroundResource(R.drawable.color_background)
                component.addView(line1)
                line1.layoutParams.height = 0
                (line1.layoutParams as LinearLayout.LayoutParams).weight = 1F

                val line2 = ImageView(context)
                line2.setBackgroundResource(R.drawable.alert_line)
                component.addView(line2)
                (line2.layoutParams as LinearLayout.LayoutParams).height = context.dpToPxInt(1)


                val line3 = Space(context)
                line3.setBackgroundResource(R.drawable.color_background)
                component.addView(line3)
                line3.layoutParams.height = 0
                (line3.layoutParams as LinearLayout.LayoutParams).weight = 1F

                val line4 = ImageView(context)
                line4.setBackgroundResource(R.drawable.alert_line)
                component.addView(line4)
                (line4.layoutParams as LinearLayout.LayoutParams).height = context.dpToPxInt(1)


                val buttonContainer = LinearLayout(context)
                buttonContainer.orientation = LinearLayout.VERTICAL
                val buttonContainerLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                buttonContainer.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                buttonContainer.addView(btnPositive)
                buttonContainer.addView(btnNeutral)
                buttonContainer.addView(btnNegative)

                dialogLayout.addView(buttonContainer)

                buttonContainer.setPadding(modePadLeft, modePadTop, modePadRight, modePadBottom)

                // Uses the same top and bottom padding as the button column, so the divider layer
                // lines up with it vertically.
                component.setPadding(0, modePadTop, 0, modePadBottom)

                // Full width with no weight, and the three buttons share this one LayoutParams
                // object.
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT

                btnPositive.layoutParams = layoutParams
                btnNegative.layoutParams = layoutParams
                btnNeutral.layoutParams = layoutParams

            }
        }


        // Set the top-line background on the button bar
        (btnPositive.parent as ViewGroup).setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.alert_line_top))


        // Remove spacers from the button bar
        var i = 0
        // In the two- and three-button cases this parent is the new row or column. The Space views
        // of the divider layer live in another parent and stay in place.
        while (i < (btnPositive.parent as ViewGroup).childCount) {
            val child = (btnPositive.parent as ViewGroup).getChildAt(i++)
            if (child is Space) {
                (btnPositive.parent as ViewGroup).removeView(child)
            }
        }
    }


    /**
     * Every method except GET and HEAD allows a body, including unknown names and lower-case
     * spellings.
     */
    fun permitsRequestBody(method: String) = !(method == "GET" || method == "HEAD")

    /**
     * Reads inputStream to its end into memory with an initial capacity of available() but at
     * least 8192 bytes. A null stream throws NullPointerException, and the stream is left open.
     */
    fun readAllBytes(inputStream: InputStream?): ByteArray? {
        val buffer = ByteArrayOutputStream(Math.max(8192, inputStream!!.available()))
        copyTo(inputStream, buffer, 8192)
        return buffer.toByteArray()
    }

    /**
     * Copies in chunks of bufferSize until read returns -1 and returns the byte total as a Long. A
     * read of 0 writes nothing and loops again, and neither stream is flushed or closed.
     */
    fun copyTo(
        inputStream: InputStream,
        outputStream: OutputStream,
        bufferSize: Int
    ): Long {
        var bytesCopied: Long = 0
        val buffer = ByteArray(bufferSize)
        var bytes = inputStream.read(buffer)
        while (bytes >= 0) {
            outputStream.write(buffer, 0, bytes)
            bytesCopied += bytes.toLong()
            bytes = inputStream.read(buffer)
        }
        return bytesCopied
    }

    fun decodeString(byteData: ByteArray, isUtf8: Boolean, zipHeaderCommentCharset: Charset?): String {
        return try {
            // A null charset fails this equality check, so it decodes with zip4j's default charset.
            // Code page 437, the zip format's legacy encoding, is used only when the UTF-8 flag is
            // clear and the charset equals that default.
            if (isUtf8 || !InternalZipConstants.ZIP4J_DEFAULT_CHARSET.equals(zipHeaderCommentCharset)) {
                if (zipHeaderCommentCharset != null) {
                    String(byteData, zipHeaderCommentCharset)
                } else {
                    String(byteData, InternalZipConstants.ZIP4J_DEFAULT_CHARSET)
                }
            } else {
                String(byteData, Charset.forName("Cp437"))
            }
        } catch (e: IllegalArgumentException) {
            String(byteData)
        }
    }

    /**
     * Counts 0xFF bytes followed by a byte of 0xE0 or above or by 0x00, plus one for a 0xFF in the
     * last position. Example: FF E0 41 FF gives 2.
     */
    fun countUtf8Sequences(byteData: ByteArray): Int {
        var count = 0
        for (i in byteData.indices) {
            if (i < byteData.size - 1) {
                if (byteData[i].toInt() == -1) {
                    // Masking off the low five bits and comparing with -0x20 accepts exactly the
                    // sign-extended values -32 to -1, which are 0xE0 through 0xFF.
                    if (byteData[i + 1].toInt() and 0x1f.inv() == -0x20 || byteData[i + 1].toInt() == 0) {
                        count++
                    }
                }
            }
        }
        // The loop never tests the final byte as a lead byte, so a trailing 0xFF is counted here
        // with nothing after it.
        if (byteData.isNotEmpty() && byteData[byteData.size - 1].toInt() == -1) {
            return count + 1
        }
        return count
    }


}
