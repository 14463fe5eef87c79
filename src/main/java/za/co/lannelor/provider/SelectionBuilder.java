/*
 * Accumulates a table name, a WHERE clause and its bound arguments, then runs query, update or
 * delete against an SQLiteDatabase with them. Calls chain: table(...) and one or more where(...)
 * calls build state, and each execute method first checks that a table was set. Successive where
 * clauses are wrapped in parentheses and joined with AND, and their arguments are kept in call
 * order so they line up with the ? placeholders. mProjectionMap can rename requested columns
 * before a query runs.
 */
package za.co.lannelor.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SelectionBuilder {
    /**
     * Raw map from a requested column name to the expression sent to SQLite instead; used only by
     * mapColumns.
     */
    public final Map mProjectionMap = new HashMap();
    public final StringBuilder mSelection = new StringBuilder();
    /**
     * Arguments in the order their ? placeholders appear across all appended clauses.
     */
    public final ArrayList mSelectionArgs = new ArrayList();
    public String mTable = null;

    /**
     * Append the given selection clause to the internal state. Each clause is
     * surrounded with parenthesis and combined using {@code AND}.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        // An empty or null clause adds nothing, but passing arguments with it throws, since those
        // arguments would have no placeholder to bind to.
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException(
                        "Valid selection required when including arguments=");
            }

            // Shortcut when clause is empty
            return this;
        }

        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }

        // Example: where("a = ?", "1") then where("b = ?", "2") gives "(a = ?) AND (b = ?)" with
        // args [1, 2]; the parentheses keep an OR inside one clause from mixing with the AND.
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            Collections.addAll(mSelectionArgs, selectionArgs);
        }

        return this;
    }

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Fills ? placeholders in the table string with quoted replacements. Example: "a ? b" with
     * ["x"] splits into ["a ", " b"] and becomes a "x" b. The split limit of replacements.length +
     * 1 leaves any extra ? inside the last piece, unreplaced; extra replacements beyond the
     * placeholders are ignored.
     */
    public SelectionBuilder table(String table, String... replacements) {
        if (replacements != null && replacements.length > 0) {
            String[] split = table.split("[?]", replacements.length + 1);
            StringBuilder tableNameBuilder = new StringBuilder(split[0]);
            for (int i = 1; i < split.length; i++) {
                tableNameBuilder.append('\"').append(replacements[i - 1]).append('\"').append(split[i]);
            }
            mTable = tableNameBuilder.toString();
        } else {
            mTable = table;
        }
        return this;
    }

    /**
     * Called first by query, update and delete, so running any of them before a table is set
     * throws IllegalStateException instead of reaching SQLite.
     */
    public final void assertTable() {
        if (mTable == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    public final String getSelection() {
        return mSelection.toString();
    }

    public final String[] getSelectionArgs() {
        return (String[]) mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    /**
     * Rewrites the caller's array in place: a column with a mapping is replaced by its target, and
     * unmapped columns stay as given.
     */
    public final void mapColumns(String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            final String target = (String) mProjectionMap.get(columns[i]);
            if (target != null) {
                columns[i] = target;
            }
        }
    }

    @Override
    public String toString() {
        return "SelectionBuilder[table=" + mTable + ", selection=" + getSelection()
                + ", selectionArgs=" + Arrays.toString(getSelectionArgs()) + "]";
    }

    /**
     * Execute query using the current internal state as {@code WHERE} clause.
     */
    public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having, String orderBy, String limit) {
        assertTable();
        // A null column list, meaning all columns, skips mapping.
        if (columns != null)
            mapColumns(columns);
        return db.query(mTable, columns, getSelection(), getSelectionArgs(),
                groupBy, having, orderBy, limit);
    }

    /**
     * Execute an {@code UPDATE} against database using the current internal
     * state as {@code WHERE} clause.
     */
    public int update(SQLiteDatabase db, ContentValues values) {
        // Returns the number of rows updated; with no where calls the selection is empty, so every
        // row of the table is affected.
        assertTable();
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    /**
     * Execute {@code DELETE} against database using the current internal state
     * as {@code WHERE} clause.
     */
    public int delete(SQLiteDatabase db) {
        // Returns the number of rows deleted; as with update, an empty selection affects the whole
        // table.
        assertTable();
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

}
