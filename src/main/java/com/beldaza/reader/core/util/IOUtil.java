/*
 * Static helpers for files, streams, URL strings and error reporting in the reader. Media
 * detection lowercases the text after a path's last dot and looks it up in two mutable extension
 * sets. Byte reading goes through readAllChunked, which also closes the stream. readBytes,
 * readAllChunked, readText and urlEncode wrap checked exceptions in AppException, while writeBytes
 * does so only when the file is writable and otherwise reports the failure. describeError turns an
 * exception into a user message and a technical detail through one-element output arrays, and
 * logThrowableWithMessage appends stack traces to a private app file that is emptied once it
 * passes about 10 KB.
 */
package com.beldaza.reader.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.ShopConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.sql.Time;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class IOUtil {

    /**
     * Must be declared before the static block below, since Java runs static initializers in text
     * order and addVideoExtension needs the set to exist; the set is public and mutable, so later
     * calls change what isVideoFile accepts.
     */
    public static final Set<String> VIDEO_EXTENSIONS = new HashSet<String>();
    static {
        // 3gp is also in the audio set, so a .3gp path passes both isVideoFile and isAudioFile.
        addVideoExtension("3gp");
        addVideoExtension("mp4");
        addVideoExtension("mpg");
        addVideoExtension("mpeg");
        addVideoExtension("mpe");
        addVideoExtension("ts");
        addVideoExtension("webm");
        addVideoExtension("mkv");
        addVideoExtension("m4v");
        addVideoExtension("asf");
        addVideoExtension("avi");
        addVideoExtension("fla");
        addVideoExtension("flv");
        addVideoExtension("m1v");
        addVideoExtension("m2v");
        addVideoExtension("mov");
        addVideoExtension("ogg");
        addVideoExtension("rm");
        addVideoExtension("sol");
        addVideoExtension("svi");
        addVideoExtension("swf");
        addVideoExtension("wmv");
    }

    /**
     * Same ordering rule as VIDEO_EXTENSIONS: the set must exist before its static block fills it.
     */
    public static final Set<String> AUDIO_EXTENSIONS = new HashSet<String>();
    static {
        addAudioExtension("3gp");
        addAudioExtension("m4a");
        addAudioExtension("aac");
        addAudioExtension("flac");
        addAudioExtension("mp3");
        addAudioExtension("mid");
        addAudioExtension("xmf");
        addAudioExtension("mxmf");
        addAudioExtension("rtttl");
        addAudioExtension("rtx");
        addAudioExtension("ota");
        addAudioExtension("imy");
        addAudioExtension("wav");
    }

    /**
     * Entries are matched exactly, so add them in lowercase without the dot to match what
     * getExtension produces.
     */
    public static void addVideoExtension(String extension) {
        VIDEO_EXTENSIONS.add(extension);
    }

    public static void addAudioExtension(String extension) {
        AUDIO_EXTENSIONS.add(extension);
    }

    /**
     * Cuts at the last '#', so "ch1.html#p2" gives "ch1.html"; a URL without '#' is returned
     * unchanged.
     */
    public static String stripFragment(String url) {
        int n = url.lastIndexOf('#');
        if(n != -1) {
            url = url.substring(0, n);
        }
        return url;
    }

    /**
     * Find in a url # part, excluding the # sign
     * @param url
     * @return
     */
    public static String getFragment(String url) {
        int n = url.lastIndexOf('#');
        // Stays null when there is no '#'; a trailing '#' yields an empty string instead.
        String fragment = null;
        if(n != -1) {
            fragment = url.substring(n+1);
        }
        return fragment;
    }


    /**
     * Returns the lowercased text after the last dot, or null when there is no dot; "Clip.MP4"
     * gives "mp4".
     */
    private static String getExtension(String filepath) {
        int n = filepath.lastIndexOf('.');
        String ext = null;
        if(n != -1) {
            ext = filepath.substring(n+1).toLowerCase();
        }
        return ext;
    }

    public static boolean isVideoFile(String filepath) {
        String ext = getExtension(filepath);
        return ext != null && isVideoExtension(ext);
    }

    public static boolean isAudioFile(String filepath) {
        String ext = getExtension(filepath);
        return ext != null && isAudioExtension(ext);
    }

    /**
     * Case-sensitive lookup: unlike isVideoFile, callers passing an extension directly must
     * lowercase it and omit the dot.
     */
    public static boolean isVideoExtension(String ext) {
        return VIDEO_EXTENSIONS.contains(ext);
    }

    public static boolean isAudioExtension(String ext) {
        return AUDIO_EXTENSIONS.contains(ext);
    }

    /**
     * Form-encodes the value as UTF-8, so "a b&c" becomes "a+b%26c"; Java requires UTF-8 support,
     * so the catch is not expected to run.
     */
    public static String urlEncode(String val) {
        try {
            return URLEncoder.encode(val, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new AppException(e);
        }
    }

    public static void writeBytes(File file, byte[] bytes) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
        }
        catch (Exception e) {
            // Only a writable file's failure is rethrown; for a file that cannot be written, the
            // error goes to reportFileFailure and the method returns normally.
            if(file.canWrite()) {
                throw new AppException(e);
            }
            else {
                reportFileFailure(file, e);
            }
        }
        finally {
            // out is still null when the stream could not be opened, so there is nothing to close.
            if(out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    throw new AppException(e);
                }
            }
        }
    }

    public static byte[] readBytes(File file) {
        FileInputStream internalIn = null;
        try {
            // A missing file becomes AppException; otherwise readAll loads the whole file and
            // closes the stream.
            internalIn = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new AppException(e);
        }
        return readAll(internalIn);
    }

    public static byte[] readAll(InputStream in) {
        return readAllChunked(in, 50);
    }

    /**
     * Reads to end of stream in memory; chunkKb sets only the buffer size, so 50 gives a
     * 51200-byte buffer, not a cap on the total.
     */
    public static byte[] readAllChunked(InputStream in, int chunkKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[chunkKb*1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer,0,n);
            }
        }
        catch (IOException e) {
            throw new AppException(e);
        }
        finally {
            // The stream is closed on every path, so callers must not reuse it after this returns.
            try {
                in.close();
            }
            catch (IOException e) {
                throw new AppException(e);
            }
        }
        return out.toByteArray();
    }

    public static String readText(InputStream in) {
        byte[] bytes = readAll(in);
        try {
            // Decodes the whole stream as UTF-8 whatever charset the source used.
            return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new AppException(e);
        }
    }

    /**
     * Empties a directory first because File.delete fails on a non-empty directory; returns false
     * at the first child that cannot be deleted, leaving the remaining children in place.
     */
    public static boolean deleteRecursively(File file) {
        if(!clearDirectory(file)) {
            return false;
        }
        return file.delete();
    }

    public static boolean clearDirectory(File file) {
        // Plain files and missing paths skip this branch and count as success, so
        // deleteRecursively on a file just deletes it.
        if(file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                if(! deleteRecursively(new File(file, children[i]))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String getBaseUrl(String url) {
        StringBuilder base = new StringBuilder();
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        for(int i=0; i<segments.size()-1; i++) {
            base.append(segments.get(i));
            base.append('/');
        }
        return base.toString();
    }

    /**
     * Sums file lengths recursively; a directory adds nothing itself, only the files beneath it.
     */
    public static long sizeOf(File file) {
        if(file.isDirectory()) {
            long size = 0;
            File[] children = file.listFiles();
            for(int i=0; i<children.length; i++) {
                size += sizeOf(children[i]);
            }
            return size;
        }
        else {
            return file.length();
        }
    }

    /**
     * Results come back in element 0 of humanError and technicalError, so both arrays need at
     * least one slot; technicalError[0] ends up null unless e is an HttpException.
     */
    public static void describeError(final Context ctx, Exception e, final String[] technicalError, final String[] humanError) {
        Resources resources = ctx.getResources();
        String humanErrorTxt;
        String technicalErrorTxt = null;

        // ConnectionException is tested first, so it always gets the no-network message.
        if(e instanceof ConnectionException) {
            humanErrorTxt = resources.getString(AppResources.StringIds.error_no_network);
        }
        else if(e instanceof HttpException) {
            int statusCode = ((HttpException) e).getStatusCode();
            humanErrorTxt = resources.getString(AppResources.StringIds.error_unspecified);
            // ServerErrorException is tested inside the HttpException branch, and its detail
            // string picks a specific message for three known server codes.
            if(e instanceof ServerErrorException) {
                String serverError = ((ServerErrorException) e).getDetail();
                if("BookFiled".equals(serverError)) {
                    humanErrorTxt = resources.getString(AppResources.StringIds.error_book_is_filed);
                }
                else if("MaximumSubscriptionBooksCountReached".equals(serverError)) {
                    humanErrorTxt = resources.getString(AppResources.StringIds.error_book_unfile_max_subscriptions_reached);
                }
                else if("DictionaryNotActivated".equals(serverError)) {
                    humanErrorTxt = resources.getString(AppResources.StringIds.error_dictionary_not_activated);
                }
                else {
                    // Unknown server codes keep the generic text, and debuggable builds append
                    // status and detail, e.g. status 500 with detail X adds "\n\nws:500,X".
                    if(ShopConfig.getInstance(ctx).isDebuggable()) {
                        humanErrorTxt += "\n\nws:" + statusCode + "," + serverError;
                    }
                }
                technicalErrorTxt = "HTTP/S error: " + statusCode + "\n" + serverError + "\n" + e.getMessage();
            }
            else {
                // A plain HttpException with status 400 maps to the error_http_600 text; other
                // statuses keep the generic message, with "c:" and the status appended in
                // debuggable builds.
                if(((HttpException) e).getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    humanErrorTxt = resources.getString(AppResources.StringIds.error_http_600);
                }
                else {
                    if(ShopConfig.getInstance(ctx).isDebuggable()) {
                        humanErrorTxt += "\n\nc:" + statusCode;
                    }
                }
                technicalErrorTxt = "HTTP/S error: " + statusCode + "\n" + e.getMessage();
            }
        }
        else {
            humanErrorTxt = resources.getString(AppResources.StringIds.error_unspecified);
        }
        humanError[0] = humanErrorTxt;
        technicalError[0] = technicalErrorTxt;
    }

    public static void logThrowable(Throwable e, Context ctx) {
        logThrowableWithMessage(e, null, ctx);
    }

    /**
     * Logs a throwable to a file.
     */
    @SuppressLint("WorldReadableFiles")
    public static synchronized void logThrowableWithMessage(Throwable e, String msg, Context ctx) {
        // The method is static synchronized, so concurrent callers append whole entries to the
        // shared file one at a time.
        if(msg != null) {
            Log.e("IOUtil", msg);
        }
        e.printStackTrace(System.err);
        try {

            // Renders the stack trace into a string for the file entry, separately from the copy
            // printed to System.err above.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sw.close();

            long now = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            // Entry header: date and time from java.sql Date and Time toString (yyyy-mm-dd and
            // hh:mm:ss), the default zone's display name and the raw epoch milliseconds.
            sb.append("Timestamp: " + new Date(now).toString() + " " + new Time(now).toString() + " " +
                    TimeZone.getDefault().getDisplayName() + " " + now + "\n\n");
            if(msg != null && ! msg.isEmpty()) {
                sb.append(msg + "\n\n");
            }
            sb.append(sw.toString() + "\n\n");

            // truncate file if over 10kb
            try {
                // A missing log file is not an error here; the FileNotFoundException is ignored
                // and the append below creates the file.
                FileInputStream internalIn = ctx.openFileInput("exception_stacktrace.txt");
                // Reads at most 12 KB in one read call; if that call returned more than 10 KB, the
                // file is reopened without append, which empties it before the new entry is
                // written.
                byte[] b = new byte[12*1024];
                int n = internalIn.read(b);
                internalIn.close();
                if(n > 10*1024) {
                    //truncate
                    ctx.openFileOutput("exception_stacktrace.txt", Context.MODE_PRIVATE).close();
                }
            }
            catch (FileNotFoundException fnfe) {
            }

            // MODE_APPEND keeps earlier entries, and MODE_PRIVATE limits the file to this app.
            FileOutputStream fos = ctx.openFileOutput("exception_stacktrace.txt", ctx.MODE_PRIVATE | ctx.MODE_APPEND);
            try {
                // getBytes encodes with the platform default charset.
                fos.write(sb.toString().getBytes());
            }
            finally {
                fos.close();
            }

        }
        catch (Exception x) {
            // A failure while writing the log is only reported to logcat and stderr, so it does
            // not reach the caller.
            Log.e("IOUtil", "Unexpected exception saving Throwable");
            x.printStackTrace(System.err);
        }
    }

    /**
     * Builds a crash report from the file's state at failure time: path, existence, type when it
     * exists, and readability and writability as strings; writeBytes uses it when the target
     * cannot be written.
     */
    private static void reportFileFailure(File file, Exception e) {
        HashMap<String,Object> attributes = new HashMap<String,Object>();
        attributes.put("readerCrash", true);
        attributes.put("filePath", file.getAbsolutePath());
        attributes.put("fileExists", file.exists());
        if(file.exists()) {
            attributes.put("fileType", file.isDirectory() ? "directory" : "file");
        }
        attributes.put("fileIsReadable", String.valueOf(file.canRead()));
        attributes.put("fileIsWritable", String.valueOf(file.canWrite()));
        ErrorReporter.report(attributes, e);
    }

    // blocking until len bytes are read
    public static void readFully(InputStream in, byte[] b, int offset, int len) throws IOException {
        int bytesRead = 0;
        int toRead = len;
        while(toRead > 0) {
            // read may return fewer bytes than requested, so the loop advances offset by n and
            // asks for the remainder: len 10 read as 4 then 6 ends with toRead at 0.
            int n = in.read(b, offset, toRead);
            // End of stream before len bytes throws AppException, while an IOException from read
            // propagates to the caller.
            if(n == -1) {
                throw new AppException("INTERNAL ERROR");
            }
            offset += n;
            toRead -= n;
            bytesRead += n;
        }
        // After the loop, toRead is 0 and bytesRead equals len for any len of 0 or more; a
        // negative len skips the loop and fails this check.
        if(bytesRead != len) {
            throw new AppException("INTERNAL ERROR");
        }
        if(toRead < 0) {
            throw new AppException("INTERNAL ERROR");
        }
    }
    
    /**
     * Returns the SHA-1 of the key's bytes, encoded with the platform default charset, as
     * uppercase hex.
     */
    public static String sha1Hex(String key) {
    	MessageDigest mDigest = null;
		try {
			mDigest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        mDigest.reset();
        byte[] sha1hash = mDigest.digest( key.getBytes() );
        // The width is twice the digest length, 40 for SHA-1, and the zero flag pads on the left
        // so leading zero bytes still show; signum 1 keeps the BigInteger positive.
        return String.format( "%0" + sha1hash.length*2 + "X", new BigInteger(1,sha1hash));
    }
    
    
}
