/*
 * Formats dates like 03-07 14:05 (month-day, 24-hour time) for display.
 */
package com.zalsanix.shipinluzhi

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** SimpleDateFormat 每线程一份，避免每次新建。 */
internal object SimpleDateFmt : ThreadLocal<SimpleDateFormat>() {
    /**
     * Locale.US keeps ASCII digits whatever the device locale.
     */
    override fun initialValue(): SimpleDateFormat =
        SimpleDateFormat("MM-dd HH:mm", Locale.US)
    fun format(d: Date): String = get()!!.format(d)
}
