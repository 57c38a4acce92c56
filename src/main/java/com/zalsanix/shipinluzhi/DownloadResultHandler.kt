/*
 * Completion callback that dismisses the progress dialog, then installs the file or shows the
 * error in a toast.
 */
package com.zalsanix.shipinluzhi

import android.app.AlertDialog

import java.io.File

private class DownloadResultHandler(private val dlg: AlertDialog,
                        private val activity: MainActivity) : (File?, String?) -> Unit {
        override fun invoke(file: File?, err: String?) {
            dlg.dismiss()
            // Any non-null file is installed, whatever err holds.
            if (file != null) activity.doInstall(file)
            else  activity.toast("下载失败：$err")
        }
    }
