/*
 * Lists the .mp4 and .m4a recordings under the store's video root as one flat list, where each
 * folder header is followed by its files, and lets the user tick, share, play, delete or re-upload
 * them. load() walks the root, rebuilds rows and the per-file upload status, drops stale
 * selections and refreshes the count bar; deleting and clearing both end by calling load() again.
 * The adapter draws from rows and selected, and every selection change updates selected first and
 * then refreshes both the list and the bar. Bulk clearing and re-upload run on plain threads and
 * post their results back through mainHandler.
 */
package com.zalsanix.shipinluzhi

import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.util.Date
import java.util.Locale

/** 录像列表：按目录分组；支持勾选、选中分享、单个播放/分享/删除 */
class VideoListActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    private lateinit var emptyView: TextView
    private lateinit var countView: TextView
    private lateinit var btnAll: Button
    private lateinit var btnDel: Button
    private lateinit var btnShare: Button
    private lateinit var btnClear: Button
    /**
     * Lets the worker threads in clearAll and reupload run their UI updates and load() on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Upload state keyed by absolute path: true shows uploaded, false shows not uploaded with a
     * re-upload button, and a missing key hides both.
     */
    private val uploadStatus = HashMap<String, Boolean>()

    /**
     * A header row stands for one folder; the item rows after it, up to the next header, are that
     * folder's files.
     */
    sealed class Row {
        data class Header(val dir: File, val title: String, val sub: String, val fileCount: Int, val totalBytes: Long) : Row()
        data class Item(val f: File) : Row()
    }

    /**
     * Flat list backing the adapter, rebuilt only by load(); group logic relies on each header
     * being followed directly by its own items.
     */
    private val rows = ArrayList<Row>()
    private val selected = HashSet<String>()   // 选中的文件 absolutePath
    /**
     * Created with the activity, but it reads rows and selected only when the list asks it to
     * draw.
     */
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_list)
        listView = findViewById(R.id.list)
        emptyView = findViewById(R.id.empty)
        countView = findViewById(R.id.tv_count)
        btnAll = findViewById(R.id.btn_all)
        btnDel = findViewById(R.id.btn_del)
        btnShare = findViewById(R.id.btn_share)
        btnClear = findViewById(R.id.btn_clear)
        btnClear.setOnClickListener { confirmClearAll() }
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        btnAll.setOnClickListener { toggleSelectAll() }
        btnDel.setOnClickListener { confirmDeleteSelected() }
        btnShare.setOnClickListener { shareSelected() }

        // Tapping a file plays it and tapping a header toggles the whole group's selection.
        listView.setOnItemClickListener { _, _, pos, _ ->
            when (val r = rows[pos]) {
                is Row.Item -> play(r.f)
                is Row.Header -> toggleGroup(r)
            }
        }
        // Returns true only for file rows, so only those consume the long press and open the menu.
        listView.setOnItemLongClickListener { _, view, pos, _ ->
            val r = rows[pos]
            if (r is Row.Item) { showMenu(view, r.f); true } else false
        }
        listView.adapter = adapter
        load()
    }

    /**
     * Reloads on every return, so files changed while another app was in front are shown; on first
     * start load() runs from both onCreate and here.
     */
    override fun onResume() { super.onResume(); load() }

    /**
     * Clears and rebuilds rows and uploadStatus from disk, so it is safe to call again after any
     * change.
     */
    private fun load() {
        rows.clear()
        uploadStatus.clear()
        val root = Store.videoRoot(this)
        if (root.exists()) {
            // Nested folders are walked too; each file is grouped under its own parent folder, and
            // the root is used if a file has no parent.
            val byDir = root.walkTopDown()
                .filter { it.isFile && (it.extension.equals("mp4", true) || it.extension.equals("m4a", true)) }
                .groupBy { it.parentFile ?: root }
            for (dir in byDir.keys) {
                // Status names are relative to their folder, so they are turned into absolute
                // paths to match the keys used by renderFile.
                Store.uploadStatusOf(dir).forEach { (name, ok) ->
                    uploadStatus[File(dir, name).absolutePath] = ok
                }
            }
            // Folders are ordered by descending path and files by ascending name, e.g. folder B
            // comes before folder A, and inside a folder 1.mp4 comes before 2.mp4.
            for ((dir, files) in byDir.entries.sortedByDescending { it.key.absolutePath }) {
                val sorted = files.sortedBy { it.name }
                rows.add(Row.Header(dir, headerTitle(dir), headerSub(dir),
                    sorted.size, sorted.sumOf { it.length() }))
                sorted.forEach { rows.add(Row.Item(it)) }
            }
        }
        // 去掉已不存在的选中项
        selected.retainAll(rows.filterIsInstance<Row.Item>().map { it.f.absolutePath }.toSet())
        // The empty view is shown when no file row exists, even if the root folder itself exists.
        val hasFile = rows.any { it is Row.Item }
        emptyView.visibility = if (hasFile) View.GONE else View.VISIBLE
        listView.visibility = if (hasFile) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
        updateSelBar()
    }

    /**
     * Builds the title from the folder's path relative to the root, split on '/'. For example,
     * root/X/Y gives two parts and is shown as X plus session Y; with four parts, the last part is
     * cut at its first '_', so 3_b becomes 3. A folder equal to the root gives one empty part.
     */
    private fun headerTitle(dir: File): String {
        val rel = dir.absolutePath.removePrefix(Store.videoRoot(this).absolutePath)
            .trimStart(File.separatorChar).replace(File.separatorChar, '/')
        val p = rel.split('/')
        return when (p.size) {
            1 -> "自由录制 · ${p[0]}"
            2 -> "${p[0]} · 场次 ${p[1]}"
            3 -> "${p[0]} · 场次 ${p[1]} · 第 ${p[2]} 局"
            4 -> { val round = p[3].substringBefore('_')
                "${p[0]} · 赛事${p[1]} · ${p[2]}号场 · 第${round}场" }
            else -> rel
        }
    }

    private fun headerSub(dir: File): String {
        // Uses the time of the first manifest in the folder, and falls back to the folder's own
        // time if there is none.
        val ts = Store.listManifests(dir).firstOrNull()?.lastModified() ?: dir.lastModified()
        return SimpleDateFmt.format(Date(ts))
    }

    /**
     * Keeps row order and skips selected paths that have no row.
     */
    private fun selectedFiles() =
        rows.filterIsInstance<Row.Item>().filter { selected.contains(it.f.absolutePath) }.map { it.f }

    // ---------- 全选 / 分组全选 ----------
    private fun toggleSelectAll() {
        // Selecting everything when all are already selected clears instead; this works because
        // load() keeps selected limited to paths that are in rows.
        val all = rows.filterIsInstance<Row.Item>()
        if (selected.size == all.size) selected.clear() else all.forEach { selected.add(it.f.absolutePath) }
        adapter.notifyDataSetChanged(); updateSelBar()
    }

    /** 点分组头：该组全勾则全取消，否则全选 */
    private fun toggleGroup(header: Row.Header) {
        // Finds the header by data class equality; the group is the run of item rows after it, up
        // to the next header.
        val startIdx = rows.indexOf(header)
        val groupFiles = rows.drop(startIdx + 1)
            .takeWhile { it is Row.Item }
            .filterIsInstance<Row.Item>()
            .map { it.f.absolutePath }
        // An empty group counts as not all selected, so tapping it adds nothing and removes
        // nothing.
        val allSel = groupFiles.isNotEmpty() && groupFiles.all { selected.contains(it) }
        if (allSel) groupFiles.forEach { selected.remove(it) } else groupFiles.forEach { selected.add(it) }
        adapter.notifyDataSetChanged(); updateSelBar()
    }

    /**
     * With nothing selected, it shows the total file count and disables delete and share;
     * otherwise it shows the selected size rounded to whole MB, e.g. 300.4 MB shows as 300 MB.
     */
    private fun updateSelBar() {
        val n = selected.size
        if (n == 0) {
            countView.text = "${rows.count { it is Row.Item }} 个文件"
            btnAll.text = "全选"
            btnDel.isEnabled = false; btnShare.isEnabled = false; btnShare.text = "分享选中"
        } else {
            val mb = selectedFiles().sumOf { it.length() } / 1024f / 1024f
            countView.text = "已选 $n 个 · %.0f MB".format(Locale.US, mb)
            btnAll.text = "取消全选"
            btnDel.isEnabled = true; btnShare.isEnabled = true; btnShare.text = "分享 $n 个"
        }
    }

    // ---------- 删除 ----------
    private fun confirmDeleteSelected(target: List<File> = selectedFiles()) {
        // Used both for the ticked files and, from the popup menu, for a single file; an empty
        // list shows no dialog.
        if (target.isEmpty()) return
        val bytes = target.sumOf { it.length() }
        val mb = "%.0f".format(Locale.US, bytes / 1024f / 1024f)
        AlertDialog.Builder(this)
            .setTitle("删除选中的视频？")
            .setMessage("将删除 ${target.size} 个文件，共 $mb MB。\n删除后无法恢复，确认要删吗？")
            .setPositiveButton("删除") { _, _ -> doDelete(target) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Each file is deleted on its own; a failure or an exception counts as failed, and failed
     * files stay selected.
     */
    private fun doDelete(target: List<File>) {
        var ok = 0; var fail = 0
        target.forEach {
            if (runCatching { it.delete() }.getOrDefault(false)) { ok++; selected.remove(it.absolutePath) }
            else fail++
        }
        Toast.makeText(this,
            if (fail > 0) "已删 $ok 个，${fail} 个失败（可能被占用）" else "已删除 $ok 个",
            if (fail > 0) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        // 删完把空的场次/局目录一并清掉（删到录像根为止）
        val base = Store.videoRoot(this)
        // Each distinct parent folder is passed only once, then load() reads the disk state again.
        target.mapNotNull { it.parentFile }.distinct().forEach { Store.pruneEmptyDirsUpTo(it, base) }
        load()
    }

    /** 清空全部录像：二次确认 + 手动输入确认字，后台删除 */
    private fun confirmClearAll() {
        val base = Store.videoRoot(this)
        if (!base.exists()) { Toast.makeText(this, "还没有录像目录", Toast.LENGTH_SHORT).show(); return }
        // Counts every file under the root, not only .mp4 and .m4a, so the count can be higher
        // than the list shows.
        val files = base.walkTopDown().filter { it.isFile }.toList()
        if (files.isEmpty()) { Toast.makeText(this, "录像目录已空", Toast.LENGTH_SHORT).show(); return }
        val mb = files.sumOf { it.length() } / 1024f / 1024f
        val count = files.size

        AlertDialog.Builder(this)
            .setTitle("清空全部录像？")
            .setMessage("将删除本机【全部】录像：%d 个文件，共 %.0f MB（含所有文件夹）。\n\n手机只是临时录制机——请确认这些录像都已上传到电脑/云端，再继续。"
                .format(Locale.US, count, mb))
            .setPositiveButton("继续") { _, _ -> confirmClearAllFinal(base, count, mb) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * A second dialog; only the exact text 「清空」 after trimming starts clearAll, and anything else
     * shows a toast and deletes nothing.
     */
    private fun confirmClearAllFinal(base: File, count: Int, mb: Float) {
        val input = EditText(this).apply {
            hint = "输入「清空」二字以确认"
            setTextColor(0xFFE0B050.toInt())
            setHintTextColor(0xFF887780.toInt())
        }
        AlertDialog.Builder(this)
            .setTitle("再次确认 · 不可恢复")
            .setMessage("将永久删除本机全部录像（%d 个文件 / %.0f MB），无法找回。\n如确认已上传到电脑/云端，请输入「清空」后点确认。".format(Locale.US, count, mb))
            .setView(input)
            .setPositiveButton("确认清空") { _, _ ->
                if (input.text?.trim().toString() == "清空") clearAll(base)
                else Toast.makeText(this, "输入「清空」二字才能清空（防止误删）", Toast.LENGTH_LONG).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Deletes each top-level child of the root on a worker thread; the root folder itself is kept.
     */
    private fun clearAll(base: File) {
        Toast.makeText(this, "正在清空…", Toast.LENGTH_SHORT).show()
        Thread {
            var deletedFiles = 0L
            base.listFiles()?.forEach { child ->
                val n = runCatching { child.walkTopDown().count { it.isFile }.toLong() }.getOrDefault(0L)
                if (runCatching { child.deleteRecursively() }.getOrDefault(false)) deletedFiles += n
            }
            // Files that could not be deleted are counted, so a failed clear is not shown as done.
            val left = runCatching { base.walkTopDown().count { it.isFile } }.getOrDefault(0)
            // selected and load() touch views and list state, so they run back on the main thread.
            mainHandler.post {
                selected.clear()
                load()
                Toast.makeText(this,
                    if (left > 0) "有 $left 个文件删不掉（可能正在使用），没有清空"
                    else if (deletedFiles == 0L) "已清空录像目录" else "已清空 $deletedFiles 个文件",
                    Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    // ---------- 播放 / 分享 ----------
    private fun uriFor(f: File): Uri =
        FileProvider.getUriForFile(this, "com.zalsanix.shipinluzhi.fileprovider", f)

    private fun play(f: File) {
        // .m4a opens as audio/mp4; any other extension opens as video/mp4.
        val mime = if (f.extension.equals("m4a", true)) "audio/mp4" else "video/mp4"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uriFor(f), mime)
            // The player receives a content URI, so it needs a read grant to open the file.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivitySafe(intent, "没有能播放 ${f.extension} 的 App")
    }

    /** 分享：单个用 SEND，多个用 SEND_MULTIPLE，并附 clipData 授予读取权限 */
    private fun share(files: List<File>) {
        if (files.isEmpty()) return
        val uris = ArrayList(files.map { uriFor(it) })
        val mime = if (files.all { it.extension.equals("mp4", true) }) "video/mp4" else "*/*"
        if (uris.size == 1) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uris[0])
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Putting the URI in clipData as well makes the read grant flag cover the shared
                // stream.
                clipData = ClipData.newRawUri("file", uris[0])
            }
            startActivitySafe(Intent.createChooser(intent, "导出 / 分享"), "没有可分享的目标")
        } else {
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = mime
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Every URI goes into clipData so the single grant flag covers all of them, not
                // only the first.
                clipData = ClipData.newRawUri("files", uris[0]).apply {
                    for (i in 1 until uris.size) addItem(ClipData.Item(uris[i]))
                }
            }
            startActivitySafe(Intent.createChooser(intent, "分享 ${uris.size} 个文件"), "没有可分享的目标")
        }
    }

    private fun shareSelected() {
        val files = selectedFiles()
        if (files.isEmpty()) return
        // Uses whole-MB integer division, e.g. 1.5 GB gives 1536, which is above 1024 and triggers
        // the batching hint.
        val totalMb = files.sumOf { it.length() } / 1024 / 1024
        val max = 200L * 1024 * 1024
        // Any file over 200 MB shows only that warning and shares right away, so the total-size
        // hint is skipped.
        if (files.any { it.length() > max }) {
            Toast.makeText(this, "有单片超过 200MB，微信可能拒收", Toast.LENGTH_LONG).show()
            share(files); return
        }
        if (totalMb > 1024) {
            Toast.makeText(this, "共 ${totalMb}MB，建议分批分享", Toast.LENGTH_LONG).show()
        }
        share(files)
    }

    private fun showMenu(anchor: View, f: File) {
        val menu = PopupMenu(this, anchor)
        menu.menu.add("播放").setOnMenuItemClickListener { play(f); true }
        menu.menu.add("分享 / 导出").setOnMenuItemClickListener { share(listOf(f)); true }
        menu.menu.add("删除").setOnMenuItemClickListener { confirmDeleteSelected(listOf(f)); true }
        menu.show()
    }

    private fun startActivitySafe(intent: Intent, msg: String) {
        // Any failure to start, such as no app able to handle the intent, becomes a short toast
        // instead of a crash.
        try { startActivity(intent) } catch (_: Exception) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    private fun reuploadTip(msg: String, long: Boolean = false) {
        Toast.makeText(this, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /** 重传单片 */
    private fun reupload(f: File) {
        val dir = f.parentFile ?: return
        if (Store.listManifests(dir).firstOrNull() == null) {
            reuploadTip("找不到这一场的清单，无法上传"); return
        }
        val meta = Uploader.collectFromManifest(dir) ?: run {
            reuploadTip("缺少球馆或比赛信息，无法上传"); return
        }
        val item = meta.second.firstOrNull { it.file.name == f.name } ?: run {
            reuploadTip("清单里没有这一片"); return
        }
        reuploadTip("开始重传 ${f.name}")
        Thread {
            // Progress callbacks are ignored; only the final result is used.
            val result = Uploader.upload(meta.first, listOf(item)) { _, _ -> }
            mainHandler.post {
                // Reloads only on success, so the row's upload status is read again; on failure it
                // shows the first recorded reason.
                if (result.failed == 0) { reuploadTip("重传成功"); load() }
                else reuploadTip("重传失败：${result.fails.firstOrNull()?.second ?: "未知原因"}", long = true)
            }
        }.start()
    }

    // ---------- Adapter ----------
    private inner class Adapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(p: Int) = rows[p]
        override fun getItemId(p: Int) = p.toLong()
        /**
         * Two view types keep recycled views from being reused across header and file layouts.
         */
        override fun getViewTypeCount() = 2
        override fun getItemViewType(p: Int) = if (rows[p] is Row.Header) 0 else 1
        override fun isEnabled(p: Int) = true

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            return when (val r = rows[pos]) {
                is Row.Header -> renderHeader(r, convertView, parent)
                is Row.Item -> renderFile(r.f, convertView, parent)
            }
        }

        private fun renderHeader(r: Row.Header, cv: View?, parent: ViewGroup): View {
            val v = cv ?: LayoutInflater.from(this@VideoListActivity)
                .inflate(R.layout.item_video_header, parent, false)
            v.findViewById<TextView>(R.id.tv_header_title).text = r.title
            val mb = r.totalBytes / 1024f / 1024f
            v.findViewById<TextView>(R.id.tv_header_meta).text =
                " · ${r.fileCount} 片 / %.0fMB · %s".format(Locale.US, mb, r.sub)
            val cb = v.findViewById<CheckBox>(R.id.cb_group)
            val gfiles = rows.drop(rows.indexOf(r) + 1).takeWhile { it is Row.Item }
                .filterIsInstance<Row.Item>().map { it.f.absolutePath }
            // Removes the old listener before setting isChecked, because a recycled view's
            // listener would otherwise fire toggleGroup for the wrong group.
            cb.setOnCheckedChangeListener(null)
            cb.isChecked = gfiles.isNotEmpty() && gfiles.all { selected.contains(it) }
            // toggleGroup decides from the current selection, not from the checked value it is
            // given.
            cb.setOnCheckedChangeListener { _, _ -> toggleGroup(r) }
            return v
        }

        private fun renderFile(f: File, cv: View?, parent: ViewGroup): View {
            val v = cv ?: LayoutInflater.from(this@VideoListActivity)
                .inflate(R.layout.item_video, parent, false)
            val path = f.absolutePath
            val cb = v.findViewById<CheckBox>(R.id.cb_sel)
            // Same recycling guard as for headers, so setting the state does not change selected.
            cb.setOnCheckedChangeListener(null)
            cb.isChecked = selected.contains(path)
            cb.setOnCheckedChangeListener { _, checked ->
                if (checked) selected.add(path) else selected.remove(path)
                // Redraws the whole list so the header checkbox reflects the new group state.
                updateSelBar(); adapter.notifyDataSetChanged()
            }
            v.findViewById<TextView>(R.id.tv_name).text = f.name
            val mb = f.length() / 1024f / 1024f
            v.findViewById<TextView>(R.id.tv_meta).text = "%.1f MB".format(Locale.US, mb)
            val tvUp = v.findViewById<TextView>(R.id.tv_upload)
            val btnReup = v.findViewById<Button>(R.id.btn_reup)
            when (uploadStatus[path]) {
                true -> {
                    tvUp.visibility = View.VISIBLE
                    tvUp.text = "已上传"
                    tvUp.setTextColor(0xFF9FE1CB.toInt())
                    btnReup.visibility = View.GONE
                }
                false -> {
                    tvUp.visibility = View.VISIBLE
                    tvUp.text = "未上传"
                    tvUp.setTextColor(0xFFE0B050.toInt())
                    btnReup.visibility = View.VISIBLE
                    // The listener is set again on every bind, so a recycled view always
                    // re-uploads its current file.
                    btnReup.setOnClickListener { reupload(f) }
                }
                null -> {
                    tvUp.visibility = View.GONE
                    btnReup.visibility = View.GONE
                }
            }
            return v
        }
    }
}
