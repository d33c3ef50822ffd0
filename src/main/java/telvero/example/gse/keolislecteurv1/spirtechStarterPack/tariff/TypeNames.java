/*
 * Maps a numeric type code to a display name. Many unrelated codes share the name "Composite", and
 * any code not listed gives "inconnu". BitElement relies on two of these codes as defaults.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff;

public class TypeNames {
    public static String typeName(int typecode) {
        switch (typecode) {
            // 0 is the code the BitElement constructor without an explicit code gives to enabled
            // elements.
            case 0:
                return "Bitmap";
            case 111:
                return "Composite";
            case 222:
                return "Composite";
            case 333:
                return "Composite";
            case 444:
                return "Composite";
            case 555:
                return "Composite";
            case 777:
                return "Composite";
            case 888:
                return "Composite";
            case 999:
                return "Composite";
            case 971:
                return "Exploitant";
            case 972:
                return "Cle Tri Contrat";
            case 973:
                return "Heure Minute";
            case 974:
                return "Date";
            case 2222:
                return "Proxy Reversion";
            case 3333:
                return "Data Type";
            case 4444:
                return "Allowed Vehicle";
            case 5555:
                return "Passenger Class";
            case 6666:
                return "Contract Status";
            case 7777:
                return "Route Direction";
            // 12357 is the code the same constructor gives to disabled elements.
            case 12357:
                return "Hexadecimal";
            case 16180:
                return "Type Transaction";
            case 22222:
                return "Holder Profile";
            case 27182:
                return "Mode Transport";
            case 31415:
                return "Composite";
            case 33333:
                return "Seriousness";
            case 44444:
                return "Decimal";
            case 81680085:
                return "Prix";
            case 97220:
                return "Composite";
            case 101010:
                return "YesNo";
            case 35383773:
                return "Pay Method";
            // Any unlisted code, including negative ones, falls through to this name.
            default:
                return "inconnu";
        }
    }
}
