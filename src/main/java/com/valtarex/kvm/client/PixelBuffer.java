/*
 * Stores the screen as an int array of ARGB pixels in row-major order and writes into it at
 * FrameBuffer's shared position. putPixel, copyPixels, fillPixels and writePixels write at
 * position, mark the run through markDirty and advance position; with autoWrap on, resetIfFull
 * then closes the frame and rewinds. copyRect and copyRegion move rectangles within the array, and
 * the two sum methods fold the pixels into a 16-bit total.
 */
package com.valtarex.kvm.client;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.util.Arrays;

public class PixelBuffer extends FrameBuffer {
    protected int[] pixels;
    protected int[] colorTable = new int[1024];
    private static final String message;

    /**
     * 820 × 620 is within setSize's 1600 limit, so the array holds 508400 pixels and FrameBuffer
     * takes the size.
     */
    public PixelBuffer() {
        setSize(820, 620);
        clear();
    }

    /**
     * Allocates width × height pixels before FrameBuffer checks the size, and fills them with
     * ~0xffffff & black's RGB, that is 0xFF000000, opaque black.
     */
    @Override
    public void setSize(int width, int height) {
        int updating = AbstractSession.updating;
        pixels = new int[width * height];
        int mask = ~0xffffff & Color.black.getRGB();
        int i = 0;

        while(i < pixels.length) {
            pixels[i] = mask;
            ++i;
            if (updating != 0) {
                break;
            }
        }

        super.setSize(width, height);
    }

    /**
     * Paints every pixel opaque black and marks the whole screen dirty without reporting it; reset
     * does the reporting.
     */
    public void clear() {
        int updating = AbstractSession.updating;
        int mask = ~0xffffff & Color.black.getRGB();
        int i = 0;

        while(i < pixels.length) {
            pixels[i] = mask;
            ++i;
            if (updating != 0) {
                break;
            }
        }

        refreshRegion(true);
    }

    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    /**
     * Writes one pixel at position and advances it. An out-of-range position is not written but
     * still advances and gets marked. markDirty runs after the increment, so its minus one points
     * back at the pixel just written.
     */
    public void putPixel(int p) {
        if (position == -1) {
            if (autoWrap) {
                notifyRefreshed();
                position = 0;
                if (AbstractSession.updating != 0) {
                    position = 0;
                }
            } else {
                position = 0;
            }
        }

        if (position >= 0 && position < pixels.length) {
            pixels[position] = p;
        }

        ++position;
        if (autoWrap) {
            resetIfFull();
        }

        markDirty(1);
    }

    /**
     * Copies count pixels from offset to position, cutting count so neither run passes the array
     * end. The copy moves forward one pixel at a time, so with offset = position - 1 all count
     * pixels become copies of pixels[position - 1].
     */
    public void copyPixels(int offset, int count) {
        int updating = AbstractSession.updating;
        if (position < 0 || offset < 0 || position > pixels.length) {
            return;
        }

        if (offset + count >= pixels.length) {
            count = pixels.length - offset;
        }

        if (position + count >= pixels.length) {
            count = pixels.length - position;
        }

        if (count < 0) {
            return;
        }

        int i = 0;

        while(i < count) {
            pixels[position + i] = pixels[offset + i];
            ++i;
            if (updating != 0) {
                break;
            }
        }

        markDirty(count);
        position += count;
        if (autoWrap) {
            resetIfFull();
        }

    }

    /**
     * Fills count pixels at position with one color, cutting count at the array end. For example,
     * position 508390 and count 20 on the default buffer give 10, and a count of zero or less
     * changes nothing.
     */
    public void fillPixels(int color, int count) {
        if (position >= pixels.length) {
            return;
        }

        if (position + count >= pixels.length) {
            count = pixels.length - position;
        }

        if (count > 0 && position >= 0 && count <= pixels.length) {
            Arrays.fill(pixels, position, position + count, color);
            markDirty(count);
            position += count;
            if (autoWrap) {
                resetIfFull();
            }

        }
    }

    public int getPixel(int offset) {
        return offset >= 0 && offset < pixels.length ? pixels[offset] : 0;
    }

    /**
     * Returns the backing array itself, so writes through it change the screen without marking
     * anything dirty.
     */
    public Object getPixels() {
        return pixels;
    }

    /**
     * Copies the whole array only when it fits between position and the end. Otherwise nothing is
     * written, marked or advanced, though a position of -1 still becomes 0.
     */
    public void writePixels(int[] newPixels) {
        if (position == -1) {
            if (autoWrap) {
                notifyRefreshed();
                position = 0;
                if (AbstractSession.updating != 0) {
                    position = 0;
                }
            } else {
                position = 0;
            }
        }

        if (position < pixels.length && position + newPixels.length <= pixels.length) {
            if (position >= 0) {
                int length = position + newPixels.length >= pixels.length ? pixels.length - position : newPixels.length;

                try {
                    System.arraycopy(newPixels, 0, pixels, position, length);
                } catch (RuntimeException ignored) {
                }
            }

        markDirty(newPixels.length);
        position += newPixels.length;

        if (autoWrap) {
            resetIfFull();
        }
        }
    }

    // copies the width x height pixels at (x, y) offsetX, offsetY pixels away; returns the pixels copied
    public synchronized int copyRect(int x, int y, int width, int height, int offsetX, int offsetY) {
        int copied = 0;
        if (width <= 0 || height <= 0) {
            return copied;
        }
        // Source rows are staged in a separate array first, so overlapping source and destination
        // areas copy as they were. A source row outside the screen stays zero and is written as 0
        // if its destination fits. Only rows written count toward the result, and the destination
        // is added to dirtyRect unclipped and without reporting.
        int[] rows = new int[width * height];
        for (int row = 0; row < height; ++row) {
            if (y + row >= 0 && y + row < this.height && x >= 0 && x + width <= this.width) {
                System.arraycopy(pixels, (y + row) * this.width + x, rows, row * width, width);
            }
        }
        for (int row = 0; row < height; ++row) {
            int toY = y + offsetY + row;
            int toX = x + offsetX;
            if (toY >= 0 && toY < this.height && toX >= 0 && toX + width <= this.width) {
                System.arraycopy(rows, row * width, pixels, toY * this.width + toX, width);
                copied += width;
            }
        }
        dirtyRect.union(x + offsetX, y + offsetY, x + offsetX + width, y + offsetY + height);
        return copied;
    }

    // moves the picture so that (x, y) lands on (toX, toY)
    public int copyRegion(int x, int y, int toX, int toY) {
        if (x == toX && y == toY) {
            return 0;
        }
        // On an 800 × 600 buffer, copyRegion(0, 10, 0, 0) calls copyRect(0, 10, 800, 590, 0, -10),
        // moving rows 10 to 599 up to rows 0 to 589.
        return copyRect(Math.max(0, x - toX), Math.max(0, y - toY), width - Math.abs(toX - x), height - Math.abs(toY - y),
                toX - x, toY - y);
    }

    /**
     * For each nonzero pixel's low 24 bits, adds the OR of its three shifted channels and keeps
     * the sum to 16 bits. With masks 0xFF0000, 0xFF00, 0xFF and shifts 16, 8, 0, the pixel
     * 0x102030 adds 0x10 | 0x20 | 0x30 = 0x30.
     */
    public int sumChannels(int redMask, int greenMask, int blueMask, int redShift, int greenShift, int blueShift) {
        int updating = AbstractSession.updating;
        int sum = 0;
        int i = 0;

        while(i < pixelCount) {
            int pixel = pixels[i] & 16777215;
            if (pixel != 0) {
                int red = (pixel & redMask) >> redShift;
                int green = (pixel & greenMask) >> greenShift;
                int blue = (pixel & blueMask) >> blueShift;
                int saturation = red | green | blue;
                sum += saturation;
                sum &= 65535;
            }

            ++i;
            if (updating != 0) {
                break;
            }
        }

        return sum;
    }

    /**
     * Looks up each pixel's low 24 bits in the table passed in, not in the colorTable field, and
     * sums to 16 bits; values beyond the table are printed instead.
     */
    public int sumLookup(short[] colorTable) {
        int updating = AbstractSession.updating;
        int sum = 0;
        int i = 0;

        while(i < pixelCount) {
            int pixel = pixels[i] & 16777215;
            if (pixel < colorTable.length) {
                sum += colorTable[pixel & 16777215];
                sum &= 65535;
            }

            if (pixel >= colorTable.length || updating != 0) {
                System.out.println(message + pixel);
            }

            ++i;
            if (updating != 0) {
                break;
            }
        }

        return sum;
    }

    static {
        // XOR-decodes an obfuscated string literal
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 54;
                    break;
            }

            chars[index] = (char) (chars[index] ^ key);
            ++index;
        }

        message = new String(chars).intern();
    }
}
