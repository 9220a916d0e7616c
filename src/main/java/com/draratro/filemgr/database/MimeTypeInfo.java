/*
 * Defines the integer codes for content types and FP support. It also builds a fixed list pairing
 * each known MIME type with a display name, a content type and an FP support flag. getMimeTypeInfo
 * creates a new array on each call and reads every display name from string resources through the
 * given Context, so the names follow the current locale. ExtensionDbClient looks up a row's MIME
 * type in this list to decide whether it passes the FP support filter.
 */
package com.draratro.filemgr.database;

import android.content.Context;

import com.draratro.filemgr.R;

public class MimeTypeInfo {

    /**
     * ExtensionDbClient compares isFpSupport with this value, and only a match lets a MIME type
     * pass the fpSupportOnly filter.
     */
    public static final int FILEMANAGER_SUPPORT_YES = 1;

    public static final int FILEMANAGER_SUPPORT_NO = 0;

    /**
     * These five codes are stored in the extension table's contenttype column and matched there by
     * number. Changing one leaves existing rows with the old number until the table is rebuilt.
     * Zero is also an int's default, so an ExtensionDbInfo with no content type set reads as an
     * image.
     */
    public static final int CONTENT_TYPE_IMAGE = 0;

    public static final int CONTENT_TYPE_VIDEO = 1;

    public static final int CONTENT_TYPE_AUDIO = 2;

    public static final int CONTENT_TYPE_DOCUMENT = 3;

    public static final int CONTENT_TYPE_OTHER = 4;

    /**
     * The same package string that CoreDbHelper's seed rows use as their execpkg.
     */
    public static final String DEFAULT_EXECPKG = "com.draratro.filemgr";

    /**
     * Localized display name taken from a string resource.
     */
    public String mimeName;

    /**
     * The key that extension rows are matched on, with String.equals.
     */
    public String mimeType;

    /**
     * The content type this list assigns, which can differ from the one stored for an extension.
     * Here image/tiff is an image, while the tif rows are stored as CONTENT_TYPE_OTHER.
     */
    public int contentType;

    /**
     * FILEMANAGER_SUPPORT_YES or FILEMANAGER_SUPPORT_NO.
     */
    public int isFpSupport;

    public MimeTypeInfo(final String mimeName, final String mimeType, final int contentType, final int isFpSupport) {
        this.mimeName = mimeName;
        this.mimeType = mimeType;
        this.contentType = contentType;
        this.isFpSupport = isFpSupport;
    }

    /**
     * Joins the fields with commas, for example MimeTypeInfo[name,image/jpeg,0,1] for the JPEG
     * entry, where name is its resource string.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("MimeTypeInfo[");
        buf.append(mimeName).append(",");
        buf.append(mimeType).append(",");
        buf.append(contentType).append(",");
        buf.append(isFpSupport);
        buf.append("]");
        return buf.toString();
    }

    /**
     * Needs a Context because every entry calls getString. Each call allocates a fresh array, so
     * changes a caller makes to it do not reach later calls. Image, video and audio types are FP
     * supported except tiff, mp2t and ogg; no document type is.
     */
    public static MimeTypeInfo[] getMimeTypeInfo(final Context context) {
        final MimeTypeInfo[] defaultMimeTypeInfo = {
            /** image/jpeg */
            new MimeTypeInfo(context.getString(R.string.file_type_jpeg), "image/jpeg", CONTENT_TYPE_IMAGE, FILEMANAGER_SUPPORT_YES),
            /** image/gif */
            new MimeTypeInfo(context.getString(R.string.file_type_gif), "image/gif", CONTENT_TYPE_IMAGE, FILEMANAGER_SUPPORT_YES),
            /** image/tiff */
            new MimeTypeInfo(context.getString(R.string.file_type_tiff), "image/tiff", CONTENT_TYPE_IMAGE, FILEMANAGER_SUPPORT_NO),
            /** image/png */
            new MimeTypeInfo(context.getString(R.string.file_type_png), "image/png", CONTENT_TYPE_IMAGE, FILEMANAGER_SUPPORT_YES),
            /** image/bmp */
            new MimeTypeInfo(context.getString(R.string.file_type_bmp), "image/bmp", CONTENT_TYPE_IMAGE, FILEMANAGER_SUPPORT_YES),
            /** video/mp4 */
            new MimeTypeInfo(context.getString(R.string.file_type_v_mp4), "video/mp4", CONTENT_TYPE_VIDEO, FILEMANAGER_SUPPORT_YES),
            /** video/x-m4v */
            new MimeTypeInfo(context.getString(R.string.file_type_m4v), "video/x-m4v", CONTENT_TYPE_VIDEO, FILEMANAGER_SUPPORT_YES),
            /** video/quicktime */
            new MimeTypeInfo(context.getString(R.string.file_type_qt), "video/quicktime", CONTENT_TYPE_VIDEO, FILEMANAGER_SUPPORT_YES),
            /** video/mp2t */
            new MimeTypeInfo(context.getString(R.string.file_type_mp2t), "video/mp2t", CONTENT_TYPE_VIDEO, FILEMANAGER_SUPPORT_NO),
            /** audio/x-wav */
            new MimeTypeInfo(context.getString(R.string.file_type_wav), "audio/x-wav", CONTENT_TYPE_AUDIO, FILEMANAGER_SUPPORT_YES),
            /** audio/x-aiff */
            new MimeTypeInfo(context.getString(R.string.file_type_aiff), "audio/x-aiff", CONTENT_TYPE_AUDIO, FILEMANAGER_SUPPORT_YES),
            /** audio/aac */
            new MimeTypeInfo(context.getString(R.string.file_type_aac), "audio/aac", CONTENT_TYPE_AUDIO, FILEMANAGER_SUPPORT_YES),
            /** audio/mp4 */
            new MimeTypeInfo(context.getString(R.string.file_type_m_mp4), "audio/mp4", CONTENT_TYPE_AUDIO, FILEMANAGER_SUPPORT_YES),
            /** audio/mpeg */
            new MimeTypeInfo(context.getString(R.string.file_type_mp3), "audio/mpeg", CONTENT_TYPE_AUDIO, FILEMANAGER_SUPPORT_YES),
            /** audio/ogg */
            new MimeTypeInfo(context.getString(R.string.file_type_ogg), "audio/ogg", CONTENT_TYPE_AUDIO, FILEMANAGER_SUPPORT_NO),
            /** application/pdf */
            new MimeTypeInfo(context.getString(R.string.file_type_pdf), "application/pdf", CONTENT_TYPE_DOCUMENT, FILEMANAGER_SUPPORT_NO),
            /** text/plain */
            new MimeTypeInfo(context.getString(R.string.file_type_text), "text/plain", CONTENT_TYPE_DOCUMENT, FILEMANAGER_SUPPORT_NO),
            /** application/rtf */
            new MimeTypeInfo(context.getString(R.string.file_type_rtf), "application/rtf", CONTENT_TYPE_DOCUMENT, FILEMANAGER_SUPPORT_NO),
            /** application/msword */
            new MimeTypeInfo(context.getString(R.string.file_type_word), "application/msword", CONTENT_TYPE_DOCUMENT, FILEMANAGER_SUPPORT_NO),
            /** application/vnd.openxmlformats-officedocument.wordprocessingml.document */
            new MimeTypeInfo(context.getString(R.string.file_type_word2007),
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document", CONTENT_TYPE_DOCUMENT, FILEMANAGER_SUPPORT_NO),
            /** application/vnd.ms-excel */
            new MimeTypeInfo(context.getString(R.string.file_type_excel), "application/vnd.ms-excel", CONTENT_TYPE_DOCUMENT, FILEMANAGER_SUPPORT_NO),
            /** application/vnd.openxmlformats-officedocument.spreadsheetml.sheet */
            new MimeTypeInfo(context.getString(R.string.file_type_excel2007), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    CONTENT_TYPE_DOCUMENT, FILEMANAGER_SUPPORT_NO),
            /** application/vnd.ms-powerpoint */
            new MimeTypeInfo(context.getString(R.string.file_type_ppt), "application/vnd.ms-powerpoint", CONTENT_TYPE_DOCUMENT, FILEMANAGER_SUPPORT_NO),
            /** application/vnd.openxmlformats-officedocument.presentationml.presentation */
            new MimeTypeInfo(context.getString(R.string.file_type_ppt2007), "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                    CONTENT_TYPE_DOCUMENT, FILEMANAGER_SUPPORT_NO)};
        return defaultMimeTypeInfo;
    }

}
