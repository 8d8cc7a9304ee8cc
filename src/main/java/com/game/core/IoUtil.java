/*
 * Static helpers for binary data and small calculations. The read and write methods move exactly
 * as many values as the arrays already hold, and write no lengths, so reader and writer must agree
 * on the array shapes. The remaining methods search a byte array, test rectangle overlap, pack
 * big-endian bytes into an int, zero-pad numbers and take absolute values.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IoUtil {
    /**
     * Reads exactly data.length bytes; if the stream ends early, DataInputStream throws
     * EOFException.
     */
    public static void readBytes(DataInputStream stream, byte[] data) throws IOException {
        for (int i = 0; i < data.length; i++) {
            data[i] = stream.readByte();
        }
    }

    public static void readInts(DataInputStream stream, int[] data) throws IOException {
        for (int i = 0; i < data.length; i++) {
            data[i] = stream.readInt();
        }
    }

    /**
     * Every row must already be allocated, and its length sets how many values are read into it.
     */
    public static void readByteArrays(DataInputStream stream, byte[][] rows) throws IOException {
        for (int i = 0; i < rows.length; i++) {
            readBytes(stream, rows[i]);
        }
    }

    public static void readIntArrays(DataInputStream stream, int[][] rows) throws IOException {
        for (int i = 0; i < rows.length; i++) {
            readInts(stream, rows[i]);
        }
    }

    public static void writeBytes(DataOutputStream stream, byte[] data) throws IOException {
        for (int i = 0; i < data.length; i++) {
            stream.writeByte(data[i]);
        }
    }

    public static void writeInts(DataOutputStream stream, int[] data) throws IOException {
        for (int i = 0; i < data.length; i++) {
            stream.writeInt(data[i]);
        }
    }

    /**
     * Rows are written back to back with no count or length prefix.
     */
    public static void writeIntArrays(DataOutputStream stream, int[][] rows) throws IOException {
        for (int i = 0; i < rows.length; i++) {
            writeInts(stream, rows[i]);
        }
    }

    public static void writeByteArrays(DataOutputStream stream, byte[][] rows) throws IOException {
        for (int i = 0; i < rows.length; i++) {
            writeBytes(stream, rows[i]);
        }
    }

    public static void fillArray(int[] values, int value) {
        for (int idx = 0; idx < values.length; idx++) {
            values[idx] = value;
        }
    }

    /**
     * A null array counts as not containing the byte.
     */
    public static boolean containsByte(byte target, byte[] values) {
        if (values == null) {
            return false;
        }

        for (int i = 0; i < values.length; i++) {
            if (target == values[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rectangles are {left, top, right, bottom}, and the comparisons are strict, so {0,0,10,10}
     * and {10,0,20,10}, which only touch, do not intersect.
     */
    public static boolean rectsIntersect(int[] r1, int[] r2) {
        return r1[0] < r2[2] && r1[2] > r2[0] && r1[1] < r2[3] && r1[3] > r2[1];
    }

    public static void collectGarbage() {
        Runtime.getRuntime().gc();
        Thread.yield();
    }

    /**
     * Big-endian: bytes 1, 2, 3, 4 give 0x01020304. The & 0xFF masks keep a negative byte from
     * sign-extending over the higher bytes.
     */
    public static int packBytes(byte b0, byte b1, byte b2, byte b3) {
        return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    public static int bytesToInt(byte[] data) {
        return packBytes(data[0], data[1], data[2], data[3]);
    }

    /**
     * Prepends zeros until the text reaches the width, so padNumber(7, 3) gives "007"; text
     * already that long is returned unchanged.
     */
    public static String padNumber(int value, int width) {
        String text;
        for (text = Integer.toString(value); text.length() < width; text = new StringBuffer().append("0").append(text).toString()) {
        }

        return text;
    }

    /**
     * Integer.MIN_VALUE comes back unchanged, because its negation overflows.
     */
    public static int abs(int value) {
        return value < 0 ? value * -1 : value;
    }
}
