/*
 * Turns user-entered domain lists, one per line, into lowercase ASCII entries, and checks
 * hostnames against them as exact names or subdomains.
 */
package app.zallenix.core

import java.net.IDN
import java.util.Locale

object DomainRules {
    fun normalize(input: String): List<String> = input.lineSequence()
        .map(String::trim)
        .filter(String::isNotEmpty)
        .map { line ->
            val value = line.removePrefix("*.").trimEnd('.')
            require('/' !in value && ':' !in value && '@' !in value) {
                "Укажите домен без протокола и пути: $line"
            }
            val ascii = try {
                IDN.toASCII(value, IDN.USE_STD3_ASCII_RULES).lowercase(Locale.ROOT)
            } catch (e: Exception) {
                error("Некорректный домен: $line")
            }
            // At least two labels are required, so "localhost" is rejected.
            require(ascii.length <= 253 && ascii.split('.').size >= 2 &&
                ascii.split('.').all { it.isNotEmpty() && it.length <= 63 }) { "Некорректный домен: $line" }
            ascii
        }
        .distinct()
        .toList()

    fun isDirect(host: String, rules: List<String>): Boolean {
        // A host that IDN cannot convert is never treated as direct.
        val name = try {
            IDN.toASCII(host.trimEnd('.')).lowercase(Locale.ROOT)
        } catch (e: Exception) {
            return false
        }
        // A suffix match needs a dot boundary. With the rule "example.com", "a.example.com"
        // matches but "badexample.com" does not.
        return rules.any { name == it || name.endsWith(".$it") }
    }
}
