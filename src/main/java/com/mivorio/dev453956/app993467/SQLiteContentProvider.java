/*
 * Abstract content provider base holding a per-thread transaction flag.
 */
package com.mivorio.dev453956.app993467;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal();
}
