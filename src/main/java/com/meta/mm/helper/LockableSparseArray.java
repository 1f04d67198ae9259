package com.meta.mm.helper;

import android.annotation.SuppressLint;
import android.util.SparseArray;

/**
 * Our implementation of {@link SparseArray} which can be locked, i.e. every
 * change of its state is prohibited if this class is locked. See {@link #lock()} method.
 * Changing state of SparseArray of locked this class will throw {@link IllegalStateException}
 *
 * @param <E> extends {@link Object}
 */
public class LockableSparseArray<E> extends SparseArray<E> {
    /**
     * Starts false so the array can be filled. Once lock() sets it, it is never cleared, so the
     * lock is one-way.
     */
    private boolean mLocked;

    /**
     * Adds mapping from the specified key to the specified value,
     * <b>replacing</b> the previous mapping from the specified key if there
     * was one.
     *
     * @param key   key to put.
     * @param value value to put.
     */
    @Override
    public void append(int key, E value) {
        // Checked before delegating, so a locked array is left unchanged when the exception is
        // thrown.
        if (mLocked) {
            throw new IllegalStateException("SparseArray is locked");
        }
        super.append(key, value);
    }

    /**
     * Removes the mapping at the specified index.
     *
     * @param index int, position in array.
     */
    @SuppressLint("NewApi")
    @Override
    public void removeAt(int index) {
        if (mLocked) {
            throw new IllegalStateException("SparseArray is locked");
        }
        super.removeAt(index);
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     *
     * @param key key to remove.
     */
    @Override
    public void delete(int key) {
        if (mLocked) {
            throw new IllegalStateException("SparseArray is locked");
        }
        super.delete(key);
    }

    /**
     * Removes all key-value mappings from this SparseArray.
     */
    @Override
    public void clear() {
        if (mLocked) {
            throw new IllegalStateException("SparseArray is locked");
        }
        super.clear();
    }

    /**
     * Locks object changing state prohibiting any changes.
     */
    public void lock() {
        // There is no unlock. Lock only after every mapping has been appended.
        mLocked = true;
    }
}
