/*
 * Turns a stage key and a detail string into one progress label for display.
 */
package io.talvitia.wallet.ui

/** 把阶段 key 译成中文标签；detail 非空白时附在后面，超过 28 字符则截断。 */
fun progressLabel(stage: String, detail: String): String {
    // Unknown stage keys fall through unchanged, so a new stage shows its raw key.
    val zh = when (stage) {
        "encrypting" -> "加密分片中"
        "erasure" -> "纠删码分片"
        "creating_intent" -> "创建存储意向"
        "uploading" -> "上传分片"
        "wrapping_key" -> "封装密钥信封"
        "finalizing" -> "收尾 deal"
        "recovering_key" -> "恢复数据密钥"
        "downloading" -> "下载分片"
        "done" -> "完成"
        else -> stage
    }
    val suffix = when {
        detail.isBlank() -> ""
        // A 40-character detail keeps its first 28 characters plus an ellipsis, giving a
        // 32-character suffix.
        detail.length > 28 -> " · ${detail.take(28)}…"
        else -> " · $detail"
    }
    return "$zh$suffix"
}
