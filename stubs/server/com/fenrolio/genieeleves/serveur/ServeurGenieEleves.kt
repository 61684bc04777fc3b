/*
 * Stand-in for the app's backend (the PHP endpoints of ApiService, the version file, the terms
 * file, the photo hosts and the ping), which can't be had here: a small working server on the JDK's
 * HttpServer. It starts from the seed file stubs/server/donnees.json (pupils, contests with their
 * questions and right answers, printed coupons, past participations), keeps what the app sends in
 * memory, and computes every answer from that state. Contest times are placed relative to the
 * server's start.
 */
package com.fenrolio.genieeleves.serveur

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class ServeurGenieEleves(
    fichierDonnees: File = File("stubs/server/donnees.json"),
    private val versionCode: Int = 1,
    port: Int = 0
) {
    private class Concours(
        val id: String, val matiere: String, val classe: String, val description: String,
        val prix: Int, val primes: List<String>, val debut: Long, val fin: Long
    )

    private class Choix(val id: Long, val code: String, val texte: String)

    private class Question(
        val id: String, val numero: Int, val type: String, val texte: String, val duree: Int,
        val points: Float, val choix: List<Choix>, val bonnes: Set<Long>, val reponse: String
    )

    private class Coupon(val numero: String, val date: String, val montant: Int, var eleve: String?, var utilise: Boolean)

    private class Reponse(val id: Long, val choix: Set<Long>, val texte: String, val tempsEcoule: Boolean)

    private class Participation(
        val id: Long, val concours: String, val eleve: String, var statut: String,
        val creation: Long, var debut: Long? = null, var fin: Long? = null,
        var identiteValidee: Int = 0, var scoreIdentite: Float = 0f, var score: Float? = null,
        val reponses: LinkedHashMap<String, Reponse> = LinkedHashMap()
    )

    private val gson = Gson()
    private val demarrage = System.currentTimeMillis()
    private val eleves = LinkedHashMap<String, MutableMap<String, String>>()
    private val concours = LinkedHashMap<String, Concours>()
    private val questions = HashMap<String, List<Question>>()
    private val coupons = LinkedHashMap<String, Coupon>()
    private val participations = LinkedHashMap<Long, Participation>()
    private val photos = HashMap<String, ByteArray>()
    private val termes: String
    private var suivant = 1L

    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The base to give the app's setting, genieeleves.serveur. */
    val adresse get() = "http://127.0.0.1:${serveur.address.port}"

    init {
        val seed = JsonParser.parseString(fichierDonnees.readText()).asJsonObject
        termes = seed["termes"].asString
        seed["eleves"].asJsonArray.forEach { e ->
            val champs = e.asJsonObject.entrySet().associate { it.key to it.value.asString }.toMutableMap()
            eleves[champs.getValue("idcompte")] = champs
        }
        seed["concours"].asJsonArray.map { it.asJsonObject }.forEach { c ->
            val id = c["id"].asString
            val debut = demarrage + c["debutMinutes"].asLong * 60_000
            concours[id] = Concours(
                id, c["matiere"].asString, c["classe"].asString, c["description"].asString,
                c["prix"].asInt, c["primes"].asJsonArray.map { it.asString }, debut,
                debut + c["dureeMinutes"].asLong * 60_000
            )
            questions[id] = c["questions"].asJsonArray.mapIndexed { i, q -> lireQuestion(q.asJsonObject, i + 1) }
        }
        seed["coupons"].asJsonArray.map { it.asJsonObject }.forEach { c ->
            coupons[c["numero"].asString] = Coupon(
                c["numero"].asString, c["date"].asString, c["montant"].asInt,
                c["eleve"]?.asString, c["utilise"]?.asBoolean ?: false
            )
        }
        seed["participations"].asJsonArray.map { it.asJsonObject }.forEach { p ->
            val id = suivant++
            participations[id] = Participation(
                id, p["concours"].asString, p["eleve"].asString, "TERMINE", demarrage,
                score = p["score"].asFloat
            )
        }
        serveur.createContext("/") { echange ->
            try {
                synchronized(this) { repondre(echange) }
            } catch (e: Exception) {
                envoyer(echange, 500, "text/plain", (e.message ?: "Erreur").toByteArray())
            } finally {
                echange.close()
            }
        }
    }

    fun demarrer() = apply { serveur.start() }

    fun arreter() = serveur.stop(0)

    private fun lireQuestion(q: JsonObject, numero: Int): Question {
        val choix = q["choix"]?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        return Question(
            q["id"].asString, numero, q["type"].asString, q["texte"].asString, q["duree"].asInt,
            q["points"].asFloat,
            choix.map { Choix(it["id"].asLong, it["code"].asString, it["texte"].asString) },
            choix.filter { it["bonne"]?.asBoolean == true }.map { it["id"].asLong }.toSet(),
            q["reponse"]?.asString.orEmpty()
        )
    }

    // ------------------------------------------------------------------ routes

    private fun repondre(e: HttpExchange) {
        val chemin = e.requestURI.path
        val p = parametres(e)
        when {
            chemin.endsWith("/app/version_tablette.php") -> json(e, mapOf(
                "ok" to true, "versionCode" to versionCode, "versionName" to "1.$versionCode",
                "apkUrl" to "${base(e)}/api/app/genieeleve.apk",
                "message" to "Une mise à jour de Génie-Élève est obligatoire."
            ))
            chemin.endsWith("/documents/termes_conditions.txt") -> envoyer(e, 200, "text/plain; charset=utf-8", termes.toByteArray())
            chemin.endsWith("/utils/WD_ping.php") -> envoyer(e, 200, "text/plain", "OK".toByteArray())
            chemin.contains("/photos/") -> {
                val photo = photos[chemin.substringAfterLast("/photos/")]
                if (photo == null) envoyer(e, 404, "text/plain", "Introuvable".toByteArray())
                else envoyer(e, 200, "image/jpeg", photo)
            }
            chemin.endsWith("/auth/register.php") -> json(e, inscrire(multipart(e)))
            chemin.endsWith("/auth/login.php") -> json(e, connecter(corpsJson(e)))
            chemin.endsWith("/utils/check_username.php") -> {
                val nom = p["nomutilisateur"].orEmpty().trim()
                json(e, mapOf("ok" to true, "available" to (nom.isNotEmpty() && eleveParNom(nom) == null)))
            }
            chemin.endsWith("/utils/get_student_face.php") -> {
                val photo = eleves[p["idcompte"]]?.get("photo").orEmpty()
                json(e, if (photo.isEmpty()) echec("Photo d'inscription introuvable")
                else mapOf("ok" to true, "photoUrl" to "${base(e)}/api/$photo"))
            }
            chemin.endsWith("/utils/get_concours.php") -> json(e, listeConcours(p["classe"].orEmpty()) { c ->
                ligneHoraire(c) + mapOf(
                    "DESCRIPTION" to c.description, "PRIXCOUPON" to c.prix.toString(), "COVER" to null
                ) + c.primes.mapIndexed { i, prime -> "PRIME${i + 1}" to prime }
            })
            chemin.endsWith("/utils/get_horaire_concours.php") -> json(e, listeConcours(p["classe"].orEmpty(), ::ligneHoraire))
            chemin.endsWith("/utils/get_gagnantconcours.php") -> json(e, gagnants(p["classe"].orEmpty()))
            chemin.endsWith("/utils/get_questions_concours.php") -> json(e, questionsDe(p["idconcours"].orEmpty()))
            chemin.endsWith("/concours/get_questions_repondues.php") -> json(e, repondues(p["id_participation"]?.toLongOrNull()))
            chemin.endsWith("/concours/demarrer_participation.php") -> json(e, demarrerParticipation(p))
            chemin.endsWith("/concours/enregistrer_reponse.php") -> json(e, enregistrerReponse(p))
            chemin.endsWith("/concours/terminer_participation.php") -> json(e, terminer(p["id_participation"]?.toLongOrNull()))
            chemin.endsWith("/utils/get_concours_participation_eleve.php") -> json(e, participationsDe(p["studentId"].orEmpty()))
            chemin.endsWith("/utils/add_concours_participation_android.php") -> json(e, inscrireConcours(corpsJson(e)))
            chemin.endsWith("/utils/get_coupons_eleve_android.php") -> json(e, couponsDe(p["codeeleve"].orEmpty()))
            chemin.endsWith("/utils/verifier_coupon.php") -> json(e, verifierCoupon(corpsJson(e)))
            chemin.endsWith("/utils/ajouter_coupon_compte.php") -> json(e, ajouterCoupon(corpsJson(e)))
            else -> envoyer(e, 404, "text/plain", "Introuvable".toByteArray())
        }
    }

    // ------------------------------------------------------------------ pupils

    private val champsObligatoires = listOf(
        "nom", "prenom", "sexe", "dateNaissance", "lieuNaissance", "departement", "commune", "adresse",
        "telephone", "ecole", "adresseecole", "phoneecole", "classe", "nomutilisateur", "password", "parent"
    )

    private fun eleveParNom(nom: String) = eleves.values.firstOrNull { it["username"].equals(nom, ignoreCase = true) }

    private fun inscrire(parties: Map<String, Any>): Map<String, Any?> {
        val texte = { cle: String -> (parties[cle] as? String).orEmpty().trim() }
        champsObligatoires.firstOrNull { texte(it).isEmpty() }?.let { return echec("Champ obligatoire manquant : $it") }
        val photo = parties["photo"] as? ByteArray ?: return echec("La photo est obligatoire")
        if (eleveParNom(texte("nomutilisateur")) != null) return echec("Nom d'utilisateur déjà utilisé")
        val id = "EL%04d".format(eleves.size + 1)
        photos["$id.jpg"] = photo
        val eleve = mutableMapOf(
            "idcompte" to id, "username" to texte("nomutilisateur"), "phoneparent" to "", "phonecontact" to "",
            "etat" to "ACTIF", "contact" to "", "liencontact" to "", "termeaccepte" to "1",
            "dateenregistrement" to jour(System.currentTimeMillis()), "photo" to "photos/$id.jpg",
            "appareil" to texte("appareil")
        )
        champsObligatoires.filter { it != "nomutilisateur" }.forEach { eleve[it] = texte(it) }
        eleves[id] = eleve
        return mapOf("ok" to true, "message" to "Inscription réussie", "student" to eleve)
    }

    private fun connecter(corps: JsonObject): Map<String, Any?> {
        val eleve = eleveParNom(corps.texte("username").trim())
        if (eleve == null || eleve["password"] != corps.texte("password")) {
            return echec("Nom d'utilisateur ou mot de passe incorrect")
        }
        if (eleve["classe"] != corps.texte("salledeclasse")) return echec("Cette salle de classe n'est pas la vôtre")
        val jeton = UUID.randomUUID().toString()
        return mapOf("ok" to true, "message" to "Connexion réussie", "accessToken" to jeton, "student" to eleve)
    }

    // ------------------------------------------------------------------ contests

    private fun etat(c: Concours, maintenant: Long = System.currentTimeMillis()) = when {
        maintenant < c.debut -> "A_VENIR"
        maintenant < c.fin -> "EN_COURS"
        else -> "TERMINE"
    }

    private fun ligneHoraire(c: Concours) = mapOf(
        "IDCONCOURS" to c.id, "MATIERES" to c.matiere, "SALLEDECLASSE" to c.classe,
        "DATECONCOURS" to jour(c.debut), "HEUREDEBUT" to heure(c.debut), "HEUREFIN" to heure(c.fin),
        "DURREE" to "${(c.fin - c.debut) / 60_000} min", "ETAT" to etat(c)
    )

    private fun listeConcours(classe: String, ligne: (Concours) -> Map<String, Any?>): Map<String, Any?> {
        val liste = concours.values.filter { it.classe == classe }.sortedBy { it.debut }.map(ligne)
        return mapOf("ok" to true, "message" to if (liste.isEmpty()) "Aucun concours pour cette classe" else null, "concours" to liste)
    }

    private fun gagnants(classe: String): Map<String, Any?> {
        val liste = concours.values.filter { it.classe == classe && etat(it) == "TERMINE" }.flatMap { c ->
            participations.values.filter { it.concours == c.id && it.statut == "TERMINE" && it.score != null }
                .sortedByDescending { it.score }.take(c.primes.size).mapIndexed { i, p ->
                    val eleve = eleves[p.eleve].orEmpty()
                    mapOf(
                        "IDCONCOURS" to c.id, "LIBELLECONCOURS" to c.matiere,
                        "NOMCOMPLETGAGNANT" to "${eleve["prenom"]} ${eleve["nom"]}", "PLACE" to "${i + 1}",
                        "PRIME" to c.primes[i], "ECOLE" to eleve["ecole"], "DEPARTEMENT" to eleve["departement"],
                        "COMMUNE" to eleve["commune"]
                    )
                }
        }
        return mapOf("ok" to true, "message" to if (liste.isEmpty()) "Aucun gagnant pour le moment" else null, "gagnants" to liste)
    }

    private fun questionsDe(idConcours: String): Map<String, Any?> {
        val liste = questions[idConcours] ?: return echec("Concours introuvable")
        return mapOf("ok" to true, "idconcours" to idConcours, "questions" to liste.map { q ->
            mapOf(
                "idquestion" to q.id, "numero_question" to q.numero, "type_reponse" to q.type,
                "texte_question" to q.texte, "image_url" to null, "duree_secondes" to q.duree, "points" to q.points,
                "choix" to q.choix.map { mapOf("id_choix" to it.id, "code" to it.code, "texte" to it.texte) }
            )
        })
    }

    // ------------------------------------------------------------------ participations

    private fun participationsDe(idEleve: String): Map<String, Any?> {
        val maintenant = System.currentTimeMillis()
        val liste = participations.values.filter { it.eleve == idEleve }.sortedByDescending { it.id }.mapNotNull { p ->
            val c = concours[p.concours] ?: return@mapNotNull null
            mapOf(
                "id" to p.id, "contestId" to c.id, "studentId" to p.eleve, "matiere" to c.matiere,
                "description" to c.description, "cover" to null,
                "dateConcours" to jour(c.debut), "heureDebut" to heure(c.debut), "heureFin" to heure(c.fin),
                "statut" to p.statut, "createdAt" to horodatage(p.creation),
                "dateDebutParticipation" to p.debut?.let(::horodatage), "dateFinParticipation" to p.fin?.let(::horodatage),
                "identiteValidee" to p.identiteValidee, "scoreIdentiteInitial" to p.scoreIdentite, "scoreTotal" to p.score,
                "etatTemps" to etat(c, maintenant),
                "secondesAvantDebut" to ((c.debut - maintenant) / 1000).coerceAtLeast(0),
                "secondesRestantes" to if (maintenant < c.debut) 0 else ((c.fin - maintenant) / 1000).coerceAtLeast(0)
            ) + c.primes.mapIndexed { i, prime -> "prime${i + 1}" to prime }
        }
        return mapOf("ok" to true, "message" to if (liste.isEmpty()) "Aucune participation" else null, "concours" to liste)
    }

    private fun inscrireConcours(corps: JsonObject): Map<String, Any?> {
        val eleve = eleves[corps.texte("studentId")] ?: return echec("Élève introuvable")
        val c = concours[corps.texte("contestId")] ?: return echec("Concours introuvable")
        if (c.classe != eleve["classe"]) return echec("Ce concours n'est pas ouvert à votre classe")
        if (etat(c) == "TERMINE") return echec("Ce concours est terminé")
        if (participations.values.any { it.concours == c.id && it.eleve == eleve["idcompte"] }) {
            return echec("Vous êtes déjà inscrit à ce concours")
        }
        val coupon = coupons[corps.texte("couponCode")]
        if (coupon == null || coupon.eleve != eleve["idcompte"]) return echec("Ce coupon n'est pas dans votre compte")
        if (coupon.utilise) return echec("Ce coupon a déjà été utilisé")
        if (coupon.montant < c.prix) return echec("Montant du coupon insuffisant : ${c.prix} Gdes requis")
        coupon.utilise = true
        val id = suivant++
        participations[id] = Participation(id, c.id, eleve.getValue("idcompte"), "PREPARATION", System.currentTimeMillis())
        return mapOf("ok" to true, "message" to "Inscription au concours ${c.matiere} réussie")
    }

    private fun demarrerParticipation(p: Map<String, String>): Map<String, Any?> {
        val participation = participations.values.firstOrNull { it.concours == p["idconcours"] && it.eleve == p["idcompte"] }
            ?: return echec("Vous n'êtes pas inscrit à ce concours")
        val c = concours.getValue(participation.concours)
        if (etat(c) != "EN_COURS") return echec("Le concours n'est pas en cours")
        if (participation.statut == "TERMINE") return echec("Vous avez déjà terminé ce concours")
        if (participation.statut != "EN_COURS") {
            participation.statut = "EN_COURS"
            participation.debut = System.currentTimeMillis()
        }
        participation.identiteValidee = p["identite_validee"]?.toIntOrNull() ?: 0
        participation.scoreIdentite = p["score_identite"]?.toFloatOrNull() ?: 0f
        return mapOf("ok" to true, "id_participation" to participation.id, "message" to "Participation démarrée")
    }

    private fun participationEnCours(id: Long?): Participation? =
        participations[id]?.takeIf { it.statut == "EN_COURS" }

    private fun repondues(id: Long?): Map<String, Any?> {
        val p = participations[id] ?: return echec("Participation introuvable")
        return mapOf(
            "ok" to true, "idParticipation" to p.id, "idConcours" to p.concours, "statut" to p.statut,
            "nombreRepondues" to p.reponses.size, "questionsRepondues" to p.reponses.keys.toList()
        )
    }

    private fun enregistrerReponse(p: Map<String, String>): Map<String, Any?> {
        val participation = participationEnCours(p["id_participation"]?.toLongOrNull())
            ?: return echec("Participation introuvable ou fermée")
        val question = questions[participation.concours].orEmpty().firstOrNull { it.id == p["idquestion"] }
            ?: return echec("Question introuvable")
        val reponse = Reponse(
            suivant++,
            p["choix"].orEmpty().split(",").mapNotNull { it.trim().toLongOrNull() }.toSet(),
            p["reponse_texte"].orEmpty(),
            p["temps_ecoule"] == "1"
        )
        participation.reponses[question.id] = reponse
        return mapOf("ok" to true, "id_participation_reponse" to reponse.id, "message" to "Réponse enregistrée")
    }

    private fun normaliser(texte: String) =
        Normalizer.normalize(texte.trim().lowercase(Locale.ROOT), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

    private fun estCorrecte(q: Question, r: Reponse) =
        if (q.choix.isNotEmpty()) r.choix.isNotEmpty() && r.choix == q.bonnes
        else q.reponse.isNotBlank() && normaliser(r.texte) == normaliser(q.reponse)

    private fun terminer(id: Long?): Map<String, Any?> {
        val p = participationEnCours(id) ?: return echec("Participation introuvable ou déjà terminée")
        val liste = questions[p.concours].orEmpty()
        val correctes = liste.filter { q -> p.reponses[q.id]?.let { estCorrecte(q, it) } == true }
        val total = correctes.sumOf { it.points.toDouble() }.toFloat()
        val maximum = liste.sumOf { it.points.toDouble() }.toFloat()
        p.statut = "TERMINE"
        p.fin = System.currentTimeMillis()
        p.score = total
        return mapOf(
            "ok" to true, "id_participation" to p.id, "nombre_reponses" to p.reponses.size,
            "nombre_correctes" to correctes.size, "score_total" to total, "score_maximum" to maximum,
            "pourcentage" to if (maximum > 0) total * 100 / maximum else 0f, "message" to "Concours terminé"
        )
    }

    // ------------------------------------------------------------------ coupons

    private fun couponsDe(idEleve: String): Map<String, Any?> {
        if (idEleve !in eleves) return echec("Élève introuvable")
        val liste = coupons.values.filter { it.eleve == idEleve && !it.utilise }.map {
            mapOf("numeroCoupon" to it.numero, "couponsemi" to "Coupon ${it.numero}", "montant" to it.montant.toString(), "dateImpression" to it.date)
        }
        return mapOf("ok" to true, "message" to if (liste.isEmpty()) "Aucun coupon disponible" else null, "coupons" to liste)
    }

    /** The coupon of that number and print date, or the refusal to send. */
    private fun trouverCoupon(corps: JsonObject): Pair<Coupon?, Map<String, Any?>?> {
        val coupon = coupons[corps.texte("NumeroCoupon").trim()]
            ?: return null to echec("Coupon introuvable") + ("montant" to "0")
        if (coupon.date != corps.texte("DateImpression").trim()) {
            return null to echec("La date d'impression ne correspond pas à ce coupon") + ("montant" to "0")
        }
        return coupon to null
    }

    private fun verifierCoupon(corps: JsonObject): Map<String, Any?> {
        val (coupon, refus) = trouverCoupon(corps)
        if (coupon == null) return refus!!
        val lie = coupon.eleve != null
        return mapOf(
            "ok" to true, "montant" to coupon.montant.toString(), "deja_lie" to lie,
            "message" to if (lie) "Ce coupon est déjà lié à un compte" else "Coupon valide de ${coupon.montant} Gdes"
        )
    }

    private fun ajouterCoupon(corps: JsonObject): Map<String, Any?> {
        val (coupon, refus) = trouverCoupon(corps)
        if (coupon == null) return refus!!
        val eleve = corps.texte("CodeEleve")
        if (eleve !in eleves) return echec("Élève introuvable")
        if (coupon.eleve != null) return echec("Ce coupon est déjà lié à un compte")
        coupon.eleve = eleve
        return mapOf("ok" to true, "message" to "Coupon ajouté à votre compte", "montant" to coupon.montant.toString())
    }

    // ------------------------------------------------------------------ HTTP

    private fun echec(message: String) = mapOf<String, Any?>("ok" to false, "message" to message)

    private fun JsonObject.texte(cle: String) = get(cle)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    private fun jour(t: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(t))
    private fun heure(t: Long) = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(t))
    private fun horodatage(t: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(t))

    private fun base(e: HttpExchange) = "http://${e.requestHeaders.getFirst("Host") ?: "127.0.0.1:${serveur.address.port}"}"

    private fun corps(e: HttpExchange) = e.requestBody.readBytes()

    private fun corpsJson(e: HttpExchange) = JsonParser.parseString(String(corps(e))).asJsonObject

    private fun decoder(texte: String) = texte.split("&").filter { it.contains("=") }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    /** The query's parameters, and a form body's for a form post. */
    private fun parametres(e: HttpExchange): Map<String, String> {
        val requete = decoder(e.requestURI.rawQuery.orEmpty())
        val type = e.requestHeaders.getFirst("Content-Type").orEmpty()
        return if (type.startsWith("application/x-www-form-urlencoded")) requete + decoder(String(corps(e))) else requete
    }

    /** The parts of a multipart form: text for plain parts, bytes for a file part. */
    private fun multipart(e: HttpExchange): Map<String, Any> {
        val frontiere = e.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val contenu = String(corps(e), Charsets.ISO_8859_1)
        return contenu.split("--$frontiere").mapNotNull { partie ->
            val entete = partie.substringBefore("\r\n\r\n", "")
            val nom = Regex("name=\"([^\"]*)\"").find(entete)?.groupValues?.get(1) ?: return@mapNotNull null
            val valeur = partie.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            nom to if ("filename=" in entete) valeur.toByteArray(Charsets.ISO_8859_1)
            else String(valeur.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }.toMap()
    }

    private fun json(e: HttpExchange, valeur: Any) =
        envoyer(e, 200, "application/json; charset=utf-8", gson.toJson(valeur).toByteArray())

    private fun envoyer(e: HttpExchange, code: Int, type: String, octets: ByteArray) {
        e.responseHeaders.set("Content-Type", type)
        e.sendResponseHeaders(code, octets.size.toLong())
        e.responseBody.use { it.write(octets) }
    }
}
