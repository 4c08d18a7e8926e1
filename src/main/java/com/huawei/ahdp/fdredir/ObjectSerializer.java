/*
 * Converts Serializable objects to and from a text form. serialize writes an object with Java
 * serialization into a byte buffer, and encodeBytes turns each byte into two letters; deserialize
 * runs decodeBytes and then reads the object back with an ObjectInputStream. The two letter
 * mappings must stay the exact inverse of each other for a round trip to work.
 */
package com.huawei.ahdp.fdredir;

import com.huawei.ahdp.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {
    
    /**
     * Each pair of characters rebuilds one byte: the first gives the high nibble and the second
     * the low nibble, both as offsets from 'a'. For example, "pp" gives 15<<4 = 240, which casts
     * to -16, and adding 15 gives -1. A string of odd length makes charAt(i + 1) throw.
     */
    public static byte[] decodeBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            char c = str.charAt(i);
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            char c2 = str.charAt(i + 1);
            bytes[i / 2] += (c2 - 'a');
        }
        return bytes;
    }

    public static Object deserialize(String str) throws IOException, ClassNotFoundException {
        // Null and empty strings map to null, matching serialize's empty result for a null object.
        if (str == null || str.length() == 0)
            return null;

        ByteArrayInputStream byteArrayInputStream =
            new ByteArrayInputStream(decodeBytes(str));
        ObjectInputStream objectInputStream =
            new ObjectInputStream(byteArrayInputStream);
        Object o = objectInputStream.readObject();
        return o;
    }

    /**
     * Each byte becomes two letters in 'a'..'p', high nibble first. The & 0xF masks undo sign
     * extension, so byte -1 (0xFF) yields "pp" and 0x3F yields "dp".
     */
    public static String encodeBytes(byte[] bytes) {
        StringBuffer strBuf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            strBuf.append((char) (((bytes[i] >> 4) & 0xF) + 'a'));
            strBuf.append((char) (((bytes[i]) & 0xF) + 'a'));
        }
        return strBuf.toString();
    }

    public static String serialize(Serializable object) throws IOException {
        if (object == null) return "";
        ByteArrayOutputStream byteArrayOutputStream =
            new ByteArrayOutputStream();
        ObjectOutputStream objectOutput = null;
        try {
            objectOutput = new ObjectOutputStream(byteArrayOutputStream);
            objectOutput.writeObject(object);
        } catch (IOException e) {
            // A failed write is logged, not thrown, and whatever the buffer holds is still
            // encoded.
            Log.e("ObjectSerializer", "Exception: " + e.getMessage());
        } finally {
            try {
                if (objectOutput != null) {
                    objectOutput.close();
                }
            }
            catch (IOException e) {
                Log.e("ObjectSerializer", "Exception: " + e.getMessage());
            }
        }
        return encodeBytes(byteArrayOutputStream.toByteArray());
    }

}
