package com.belnono.tunnel.utils;

/** The data transfer counters of the connection and when it was started. */
public class StatisticsGraphData {
    /**
     * One process-wide instance, made when the class loads.
     */
    private static final StatisticsGraphData sInstance = new StatisticsGraphData();
    private final DataTransferStats mStats = new DataTransferStats();

    public static StatisticsGraphData getStatisticData() {
        return sInstance;
    }

    public DataTransferStats getDataTransferStats() {
        return this.mStats;
    }

    public static class DataTransferStats {
        private long mConnectedSince, mBytesReceived, mBytesSent;

        /**
         * Zeroes the totals, so they count only the current connection.
         */
        public void startConnected() {
            this.mConnectedSince = System.currentTimeMillis();
            this.mBytesReceived = this.mBytesSent = 0;
        }

        public void stop() {
            // Clears only the start time, so the totals stay readable after the connection ends.
            this.mConnectedSince = 0;
        }

        public void addBytesReceived(long bytes) {
            this.mBytesReceived += bytes;
        }

        public void addBytesSent(long bytes) {
            this.mBytesSent += bytes;
        }
    }
}
