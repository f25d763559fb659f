/*
 * Refresh callback whose payload carries open counts for messages, objections and tours. The
 * counts are fixed at construction and exposed only through getters. The interface adds the
 * boolean query needsOpenCounts.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh;

public interface MessageJobRefreshActivity extends
        JobRefreshActivity<MessageJobRefreshActivity.MessageRefreshObject> {

    boolean needsOpenCounts();

    class MessageRefreshObject {

        private int openMessageCount, openObjectionCount, openTourCount;

        public MessageRefreshObject(int openMessageCount, int openObjectionCount, int openTourCount) {
            this.openMessageCount = openMessageCount;
            this.openObjectionCount = openObjectionCount;
            this.openTourCount = openTourCount;
        }

        public int getOpenMessageCount() {
            return openMessageCount;
        }

        public int getOpenObjectionCount() {
            return openObjectionCount;
        }

        public int getOpenTourCount() {
            return openTourCount;
        }

    }
}
