/*
 * A public list of log items. add skips an item that equals one already present, and remove drops
 * the first equal one.
 */
package com.telrorix.shield.downloads.logging;

import java.util.ArrayList;
import java.util.List;

public class LogQueue {
    public List<LogQueueItem> items = new ArrayList<>();

    public void add(LogQueueItem item) {
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public void remove(LogQueueItem item) {
        items.remove(item);
    }
}
