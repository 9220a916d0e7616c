package com.draratro.filemgr.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.filebrowse.StorageAccess;

import java.math.BigDecimal;
import java.util.List;

/**
 * String utility.
 */
public class StringUtils {

    /**
     * Format a quantity string.
     * In Android, when format a quantity string, can call this method.
     *
     * @param itemCount the number of items in the list being pluralized
     * @return selected string
     */
    public static String getQuantityString(Context context, int resIdForOne, int resIdForOther,
                                           int itemCount) {
        // Only exactly 1 selects the singular resource; 0 and negatives use the other form. The
        // count is passed as the format argument.
        return (itemCount == 1) ? context.getString(resIdForOne, itemCount)
            : context.getString(resIdForOther, itemCount);
    }

    /**
     * Gets storage type name.
     *
     * @param context
     * @param storageType storage type
     * @return storage type name
     */
    public static String getStorageTypeString(Context context, int storageType) {
        String storage;
        switch (storageType) {
        // Only 0, 1 and 3 have their own label; any other code, including 2, shows the guest
        // device label.
        case FileBrowseActivity.STORAGE_SD:
            storage = context.getString(R.string.memory_card);
            break;
        case FileBrowseActivity.STORAGE_USB:
            storage = context.getString(R.string.usb_device);
            break;
        case FileBrowseActivity.STORAGE_LOCAL:
            storage = context.getString(R.string.local);
            break;
        default:
            storage = context.getString(R.string.guest_device);
            break;
        }
        return storage;
    }

    /**
     * Creates display file size text.
     *
     * @param fileSize target file size
     * @return display file size text
     */
    public static String createDispFileSize(Context context, long fileSize) {
        LogMgr.debug("called.", fileSize);
        String dispSize;
        // Units step by 1024. Negative sizes show "-", and 1 to 1024 bytes are rounded up to 1 KB
        // so tiny files never show 0.
        if (fileSize < 0) {
            dispSize = "-";
        } else {
            if (fileSize == 0) {
                dispSize = "0" + context.getString(R.string.filesize_kilo_byte);
            } else if (fileSize <= 1024L) {
                dispSize = "1" + context.getString(R.string.filesize_kilo_byte);
            } else if (fileSize < 1048576L) {
                // Integer division truncates: 1536 bytes shows 1 KB. The int cast cannot overflow
                // below 1048576.
                dispSize = Integer.toString((int) fileSize / 1024) + context.getString(R.string.filesize_kilo_byte);
            } else if (fileSize < 1073741824L) {
                BigDecimal origin = new BigDecimal(fileSize / 1024.0 / 1024.0);
                // ROUND_DOWN truncates to one decimal, so 1600000 bytes (1.52 MB) shows 1.5 and
                // never rounds up to the next unit.
                BigDecimal result = origin.setScale(1, BigDecimal.ROUND_DOWN);
                dispSize = result.toString() + context.getString(R.string.filesize_mega_byte);
            } else {
                BigDecimal origin = new BigDecimal(fileSize / 1024.0 / 1024.0 / 1024.0);
                BigDecimal result = origin.setScale(1, BigDecimal.ROUND_DOWN);
                dispSize = result.toString() + context.getString(R.string.filesize_giga_byte);
            }
        }
        return dispSize;
    }

    /**
     * get insert media size
     *
     * @param mediaSize target media size
     * @return disp media size
     */
    public static double createDispMediaSize(Context context, long mediaSize) {
        LogMgr.debug("called.", mediaSize);
        double dispSize;
        if (mediaSize < 0) {
            dispSize = -1;
        } else {
            // Always in GB with one truncated decimal: 32000000000 bytes gives 29.8. Negative
            // input returns -1.
            BigDecimal origin = new BigDecimal(mediaSize / 1024.0 / 1024.0 / 1024.0);
            BigDecimal result = origin.setScale(1, BigDecimal.ROUND_DOWN);
            dispSize = result.doubleValue();
        }
        return dispSize;
    }

    /**
     * Gets a parent path.
     *
     * @param path target path
     * @param needLastSlash required contains the slash must be the last.
     * @return parent path
     */
    public static String getParentPath(String path, boolean needLastSlash) {
        LogMgr.debug("called.", path, needLastSlash);
        // Paths of length 0 or 1, such as "/", are returned unchanged.
        if (path.length() > 1) {
            int lIndex = path.lastIndexOf("/");
            if (needLastSlash) {
                // "/a/b" gives "/a", or "/a/" with the slash kept. "/a" gives "" or "/". Without
                // needLastSlash, the path must contain '/', since an index of -1 makes substring
                // throw.
                lIndex += 1;
            }
            path = path.substring(0, lIndex);
        }
        return path;
    }
    
    /**
     * Creates display path.
     * 
     * The mounted storage root is replaced by its display name.
     * 
     * @param context
     * @param filePath file path
     * @param storageType storage type 
     * @return display path
     */
    public static String createDispPath(Context context, String filePath, int storageType) {
        LogMgr.debug("called.", filePath, storageType);
        String dispPath;
        if (filePath == null) {
            dispPath = null;
        } else {
            // default is in filePath.
            dispPath = filePath;
            // Only storage type 3 rewrites the root. The first mounted storage whose path is a
            // prefix wins, so list order decides overlapping matches.
            if (storageType == FileBrowseActivity.STORAGE_LOCAL) {
                List<FileInfo> storageInfoList = StorageAccess.getMountedStorages(context);
                for (FileInfo fileInfo : storageInfoList) {
                    if (filePath.startsWith(fileInfo.filePath)) {
                        if (StorageAccess.isExternalStoragePath(fileInfo.filePath)) {
                            // Example: mount "/storage/X" named "USB" turns "/storage/X/DCIM/"
                            // into "/USB/DCIM" after the trailing slash is cut below.
                            dispPath = "/" + context.getString(R.string.sdcard_root) + filePath
                                    .substring(fileInfo.filePath.length());
                        } else {
                            dispPath = "/" + fileInfo.fileName + filePath.substring(fileInfo
                                    .filePath.length());
                        }
                        break;
                    }
                }
            }

            // The root "/" keeps its slash; any other single trailing slash is dropped.
            if (!dispPath.equals("/") && dispPath.endsWith("/") && dispPath.length() > 1) {
                dispPath = dispPath.substring(0, dispPath.length() - 1);
            }
        }
        return dispPath;
    }
    
    /**
     * Determines whether a file name is invalid.
     * 
     * @param context
     * @param fileName target file name
     * @return true:invalid name
     */
    public static boolean isInvalidFileName(Context context, String fileName) {
        String prohibitiveCharacters = context.getString(R.string.prohibitive_char_filename);
        // matches() must cover the whole name, so the resource pattern has to describe an entire
        // invalid name, not a single character.
        return fileName.matches(prohibitiveCharacters);
    }

    /**
     * Gets a prohibitive character filter.
     * 
     * @param context
     * @return InputFilter
     */
    public static InputFilter getProhibitiveCharacterFilter(final Context context) {
        InputFilter inputFilter = new InputFilter() {
            String prohibitiveCharacters =
                context.getString(R.string.prohibitive_char_filter);
            
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                LogMgr.debug("called. ", source.getClass().getName(), source, start, end);
                // Spanned sources are returned untouched. Plain sources have every match of the
                // resource regex removed from the whole source.
                if (!(source instanceof Spanned)) {
                    String sourceStr = source.toString();
                    source = sourceStr.replaceAll(prohibitiveCharacters, "");
                }
                return source;
            }
        };
        return inputFilter;
    }

    /**
     * Gets a ASCII char input filter.
     * 
     * @return InputFilter
     */
    public static InputFilter getAsciiInputFilter() {
        InputFilter inputFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // Accepts the whole insertion as soon as one character is printable ASCII without
                // space (0x21 to 0x7E); rejects it only when none is. An empty source, as on
                // deletion, returns "" with the same effect.
                for (int i = start; i < end; i++) {
                    if ((0x21 <= source.charAt(i)) && (source.charAt(i) <= 0x7e)) {
                        return source;
                    }
                }
                source = "";
                return source;
            }
        };
        return inputFilter;
    }
    
    /**
     * Gets a InputFilter that only allow half width alphanumeric character and '-'.
     * 
     * @return InputFilter
     */
    public static InputFilter getAlphanumericCharInputFilter() {
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // The whole inserted text must match, so a paste containing one other character is
                // dropped entirely. Deletions pass an empty source, and returning "" keeps them
                // working.
                if (!source.toString().matches("^[0-9a-zA-Z\\-]+$")) {
                    source = "";
                }
                return source;
            }
        };
        return inputFilter;
    }

    /**
     * Gets InputFilter that only allow a number and '.'.
     * 
     * @return InputFilter
     */
    public static InputFilter getIpAddressInputFilter() {
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // Only the character set is checked; dot count and octet ranges are not.
                if (!source.toString().matches("^[0-9\\.]+$")) {
                    source = "";
                }
                return source;
            }
        };
        return inputFilter;
    }

    /**
     * Removes a last '/'.
     * 
     * Ex) "hoge/foo/" -> "hoge/foo"
     * 
     * @param value String
     */
    public static String removeSuffixSlash(final String value) {
        // Removes at most one slash: "a//" gives "a/" and "/" gives "".
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }
}
