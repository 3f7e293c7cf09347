package app.sms

/** What LazyProvider kind 0 serves: the learned SMS templates that are enabled, from the template cache. */
object ListSource {
    @JvmField
    val factory: () -> List<TemplateRef> = {
        val container = ContainerSource.factory()
        TemplateRepository(container.apiService, container.preferences).cachedTemplates()
            .filter { it.is_enabled }
            .map { TemplateRef(it.title, it.sender_number, it.static_words, it.amount_tokens) }
    }
}
