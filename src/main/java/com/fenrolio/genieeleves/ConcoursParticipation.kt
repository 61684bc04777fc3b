/*
 * Carries one participation record with no behaviour of its own; as a data class, its equality,
 * hashing, toString and copy are generated from all twenty-four constructor fields.
 */
package com.fenrolio.genieeleves

/**
 * Every field but the last two is nullable with no default, so callers must pass each one, even as
 * null; the last two Ints are 0 when omitted, and dates and times stay raw strings.
 */
data class ConcoursParticipation(
    val id: Long?,
    val contestId: String?,
    val studentId: String?,
    val matiere: String?,
    val description: String?,
    val cover: String?,
    val prime1: String?,
    val prime2: String?,
    val prime3: String?,
    val prime4: String?,
    val prime5: String?,
    val dateConcours: String?,
    val heureDebut: String?,
    val heureFin: String?,
    val statut: String?,
    val createdAt: String?,
    val dateDebutParticipation: String?,
    val dateFinParticipation: String?,
    val identiteValidee: Int?,
    val scoreIdentiteInitial: Float?,
    val scoreTotal: Float?,
    val etatTemps: String?,
    val secondesAvantDebut: Int = 0,
    val secondesRestantes: Int = 0
)
