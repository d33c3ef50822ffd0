/*
 * Maps a product name to an Android drawable resource id, in two sizes that share one set of keys:
 * getBigProductImage returns the "_big" variant and getProductImage the regular one. Both first
 * normalise the name the same way, then match it against a fixed list of string keys and fall back
 * to a default image. The two methods are independent copies, so a key added to one must be added
 * to the other to keep both sizes in step.
 */
package telvero.example.gse.keolislecteurv1;

public class ProductImages {
    /**
     * Returns a resource id from R.drawable and never fails for an unknown name. A null product
     * throws before the switch because replace is called on it.
     */
    public static int getBigProductImage(String product){
        // Spaces are removed first, then the text is lowercased with the default locale, and only
        // then is "anytype{}" removed, so a mixed-case "anyType{}" is stripped too. For example,
        // "Pass 2 Jours" becomes "pass2jours", and an input of just "anyType{}" becomes an empty
        // string and hits the default.
        String pro = product.replace(" ","").toLowerCase().replace("anytype{}","");


        // Only spaces are stripped, so every other character in a key, such as accents,
        // apostrophes, plus signs and angle brackets, must appear in the input exactly as written
        // here.
        switch(pro){
            case "trajetzap":
                return R.drawable.product_trajet_zap_big;
            // Two spellings share one image: "Pass 1 Jour" and "Pass Journée" both land here.
            case "pass1jour":
            case "passjournée":
                return R.drawable.product_pass_jounee_big;
            case "passsoirée":
                return R.drawable.product_pass_soiree_big;
            case "pass2jours":
                return R.drawable.product_pass_2_jours_big;
            case "pass3jours":
                return R.drawable.product_pass_3_jours_big;
            case "pass4jours":
                return R.drawable.product_pass_4_jours_big;
            case "pass5jours":
                return R.drawable.product_pass_5_jours_big;
            case "pass6jours":
                return R.drawable.product_pass_6_jours_big;
            case "pass7jours":
                return R.drawable.product_pass_7_jours_big;

            case "trajetunitaire": return R.drawable.product_trajet_unitaire_big;
            case "trajetunitairex10": return R.drawable.product_trajet_unitaire_x10_big;
            case "trajetintégré": return R.drawable.product_integre_trajet_big;

            // This key starts with "+65" while later keys use "65ansetplus", so an input must
            // match whichever form its own key uses.
            case "toutpublicmensuel": return R.drawable.product_abo_mensuel_big;
            case "4a25ansmensuel": return R.drawable.product_abo_mensuel_4_25_big;
            case "26a64ansmensuel": return R.drawable.product_abo_mensuel_26_64_big;
            case "+65ansmensuel": return R.drawable.product_abo_mensuel_65_big;

            case "trajetmwraveccorresp": return R.drawable.product_transfontalier_avec_c_big;
            case "trajetmwraveccorrespx10": return R.drawable.product_transfontalier_tu_x10_avec_c_big;
            case "trajetmwrsanscorresp": return R.drawable.product_transfontalier_tu_ss_c_big;
            case "trajetmwrsanscorrespx10": return R.drawable.product_transfontalier_tu_x10_ss_c_big;
            case "semainemwrsanscorres": return R.drawable.product_transfontalier_abo__ss_c_big;

            case "4a25ans10mois" : return R.drawable.product_abo_10mois_4_25_big;
            case "4a25anspermanent" : return R.drawable.product_abo_permanent_4_25_big;
            case "26a64anspermanent" : return R.drawable.product_abo_permanent_26_64_big;
            case "65ansetpluspermanent" : return R.drawable.product_abo_permanent_65_big;
            case "toutpublicpermanent" : return R.drawable.product_abo_permanent_big;
            case "trajetrsax10" : return R.drawable.product_trajet_unitaire_x10_rsa_big;
            case "toutpublic10mois": return R.drawable.product_tout_public_10mois_big;

            // Three annual keys share one image, including the two that differ only by the "<" or
            // ">" in their text.
            case "fideli'ter+annuel<75km":
            case "fideli'ter+annuel>75km":
            case "fideli'tergv+annuel":
                return R.drawable.product_fildeliter_annuel_big;

            // The four hebdomadaire and mensuel keys fall through to a single image.
            case "fideli'ter+hebdomadaire":
            case "fideli'tergv+hebdomadaire":
            case "fideli'ter+mensuel":
            case "fideli'tergv+mensuel":
                return R.drawable.product_fildeliter_hebdo_big;

            // Only this 10-month key ending in qf1 has its own image; the qf2 and qf3 10-month
            // keys share one further down.
            case "4a25ans10moisqf1": return R.drawable.product_qf1_abo_10mois_4_25_big;
            case "4a25ansannuelqf1": return R.drawable.product_qf1_abo_annuel_4_25_big;
            case "26a64ansannuelqf1": return R.drawable.product_qf1_abo_annuel_26_64_big;
            case "65ansetplusannuelqf1": return R.drawable.product_qf1_abo_annuel_65_big;

            case "4a25ansannuelqf2": return R.drawable.product_qf2_abo_annuel_4_25_big;
            case "26a64ansannuelqf2": return R.drawable.product_qf2_abo_annuel_26_64_big;
            case "65ansetplusannuelqf2": return R.drawable.product_qf2_abo_annuel_65_big;

            case "4a25ansannuelqf3": return R.drawable.product_qf3_abo_annuel_4_25_big;
            case "26a64ansannuelqf3": return R.drawable.product_qf3_abo_annuel_26_64_big;
            case "65ansetplusannuelqf3": return R.drawable.product_qf3_abo_annuel_65_big;

            case "semaineintégré": return R.drawable.product_integre_semaine_big;
            // Both keys fall through to the same image, unlike the qf1 10-month key above.
            case "4a25ans10moisqf2":
            case "4a25ans10moisqf3": return R.drawable.product_qf2_abo_10mois_big;

            case "passzonaltoutpublicannuel": return R.drawable.product_abo_annuel_hors_mel_big;

            // Both keys return the same drawable.
            case "coquelicotpermanent":
            case "librecirculationcoquelicot":
                return R.drawable.abonnement_coquelicot_big;
            // Five keys that share the "librecirculationiris" prefix and differ only in their
            // suffix all map to one image.
            case "librecirculationiriscui":
            case "librecirculationirisfindedroit":
            case "librecirculationirisindemnisé":
            case "librecirculationirisprimodemandeur":
            case "librecirculationirisstagiaire":
                return R.drawable.product_abo_iris_big;

            case "trajethandipole":
                return R.drawable.product_abo_handipole_big;

            // Any key not listed, including an empty string, gets the default big image instead of
            // failing.
            default: return R.drawable.product_default_big;

        }
    }

    /**
     * Uses the same normalisation and keys as getBigProductImage but returns the regular-size
     * drawable. A null product likewise throws.
     */
    public static int getProductImage(String product){
		// Must stay identical to the normalisation in getBigProductImage, or a name could match in
		// one size and not the other.
		String pro = product.replace(" ","").toLowerCase().replace("anytype{}","");


		switch(pro){
			case "trajetzap": return R.drawable.product_trajet_zap;
            // As in the big variant, both keys share one image.
            case "pass1jour":
            case "passjournée": return R.drawable.product_pass_jounee;
            case "passsoirée": return R.drawable.product_pass_soiree;
            case "pass2jours": return R.drawable.product_pass_2_jours;
            case "pass3jours": return R.drawable.product_pass_3_jours;
            case "pass4jours": return R.drawable.product_pass_4_jours;
            case "pass5jours": return R.drawable.product_pass_5_jours;
            case "pass6jours": return R.drawable.product_pass_6_jours;
            case "pass7jours": return R.drawable.product_pass_7_jours;

            case "trajetunitaire": return R.drawable.product_trajet_unitaire;
            case "trajetunitairex10": return R.drawable.product_trajet_unitaire_x10;
            case "trajetintégré": return R.drawable.product_integre_trajet;

            case "toutpublicmensuel": return R.drawable.product_abo_mensuel;
            case "4a25ansmensuel": return R.drawable.product_abo_mensuel_4_25;
            case "26a64ansmensuel": return R.drawable.product_abo_mensuel_26_64;
            case "+65ansmensuel": return R.drawable.product_abo_mensuel_65;

            case "trajetmwraveccorresp": return R.drawable.product_transfontalier_avec_c;
            case "trajetmwraveccorrespx10": return R.drawable.product_transfontalier_tu_x10_avec_c;
            case "trajetmwrsanscorresp": return R.drawable.product_transfontalier_tu_ss_c;
            case "trajetmwrsanscorrespx10": return R.drawable.product_transfontalier_tu_x10_ss_c;
            case "semainemwrsanscorres": return R.drawable.product_transfontalier_abo__ss_c;

            case "4a25ans10mois" : return R.drawable.product_abo_10mois_4_25;
            case "4a25anspermanent" : return R.drawable.product_abo_permanent_4_25;
            case "26a64anspermanent" : return R.drawable.product_abo_permanent_26_64;
            case "65ansetpluspermanent" : return R.drawable.product_abo_permanent_65;
            case "toutpublicpermanent" : return R.drawable.product_abo_permanent;
            case "trajetrsax10" : return R.drawable.product_trajet_unitaire_x10_rsa;
            case "toutpublic10mois": return R.drawable.product_tout_public_10mois;

            // Same grouping as the big variant: these three keys share the annual image.
            case "fideli'ter+annuel<75km":
            case "fideli'ter+annuel>75km":
            case "fideli'tergv+annuel":
                return R.drawable.product_fildeliter_annuel;

            case "fideli'ter+hebdomadaire":
            case "fideli'tergv+hebdomadaire":
            case "fideli'ter+mensuel":
            case "fideli'tergv+mensuel":
                return R.drawable.product_fildeliter_hebdo;

            case "4a25ans10moisqf1": return R.drawable.product_qf1_abo_10mois_4_25;
            case "4a25ansannuelqf1": return R.drawable.product_qf1_abo_annuel_4_25;
            case "26a64ansannuelqf1": return R.drawable.product_qf1_abo_annuel_26_64;
            case "65ansetplusannuelqf1": return R.drawable.product_qf1_abo_annuel_65;

            case "4a25ansannuelqf2": return R.drawable.product_qf2_abo_annuel_4_25;
            case "26a64ansannuelqf2": return R.drawable.product_qf2_abo_annuel_26_64;
            case "65ansetplusannuelqf2": return R.drawable.product_qf2_abo_annuel_65;

            case "4a25ansannuelqf3": return R.drawable.product_qf3_abo_annuel_4_25;
            case "26a64ansannuelqf3": return R.drawable.product_qf3_abo_annuel_26_64;
            case "65ansetplusannuelqf3": return R.drawable.product_qf3_abo_annuel_65;

            case "semaineintégré": return R.drawable.product_integre_semaine;
            // Both keys fall through to one shared image, matching the big variant.
            case "4a25ans10moisqf2":
            case "4a25ans10moisqf3": return R.drawable.product_qf2_abo_10mois;

            case "passzonaltoutpublicannuel": return R.drawable.product_abo_annuel_hors_mel;

			case "coquelicotpermanent":
			case "librecirculationcoquelicot":
				return R.drawable.abonnement_coquelicot;
			case "librecirculationiriscui":
			case "librecirculationirisfindedroit":
			case "librecirculationirisindemnisé":
			case "librecirculationirisprimodemandeur":
			case "librecirculationirisstagiaire":
				return R.drawable.product_abo_iris;

			case "trajethandipole":
				return R.drawable.product_abo_handipole;

			// Unknown names fall back to the regular default image, mirroring the big variant's
			// default.
			default: return R.drawable.product_default;

		}
	}
}
