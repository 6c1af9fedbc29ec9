package com.moutian.manager;

/**
 * Loads and stores the sticker and cover images. The income lists only keep an instance; the
 * members come with the sticker screens that call them.
 */
public class CoverImageManager {
}
