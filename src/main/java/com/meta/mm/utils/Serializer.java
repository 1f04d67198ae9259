package com.meta.mm.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import static com.meta.mm.utils.LogUtils.LOGE;
import static com.meta.mm.utils.LogUtils.LOGW;

/**
 * Functions that make serialization easier.
 *
 */
public final class Serializer {
    private static final String TAG = LogUtils.makeLogTag(Serializer.class);

    /**
     * Close the given stream. This method will never throw an exception.
     *
     * @param stream Stream that needs to be closed.
     */
    private static void close(final Closeable stream) {
        // A null stream is logged and skipped rather than throwing, so callers can pass a stream
        // that failed to open.
        if (stream == null) {
            LOGW(TAG, "Attempt to close null stream");
        } else {
            try {
                stream.close();
            } catch (IOException e) {
                LOGE(TAG, "Failed to close stream: " + e);
            }
        }
    }

    /**
     * Serialize the given object into byte array.
     *
     * @param object Object that should be serialized.
     * @return byte[] Serialized object, or null if object is null or could not be
     * serialized.
     */
    public static byte[] serialize(final Object object) {
        // Null input and failed serialization both return null, so callers cannot tell them apart.
        byte[] data = null;
        if (object == null) {
            return null;
        }
        ObjectOutputStream out = null;
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            out = new ObjectOutputStream(bout);
            out.writeObject(object);
            data = bout.toByteArray();
        } catch (IOException e) {
            LOGE(TAG, "Failed to serialize object: " + e);
        } finally {
            // The object stream is closed before the byte stream it wraps.
            close(out);
            close(bout);
        }
        return data;
    }

    /**
     * Deserialize byte array into object.
     *
     * @param data Data to deserialize
     * @return Serializable object, or null if byte array is null or could not be
     * deserialized.
     */
    public static Serializable deserialize(final byte[] data) {
        Serializable object = null;
        if (data == null) {
            return null;
        }
        ObjectInputStream oin = null;
        final ByteArrayInputStream bin = new ByteArrayInputStream(data);
        // Any failure, including an unknown class or data that is not Serializable, is logged and
        // turns into a null result.
        try {
            oin = new ObjectInputStream(bin);
            object = (Serializable) oin.readObject();
        } catch (Exception e) {
            LOGE(TAG, "Failed to deserialize object: " + e);
        } finally {
            close(oin);
            close(bin);
        }
        return object;
    }
}
