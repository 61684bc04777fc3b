/*
 * A Retrofit interface that declares the app's backend calls as suspend functions, each on a path
 * relative to the base URL. It covers login by password or PIN, registration, the profile, face
 * checks, contest schedules, winners and questions, the participation steps and coupons. Calls use
 * one of four encodings: a JSON @Body through Retrofit's converter, multipart parts, form fields
 * or GET query strings. getQuestionsRepondues, enregistrerReponseConcours and
 * terminerParticipation all take the same id_participation Long.
 */
package com.fenrolio.genieeleves

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {

    /**
     * Sends UserData as the request body. It returns RegisterResponse, the same type as register
     * and loginPin.
     */
    @POST("auth/login.php")
    suspend fun login(
        @Body request: UserData
    ): RegisterResponse

    /**
     * Each text field travels as its own named RequestBody part. Retrofit skips any part passed as
     * null, so optional fields and the photo can be left out. The unnamed photo part must carry
     * its own name and filename.
     */
    @Multipart
    @POST("auth/register.php")
    suspend fun register(
        @Part("nom") nom: RequestBody?,
        @Part("prenom") prenom: RequestBody?,
        @Part("sexe") sexe: RequestBody?,
        @Part("dateNaissance") dateNaissance: RequestBody?,
        @Part("lieuNaissance") lieuNaissance: RequestBody?,
        @Part("departement") departement: RequestBody?,
        @Part("commune") commune: RequestBody?,
        @Part("adresse") adresse: RequestBody?,
        @Part("telephone") telephone: RequestBody?,
        @Part("ecole") ecole: RequestBody?,
        @Part("adresseecole") adresseecole: RequestBody?,
        @Part("phoneecole") phoneecole: RequestBody?,
        @Part("classe") classe: RequestBody?,
        @Part("nomutilisateur") nomutilisateur: RequestBody?,
        @Part("password") password: RequestBody?,
        @Part("parent") parent: RequestBody?,
        @Part("appareil") appareil: RequestBody?,
        @Part photo: MultipartBody.Part?
    ): RegisterResponse

    /**
     * The token goes into the Authorization header as it is, so the caller must add any scheme
     * prefix the server expects.
     */
    @GET("student/profile.php")
    suspend fun getProfile(
        @Header("Authorization") token: String
    ): ProfileResponse

    /**
     * Retrofit drops a null query value, so a null name sends the request without nomutilisateur.
     */
    @GET("utils/check_username.php")
    suspend fun checkUsername(
        @Query("nomutilisateur") nomutilisateur: String?
    ): CheckUsernameResponse

    /**
     * Multipart with the account id as text plus a photo part. A null for either one is omitted.
     */
    @Multipart
    @POST("utils/VerifyFace.php")
    suspend fun verifyFace(
        @Part("idcompte") idCompte: RequestBody?,
        @Part photo: MultipartBody.Part?
    ): VerifyFaceResponse

    @GET("utils/get_student_face.php")
    suspend fun getStudentFace(
        @Query("idcompte") idCompte: String
    ): StudentFaceResponse

    /**
     * This call and the next two take the class as the classe query parameter, each returning its
     * own response type.
     */
    @GET("utils/get_concours.php")
    suspend fun getConcoursByClasse(
        @Query("classe") classe: String
    ): ConcoursResponse

    @GET("utils/get_horaire_concours.php")
    suspend fun get_horaireconcoursByClasse(
        @Query("classe") classe: String
    ): HoraireConcoursReponse

    @GET("utils/get_gagnantconcours.php")
    suspend fun get_gagnantconcoursByClasse(
        @Query("classe") classe: String
    ): GagnantConcoursReponse

    @GET("utils/get_questions_concours.php")
    suspend fun getQuestionsConcours(
        @Query("idconcours") idConcours: String
    ): QuestionsConcoursResponse

    @GET("concours/get_questions_repondues.php")
    suspend fun getQuestionsRepondues(
        @Query("id_participation") idParticipation: Long
    ): QuestionsReponduesResponse

    /**
     * Form-encoded, so the Int and Float are sent as their toString text. For example, 1 and 0.87
     * are sent as identite_validee=1&score_identite=0.87.
     */
    @FormUrlEncoded
    @POST("concours/demarrer_participation.php")
    suspend fun demarrerParticipation(
        @Field("idconcours") idConcours: String,
        @Field("idcompte") idCompte: String,
        @Field("identite_validee") identiteValidee: Int,
        @Field("score_identite") scoreIdentite: Float
    ): StartParticipationResponse

    /**
     * Records one answer per call. The response time is in milliseconds as a Long, and
     * temps_ecoule is a separate Int field.
     */
    @FormUrlEncoded
    @POST("concours/enregistrer_reponse.php")
    suspend fun enregistrerReponseConcours(
        @Field("id_participation") idParticipation: Long,
        @Field("idquestion") idQuestion: String,
        @Field("reponse_texte") reponseTexte: String,
        @Field("temps_reponse_ms") tempsReponseMs: Long,
        @Field("temps_ecoule") tempsEcoule: Int,
        @Field("choix") choix: String
    ): SaveAnswerResponse

    @FormUrlEncoded
    @POST("concours/terminer_participation.php")
    suspend fun terminerParticipation(
        @Field("id_participation") idParticipation: Long
    ): FinishParticipationResponse

    @GET("utils/get_concours_participation_eleve.php")
    suspend fun getConcoursParticipationEleve(
        @Query("studentId") studentId: String
    ): ConcoursParticipationResponse

    /**
     * Serialized by the converter. Only couponCode is non-null, so the ids may go out as null.
     */
    @POST("utils/add_concours_participation_android.php")
    suspend fun addConcoursParticipation(
        @Body request: AddParticipationRequest
    ): SimpleResponse

    @GET("utils/get_coupons_eleve_android.php")
    suspend fun getCouponsEleve(
        @Query("codeeleve") codeEleve: String
    ): CouponResponse

    /**
     * Takes a VerifierCouponRequest and returns a CouponCheckResponse.
     */
    @POST("utils/verifier_coupon.php")
    suspend fun verifierCouponAvantAjout(
        @Body request: VerifierCouponRequest
    ): CouponCheckResponse

    /**
     * This call and ajouterCouponCompte share request and response types but post to different
     * endpoints.
     */
    @POST("utils/add_coupon_student.php")
    suspend fun addCouponStudent(
        @Body request: CouponAddRequest
    ): CouponAddResponse

    @POST("utils/ajouter_coupon_compte.php")
    suspend fun ajouterCouponCompte(
        @Body request: CouponAddRequest
    ): CouponAddResponse

    /**
     * Returns RegisterResponse, like the password login.
     */
    @POST("auth/login_pin.php")
    suspend fun loginPin(
        @Body request: LoginPinRequest
    ): RegisterResponse
}
