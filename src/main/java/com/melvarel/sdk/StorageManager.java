package com.melvarel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * Class used to persist and reload data from the preferences and files.
 * The methods to write in file or read from file ({@link StorageManager#writeFile(String, Object)},
 * {@link StorageManager#readFile(String)} and {@link StorageManager#readFileAsync(String, GlobalCallback)})
 * can store a Serializable Object.
 */
class StorageManager {
    /**
     * Holds the application context, so no Activity is kept alive by this object.
     */
    private Context context;

    static ObjectOutput createObjectOutput(FileOutputStream fos) throws IOException {
        return new ObjectOutputStream(fos);
    }

    static ObjectInput createObjectInput(FileInputStream fis) throws IOException {
        return new ObjectInputStream(fis);
    }

    FileWriter createFileWriter() {
        return new FileWriter();
    }
    FileReader createFileReader() {
        return new FileReader();
    }

    StorageManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * @return The default preferences for the SDK
     */
    SharedPreferences getPreferences() {
        return context.getSharedPreferences("MelvarelSDK", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Save a key-value preference as String.
     * @param key The preference key
     * @param value The String representation of the value
     */
    void putPreference(String key, String value) {
        SharedPreferences preferences = getPreferences();
        SMLog.d("SM_SDK", "Saving " + key + ": " + value);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply() writes to disk in the background; a getPreference right after already sees the
        // new value.
        editor.apply();
    }

    /**
     * @return The preference (as String) associated to the key in parameter
     */
    String getPreference(String key) {
        SharedPreferences preferences = getPreferences();
        // A missing key returns an empty string, never null, so an absent value and an empty one
        // cannot be told apart.
        return preferences.getString(key, "");
    }

    /**
     * Save an Object in a file. The file is in the application data.
     * @param fileName The file name
     * @param content The Object to save
     */
    void writeFile(String fileName, Object content) {
        // A new task is created per call, since an AsyncTask can execute only once. The write is
        // asynchronous and its errors are only logged.
        FileWriter fileWriter = createFileWriter();
        fileWriter.execute(context, fileName, content);
    }

    /**
     * Retrieve and return an Object (in async mode, to prevent blocking the process).
     * @param fileName The file name
     * @param callBack Called with the Object read
     */
    void readFileAsync(String fileName, GlobalCallback callBack) {
        FileReader fileReader = createFileReader();
        fileReader.execute(context, fileName, callBack);
    }

    /**
     * Retrieve and return an Object.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    Object readFile(String fileName) throws IOException, ClassNotFoundException {
        return readObjectFromFile(context, fileName);
    }

    /**
     * Default task to retrieve an Object based on the name of the file.
     * @param context App context
     * @param fileName File name
     * @return The Object saved (or null if no object)
     * @throws IOException
     * @throws ClassNotFoundException
     */
    static Object readObjectFromFile( Context context, String fileName) throws IOException, ClassNotFoundException {
        Object object = null;
        File file = context.getFileStreamPath(fileName);
        if (file != null && file.exists()) {
            FileInputStream fis = context.openFileInput(fileName);
            try {
                ObjectInput ois = createObjectInput(fis);
                object = ois.readObject();
                ois.close();
            } finally {
                fis.close();
            }
        }
        return object;
    }

    /**
     * Default save task to store an object into a file.
     */
    static class FileWriter extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return writeObjectToFile(params);
        }

        protected Void writeObjectToFile(Object... params) {
            Context ctx = (Context) params[0];
            String fileName = (String) params[1];
            Object content = params[2];
            try {
                // MODE_PRIVATE replaces any existing content of the file.
                FileOutputStream fos = ctx.openFileOutput(fileName, ctx.MODE_PRIVATE);
                try {
                    ObjectOutput oos = createObjectOutput(fos);
                    oos.writeObject(content);

                    oos.close();
                } catch (Exception e) {
                    ctx.deleteFile(fileName);
                    throw e;
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                SMLog.e("SM_SDK", "Error while writing to file '" + fileName + "'", e);
            }

            return null;
        }
    }


    /**
     * Default task used to retrieve Object from a file.
     */
    static class FileReader extends AsyncTask<Object, Void, Object> {

        /**
         * Kept in a field so onPostExecute, on the main thread, can reach the callback passed to
         * doInBackground.
         */
        GlobalCallback callBack = null;

        @Override
        protected Object doInBackground(Object... params) {
            Context ctx = (Context) params[0];
            String fileName = (String) params[1];
            callBack = (GlobalCallback) params[2];

            Object object = null;
            try {
                object = readObjectFromFile(ctx, fileName);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "Error while reading from file '" + fileName + "'", e);
            }

            return object;
        }

        @Override
        protected void onPostExecute(Object object) {
            // The callback receives null when the file is missing or reading failed.
            if(callBack != null) {
                callBack.onAfterProcess(object);
            }
        }

    }
}
