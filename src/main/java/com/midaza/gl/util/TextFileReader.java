/*
 * Reads whole text files, from app assets or from a file path, into one string through the shared
 * readStream helper. The two entry points report problems differently: a missing asset throws
 * RuntimeException, while a file path throws FileNotFoundException, or
 * FileLockInterruptionException when the file is unreadable.
 */
package com.midaza.gl.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileLockInterruptionException;

public class TextFileReader {

    /**
     * The private constructor blocks instances, so only the static methods are used.
     */
    private TextFileReader() {

    }

    public static String readAssetFile(Context context, String filePath) {

        InputStream inputStream;
        try {
            inputStream = context.getResources().getAssets().open(filePath);
        } catch (IOException e) {
            throw new RuntimeException(TextFileReader.class.getName() + ".readFileFromAssets---->" + filePath + " not found");
        }

        return readStream(inputStream);
    }

    /**
     * Each line is followed by a line break. Null is returned only for a null stream, and the
     * stream is always closed.
     */
    private static String readStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }

        StringBuilder body = null;

        try {
            // With no charset given, InputStreamReader decodes with the platform default.
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream));
            String nextLine;
            body = new StringBuilder();

            // readLine strips each terminator and the append puts back a single '\n', so CRLF
            // input comes out with LF line breaks.
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine).append('\n');
            }
        } catch (Exception exception) {
            // on a read error, whatever was read so far is returned
        } finally {
            IoUtils.closeQuietly(inputStream);
        }

        return body != null ? body.toString() : null;
    }

    public static String readFile(String filePath) throws FileNotFoundException, FileLockInterruptionException {
        File file = new File(filePath);
        if (!file.exists()) {

            throw new FileNotFoundException(TextFileReader.class.getName() + ".readFileFromSDCard---->" + filePath + " not found");
        }

        if (!file.canRead()) {
            throw new FileLockInterruptionException();
        }

        return readStream(new FileInputStream(file));
    }
}
