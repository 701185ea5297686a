/*
 * A ListIterator that callers can also close through Closeable once iteration ends.
 */
package com.torderio.android.chat.dao.query;

import java.io.Closeable;
import java.util.ListIterator;

public interface CloseableListIterator<T> extends ListIterator<T>, Closeable {
}
