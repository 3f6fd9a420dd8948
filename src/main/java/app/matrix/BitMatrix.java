/*
 * Holds a grid of bytes, width cells across and height rows down, stored row by row so every
 * access indexes bits[y][x]. It renders the grid as text with two characters per cell and one line
 * per row.
 */
package app.matrix;

import java.lang.reflect.Array;

public final class BitMatrix {
    public final byte[][] bits;
    public final int width;
    public final int height;

    public BitMatrix(int width, int height) {
        // The dimensions are passed as {height, width}, so this creates height zero-filled rows of
        // width bytes each, and a new matrix reads as all 0.
        this.bits = (byte[][]) Array.newInstance(byte.class, new int[]{height, width});
        this.width = width;
        this.height = height;
    }

    public byte get(int x, int y) {
        return this.bits[y][x];
    }

    public void set(int x, int y, int value) {
        this.bits[y][x] = (byte) value;
    }

    public void setBit(int x, int y, boolean value) {
        this.bits[y][x] = (byte) (value ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder((this.width << 1) * this.height + 2);
        for (int y = 0; y < this.height; y++) {
            byte[] row = this.bits[y];
            for (int x = 0; x < this.width; x++) {
                byte b = row[x];
                // A cell of 0 prints " 0" and 1 prints " 1"; any other value prints two spaces.
                // For example, a 2x1 row holding {1, 5} renders as " 1  " followed by a newline.
                if (b == 0) {
                    sb.append(" 0");
                } else if (b != 1) {
                    sb.append("  ");
                } else {
                    sb.append(" 1");
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
