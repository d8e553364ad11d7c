/*
 * Holds one notification's data, with a process-wide counter giving each instance a distinct id
 * that PushMgr uses as its alarm request code.
 */
package com.belberio.plugin;

class PushVo {
    public int id = 0;
    public int mid;
    public long timestamp;
    public String title;
    public String content;
    public int repeatInterval;
    public String sound;
    static int count = 0;

    PushVo(int mid, long timestamp, String title, String content, int repeatInterval, String sound) {
        this.mid = mid;
        this.timestamp = timestamp;
        this.title = title;
        this.content = content;
        this.repeatInterval = repeatInterval;
        this.sound = sound;
        // Ids start at 1 and rise with each construction, so equal mid and timestamp still get
        // different ids.
        id = ++count;
    }

    /**
     * Matches on mid and timestamp only, the key addPush and delPush use to find duplicates.
     */
    public boolean equal(int mid, long timestamp) {
        return this.mid == mid && this.timestamp == timestamp;
    }

    @Override
    public String toString() {
        return super.toString() + "|mid=" + mid + "|timestamp=" + timestamp + "|title=" + title + "|content=" + content + "|repeatInterval=" + repeatInterval + "|sound=" + sound;
    }
}
