/*
 * Carries a crash from one process to another inside an Intent and rebuilds it on the other side.
 * putCrashInfo writes the throwable's class name, message, a size-capped stack trace text and up
 * to a fixed number of frames as four parallel arrays. getCrashFromIntent reads the same extra
 * keys back into a VirtualProcessCrashException. Both methods must use identical keys.
 */
package com.telmeno.clone.helper.compat;

import android.content.Intent;
import android.util.Log;

public final class VirtualCrashTransport {

    /**
     * Caps the stack text in characters so the Intent payload stays bounded; longer text is cut,
     * not dropped.
     */
    private static final int MAX_STACK_TEXT_CHARS = 64 * 1024;
    private static final int MAX_STACK_FRAMES = 128;

    public static final class VirtualProcessCrashException extends RuntimeException {
        private final String mRemoteStackText;

        public VirtualProcessCrashException(String exceptionClassName, String message, String remoteStackText) {
            // A null class name falls back to a generic label and a null message adds no colon, so
            // class "Foo" with message null yields just "Foo".
            super((exceptionClassName == null ? "Virtual process exception" : exceptionClassName)
                    + (message == null ? "" : ": " + message));
            mRemoteStackText = remoteStackText;
        }

        @Override
        public final String toString() {
            // Appends the sender's full stack text when present, because the rebuilt frames may be
            // cut to the frame cap.
            if (mRemoteStackText == null || mRemoteStackText.isEmpty()) {
                return super.toString();
            }
            return super.toString() + "\nRemote stack:\n" + mRemoteStackText;
        }
    }

    /**
     * The target must be non-null; a null throwable writes no extras at all.
     */
    public static void putCrashInfo(Intent target, Throwable throwable) {
        if (throwable == null) {
            return;
        }
        target.putExtra("virtual_crash_class", throwable.getClass().getName());
        String message = null;
        // getMessage can be overridden and throw, so any failure leaves the message null instead
        // of aborting the transfer.
        try {
            message = throwable.getMessage();
        } catch (Throwable ignored) {
        }
        target.putExtra("virtual_crash_message", message);
        String stackText = Log.getStackTraceString(throwable);
        if (stackText != null && stackText.length() > MAX_STACK_TEXT_CHARS) {
            stackText = stackText.substring(0, MAX_STACK_TEXT_CHARS);
        }
        target.putExtra("virtual_crash_stack_text", stackText);

        StackTraceElement[] stack = throwable.getStackTrace();
        // Copies at most 128 frames, so a 300-frame trace sends only its top 128.
        int count = stack == null ? 0 : Math.min(stack.length, MAX_STACK_FRAMES);
        String[] classes = new String[count];
        String[] methods = new String[count];
        String[] files = new String[count];
        int[] lines = new int[count];
        for (int i = 0; i < count; i++) {
            classes[i] = stack[i].getClassName();
            methods[i] = stack[i].getMethodName();
            files[i] = stack[i].getFileName();
            lines[i] = stack[i].getLineNumber();
        }
        target.putExtra("virtual_crash_stack_classes", classes);
        target.putExtra("virtual_crash_stack_methods", methods);
        target.putExtra("virtual_crash_stack_files", files);
        target.putExtra("virtual_crash_stack_lines", lines);
    }

    public static Throwable getCrashFromIntent(Intent source) {
        Throwable throwable = new VirtualProcessCrashException(
                source.getStringExtra("virtual_crash_class"),
                source.getStringExtra("virtual_crash_message"),
                source.getStringExtra("virtual_crash_stack_text"));

        String[] classes = source.getStringArrayExtra("virtual_crash_stack_classes");
        String[] methods = source.getStringArrayExtra("virtual_crash_stack_methods");
        String[] files = source.getStringArrayExtra("virtual_crash_stack_files");
        int[] lines = source.getIntArrayExtra("virtual_crash_stack_lines");
        int count = 0;
        if (classes != null && methods != null && files != null && lines != null) {
            // Uses the shortest of the four arrays, so mismatched lengths cannot index past any
            // array's end.
            count = Math.min(Math.min(classes.length, methods.length), Math.min(files.length, lines.length));
        }
        // With no frames, the exception keeps the trace captured where it was constructed in this
        // process.
        if (count > 0) {
            StackTraceElement[] stack = new StackTraceElement[count];
            for (int i = 0; i < count; i++) {
                stack[i] = new StackTraceElement(classes[i], methods[i], files[i], lines[i]);
            }
            throwable.setStackTrace(stack);
        }
        return throwable;
    }
}
