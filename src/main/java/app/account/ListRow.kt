package app.account

/** One row of the whitelist: a bank title, a hint, a source or a candidate sender. */
data class ListRow(
    val type: RowType,
    val title: String,
    val meta: String? = null,
    val bankAccountId: String? = null,
    val sourceId: String? = null,
    val sourceIdentity: String? = null,
    val removable: Boolean = false,
)

enum class RowType { BANK_TITLE, HINT, SOURCE, CANDIDATE }
