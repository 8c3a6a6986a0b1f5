/*
 * Parses whitelist text in which every non-blank line not starting with # must be exactly
 * DOMAIN-SUFFIX,<domain>, rejecting anything else. The domains are newline-joined and handed to
 * DomainRules.normalize.
 */
package app.zallenix.core

object DirectWhitelist {
    fun parse(text: String): List<String> = DomainRules.normalize(
        text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map {
                require(it.startsWith("DOMAIN-SUFFIX,") && it.count { c -> c == ',' } == 1) {
                    "Неподдерживаемое правило белого списка"
                }
                it.substringAfter(',')
            }
            .joinToString(separator = "\n")
    )
}
