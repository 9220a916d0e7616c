/*
 * Static helpers that split file names into base name and extension, and map extensions to content
 * types and icons through the ExtensionDbClient singleton. getExtension returns the lowercase text
 * after the last dot without the dot, while getSuffix keeps the dot and the case.
 * getKeywordForSearch builds on getExtensions, and getResourceId uses the content-type table
 * filled in the static block.
 */
package com.draratro.filemgr.filebrowse;

import android.content.Context;
import android.util.SparseIntArray;

import com.draratro.filemgr.R;
import com.draratro.filemgr.database.CoreDbHelper;
import com.draratro.filemgr.database.ExtensionDbClient;
import com.draratro.filemgr.database.MimeTypeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ExtensionUtils {
    /**
     * Maps a content type to its default icon drawable; filled once in the static block.
     */
    public static SparseIntArray sImageResourceTable = new SparseIntArray();


    /**
     * 拡張子を削除したファイル名を取得する
     *
     * @param fileName
     *            入力するファイル名
     * @return 拡張子を削除したファイル名
     */
    public static String removeExtension(String fileName) {
        int lastIndex = fileName.lastIndexOf(".");

        // lastIndex > 0 keeps a leading dot as part of the name: ".profile" comes back unchanged,
        // while "a.tar.gz" gives "a.tar".
        if (lastIndex > 0) {
            return fileName.substring(0, lastIndex);
        } else {
            // ファイル名に拡張子がない場合はそのまま返す
            return fileName;
        }
    }

    /**
     * 拡張子を取得する
     *
     * @param fileName
     *            拡張子を取得したいファイル名
     * @return 拡張子、拡張子がない場合は空文字
     */
    public static String getExtension(String fileName) {
        String result = "";
        int lastIndex = fileName.lastIndexOf(".");
        // [.]がない、先頭にある、またはファイル名の最後の文字の場合は空文字を返す
        if (0 < lastIndex && lastIndex + 1 < fileName.length()) {
            result = fileName.substring(lastIndex + 1);
        }
        // For example "Photo.JPG" gives "jpg"; Locale.ENGLISH keeps the lowercasing independent of
        // the device locale.
        return result.toLowerCase(Locale.ENGLISH);
    }

    /**
     * 拡張子(.以降)を取得する
     * @param fileName ファイル名
     * @return 拡張子、ない場合は空文字
     */
    public static String getSuffix(String fileName) {
        int lastIndex = fileName.lastIndexOf(".");
        // Unlike getExtension, a leading or trailing dot still counts here: ".profile" gives
        // ".profile" and "a." gives "."; case is kept.
        if (lastIndex == -1) {
            return "";
        }
        int fileNameLength = fileName.length();
        return fileName.substring(lastIndex, fileNameLength);
    }

    /**
     * コンテンツ種別から、拡張子リストを取得する
     *
     * @param context
     *            Context
     * @param type
     *            コンテンツ種別
     * @param supported
     *            表示対象とする拡張子の種類（true:対応拡張子のみ / false:すべての拡張子）
     * @return 指定されたコンテンツで設定されている拡張子の文字列配列。拡張子はアルファベット順。<br>
     *         コンテンツ種別不一致の場合は、要素数 = 0の配列
     */
    public static String[] getExtensions(Context context, int type, boolean supported) {
        ExtensionDbClient extdbClient = ExtensionDbClient.getInstance();
        ArrayList<CoreDbHelper.FileExtensionTable.ExtensionDbInfo> extDbInfoList =
                extdbClient.getExtInfoFromContentType(type, supported);

        String[] extensions;
        // A null list from the database becomes an empty array, so callers need no null check.
        if (extDbInfoList == null) {
            extensions = new String[0];
        } else {
            extensions = new String[extDbInfoList.size()];

            for (int i = 0; i < extensions.length; i++) {
                CoreDbHelper.FileExtensionTable.ExtensionDbInfo info = extDbInfoList.get(i);
                extensions[i] = info.extString;
            }
            // Plain String ordering, so uppercase entries sort before lowercase ones.
            Arrays.sort(extensions);
        }

        return extensions;
    }

    /**
     * コンテンツ種別から、検索文字列を取得する
     *
     * @param context
     *            Context
     * @param type
     *            コンテンツ種別
     * @return 指定されたコンテンツで設定されている拡張子から作成した検索文字列。アルファベット順。<br>
     *         コンテンツ種別不一致の場合は、空文字列
     */
    public static String getKeywordForSearch(Context context, int type) {
        // Passes false so every extension of the type is included, not only the supported ones.
        String[] extensions = getExtensions(context, type, false);

        StringBuilder builder = new StringBuilder();
        for (String ext : extensions) {
            // Patterns are joined with no separator, e.g. {"jpg","png"} gives "*.jpg*.png"; an
            // empty array gives "".
            builder.append("*.").append(ext);
        }
        return builder.toString();
    }

    static {
        sImageResourceTable.put(MimeTypeInfo.CONTENT_TYPE_IMAGE, R.drawable.img_defaultphoto);
        sImageResourceTable.put(MimeTypeInfo.CONTENT_TYPE_VIDEO, R.drawable.img_defaultvideo);
        sImageResourceTable.put(MimeTypeInfo.CONTENT_TYPE_AUDIO, R.drawable.img_defaultmusic);
        sImageResourceTable.put(MimeTypeInfo.CONTENT_TYPE_DOCUMENT, R.drawable.img_defaultdoc);
        sImageResourceTable.put(MimeTypeInfo.CONTENT_TYPE_OTHER, R.drawable.img_unsupported);
    }

    /**
     * ファイル名から表示するアイコンを取得する
     *
     * @param fileName
     *            ファイル名
     *
     * @return アイコンのリソースID
     */
    public static int getResourceId(String fileName) {
        // Kept when the database has no entry for the file's extension.
        int resourceId = R.drawable.img_unsupported;
        CoreDbHelper.FileExtensionTable.ExtensionDbInfo extInfo =
                ExtensionDbClient.getInstance().getExtDbInfo(fileName);
        if (extInfo != null) {
            // SparseIntArray.get returns 0 for a content type missing from the table, not
            // img_unsupported.
            resourceId = sImageResourceTable.get(extInfo.contentType);
        }
        return resourceId;
    }

}
