/*
 * Predicate keeping only LiveSeg entries whose muId equals the captured one.
 */
package com.zalsanix.shipinluzhi

private class SameMuIdFilter(private val muId: String) : (MainActivity.LiveSeg) -> Boolean {
        override fun invoke(s: MainActivity.LiveSeg): Boolean = s.muId == muId
    }
