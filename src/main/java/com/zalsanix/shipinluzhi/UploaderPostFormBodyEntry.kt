/*
 * Formats one map entry as a UTF-8 URL-encoded key=value pair; URLEncoder turns spaces into '+'.
 */
package com.zalsanix.shipinluzhi

import java.net.URLEncoder

private object UploaderPostFormBodyEntry : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        val k = entry.key
        val v = entry.value
        return "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
    }
}
