/*
 * Stand-in for ExoPlayer 2's DefaultBandwidthMeter (ExoPlayer is not served here): estimates the
 * bandwidth from the transfers it is told of. The stand-in transfers nothing, so it never has an
 * estimate.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {

    public DefaultBandwidthMeter() {
    }

    @Override
    public long getBitrateEstimate() {
        return NO_ESTIMATE;
    }
}
