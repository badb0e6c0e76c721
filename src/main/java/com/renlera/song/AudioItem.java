/*
 * A plain mutable record; the track grid shows its title field.
 */
package com.renlera.song;

/**
 * One track of a playlist; path is the track's file URL.
 */
class AudioItem {
    String title;
    String description;
    String path;
    String type;
}
