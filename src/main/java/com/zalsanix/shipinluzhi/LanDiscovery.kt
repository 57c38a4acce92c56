/*
 * Listens for UDP JSON announcements on the discovery port for scanMs and returns each url once,
 * in arrival order. Packets that are not JSON or have no url are dropped, and the first packet for
 * a url wins.
 */
package com.zalsanix.shipinluzhi

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import org.json.JSONObject

/**
 * UDP 发现现场电脑 (端口 6091):
 * 在限定时间内监听现场电脑发来的 JSON 包, 按 url 去重收集。
 */
object LanDiscovery {

    data class Pc(val url: String, val name: String, val port: Int)

    fun scan(scanMs: Long = 4000): List<Pc> {
        val sock = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(Config.TABLET_DISCOVERY_PORT)) }
        /**
         * Each receive blocks at most 400 ms, so the loop overruns the deadline by roughly that
         * much at most.
         */
        sock.soTimeout = 400
        /**
         * Option failures are ignored; reuseAddress is set before the bind above, so another
         * socket on the port does not stop the scan.
         */
        try { sock.broadcast = true } catch (_: Throwable) {}
        val found = LinkedHashMap<String, Pc>()
        /**
         * The buffer is reused, and longer datagrams are cut to 2048 bytes.
         */
        val rbuf = ByteArray(2048)

        val end = System.currentTimeMillis() + scanMs
        try {
            while (System.currentTimeMillis() < end) {
                try {
                    val pkt = DatagramPacket(rbuf, rbuf.size)
                    sock.receive(pkt)
                    val json = try {
                        JSONObject(String(pkt.data, 0, pkt.length, Charsets.UTF_8))
                    } catch (_: Throwable) { null }
                    if (json != null) {
                        val url = json.optString("url", "").trim()
                        if (url.isNotBlank() && !found.containsKey(url)) {
                            found[url] = Pc(
                                url = url,
                                name = json.optString("name", "").trim(),
                                port = json.optInt("port", 6090)
                            )
                        }
                    }
                } catch (_: SocketTimeoutException) {
                    // 继续收
                }
            }
        } finally {
            try { sock.close() } catch (_: Throwable) {}
        }
        /**
         * Returns an empty list if nothing arrived, or if scanMs is zero or negative.
         */
        return found.values.toList()
    }
}
