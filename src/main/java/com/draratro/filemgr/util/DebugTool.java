/*
 * Writes debugging dumps of Android views, bundles, nested collections and maps, stack frames,
 * byte arrays and cursor rows, with each line going out through LogMgr.debug. Recursive dumps pass
 * an indent level down one step for each nesting depth, and createindent turns that level into
 * leading spaces so the log shows the tree shape. The methods keep no state and can be called in
 * any order.
 */
package com.draratro.filemgr.util;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class DebugTool {
		
    public static void dumpView(View view) {
        dumpView(view, 0);
    }

    /**
     * Logs this view on one line, then logs each child of a ViewGroup one level deeper, depth
     * first and in child order. A LinearLayout holding two buttons prints three lines, with the
     * buttons indented two spaces more than the layout.
     */
    public static void dumpView(View view, int indentNo) {
        String indent =  createindent(indentNo);
        LogMgr.debug(indent + getViewString(view));

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;

            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                dumpView(child, indentNo + 1);
            }
        }
    }

    /**
     * Uses two spaces per level, so level 3 gives six spaces and level 0 gives an empty string.
     */
    static String createindent(int indentNo) {
        char[] indentChars = new char[indentNo * 2];
        Arrays.fill(indentChars, ' ');
        return new String(indentChars);
    }

    /**
     * Builds "class name [visibility,text=...,checked]". For example, a visible, checked CheckBox
     * labelled Agree gives "android.widget.CheckBox [visible,text=Agree,checked]", because a
     * CheckBox is both a TextView and Checkable.
     */
    public static String getViewString(View view) {
        StringBuilder buf = new StringBuilder();

        buf.append(view.getClass().getName());
        buf.append(" [");
        
        // A visibility value other than these three constants appends nothing, so "[" is followed
        // directly by any text part.
        switch (view.getVisibility()) {
        case View.GONE:
            buf.append("gone");
            break;
        case View.INVISIBLE:
            buf.append("invisible");
            break;
        case View.VISIBLE:
            buf.append("visible");
            break;

        }
        
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            buf.append(",text"+ "=" + text);
        }

        // Unchecked views add nothing, so only the checked state is marked.
        if (view instanceof Checkable) {
            boolean checked = ((Checkable) view).isChecked();
            if (checked) {
                buf.append(",checked");
            }
        }

        buf.append("]");
        return buf.toString();
    }
    
    /**
     * Logs one line per key with the string form of its value; a null bundle gets a single notice
     * instead of an exception.
     */
    public static void dumpBundle(Bundle bundle) {
        if (bundle == null) {
            LogMgr.debug("bundle is null.");
        } else {
            for (String key : bundle.keySet()) {
                Object val = bundle.get(key);
                LogMgr.debug("bundle "+key + " = " + val);
            }
        }
    }
    
    public static void dumpObject(Object obj) {
        if (obj == null) {
            LogMgr.debug("object is null.");
        } else {
            dumpObj(obj, 0);
        }
    }

    /**
     * A collection prints its class and size, a map prints its class and then its entries through
     * dumpMap, and an object array prints the array reference and then each element. Every nested
     * element goes one level deeper. Anything else, including null elements and primitive arrays,
     * prints through its string form.
     */
    static void dumpObj(Object obj, int indentNo) {

        if (obj instanceof Collection) {
            Collection<?> col = (Collection<?>) obj;
            LogMgr.debug(createindent(indentNo) + col.getClass() + " " + col.size());
            for (Object object : col) {
                dumpObj(object, indentNo + 1);
            }

        } else if (obj instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) obj;
            LogMgr.debug(createindent(indentNo) + map.getClass());
            dumpMap(map, indentNo + 1);

        } else if (obj instanceof Object[]) {
            Object[] objs = (Object[]) obj;
            LogMgr.debug(createindent(indentNo) + objs);

            for (Object object : objs) {
                dumpObj(object, indentNo + 1);
            }

        } else {
            LogMgr.debug(createindent(indentNo) + obj);
        }

    }

    /**
     * Each entry prints as "key = ...". A collection or map value prints its class and size on the
     * key line and its contents one level deeper; any other value prints in place.
     */
    public static void dumpMap(Map map, int indentNo) {

        Set<Map.Entry> set = map.entrySet();
        for (Map.Entry entry : set) {
            if (entry.getValue() instanceof Collection) {
                Collection col = (Collection) entry.getValue();
                LogMgr.debug(createindent(indentNo) + entry.getKey() + " = " + col.getClass() + " " + col.size());
                for (Object object : col) {
                    dumpObj(object, indentNo + 1);
                }

            } else if (entry.getValue() instanceof Map) {
                Map m = (Map) entry.getValue();
                LogMgr.debug(createindent(indentNo) + entry.getKey() + " = " + m.getClass() + " " + m.size());
                dumpMap(m, indentNo + 1);

            } else {
                LogMgr.debug(createindent(indentNo) + entry.getKey() + " = " + entry.getValue());

            }
        }

    }

    public static void printStackTrace() {
        // The frames of a fresh exception start at this method, so index 0 is printStackTrace and
        // index 1 is its caller. With five frames, indices 2 to 4 are logged.
        StackTraceElement[] elems = new Exception().getStackTrace();
        for (int ix = 2; ix < elems.length; ix++) {// 自分と呼び出し元を除く
            StackTraceElement elem = elems[ix];
            LogMgr.debug("elem :", elem);
        }
    }
    
    /**
     * バイト配列を16進数に変換して表示する。
     * 表示文字列をまとめて作成してから表示する。
     * @param bytes バイト配列
     */
    public static void printByteToHex(byte[] bytes) {
        // Each byte becomes "0x" plus two uppercase hex digits and a comma, with an extra space
        // after every fourth byte and a newline after every sixteenth. Five bytes give
        // "0xAB,0xCD,0xEF,0x01, 0x02,".
        StringBuilder strBuff = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            final String fmt = String.format("%02X", bytes[i]);
            strBuff.append("0x");
            strBuff.append(fmt);
            strBuff.append(",");
            if ((i + 1) % 4 == 0) {
                strBuff.append(" ");
            }
            if ((i + 1) % 16 == 0) {
                strBuff.append("\n");
            }
        }
        LogMgr.debug(strBuff.toString());
    }

    public static void dumpCursor(Cursor cursor) {
        // An empty cursor makes moveToFirst return false, so nothing is logged. The cursor is left
        // moved past its rows, not rewound.
        boolean hasData = cursor.moveToFirst();
        boolean first = true;
        while (hasData) {
            StringBuilder key = new StringBuilder();
            StringBuilder value = new StringBuilder();

            for (int ix = 0; ix < cursor.getColumnCount(); ix++) {
                String nm = cursor.getColumnName(ix);
                String val;
                // Blob columns are shown as "(blob)" instead of being read as strings.
                if (cursor.getType(ix) == Cursor.FIELD_TYPE_BLOB ) {
                    val = "(blob)";
                } else {
                    val = cursor.getString(ix);
                }
                // Every column is preceded by a comma, so columns id and name give ",id,name" and
                // their values give something like ",1,report".
                key.append(",");
                value.append(",");
                key.append(nm);
                value.append(val);
            }
            // The column names are logged only once, before the first row's values.
            if (first) {
                LogMgr.debug("keys : ", key);
                first = false;
            }
            LogMgr.debug("values : ", value);

            hasData = cursor.moveToNext();
        }
    }

}
