/*
 * Lets lists of upload items be sorted by comparing their seq fields through compareValues.
 */
package com.zalsanix.shipinluzhi

import java.util.Comparator

/** seq 升序 */
class UploaderCollectFromManifestComparator : Comparator<Uploader.Item> {
    override fun compare(o1: Uploader.Item, o2: Uploader.Item) = compareValues(o1.seq, o2.seq)
}
