/*
 * Callback that shows a download percentage, as given, in a TextView label.
 */
package com.zalsanix.shipinluzhi

import android.widget.TextView

private class DownloadProgressText(private val tv: TextView) : (Int) -> Unit {
        override fun invoke(pct: Int) {
            tv.text = "下载中 $pct%"
        }
    }
