/*
 * Orders DownloadItem objects by lastQueuedTime, earliest first, through a shared stateless
 * INSTANCE.
 */
package app.account;

import java.util.Comparator;

public final class TimestampComparator implements Comparator {

	public static final TimestampComparator INSTANCE = new TimestampComparator();

	@Override
	public final int compare(Object o1, Object o2) {
		DownloadItem item1 = (DownloadItem) o1;
		DownloadItem item2 = (DownloadItem) o2;

		long ts1 = item1.lastQueuedTime;
		long ts2 = item2.lastQueuedTime;

		// Explicit comparisons avoid the overflow that subtracting two longs and casting the
		// result to int could cause.
		if (ts1 > ts2)
			return 1;
		else if (ts1 < ts2)
			return -1;

		return 0;
	}
}
