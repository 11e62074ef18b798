/*
 * Converts a database cursor into a list with one b per row, built from the composable_name and
 * spans columns; a null or empty cursor yields null rather than an empty list.
 */
package com.instabug.apm.compose.compose_spans.model;

import android.database.Cursor;

import com.instabug.library.parse.Parser;

import java.util.ArrayList;
import java.util.List;

public final class d implements Parser {

    public List a(Cursor cursor) {
        ArrayList arrayList = null;
        if (cursor != null && !cursor.moveToFirst()) {
            cursor = null;
        }
        if (cursor != null) {
            arrayList = new ArrayList();
            int nameIndex = cursor.getColumnIndex("composable_name");
            int spansIndex = cursor.getColumnIndex("spans");
            // A do-while is used because moveToFirst already placed the cursor on the first row.
            do {
                arrayList.add(new b(cursor.getString(nameIndex), cursor.getString(spansIndex)));
            } while (cursor.moveToNext());
        }
        return arrayList;
    }

    @Override
    public Object parse(Object object) {
        return a((Cursor) object);
    }
}
