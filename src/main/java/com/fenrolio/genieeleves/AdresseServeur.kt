package com.fenrolio.genieeleves

/**
 * With the JVM system property genieeleves.serveur set (for example http://127.0.0.1:8080), a
 * server address that the app names goes to that base instead: scheme and host replaced, path
 * kept. Unset, the address stays as written.
 */
internal fun adresseServeur(adresse: String): String {
    val base = System.getProperty("genieeleves.serveur")?.trimEnd('/') ?: return adresse
    return base + adresse.replaceFirst(Regex("^[A-Za-z]+://[^/]*"), "")
}
