/*
 * Lets a message move through several partial reads or writes. The cursor records the progress,
 * and the array can be reused, grown or handed to another Buffer without copying.
 */
package com.veltania.OCI;

//
// A byte array with a length and a position. Transports fill or drain
// a buffer from its position up to its length.
//
public final class Buffer {
    /**
     * Can be longer than len_; only the first len_ bytes count.
     */
    private byte[] data_;
    private int len_;
    private int pos_;

    public Buffer() {
        data_ = new byte[0];
    }

    public Buffer(int len) {
        data_ = new byte[len];
        len_ = len;
    }

    /**
     * Wraps the given array without copying it, with the cursor at 0.
     */
    public Buffer(byte[] data, int len) {
        data_ = data;
        len_ = len;
    }

    /**
     * Returns the live array, not a copy, so writes through it change this buffer.
     */
    public byte[] data() {
        return data_;
    }

    public void data(byte[] data, int len) {
        data_ = data;
        len_ = len;
        pos_ = 0;
    }

    public int length() {
        return len_;
    }

    public int pos() {
        return pos_;
    }

    public void pos(int pos) {
        pos_ = pos;
    }

    /**
     * For example, a length of 10 and a position of 4 leave 6 bytes.
     */
    public int rest_length() {
        return len_ - pos_;
    }

    public void advance(int n) {
        pos_ += n;
    }

    public boolean is_full() {
        return pos_ == len_;
    }

    /**
     * Reuses a large enough array without clearing it: a 100-byte array with alloc(40) keeps its
     * old bytes, with length 40 and position 0.
     */
    public void alloc(int len) {
        if (len > data_.length) {
            data_ = new byte[len];
        }
        len_ = len;
        pos_ = 0;
    }

    /**
     * Grows the array while keeping the bytes and the cursor; going from 100 to 200 copies the
     * first 100 bytes.
     */
    public void realloc(int len) {
        if (len > data_.length) {
            data_ = java.util.Arrays.copyOf(data_, len);
        }
        len_ = len;
    }

    /**
     * Takes over the other buffer's array and state and leaves that buffer empty, so only one
     * buffer owns the array.
     */
    public void consume(Buffer other) {
        data_ = other.data_;
        len_ = other.len_;
        pos_ = other.pos_;
        other.data_ = new byte[0];
        other.len_ = 0;
        other.pos_ = 0;
    }
}
