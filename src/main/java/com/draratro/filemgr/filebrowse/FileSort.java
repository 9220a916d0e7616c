/*
 * Sorts FileInfo lists in place by an order code kept in preferences, with separate codes for list
 * and tile views. sort reads the code, splits it into a sort type and a direction, stores both in
 * static fields and then runs Collections.sort with FileInfoComparator, which reads those fields
 * on every comparison. The fields must therefore be set before the comparator runs.
 */
package com.draratro.filemgr.filebrowse;

import com.draratro.filemgr.setting.PrefAccess;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * FileInfo Sort holder
 *
 */
public class FileSort {
    public static final int SORT_TYPE_NAME = 0;
    public static final int SORT_TYPE_DATE = 1;
    public static final int SORT_TYPE_EXTENSION = 2;
    /**
     * Order codes pair a type with a direction: the code divided by 2 is the SORT_TYPE value, and
     * an odd code means descending.
     */
    public static final int SORT_NAME_ASC = 0;
    public static final int SORT_NAME_DESC = 1;
    public static final int SORT_DATE_ASC = 2;
    public static final int SORT_DATE_DESC = 3;
    public static final int SORT_EXTENSION_ASC = 4;
    public static final int SORT_EXTENSION_DESC = 5;
    static int mSortOrder;
    static int mSortType;

    /**
     * sort the file info list by the stored sort order.
     */
    public static void sort(List<FileInfo> fileInfoList, boolean isList) {

        // An empty list returns before preferences are read, so the static fields keep their
        // previous values.
        if (fileInfoList.isEmpty()) {
            return;
        }

        mSortOrder = getSortOrder(isList);
        // Example: SORT_DATE_DESC is 3, so 3 / 2 gives SORT_TYPE_DATE, and 3 % 2 = 1 marks it
        // descending in applyDirection.
        mSortType = mSortOrder / 2;
        Collections.sort(fileInfoList, new FileInfoComparator());
    }

    public static int getSortOrder(boolean isList) {

    	if (isList) {
    		return PrefAccess.getInstance().getListSortOrder();
    	} else {
    		return PrefAccess.getInstance().getTileSortOrder();
    	}
    }

    public static void setSortOrder(int sortOrder, boolean isList) {

    	if (isList) {
    		PrefAccess.getInstance().setListSortOrder(sortOrder);
    	} else {
    		PrefAccess.getInstance().setTileSortOrder(sortOrder);
    	}
    }

    /**
     * Comparator.
     *
     */
    private static class FileInfoComparator implements Comparator<FileInfo>,
            Serializable {

        /**
         * (non-Javadoc)
         *
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(FileInfo object1, FileInfo object2) {
            boolean isDir1 = object1.isDirectory;
            boolean isDir2 = object2.isDirectory;

            // When exactly one side is a directory, the answer is settled here, before dates,
            // extensions or names are looked at.
            if (isDir1 != isDir2) {
                int result = (isDir1) ? -1 : 1;

                if (mSortType != SORT_TYPE_EXTENSION) {
                    applyDirection(result);
                }
                return result;
            }

            if (mSortType == SORT_TYPE_DATE) {
                long datetime1 = object1.lastUpdateDate;
                long datetime2 = object2.lastUpdateDate;

                // Equal dates give 0 without falling through to the name compare. Collections.sort
                // is stable, so such entries keep their incoming order.
                int result = (datetime1 == datetime2) ? 0
                        : (datetime1 < datetime2) ? -1 : 1;

                return applyDirection(result);
            } else if (mSortType == SORT_TYPE_EXTENSION) {
                String sExt1 = ExtensionUtils.getExtension(object1.fileName);
                String sExt2 = ExtensionUtils.getExtension(object2.fileName);
                // Extensions are compared case-sensitively, and only matching extensions fall
                // through to the name compare below. For example, "b.jpg" sorts before "a.txt" in
                // ascending order.
                if (!sExt1.equals(sExt2)) {
                    return applyDirection(sExt1.compareTo(sExt2));
                }
            }

            Locale defaultLocale = Locale.getDefault();
            String name1 = object1.fileName.toLowerCase(defaultLocale);
            String name2 = object2.fileName.toLowerCase(defaultLocale);

            return applyDirection(name1.compareTo(name2));
        }

        /**
         * reverse the comparison result for descending sort orders.
         *
         * @param result
         * @return
         */
        private int applyDirection(int result) {

            // Negates the result for odd order codes. For example, a name compare of -1 under
            // SORT_NAME_DESC (1) becomes 1.
            return (mSortOrder % 2) != 0 ? result * -1 : result;
        }
    }
}
