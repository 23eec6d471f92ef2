/*
 * Plain holder whose fields are written and read directly; Utils.getLocalData uses only its
 * comment.
 */
package com.fm.openinstall.apk;

/**
 * ZIP 中央目录结束记录（EOCD）中用到的字段
 *
 */
public class EndOfCentralDirectory {

    /** Offset of the record in the file. */
    public long position;
    public long centralDirectoryOffset;
    /** null when the record has no comment. */
    public byte[] comment;
}
