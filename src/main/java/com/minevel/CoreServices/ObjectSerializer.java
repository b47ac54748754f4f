package com.minevel.CoreServices;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns Serializable values into Strings and back, so they can be kept in SharedPreferences.
 * The text is the Java serialization stream in Base64 (no line breaks). This is the format of
 * every value ACoreServices stores in the prefs file "GlobalSettings", which AlarmReceiver and
 * AlarmSetter also read directly.
 */
public class ObjectSerializer {

    /**
     * The text form of the object; "" for null.
     */
    public static String serialize(Serializable obj) throws IOException {
        if (obj == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(obj);
        } finally {
            out.close();
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The object written by serialize; null for null or "". Text that is not in this format
     * throws IOException.
     */
    public static Object deserialize(String str) throws IOException {
        if (str == null || str.length() == 0) {
            return null;
        }
        byte[] data;
        try {
            data = Base64.decode(str, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a serialized value: " + e.getMessage());
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown class in serialized value: " + e.getMessage());
        } finally {
            in.close();
        }
    }
}
