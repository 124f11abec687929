/*
 * Counts packets and bytes passed to add and turns them into rates on each update: bytesSeconds is
 * the bytes added since the previous update, and every 60th update bytesMinute becomes the average
 * per update over that window.
 */
package de.zenvano.network.client.core;

public class ChannelStatistics {

    private volatile long bytes = 0;
    private volatile long packets = 0;

    private volatile long bytesSeconds = 0;
    private volatile long bytesMinute = 0;

    private volatile long bytesLastSeconds = 0;
    private volatile long bytesLastMinute = 0;

    private volatile long counter = 0;

    public ChannelStatistics() {

    }

    public void add(long bytes) {
        this.packets++;
        this.bytes += bytes;
    }

    public void update() {
        this.counter++;

        // Example: bytes rising from 0 to 120000 over 60 updates gives bytesMinute 2000.
        if (this.counter >= 60) {
            this.counter = 0;

            // rate is computed against the previous snapshot before it is replaced
            this.bytesMinute = (this.bytes - this.bytesLastMinute) / 60;
            this.bytesLastMinute = this.bytes;
        }

        this.bytesSeconds = this.bytes - this.bytesLastSeconds;
        this.bytesLastSeconds = this.bytes;
    }

}
