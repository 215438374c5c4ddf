/*
 * Normalises CRLF and form feeds to newlines, then decides for each adjacent pair of lines whether
 * to join them with a space or keep the line break.
 */
package club.calvavel.android

/** Joins soft-wrapped licence text into paragraphs. */
object LicenseText {
    fun reflow(text: String): String {
        val lines = text.replace("\r\n", "\n").replace('\u000C', '\n').split('\n')
        val out = StringBuilder()
        var joined = false
        lines.forEachIndexed { index, raw ->
            val line = if (joined) raw.trim() else raw.trimEnd()
            out.append(line)
            val next = lines.getOrNull(index + 1) ?: return@forEachIndexed
            // Example: a 60-character line followed by an equally indented plain line is joined. A
            // 30-character line, or a following "(a) ..." line, keeps its break.
            joined = !raw.isBlank() && !next.isBlank() &&
                raw.trim().length >= 45 &&
                !raw.isSeparator() && !next.isSeparator() &&
                next.indent() <= raw.indent() && !next.startsListItem()
            out.append(if (joined) ' ' else '\n')
        }
        return out.toString()
    }

    private fun String.indent() = length - trimStart().length
    private fun String.isSeparator() = isNotBlank() && trim().all { it == '-' || it == '=' || it == '*' || it == '_' }
    private fun String.startsListItem() = LIST_ITEM.containsMatchIn(this)
    /**
     * Matches bullets, markers such as "12." "(b)" or "iv)", or an all-caps heading line.
     */
    private val LIST_ITEM = Regex("""^\s*([-*•]|\(?([0-9]{1,2}|[a-zA-Z]|[ivx]{2,4})[.)]|[A-Z][A-Z .-]+:?$)(\s|$)""")
}
