/*
 * Counts and sizes of files in a status response, plus names of files reported missing.
 */
package com.renratro.android.mobilerecovery.att;

class FileStatusDTO {
    public String[] missingFileNames;
    public int totalFiles;
    public long totalImageSize;
    public int totalImages;
    public int totalMissingFiles;
    public long totalSize;
    public int totalVideo;
    public long totalVideoSize;
}
