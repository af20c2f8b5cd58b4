/*
 * Stand-in for ExoPlayer 2's Format (ExoPlayer is not served here): what is known of one track.
 */
package com.google.android.exoplayer2;

import android.text.TextUtils;

import java.util.Arrays;

public final class Format {

    /**
     * A value that is not known.
     */
    public static final int NO_VALUE = -1;

    public final String id;
    public final String containerMimeType;
    public final String sampleMimeType;
    public final String codecs;
    /**
     * Bits per second, or NO_VALUE.
     */
    public final int bitrate;
    public final int selectionFlags;
    public final String language;

    private Format(String id, String containerMimeType, String sampleMimeType, String codecs,
            int bitrate, int selectionFlags, String language) {
        this.id = id;
        this.containerMimeType = containerMimeType;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.selectionFlags = selectionFlags;
        this.language = language;
    }

    public static Format createContainerFormat(String id, String containerMimeType,
            String sampleMimeType, String codecs, int bitrate, int selectionFlags, String language) {
        return new Format(id, containerMimeType, sampleMimeType, codecs, bitrate, selectionFlags,
                language);
    }

    /**
     * Only these seven fields take part, so two formats that differ only in size, frame rate or
     * other values the library's Format holds still count as equal here.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Format other = (Format) obj;
        return bitrate == other.bitrate && selectionFlags == other.selectionFlags
                && TextUtils.equals(id, other.id)
                && TextUtils.equals(containerMimeType, other.containerMimeType)
                && TextUtils.equals(sampleMimeType, other.sampleMimeType)
                && TextUtils.equals(codecs, other.codecs)
                && TextUtils.equals(language, other.language);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {id, containerMimeType, sampleMimeType, codecs, bitrate,
                selectionFlags, language});
    }
}
