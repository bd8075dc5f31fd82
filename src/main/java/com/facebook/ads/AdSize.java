package com.facebook.ads;

import java.io.Serializable;

/**
 * Represents supported ad sizes which can be passed to AdView to indicate its desired size.
 */
public class AdSize implements Serializable {

    static {
        // Creates an instance at class load and keeps no reference to it.
        new AdSize(320, 50);
    }

    /**
     * Invalid ad size
     */
    public static final AdSize INVALID_SIZE = new AdSize(0, 0);

    /**
     * Full width x 50
     */
    public static final AdSize FULL_WIDTH_50 = new AdSize(-1, 50);

    /**
     * Full width x 90
     */
    public static final AdSize FULL_WIDTH_90 = new AdSize(-1, 90);

    /**
     * Full width x 250
     */
    public static final AdSize FULL_WIDTH_250 = new AdSize(-1, 250);

    private final int height;
    private final int width;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a subclass instance never equals an AdSize even with the same
        // dimensions.
        if (o == null || AdSize.class != o.getClass()) {
            return false;
        }

        AdSize adSize = (AdSize) o;

        return width == adSize.width && height == adSize.height;
    }

    @Override
    public int hashCode() {
        // Example: 320 x 50 hashes to 31 * 320 + 50 = 9970.
        int result = width;
        result = 31 * result + height;
        return result;
    }
}
