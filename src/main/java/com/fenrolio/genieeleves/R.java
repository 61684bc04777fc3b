package com.fenrolio.genieeleves;

/** Application-specific resources: layout files, IDs, drawables, strings, etc. */
public final class R {

  private R() {}

  public static final class array {
    private array() {}

    public static int salle_arrays = 0x7f030000;
  }

  public static final class color {
    private color() {}

    public static int black = 0x7f060021;
    public static int white = 0x7f0603bc;
  }

  public static final class drawable {
    private drawable() {}

    public static int bacgroundchamps = 0x7f08007a;
    public static int back = 0x7f08007b;
    public static int backchamps = 0x7f08007c;
    public static int bg_card_blue = 0x7f08007d;
    public static int bg_card_gray = 0x7f08007e;
    public static int bg_card_green = 0x7f08007f;
    public static int bg_card_orange = 0x7f080080;
    public static int bg_gradient_blue = 0x7f080081;
    public static int bg_image_round = 0x7f080082;
    public static int bg_login_field = 0x7f080083;
    public static int bg_login_info = 0x7f080084;
    public static int bg_profile_badge_tablet = 0x7f080085;
    public static int bg_profile_card_tablet = 0x7f080086;
    public static int bg_profile_class_tablet = 0x7f080087;
    public static int bg_profile_header_tablet = 0x7f080088;
    public static int bg_profile_info_tablet = 0x7f080089;
    public static int bg_profile_logout_tablet = 0x7f08008a;
    public static int bg_profile_menu_tablet = 0x7f08008b;
    public static int bg_white_round = 0x7f08008c;
    public static int bullet1 = 0x7f080095;
    public static int bullet2 = 0x7f080096;
    public static int calenda = 0x7f080097;
    public static int carte = 0x7f080098;
    public static int chanpion = 0x7f080099;
    public static int close = 0x7f08009a;
    public static int compte = 0x7f0800ae;
    public static int concoureng = 0x7f0800af;
    public static int concours = 0x7f0800b0;
    public static int coupon = 0x7f0800b1;
    public static int email = 0x7f0800b7;
    public static int evaluation = 0x7f0800b8;
    public static int eyes = 0x7f0800b9;
    public static int gagnant = 0x7f0800ba;
    public static int histoire = 0x7f0800bd;
    public static int home = 0x7f0800be;
    public static int ic_close_modern = 0x7f0800c8;
    public static int ic_launcher_background = 0x7f0800cc;
    public static int ic_launcher_foreground = 0x7f0800cd;
    public static int info = 0x7f0800d7;
    public static int latop1 = 0x7f0800d8;
    public static int logo1 = 0x7f0800d9;
    public static int menus = 0x7f0800f0;
    public static int notes = 0x7f080117;
    public static int policy = 0x7f080125;
    public static int programation = 0x7f080126;
    public static int qr = 0x7f080127;
    public static int qui = 0x7f080128;
    public static int resultat = 0x7f080129;
    public static int spinner_underline = 0x7f08012a;
    public static int travail = 0x7f08012e;
    public static int webpro = 0x7f08012f;
  }

  public static final class id {
    private id() {}

    public static int bar = 0x7f090061;
    public static int baraffiche = 0x7f090062;
    public static int btannuler = 0x7f09006f;
    public static int btcreercompte = 0x7f090070;
    public static int btenregistrer = 0x7f090071;
    public static int btlogin = 0x7f090072;
    public static int btnAccept = 0x7f090073;
    public static int btnCamera = 0x7f090074;
    public static int btnCancel = 0x7f090075;
    public static int btnClose = 0x7f090076;
    public static int btnCommencerConcours = 0x7f090077;
    public static int btnContinuerConcours = 0x7f090078;
    public static int btnFermerPrimes = 0x7f090079;
    public static int btnGallery = 0x7f09007a;
    public static int btnJouer = 0x7f09007b;
    public static int btnLogout = 0x7f09007c;
    public static int btnMenuPrincipal = 0x7f09007d;
    public static int btnTesterDiagnostic = 0x7f09007e;
    public static int btnVerifierIdentite = 0x7f09007f;
    public static int bttermes = 0x7f090080;
    public static int btverifier = 0x7f090081;
    public static int cad1 = 0x7f090084;
    public static int cad2 = 0x7f090085;
    public static int cadre1 = 0x7f090086;
    public static int cadreI = 0x7f090087;
    public static int cadreII = 0x7f090088;
    public static int cadreIII = 0x7f090089;
    public static int cadreIV = 0x7f09008a;
    public static int cadreV = 0x7f09008b;
    public static int cadreVI = 0x7f09008c;
    public static int cadreVII = 0x7f09008d;
    public static int cadreVIII = 0x7f09008e;
    public static int cardHistoriqueConcours = 0x7f090091;
    public static int cardHoraire = 0x7f090092;
    public static int cardListeConcours = 0x7f090093;
    public static int cardListeGagnants = 0x7f090094;
    public static int cardview_eleve = 0x7f090095;
    public static int checkAccept = 0x7f09009f;
    public static int chkAccepterReglement = 0x7f0900a2;
    public static int codecoupon = 0x7f0900aa;
    public static int concoursdisponible = 0x7f0900ae;
    public static int couponchoir = 0x7f0900b9;
    public static int datecoupon = 0x7f0900c1;
    public static int editadresse = 0x7f0900e5;
    public static int editadresseetablissement = 0x7f0900e6;
    public static int editcontact = 0x7f0900e7;
    public static int editdatenaissance = 0x7f0900e8;
    public static int editetablissement = 0x7f0900e9;
    public static int editlieunaissance = 0x7f0900ea;
    public static int editnom = 0x7f0900eb;
    public static int editnomutilisateur = 0x7f0900ec;
    public static int editparent = 0x7f0900ed;
    public static int editpassword = 0x7f0900ee;
    public static int editpasswordconfirm = 0x7f0900ef;
    public static int editphonecontact = 0x7f0900f0;
    public static int editphoneetablissement = 0x7f0900f1;
    public static int editprenom = 0x7f0900f2;
    public static int edittelephone = 0x7f0900f3;
    public static int emptyConcoursContainer = 0x7f0900f6;
    public static int emptyContainer = 0x7f0900f7;
    public static int emptyHoraireContainer = 0x7f0900f8;
    public static int emptyListeConcoursContainer = 0x7f0900f9;
    public static int headerEnregistrerConcours = 0x7f090120;
    public static int headerGagnants = 0x7f090121;
    public static int headerHoraire = 0x7f090122;
    public static int headerJouerConcours = 0x7f090123;
    public static int headerListeConcours = 0x7f090124;
    public static int horaireconcours = 0x7f09012c;
    public static int iconclose = 0x7f090132;
    public static int imageallerconcours = 0x7f090137;
    public static int imagecompte = 0x7f090138;
    public static int imageenregistreconcours = 0x7f090139;
    public static int imagegagantconcours = 0x7f09013a;
    public static int imagegecoupon = 0x7f09013b;
    public static int imagehistoricite = 0x7f09013c;
    public static int imagehoraire = 0x7f09013d;
    public static int imageliseteconcours = 0x7f09013e;
    public static int imgCover = 0x7f09013f;
    public static int imgPhotoEleve = 0x7f090140;
    public static int imgPhotoReference = 0x7f090141;
    public static int imgPreview = 0x7f090142;
    public static int imgQuestion = 0x7f090143;
    public static int lb1 = 0x7f090150;
    public static int lbchapitre = 0x7f090151;
    public static int lbconcourchoisir = 0x7f090152;
    public static int lbcoupo = 0x7f090153;
    public static int lbcoupon = 0x7f090154;
    public static int lbdate = 0x7f090155;
    public static int lbdescription = 0x7f090156;
    public static int lbmontant = 0x7f090157;
    public static int lbmontantdisponible = 0x7f090158;
    public static int lbprime1 = 0x7f090159;
    public static int lbprime2 = 0x7f09015a;
    public static int lbprime3 = 0x7f09015b;
    public static int lbprime4 = 0x7f09015c;
    public static int lbprime5 = 0x7f09015d;
    public static int ligne1 = 0x7f090162;
    public static int line4 = 0x7f090165;
    public static int listeHoraireConcours = 0x7f090169;
    public static int listegagnant = 0x7f09016a;
    public static int logo = 0x7f09016b;
    public static int main = 0x7f09016d;
    public static int menuHoraire = 0x7f090187;
    public static int menuListeConcours = 0x7f090188;
    public static int menus = 0x7f090189;
    public static int menusliste = 0x7f09018a;
    public static int messageContainer = 0x7f09018c;
    public static int messageText = 0x7f09018d;
    public static int montantcoupon = 0x7f090190;
    public static int notification = 0x7f0901c1;
    public static int password = 0x7f0901e2;
    public static int photoeleve = 0x7f0901e9;
    public static int previewConcours = 0x7f0901ee;
    public static int previewIdentity = 0x7f0901ef;
    public static int previewView = 0x7f0901f0;
    public static int prixconcours = 0x7f0901f1;
    public static int progressConcours = 0x7f0901f2;
    public static int ptotoeleve = 0x7f0901f5;
    public static int recyclerConcours = 0x7f0901f9;
    public static int rootConcours = 0x7f090201;
    public static int scrollPage4 = 0x7f09020c;
    public static int scrollQuestion = 0x7f09020d;
    public static int scrollTerms = 0x7f09020e;
    public static int spinnerSexe = 0x7f09022f;
    public static int spinnerclasse = 0x7f090230;
    public static int spinnercommune = 0x7f090231;
    public static int spinnerconcours = 0x7f090232;
    public static int spinnercoupon = 0x7f090233;
    public static int spinnerdepartement = 0x7f090234;
    public static int spinnersalle = 0x7f090235;
    public static int textadesseelec = 0x7f090266;
    public static int textadresse = 0x7f090267;
    public static int textadresslivraison = 0x7f090268;
    public static int textelectronique = 0x7f090269;
    public static int textnom = 0x7f090270;
    public static int textprenom = 0x7f090271;
    public static int txdate = 0x7f090286;
    public static int txnomconcours = 0x7f090287;
    public static int txtAVenir = 0x7f090288;
    public static int txtAdresse = 0x7f090289;
    public static int txtAdresseEcole = 0x7f09028a;
    public static int txtAudioConcours = 0x7f09028b;
    public static int txtCamera = 0x7f09028c;
    public static int txtCapture = 0x7f09028d;
    public static int txtChronometre = 0x7f09028e;
    public static int txtClasse = 0x7f09028f;
    public static int txtClasseConcours = 0x7f090290;
    public static int txtClasseEleve = 0x7f090291;
    public static int txtClasseHoraire = 0x7f090292;
    public static int txtClasseHorairePage = 0x7f090293;
    public static int txtClasseListeConcours = 0x7f090294;
    public static int txtConcours = 0x7f090295;
    public static int txtConcoursAVenir = 0x7f090296;
    public static int txtConcoursEnCours = 0x7f090297;
    public static int txtConcoursTermines = 0x7f090298;
    public static int txtDateConcours = 0x7f090299;
    public static int txtDescription = 0x7f09029a;
    public static int txtDuree = 0x7f09029b;
    public static int txtEcole = 0x7f09029c;
    public static int txtEcoleGagnant = 0x7f09029d;
    public static int txtEmpty = 0x7f09029e;
    public static int txtEmptyHoraire = 0x7f09029f;
    public static int txtEmptyHoraireDescription = 0x7f0902a0;
    public static int txtEmptyListeConcours = 0x7f0902a1;
    public static int txtEmptyListeConcoursDescription = 0x7f0902a2;
    public static int txtEnCours = 0x7f0902a3;
    public static int txtEtatConcours = 0x7f0902a4;
    public static int txtEtatGlobal = 0x7f0902a5;
    public static int txtEtatHoraire = 0x7f0902a6;
    public static int txtEtatSurveillance = 0x7f0902a7;
    public static int txtFaceIdentity = 0x7f0902a8;
    public static int txtFaceStatus = 0x7f0902a9;
    public static int txtHeureDebut = 0x7f0902aa;
    public static int txtHeureFin = 0x7f0902ab;
    public static int txtIdConcours = 0x7f0902ac;
    public static int txtIdentifiant = 0x7f0902ad;
    public static int txtIdentiteConcours = 0x7f0902ae;
    public static int txtIdentityResult = 0x7f0902af;
    public static int txtInternet = 0x7f0902b0;
    public static int txtJour = 0x7f0902b1;
    public static int txtLocalisationGagnant = 0x7f0902b2;
    public static int txtMatiere = 0x7f0902b3;
    public static int txtMessageQuestion = 0x7f0902b4;
    public static int txtMoisAnnee = 0x7f0902b5;
    public static int txtNomEleve = 0x7f0902b6;
    public static int txtNomGagnant = 0x7f0902b7;
    public static int txtNumeroQuestion = 0x7f0902b8;
    public static int txtPermissionCamera = 0x7f0902b9;
    public static int txtPhoneEcole = 0x7f0902ba;
    public static int txtPlace = 0x7f0902bb;
    public static int txtPrime = 0x7f0902bc;
    public static int txtPrime1 = 0x7f0902bd;
    public static int txtPrime2 = 0x7f0902be;
    public static int txtPrime3 = 0x7f0902bf;
    public static int txtPrime4 = 0x7f0902c0;
    public static int txtPrime5 = 0x7f0902c1;
    public static int txtPrimeMatiere = 0x7f0902c2;
    public static int txtPrimeReference = 0x7f0902c3;
    public static int txtPrixCoupon = 0x7f0902c4;
    public static int txtProgression = 0x7f0902c5;
    public static int txtQuestion = 0x7f0902c6;
    public static int txtReglementConcours = 0x7f0902c7;
    public static int txtServeur = 0x7f0902c8;
    public static int txtSexe = 0x7f0902c9;
    public static int txtStatutParticipation = 0x7f0902ca;
    public static int txtTelephone = 0x7f0902cb;
    public static int txtTemps = 0x7f0902cc;
    public static int txtTerminer = 0x7f0902cd;
    public static int txtTerms = 0x7f0902ce;
    public static int txtTitle = 0x7f0902cf;
    public static int txtTotalConcours = 0x7f0902d0;
    public static int txtVisageConcours = 0x7f0902d1;
    public static int txtaudio = 0x7f0902d2;
    public static int txtcodeleve = 0x7f0902d3;
    public static int txtetablissement = 0x7f0902d4;
    public static int txtnomcomplet = 0x7f0902d5;
    public static int txtprixcoupon = 0x7f0902d6;
    public static int user = 0x7f0902dc;
    public static int viewPager = 0x7f0902df;
    public static int vue = 0x7f0902e9;
    public static int zoneCameraSurveillance = 0x7f0902f4;
    public static int zoneReponseDynamique = 0x7f0902f5;
  }

  public static final class layout {
    private layout() {}

    public static int activity_concours = 0x7f0c001c;
    public static int activity_diagnostic_concours = 0x7f0c001d;
    public static int activity_face_monitor_test = 0x7f0c001e;
    public static int activity_home = 0x7f0c001f;
    public static int activity_identity_verification = 0x7f0c0020;
    public static int activity_inscription_studiant = 0x7f0c0021;
    public static int activity_main = 0x7f0c0022;
    public static int activity_reglement_concours = 0x7f0c0023;
    public static int activity_splash = 0x7f0c0024;
    public static int dialog_coupon = 0x7f0c0035;
    public static int dialog_photo = 0x7f0c0036;
    public static int dialog_primes_concours = 0x7f0c0037;
    public static int fragment_page1 = 0x7f0c0038;
    public static int fragment_page10 = 0x7f0c0039;
    public static int fragment_page2 = 0x7f0c003a;
    public static int fragment_page3 = 0x7f0c003b;
    public static int fragment_page4 = 0x7f0c003c;
    public static int fragment_page5 = 0x7f0c003d;
    public static int fragment_page6 = 0x7f0c003e;
    public static int fragment_page7 = 0x7f0c003f;
    public static int fragment_page8 = 0x7f0c0040;
    public static int fragment_page9 = 0x7f0c0041;
    public static int fragment_page_horaire = 0x7f0c0042;
    public static int fragment_pagemenus = 0x7f0c0043;
    public static int fragment_step1 = 0x7f0c0044;
    public static int fragment_step2 = 0x7f0c0045;
    public static int item_concours = 0x7f0c0048;
    public static int item_concours_dashboard = 0x7f0c0049;
    public static int item_horaire_concours = 0x7f0c004a;
    public static int itemconcours = 0x7f0c004b;
    public static int itemgagnant = 0x7f0c004c;
    public static int itemhoraire = 0x7f0c004d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_genie = 0x7f0e0000;
    public static int ic_genie_foreground = 0x7f0e0001;
    public static int ic_genie_round = 0x7f0e0002;
    public static int ic_launcher = 0x7f0e0003;
    public static int ic_launcher_foreground = 0x7f0e0004;
    public static int ic_launcher_round = 0x7f0e0005;
  }

  public static final class string {
    private string() {}

    public static int _190 = 0x7f100000;
    public static int app_name = 0x7f10001d;
    public static int mati_er_anglais_septi_me_af = 0x7f100070;
    public static int salle_prompt = 0x7f1000ba;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_GenieEleves = 0x7f110058;
    public static int Theme_GenieEleves = 0x7f11026c;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;
    public static int data_extraction_rules = 0x7f130001;
    public static int file_paths = 0x7f130002;
  }
}
