/*
 * Declares two callback interfaces and one value type. Listener asks for a refresh, and Callback
 * receives a no-network signal, a CollectInfo result, a failure or a loading flag. CollectInfo is
 * an immutable triple of ints with value-based equality.
 */
package com.cymezo.photocollector.home;

public interface HomeContract {
    interface Listener {
        void refresh();
    }

    interface Callback {
        void showNoNetwork();

        void onInfo(CollectInfo info);

        void onFailed();

        void setLoading(boolean loading);
    }

    final class CollectInfo {
        private final int todayCollectedCount;
        private final int accCollectedCount;
        private final int todayRank;

        public CollectInfo(int todayCollectedCount, int accCollectedCount, int todayRank) {
            this.todayCollectedCount = todayCollectedCount;
            this.accCollectedCount = accCollectedCount;
            this.todayRank = todayRank;
        }

        public final int getTodayCollectedCount() {
            return todayCollectedCount;
        }

        public final int getAccCollectedCount() {
            return accCollectedCount;
        }

        public final int getTodayRank() {
            return todayRank;
        }

        @Override
        public boolean equals(Object o) {
            // Identical references skip the field checks. Otherwise the argument must be a
            // CollectInfo with all three ints equal, and null fails the instanceof test.
            if (this != o) {
                if (!(o instanceof CollectInfo)) {
                    return false;
                }
                CollectInfo other = (CollectInfo) o;
                if (todayCollectedCount != other.todayCollectedCount
                        || accCollectedCount != other.accCollectedCount
                        || todayRank != other.todayRank) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Mixes the same three fields that equals compares, so equal objects hash alike; for
            // counts 1 and 2 and rank 3 it gives (1*31+2)*31+3 = 1026.
            return (todayCollectedCount * 31 + accCollectedCount) * 31 + todayRank;
        }

        @Override
        public String toString() {
            return "Info(todayCollectedCount=" + todayCollectedCount + ", accCollectedCount=" + accCollectedCount + ", todayRank=" + todayRank + ")";
        }
    }
}
