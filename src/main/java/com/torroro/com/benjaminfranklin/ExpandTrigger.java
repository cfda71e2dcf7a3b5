package com.torroro.com.benjaminfranklin;

/**
 * When a playlist is expanded from its feeds: MANUAL means on request (first start, refresh).
 */
public enum ExpandTrigger {
    MANUAL
}
