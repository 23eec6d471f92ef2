/*
 * Holds what Response.readSigningBlock yields for an APK: the EOCD record in every case, plus the
 * signing block's offset and ID-value pairs when a valid block was found. Utils.getLocalData reads
 * the pairs first and falls back to the EOCD comment.
 */
package com.fm.openinstall.apk;

/**
 * Response.readSigningBlock 的结果：EOCD，以及找到时的APK签名块
 *
 */
public class ApkSigningInfo {

    /**
     * -1 means no signing block was found; the one-argument constructor leaves it at that value.
     */
    private long signingBlockOffset = -1;
    private BlockList blockList;
    private EndOfCentralDirectory endOfCentralDirectory;

    /** The file has an EOCD but no valid APK Signing Block. */
    public ApkSigningInfo(EndOfCentralDirectory endOfCentralDirectory) {
        this.endOfCentralDirectory = endOfCentralDirectory;
    }

    public ApkSigningInfo(long signingBlockOffset, BlockList blockList, EndOfCentralDirectory endOfCentralDirectory) {
        this.signingBlockOffset = signingBlockOffset;
        this.blockList = blockList;
        this.endOfCentralDirectory = endOfCentralDirectory;
    }

    /**
     * @return null when the file has no valid APK Signing Block
     */
    public BlockList getBlockList() {
        return blockList;
    }

    public EndOfCentralDirectory getEndOfCentralDirectory() {
        return endOfCentralDirectory;
    }
}
