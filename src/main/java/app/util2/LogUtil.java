/*
 * Static helpers that build strings, StringBuilders and small derived numbers, and that send the
 * results to ZLogger at debug, verbose, warn or error level. Each method works on its arguments
 * alone, and the class keeps no fields. The StringBuilder methods append in argument order. The
 * append-and-log variants change the caller's builder in place, so the appended text stays in it
 * after logging. The second group at the end only forwards to the first.
 */
package app.util2;

import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.exception.OtaException;
import com.realsil.sdk.dfu.quality.automator.AutomatorCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

/* Shared string-building and logging helpers. */
public class LogUtil {
    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    public static String appendToString(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    /**
     * The length is multiplied and then offset, so scaledLength("abc", 2, 1) gives 3 * 2 + 1 = 7.
     */
    public static int scaledLength(String str, int factor, int offset) {
        return str.length() * factor + offset;
    }

    /**
     * The origin is subtracted before scaling, so offsetScale(5, 1, 2, 3) gives (5 - 1) * 2 + 3 =
     * 11.
     */
    public static float offsetScale(float value, float origin, float scale, float offset) {
        return (value - origin) * scale + offset;
    }

    public static StringBuilder builderOf(String str) {
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        return sb;
    }

    /**
     * The int is appended as decimal text, so ("n=", 4, ";") builds "n=4;".
     */
    public static StringBuilder builderWithInt(String prefix, int value, String suffix) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(value);
        sb.append(suffix);
        return sb;
    }

    public static StringBuilder builderOfPair(String first, String second) {
        StringBuilder sb = new StringBuilder();
        sb.append(first);
        sb.append(second);
        return sb;
    }

    public static StringBuilder builderOfTriple(String first, String second, String third) {
        StringBuilder sb = new StringBuilder();
        sb.append(first);
        sb.append(second);
        sb.append(third);
        return sb;
    }

    public static void appendText(EditText editText, StringBuilder sb) {
        // Fails fast on a null editText before the builder is touched, so sb is left unchanged in
        // that case.
        Intrinsics.checkNotNull(editText);
        sb.append(editText.getText().toString());
    }

    public static void logException(Exception exc) {
        exc.printStackTrace();
        // The stack trace goes to standard error first, and then only exc.toString() (type and
        // message) goes to the error log.
        ZLogger.e(exc.toString());
    }

    public static void logDebugInt(String message, int value) {
        // String concatenation turns a null message into the text "null" and does not throw.
        ZLogger.d(message + value);
    }

    public static void logVerboseInt(String message, int value) {
        ZLogger.v(message + value);
    }

    public static void logVerbose(String message, String value) {
        ZLogger.v(message + value);
    }

    public static void addAutomatorCase(String name, ArrayList arrayList) {
        arrayList.add(new AutomatorCase(name));
    }

    public static Bundle newBundle(String value, String message) {
        // The value is used only for the non-null check, with message as its failure text, and the
        // returned Bundle is empty.
        Intrinsics.checkNotNullExpressionValue(value, message);
        return new Bundle();
    }

    public static void logDebugUuid(String message, UUID uuid) {
        ZLogger.d(message + uuid);
    }

    public static void logWarnUuid(String message, UUID uuid) {
        ZLogger.w(message + uuid);
    }

    public static void logVerboseBoolean(String message, boolean flag) {
        ZLogger.v(message + flag);
    }

    /**
     * Appends to the caller's builder, so a second call on the same sb logs both numbers run
     * together, for example "x12" after appending 1 and then 2 to "x".
     */
    public static void appendAndLogDebug(StringBuilder sb, int value) {
        sb.append(value);
        ZLogger.d(sb.toString());
    }

    public static void appendAndLogVerbose(StringBuilder sb, int value) {
        sb.append(value);
        ZLogger.v(sb.toString());
    }

    public static void appendUuidAndLogDebug(UUID uuid, StringBuilder sb) {
        sb.append(uuid.toString());
        ZLogger.d(sb.toString());
    }

    public static void appendUuidAndLogWarn(UUID uuid, StringBuilder sb) {
        sb.append(uuid.toString());
        ZLogger.w(sb.toString());
    }

    public static void setFormattedText(Object[] args, int count, String format, String message, EditText editText) {
        // Arrays.copyOf trims args to count or pads them with nulls. With args {1, 2, 3}, count 2
        // and format "%d-%d" the text is "1-2", and a count too small for the format makes
        // String.format throw.
        String formatted = String.format(format, Arrays.copyOf(args, count));
        Intrinsics.checkNotNullExpressionValue(formatted, message);
        editText.setText(formatted);
    }

    /**
     * The error is logged here but only returned, so the caller decides whether to throw it. The
     * exception carries message and errorCode, not the formatted log text.
     */
    public static OtaException logOtaError(String format, Object[] args, String message, int errorCode) {
        ZLogger.e(String.format(format, args));
        return new OtaException(message, errorCode);
    }

    public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder sb) {
        // RecyclerView.exceptionLabel() is package-private; the same label from its public getters.
        sb.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:"
                + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        // Returns the builder's whole contents, including whatever it held before the label was
        // appended.
        return sb.toString();
    }

    public static String concatInt(String str, int value) {
        return str + value;
    }

    /**
     * The fragment is turned into text with its toString(), and a null fragment yields "null".
     */
    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    // Other names the callers use for the helpers above.
    public static StringBuilder startBuilder(String str) {
        // startBuilder and newBuilder both give a fresh builder holding only str.
        return builderOf(str);
    }

    public static StringBuilder newBuilder(String str) {
        return builderOf(str);
    }

    public static StringBuilder startBuilderPair(String first, String second) {
        return builderOfPair(first, second);
    }

    public static StringBuilder startBuilderWithInt(String prefix, int value, String suffix) {
        return builderWithInt(prefix, value, suffix);
    }

    public static void debugLogInt(String message, int value) {
        logDebugInt(message, value);
    }

    public static void debugLogUuid(String message, UUID uuid) {
        logDebugUuid(message, uuid);
    }

    public static void warnLogUuid(String message, UUID uuid) {
        logWarnUuid(message, uuid);
    }

    public static void verboseLog(String message, String value) {
        logVerbose(message, value);
    }

    /**
     * Like appendAndLogVerbose, it leaves value appended in sb after logging.
     */
    public static void verboseAppendInt(StringBuilder sb, int value) {
        appendAndLogVerbose(sb, value);
    }
}
