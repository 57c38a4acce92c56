/*
 * Orders LiveSeg values ascending by seq, e.g. seq 2 before seq 5.
 */
package com.zalsanix.shipinluzhi

class LiveSegSeqComparator : Comparator<MainActivity.LiveSeg> {
    override fun compare(a: MainActivity.LiveSeg, b: MainActivity.LiveSeg): Int = compareValues(a.seq, b.seq)
}
