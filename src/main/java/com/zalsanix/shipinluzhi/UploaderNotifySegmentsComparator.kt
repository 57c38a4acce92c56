package com.zalsanix.shipinluzhi

import java.util.Comparator

class UploaderNotifySegmentsComparator : Comparator<Uploader.Uploaded> {
    /**
     * Orders uploaded entries by seq ascending.
     */
    override fun compare(o1: Uploader.Uploaded, o2: Uploader.Uploaded) =
        compareValues(o1.seq, o2.seq)
}
