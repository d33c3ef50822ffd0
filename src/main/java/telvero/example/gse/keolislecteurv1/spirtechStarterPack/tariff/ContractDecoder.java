/*
 * Turns raw card records into labelled JSON entries. decodeRecords converts the bytes to bits and
 * passes them, with a layout from ContractFieldLayouts, to parseFields. parseFields walks the
 * layout with one recursive call per element. A bitmap entry pushes a BitReader that decides which
 * of the following entries are present, and absent groups are skipped without consuming bits. The
 * bits of each present field become hex for decodeField, which goes through decodeByCode: its
 * numeric codes select a lookup-table decoder, a multi-segment split in decodeGroup, or a counter
 * or date decoder that returns JSON text. The reader stack, the running bit offset and the result
 * object are passed through every recursive call.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff;

import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

import telvero.example.gse.keolislecteurv1.R;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.ApplicationHolder;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.storage.HexUtils;
import base.common.android.app.utils.ErrorLogger;
import shared.core.android.util.log.StringPadding;

import org.json.JSONObject;

/**
 * Décodage générique des champs de contrat.
 * Les structures de données sont définies dans ContractFieldLayouts.
 */
public class ContractDecoder {

    /**
     * Décode un champ générique defini dans ContractFieldLayouts
     */
    public static String decodeField(String hex, BitElement element) {
        // Only element.code takes part in the decoding. The label and size are ignored here. hex
        // is the field's bits as parseFields converted them, so a code meant for a group must be
        // paired with a field exactly as wide as the sum of that group's sizes.
        return decodeByCode(hex, element.code);
    }

    /**
     * Décode un groupe d'éléments avec leurs labels définis.
     * Concatène avec format "label:valeur; label:valeur; ..."
     */
    public static String decodeGroup(String[] labels, int[] codes, int[] sizes, String hex) {
        // The hex is widened back to a bit string so each segment can be cut by bit count rather
        // than by hex digit.
        String bits = HexUtils.hexToBinary(hex);
        int actualBits = bits.length();

        // Validation des tableaux
        if (labels.length != codes.length || labels.length != sizes.length) {
            // When the three arrays differ in length, nothing is decoded and the literal text
            // error is returned. Every group built in decodeByCode passes three arrays of equal
            // length.
            return "error";
        }

        // Calcul de la taille totale attendue
        int totalBits = 0;
        // The total is the bit width the group expects. The built-in groups total 48 for code 111,
        // 32 for 222, 16 for 333, 38 for 444, 28 for 555, 16 for 97220 and 8 for 31415. These
        // match the widths of the layout fields that use those codes.
        for (int i = 0; i < sizes.length; i++) {
            totalBits += sizes[i];
        }

        // Ajout du padding si nécessaire
        int paddingNeeded = totalBits - actualBits;
        // Zeros are prepended only when the input is shorter than the total, so leading zeros lost
        // in the hex are restored. For example, 12 bits against a 16-bit total gain four zeros. If
        // the input is longer, paddingNeeded is negative, the loop does not run and the surplus
        // bits at the right end are never read.
        for (int i = 0; i < paddingNeeded; i++) {
            bits = "0" + bits;
        }

        // Décodage de chaque élément
        String result = "";
        // offset walks the bit string from the left, so segments are taken in the order of the
        // labels, each directly after the previous one.
        int offset = 0;

        for (int i = 0; i < labels.length; i++) {
            // The padding above guarantees at least totalBits characters, so no segment runs past
            // the end of the string.
            String bitSegment = bits.substring(offset, offset + sizes[i]);
            // Each segment is re-encoded as hex because every decoder reached through decodeByCode
            // expects hex, as at the top level. A nested group code could therefore split this
            // segment again.
            String hexValue = HexUtils.binaryToHex(bitSegment);
            String decodedValue = decodeByCode(hexValue, codes[i]);
            // Every pair is followed by a semicolon and a space, the last one included. A
            // two-segment group therefore yields text such as label1:v1; label2:v2; with a
            // trailing separator.
            result += labels[i] + ":" + decodedValue + "; ";
            offset += sizes[i];
        }

        // If labels is empty, the loop never runs and an empty string comes back.
        return result;
    }

    /**
     * Méthode interne de décodage selon le type
     */
    private static String decodeByCode(String hex, int code) {
        // The code is a selector stored in the layout element, not a value read from the card. It
        // picks one of three paths: a lookup-table decoder, a fixed split in decodeGroup, or a
        // counter decoder that returns JSON text.
        switch (code) {
            case 0:
                // Code 0 returns the hex unchanged, exactly as code 12357 does.
                return hex;
            // The five counter codes return the text of the decoded Value object. When decoding
            // fails, they return an empty string or an empty JSON object instead of raising an
            // error.
            case 888: return decodeSold(hex);
            case 777: return decodePeriodicity(hex);
            case 99999: return decodeValidityJourneys(hex);
            case 77777: return decodeValidityJourneyData(hex);
            case 111111: return decodePeriodJourneys(hex);
            case 111: // OVD1
                // Three 16-bit segments, 48 bits in all. Each segment carries code 12357, so every
                // part comes back as raw hex under its label.
                return decodeGroup(
                        new String[]{"origine", "via", "destination"},
                        new int[]{12357, 12357, 12357},
                        new int[]{16, 16, 16},
                        hex
                );

            case 222: // OD2
                // Two 16-bit segments, 32 bits in all, both returned as raw hex.
                return decodeGroup(
                        new String[]{"origine", "destination"},
                        new int[]{12357, 12357},
                        new int[]{16, 16},
                        hex
                );

            case 333: // Zones
                // Two 8-bit segments, 16 bits in all, both returned as raw hex.
                return decodeGroup(
                        new String[]{"zone1", "zone2"},
                        new int[]{12357, 12357},
                        new int[]{8, 8},
                        hex
                );

            case 444: // Vente
                // 14 + 16 + 8 = 38 bits. The first segment is rendered as a date by
                // decodeSaleDate, and the device and operator segments stay raw hex. If the 14-bit
                // part is not valid hex, decodeSaleDate throws, and decodeGroup does not catch the
                // exception.
                return decodeGroup(
                        new String[]{"date de vente", "equipement de vente", "exploitant"},
                        new int[]{974, 12357, 12357},
                        new int[]{14, 16, 8},
                        hex
                );

            case 555: // Paiement
                // 11 + 16 + 1 = 28 bits. The segments go to decodePaymentMethod, then to
                // decodeAmount (value divided by 100), then to decodeYesNo for the single flag
                // bit.
                return decodeGroup(
                        new String[]{"moyen de paiement", "prix", "justificatif remis"},
                        new int[]{35383773, 81680085, 101010},
                        new int[]{11, 16, 1},
                        hex
                );

            case 97220: // Exploitant + type + priorité
                // 4 + 8 + 4 = 16 bits. Only the first nibble is interpreted, through
                // decodeProviderRole. The other two parts are returned as raw hex.
                return decodeGroup(
                        new String[]{"exploitant", "type", "priorite"},
                        new int[]{972, 12357, 12357},
                        new int[]{4, 8, 4},
                        hex
                );

            case 12357:
                // Used as the segment code inside groups to mean: keep the segment as hex.
                return hex;

            case 1111:
                return decodeServiceClass(hex);

            case 2222:
                return decodeUrbanPresta(hex);

            case 3333:
                return decodeTariffType(hex);

            case 4444:
                return decodeTransportMode(hex);

            case 5555:
                return decodeClassOfService(hex);

            case 6666:
                return decodeStatus(hex);

            case 7777:
                return decodeRouteType(hex);

            case 31415: // Event Code - Type Transport + Type Transaction
                // Splits an 8-bit value into two nibbles. If the bits are 0001 0101, the first
                // segment gives 0x01 to decodeTransportType and the second gives 0x05 to
                // decodeMovementType.
                return decodeGroup(new String[]{"Type Transport", "Type Transaction"},
                        new int[]{27182, 16180},
                        new int[]{4, 4},
                        hex);

            case 27182: // Type Transport (4 bits)
                // The nibble decoded here can be 0 to F, and decodeTransportType has an entry for
                // each of those sixteen values.
                return decodeTransportType(hex);

            case 16180: // Type Transaction (4 bits)
                // For nibbles 9 to F, decodeMovementType has no entry and returns the hex digit
                // itself.
                return decodeMovementType(hex);

            case 11111:
                return decodeIdentification(hex);

            case 22222:
                return decodeTravellerType(hex);

            case 33333:
                return decodeEventSeverity(hex);

            case 971:
                // Codes 971 and 972 give the same text, because decodeProviderRoleCode only
                // forwards to decodeProviderRole.
                return decodeProviderRoleCode(hex);
            case 972:
                return decodeProviderRole(hex);
            case 101010:
                return decodeYesNo(hex);

            case 974:
                // Code 974 is used by every 14-bit date field in the layouts, and code 973 by
                // every 11-bit time field.
                return decodeSaleDate(hex);
            case 973:
                return decodeTimeOfDay(hex);
            case 35383773:
                return decodePaymentMethod(hex);
            case 81680085:
                return decodeAmount(hex);

            default:
                // Any code not listed ends here and yields the localised unknown text rather than
                // the hex. This includes 44444 and 88888, which appear in the counter layouts.
                return ApplicationHolder.getApplication().getString(R.string.inconnu);
        }
    }

    // ========== DÉCODEURS ==========


    public static String decodeServiceClass(String hex) {
        try {
            // Values 0 to 3 map to localised labels. Any other value is returned as the original
            // hex text. Empty or non-hex input makes parseInt throw, and the catch turns that into
            // the localised coding-error text.
            int value = Integer.parseInt(hex, 16);
            switch (value) {
                case 0x00: return ApplicationHolder.getApplication().getString(R.string.nonSpecifie);
                case 0x01: return ApplicationHolder.getApplication().getString(R.string.first);
                case 0x02: return ApplicationHolder.getApplication().getString(R.string.standard);
                case 0x03: return ApplicationHolder.getApplication().getString(R.string.premium);
                default: return hex;
            }
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }


    public static String decodeAmount(String hex) {
        try {
            // The raw integer is treated as hundredths. For example, hex 04D2 is 1234 and yields
            // 12.34, and 1200 yields 12.0 because a Java double always prints a decimal part.
            // Input above 7FFFFFFF cannot be parsed as an int and gives the coding-error text.
            int intVal = Integer.parseInt(hex, 16);
            double amount = intVal / 100.0;
            return amount+"";
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }


    public static String decodeSaleDate(String hex) {
        // This decoder has no try block. Non-hex or empty input throws NumberFormatException to
        // the caller: parseFields catches and logs it for a field, while decodeGroup lets it
        // through.
        int days = Integer.parseInt(hex, 16);
        // A fixed base in seconds, onto which the day count is added in whole days.
        long epochSeconds = 852091200L;
        // The 24L factor makes the arithmetic long before the final conversion to milliseconds,
        // which an int could not hold. For example, 10 days adds 10 × 86 400 = 864 000 seconds to
        // the base, and the sum is then multiplied by 1000 for the Date constructor.
        long timestamp = (epochSeconds + (days * 24L * 60L * 60L)) * 1000L;

        // The output follows the pattern and time zone held by the shared
        // ApplicationHolder.DateFormats.dateFormat formatter, so changing that formatter changes
        // every date produced here.
        return ApplicationHolder.DateFormats.dateFormat.format(new Date(timestamp));
    }

    public static String decodeTimeOfDay(String hex) {
        try {
            // The value is a number of minutes. For example, 486 gives 8 hours, since floor(486 /
            // 60) = 8, and 6 minutes, since 486 % 60 = 6, so the result is 08:06. Hours are not
            // wrapped at 24, so the largest 11-bit value, 2047, shows as 34:07.
            double totalMinutes = Integer.parseInt(hex, 16);
            int hours = (int) Math.floor(totalMinutes / 60.0);
            int minutes = (int) (totalMinutes % 60);

            // Hours and minutes below 10 get a leading zero so that both parts are at least two
            // characters wide.
            String hStr = (hours < 10 ? "0" + hours : "" + hours);
            String mStr = (minutes < 10 ? "0" + minutes : "" + minutes);

            return hStr + ":" + mStr;
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }


    public static String decodeProviderRole(String hex) {
        // The value is parsed before any check and outside any try, so non-hex input throws to the
        // caller. The first and third checks compare the hex text itself, while the middle check
        // uses the parsed value, 1 to 20. The text 15 parses to 21, which lies outside that range,
        // so the third check is still reached. For example, 0A is 10 and gives the transporteur
        // text.
        int value = Integer.parseInt(hex, 16);
        if (hex.equals("0")) return ApplicationHolder.getApplication().getString(R.string.multimodal);
        if (value >= 0x01 && value <= 0x14) return ApplicationHolder.getApplication().getString(R.string.transporteur);
        if (hex.equals("15")) return ApplicationHolder.getApplication().getString(R.string.aiguilleur);
        return ApplicationHolder.getApplication().getString(R.string.inconnu);
    }

    public static String decodeProviderRoleCode(String hex) {
        // This is only a second entry point for code 971 and returns exactly what
        // decodeProviderRole returns.
        return decodeProviderRole(hex);
    }


    public static String decodeRouteType(String hex) {
        try {
            // Values 0 to 3 cover every value of the 2-bit EventDataRouteDirection field that uses
            // this decoder. Larger values give the unknown text, not the hex.
            int value = Integer.parseInt(hex, 16);
            switch (value) {
                case 0x00:
                    return ApplicationHolder.getApplication().getString(R.string.nonSpecifie);
                case 0x01:
                    return ApplicationHolder.getApplication().getString(R.string.single);
                case 0x02:
                    return ApplicationHolder.getApplication().getString(R.string.route_return);
                case 0x03:
                    return ApplicationHolder.getApplication().getString(R.string.circular);
                default:
                    return ApplicationHolder.getApplication().getString(R.string.inconnu);
            }
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }


    public static String decodeEventSeverity(String hex) {
        try {
            // Values 0 to 3 map to labels. Anything else gives the unknown text, and unparsable
            // input gives the coding-error text.
            int value = Integer.parseInt(hex, 16);
            switch (value) {
                case 0x00:
                    return ApplicationHolder.getApplication().getString(R.string.benign);
                case 0x01:
                    return ApplicationHolder.getApplication().getString(R.string.information);
                case 0x02:
                    return ApplicationHolder.getApplication().getString(R.string.beware);
                case 0x03:
                    return ApplicationHolder.getApplication().getString(R.string.mistake);
                default:
                    return ApplicationHolder.getApplication().getString(R.string.inconnu);
            }
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }


    public static String decodeMovementType(String hex) {
        try {
            // Values 0 to 8 map to labels. Any other parsed value is returned as the hex text, so
            // callers may get either a label or a bare digit.
            int value = Integer.parseInt(hex, 16);
            switch (value) {
                case 0x00:
                    return ApplicationHolder.getApplication().getString(R.string.nonSpecifie);
                case 0x01:
                    return ApplicationHolder.getApplication().getString(R.string.entry);
                case 0x02:
                    return ApplicationHolder.getApplication().getString(R.string.exit);
                case 0x03:
                    return ApplicationHolder.getApplication().getString(R.string.passage);
                case 0x04:
                    return ApplicationHolder.getApplication().getString(R.string.checkpointInspection);
                case 0x05:
                    return ApplicationHolder.getApplication().getString(R.string.autonomous);
                case 0x06:
                    return ApplicationHolder.getApplication().getString(R.string.interchange);
                case 0x07:
                    return ApplicationHolder.getApplication().getString(R.string.validation);
                case 0x08:
                    return ApplicationHolder.getApplication().getString(R.string.presenceDetected);
                default:
                    return hex;
            }
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }


    public static String decodeTransportType(String hex) {
        try {
            // The cases cover all sixteen values a 4-bit nibble can take. The default is reached
            // only when a wider value is passed in.
            int value = Integer.parseInt(hex, 16);
            switch (value) {
                case 0x00:
                    return ApplicationHolder.getApplication().getString(R.string.nonSpecifie);
                case 0x01:
                    return ApplicationHolder.getApplication().getString(R.string.busUrbain);
                case 0x02:
                    return ApplicationHolder.getApplication().getString(R.string.busInterurbain);
                case 0x03:
                    return ApplicationHolder.getApplication().getString(R.string.metro);
                case 0x04:
                    return ApplicationHolder.getApplication().getString(R.string.tramway);
                case 0x05:
                    return ApplicationHolder.getApplication().getString(R.string.train);
                case 0x06:
                    return ApplicationHolder.getApplication().getString(R.string.ferry);
                case 0x07:
                    return ApplicationHolder.getApplication().getString(R.string.toll);
                case 0x08:
                    return ApplicationHolder.getApplication().getString(R.string.parking);
                case 0x09:
                    return ApplicationHolder.getApplication().getString(R.string.taxi);
                case 0x0A:
                    return ApplicationHolder.getApplication().getString(R.string.tunnel);
                case 0x0B:
                    return ApplicationHolder.getApplication().getString(R.string.refilling);
                case 0x0C:
                    return ApplicationHolder.getApplication().getString(R.string.breakdown);
                case 0x0D:
                    return ApplicationHolder.getApplication().getString(R.string.repair);
                case 0x0E:
                    return ApplicationHolder.getApplication().getString(R.string.highSpeedTrain);
                case 0x0F:
                    return ApplicationHolder.getApplication().getString(R.string.other);
                default:
                    return ApplicationHolder.getApplication().getString(R.string.inconnu);
            }
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }


    public static String decodeTransportMode(String hex) {
        try {
            // The labels match decodeTransportType for 0 to 5 but differ at 6 and 7. Keep the two
            // tables separate: code 4444 uses this one and code 27182 uses the other.
            int value = Integer.parseInt(hex, 16);
            switch (value) {
                case 0x00:
                    return ApplicationHolder.getApplication().getString(R.string.nonSpecifie);
                case 0x01:
                    return ApplicationHolder.getApplication().getString(R.string.busUrbain);
                case 0x02:
                    return ApplicationHolder.getApplication().getString(R.string.busInterurbain);
                case 0x03:
                    return ApplicationHolder.getApplication().getString(R.string.metro);
                case 0x04:
                    return ApplicationHolder.getApplication().getString(R.string.tramway);
                case 0x05:
                    return ApplicationHolder.getApplication().getString(R.string.train);
                case 0x06:
                    return ApplicationHolder.getApplication().getString(R.string.highSpeedTrain);
                case 0x07:
                    return ApplicationHolder.getApplication().getString(
                            R.string.busTrain);
                default:
                    return ApplicationHolder.getApplication().getString(R.string.inconnu);
            }

        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }

    public static String decodeTravellerType(String hex) {
        try {
            // Values 0x00 to 0x13 map to labels and any other value comes back as hex. Code 22222
            // sends the 8-bit profile numbers of the holder layout here.
            int value = Integer.parseInt(hex, 16);
            switch (value) {
                case 0x00:
                    return ApplicationHolder.getApplication().getString(R.string.nonSpecifie);
                case 0x01:
                    return ApplicationHolder.getApplication().getString(R.string.adult);
                case 0x02:
                    return ApplicationHolder.getApplication().getString(R.string.child);
                case 0x03:
                    return ApplicationHolder.getApplication().getString(R.string.student);
                case 0x04:
                    return ApplicationHolder.getApplication().getString(R.string.oldAgePensioner);
                case 0x05:
                    return ApplicationHolder.getApplication().getString(R.string.disabledNotfurtherspecified);
                case 0x06:
                    return ApplicationHolder.getApplication().getString(R.string.disabledVisuallyImpaired);
                case 0x07:
                    return ApplicationHolder.getApplication().getString(R.string.disabledHearingImpaired);
                case 0x08:
                    return ApplicationHolder.getApplication().getString(R.string.unemployed);
                case 0x09:
                    return ApplicationHolder.getApplication().getString(R.string.staff);
                case 0x0A:
                    return ApplicationHolder.getApplication().getString(R.string.military);
                case 0x0B:
                    return ApplicationHolder.getApplication().getString(R.string.resident);
                case 0x0C:
                    return ApplicationHolder.getApplication().getString(R.string.industrialOwnedHaulage);
                case 0x0D:
                    return ApplicationHolder.getApplication().getString(R.string.busTransportCompany);
                case 0x0E:
                    return ApplicationHolder.getApplication().getString(R.string.farDistanceTransport);
                case 0x0F:
                    return ApplicationHolder.getApplication().getString(R.string.localTransport);
                case 0x10:
                    return ApplicationHolder.getApplication().getString(R.string.commuter);
                case 0x11:
                    return ApplicationHolder.getApplication().getString(R.string.animal);
                case 0x12:
                    return ApplicationHolder.getApplication().getString(R.string.object);
                case 0x13:
                    return ApplicationHolder.getApplication().getString(R.string.schoolar);
                default:
                    return hex;
            }
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }

    public static String decodeStatus(String hex) {
        try {
            // The cases are not contiguous. Values in the gaps, such as 0x08 to 0x0C or 0x16 to
            // 0x20, come back as the hex text. Case order does not matter in a switch, so 0x58 and
            // 0xFF being listed last changes nothing.
            int value = Integer.parseInt(hex, 16);
            switch (value) {
                // ==================== RANGE 00-07 ====================
                case 0x00:
                    return ApplicationHolder.getApplication().getString(R.string.never_validated);
                case 0x01:
                    return ApplicationHolder.getApplication().getString(R.string.used_once);
                case 0x02:
                    return ApplicationHolder.getApplication().getString(R.string.validated);
                case 0x03:
                    return ApplicationHolder.getApplication().getString(R.string.renewment_notification_sent);
                case 0x04:
                    return ApplicationHolder.getApplication().getString(R.string.punched);
                case 0x05:
                    return ApplicationHolder.getApplication().getString(R.string.cancelled);
                case 0x06:
                    return ApplicationHolder.getApplication().getString(R.string.interrupted);
                case 0x07:
                    return ApplicationHolder.getApplication().getString(R.string.status_ok);

                // ==================== RANGE 0D-15 ====================
                case 0x0D:
                    return ApplicationHolder.getApplication().getString(R.string.not_available_for_validation);
                case 0x0E:
                    return ApplicationHolder.getApplication().getString(R.string.free_entry);
                case 0x0F:
                    return ApplicationHolder.getApplication().getString(R.string.active);
                case 0x10:
                    return ApplicationHolder.getApplication().getString(R.string.pre_allocated);
                case 0x11:
                    return ApplicationHolder.getApplication().getString(R.string.completed_and_and_be_removed);
                case 0x12:
                    return ApplicationHolder.getApplication().getString(R.string.completed_and_and_cant_be_removed);
                case 0x13:
                    return ApplicationHolder.getApplication().getString(R.string.blocked);
                case 0x14:
                    return ApplicationHolder.getApplication().getString(R.string.data_group_encrypted_flag);
                case 0x15:
                    return ApplicationHolder.getApplication().getString(R.string.data_group_anonymous_flag);

                // ==================== RANGE 21-3F ====================
                case 0x21:
                    return ApplicationHolder.getApplication().getString(R.string.pending);
                case 0x3F:
                    return ApplicationHolder.getApplication().getString(R.string.suspended);

                // ==================== RANGE 7D-7F ====================
                case 0x7D:
                    return ApplicationHolder.getApplication().getString(R.string.suspended_contract);
                case 0x7E:
                    return ApplicationHolder.getApplication().getString(R.string.invalid);
                case 0x7F:
                    return ApplicationHolder.getApplication().getString(R.string.invalid_and_reimbursed);

                // ==================== VALEURS SPÉCIFIQUES ====================
                case 0x58:

                    return ApplicationHolder.getApplication().getString(R.string.disabled);
                case 0xFF:
                    return ApplicationHolder.getApplication().getString(R.string.deletable);
                default:
                    return hex;
            }
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }


    public static String decodeTariffType(String hex) {
        try {
            // Out-of-range values and unparsable input both give the unknown text. This decoder
            // never returns the coding-error text.
            int value = Integer.parseInt(hex, 16);
            switch (value) {
                case 0x00:
                    return ApplicationHolder.getApplication().getString(R.string.nonSpecifie);
                case 0x01:
                    return ApplicationHolder.getApplication().getString(R.string.priseEnChargeTotale);
                case 0x02:
                    return ApplicationHolder.getApplication().getString(R.string.pourcentage);
                case 0x03:
                    return ApplicationHolder.getApplication().getString(R.string.montantMensuel);
                case 0x04:
                    return ApplicationHolder.getApplication().getString(R.string.montantMensuelAbo);
                default:
                    return ApplicationHolder.getApplication().getString(R.string.inconnu);
            }
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.inconnu);
        }
    }


    public static String decodeUrbanPresta(String hex) {
        try {

            // Values 0 to 3 map to labels, other values give unknown, and unparsable input gives
            // coding-error.
            int value = Integer.parseInt(hex, 16);
            switch (value) {
                case 0x00:
                    return ApplicationHolder.getApplication().getString(R.string.nonSpecifie);
                case 0x01:
                    return ApplicationHolder.getApplication().getString(R.string.urbanPrestaOrigin);
                case 0x02:
                    return ApplicationHolder.getApplication().getString(R.string.urbanPrestaDesti);
                case 0x03:
                    return ApplicationHolder.getApplication().getString(R.string.urbanPrestaBoth);
                default:
                    return ApplicationHolder.getApplication().getString(R.string.inconnu);
            }
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }


    public static String decodeClassOfService(String hex) {
        try {
            // Values 0 to 2 map to labels and any other value is returned as hex. Code 5555 on
            // ContractPassengerClass leads here.
            int value = Integer.parseInt(hex, 16);
            switch (value) {
                case 0x00:
                    return ApplicationHolder.getApplication().getString(R.string.all);
                case 0x01:
                    return ApplicationHolder.getApplication().getString(R.string.firstClass);
                case 0x02:
                    return ApplicationHolder.getApplication().getString(R.string.secondClass);
                default:
                    return hex;
            }
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }

    public static String decodeIdentification(String hex) {
        try {
            // Values 0 to 3 map to labels and any other value comes back as hex. Code 11111 sends
            // the 4-bit HolderDataCardStatus field here.
            int value = Integer.parseInt(hex, 16);
            switch (value) {
                case 0x00:
                    return ApplicationHolder.getApplication().getString(R.string.anonymous);
                case 0x01:
                    return ApplicationHolder.getApplication().getString(R.string.identified);
                case 0x02:
                    return ApplicationHolder.getApplication().getString(R.string.personalised);
                case 0x03:
                    return ApplicationHolder.getApplication().getString(R.string.providerSpecific);
                default:
                    return hex;
            }
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }


    public static String decodePaymentMethod(String hex) {
        try {
            // Only ten scattered values are recognised. Every other value a field of this width
            // can hold gives the unknown text.
            int value = Integer.parseInt(hex, 16);
            switch (value) {
                case 0x80:
                    return ApplicationHolder.getApplication().getString(R.string.debitPME);
                case 0x90:
                    return ApplicationHolder.getApplication().getString(R.string.espece);
                case 0xA0:
                    return ApplicationHolder.getApplication().getString(R.string.chequeMobilite);
                case 0xB3:
                    return ApplicationHolder.getApplication().getString(R.string.carteDePaiement);
                case 0xB7:
                    return ApplicationHolder.getApplication().getString(R.string.telepaiement);
                case 0xD0:
                    return ApplicationHolder.getApplication().getString(R.string.telereglement);
                case 0xD7:
                    return ApplicationHolder.getApplication().getString(R.string.bonDeCaisse);
                case 0xD9:
                    return ApplicationHolder.getApplication().getString(R.string.bonDeReduction);
                case 0xA4:
                    return ApplicationHolder.getApplication().getString(R.string.cheque);
                case 0xA5:
                    return ApplicationHolder.getApplication().getString(R.string.chequeVacance);
                default:
                    return ApplicationHolder.getApplication().getString(R.string.inconnu);
            }
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }


    public static String decodeYesNo(String hex) {
        try {
            // Used for 1-bit flags, so the input can only parse to 0 or 1. The default is reached
            // only if a wider value is passed.
            int value = Integer.parseInt(hex, 16);
            switch (value) {
                case 0x00:
                    return ApplicationHolder.getApplication().getString(R.string.type_no);
                case 0x01:
                    return ApplicationHolder.getApplication().getString(R.string.type_yes);
                default:
                    return ApplicationHolder.getApplication().getString(R.string.inconnu);
            }
        } catch (Exception e) {
            return ApplicationHolder.getApplication().getString(R.string.codage_error);
        }
    }


    public static String decodeSold(String hexValue) {
        // The hex is passed through StringPadding.pad with width 4 and converted to bytes. size is
        // the bit width that decodeSoldValue pads to; it matches the 13-bit ContractDataSold
        // field.
        int hexSize = 4;
        byte[] data = HexUtils.hexToBytesPadded(StringPadding.pad(hexValue,hexSize));
        int size = 13;
        String sold = "";
        try {
            JSONObject jsonSold = decodeSoldValue(data, size);
            // decodeSoldValue stores an object under Value even when it fails, so a failure inside
            // it gives {} here. An empty string is returned only if this lookup or the padding
            // step throws, and that case is logged.
            sold = jsonSold.getJSONObject("Value").toString();
        } catch (Exception e) {
            ErrorLogger.log("decodeDataSold",ContractDecoder .class, e);
        }
        return sold;
    }

    public static String decodePeriodicity(String hexValue) {
        // Same flow as decodeSold, but with width 6 and a 20-bit value handed to decodeDateSold.
        // The returned Value may hold an end date, a sold count or counter fields.
        int hexSize = 6;
        byte[] data = HexUtils.hexToBytesPadded(StringPadding.pad(hexValue,hexSize));
        int size = 20;
        String periodJourney = "";
        try {
            JSONObject jsonPeriodJourneys = decodeDateSold(data, size);
            periodJourney = jsonPeriodJourneys.getJSONObject("Value").toString();

        } catch (Exception e) {
            ErrorLogger.log("decodeDataPeriodicity",ContractDecoder .class, e);
        }
        return periodJourney;
    }

    public static String decodeValidityJourneys(String hexValue) {
        // A 16-bit value is passed to decodeCounterValue. The result is the Value object as text,
        // or an empty string after a logged failure.
        int hexSize = 4;
        byte[] data = HexUtils.hexToBytesPadded(StringPadding.pad(hexValue,hexSize));
        int size = 16;
        String journeys = "";
        try {
            JSONObject jsonJourneys = decodeCounterValue(data, size);
            journeys = jsonJourneys.getJSONObject("Value").toString();

        } catch (Exception e) {
            ErrorLogger.log("decodeDataValidityJourney",ContractDecoder .class, e);
        }
        return journeys;
    }

    public static String decodeValidityJourneyData(String hexValue) {
        // A 17-bit value is passed to decodeValidityPeriod. On failure that method stores an empty
        // string under Value, so getJSONObject throws here and the method returns an empty string
        // after logging.
        int hexSize = 6;
        byte[] data = HexUtils.hexToBytesPadded(StringPadding.pad(hexValue,hexSize));
        int size = 17;
        String journeys = "";
        try {
            JSONObject jsonJourneys = decodeValidityPeriod(data, size);
            journeys = jsonJourneys.getJSONObject("Value").toString();

        } catch (Exception e) {
            ErrorLogger.log("decodeDataValidityJourney",ContractDecoder .class, e);
        }
        return journeys;
    }

    public static String decodePeriodJourneys(String hexValue) {
        // Same flow as decodeValidityJourneys, but through decodePeriodValue.
        int hexSize = 4;
        byte[] data = HexUtils.hexToBytesPadded(StringPadding.pad(hexValue,hexSize));
        int size = 16;
        String periodJourney = "";
        try {
            JSONObject jsonPeriodJourneys = decodePeriodValue(data, size);
            periodJourney = jsonPeriodJourneys.getJSONObject("Value").toString();

        } catch (Exception e) {
            ErrorLogger.log("decodePeriodJourney",ContractDecoder .class, e);
        }
        return periodJourney;
    }

    private static JSONObject decodeSoldValue(byte[] bytesValeur, int size) {
        JSONObject j = new JSONObject();
        try {
            // The bytes are turned back into hex and then into a bit string so that fields can be
            // cut by bit position.
            String hexString = HexUtils.bytesToHexString(bytesValeur);
            JSONObject d = new JSONObject();
            String binaryString = HexUtils.hexToBinary(hexString);
            // String.format only adds spaces on the left, which are then turned into zeros; it
            // never truncates. A bit string longer than size is kept whole, and the fixed
            // positions below count from its left end. The replace cannot touch real data, because
            // a bit string contains no spaces.
            String valeurFormatee = String.format("%" + size + "s", binaryString).replace(" ", "0");
            int lgth = valeurFormatee.length();
            // The first bit selects the form: 0 means a plain count, and 1 means counter-structure
            // fields.
            boolean isProprietary = valeurFormatee.startsWith("0");
            Integer sold = null;
            Integer counterStructureNumber = null;
            Integer counterLastLoad = null;
            if (isProprietary) {
                // The count is bits 0 to 7, including the leading 0 flag, so it ranges from 0 to
                // 127. For example, 00000101 followed by 00011 gives Sold 5 and Debit 3.
                sold = Integer.parseInt(valeurFormatee.substring(0, 8), 2);
            } else {
                String counters = valeurFormatee.substring(0, 8);
                // With only 8 characters, splitCounterFields reads the structure number from bits
                // 1 to 5 and returns no last-load value, because the string is shorter than 14.
                Pair<Integer, Integer> counterData = splitCounterFields(counters);
                counterStructureNumber = counterData.first;
                counterLastLoad = counterData.second;
            }
            // Bits 8 to 12 are read in both forms. A string shorter than 13 characters makes
            // substring throw, which ends in the catch below.
            Integer debit = Integer.parseInt(valeurFormatee.substring(8, 8 + 5), 2);
            // Absent parts are left out of the JSON rather than stored as null. Debit is always
            // set at this point.
            if (sold != null) {
                d.put("Sold", sold);
            }
            if (debit != null) {
                d.put("Debit", debit);
            }
            if (counterStructureNumber != null) {
                d.put("CounterStructureNumber", counterStructureNumber);
            }
            if (counterLastLoad != null) {
                d.put("CounterLastLoad", counterLastLoad);
            }
            d.put("Proprietary", isProprietary);
            // pb ends as none on success. If a put throws, the catch below overwrites pb with the
            // exception message.
            j.put("pb", "unknown");
            j.put("Value", d);
            j.put("pb", "none");
        } catch (Exception e) {
            try {
                // On any failure, Value becomes an empty object and pb holds the exception
                // message. An error while doing this is ignored, so the method always returns an
                // object.
                JSONObject d = new JSONObject();
                j.put("Value", d);
                j.put("pb", e.getMessage());
            } catch (Exception e2) {


            }
        }
        return j;
    }

    private static JSONObject decodeDateSold(byte[] bytesValeur, int size) {
        JSONObject j = new JSONObject();
        try {
            String hexString = HexUtils.bytesToHexString(bytesValeur);
            JSONObject d = new JSONObject();
            String binaryString = HexUtils.hexToBinary(hexString);
            String valeurFormatee = String.format("%" + size + "s", binaryString).replace(" ", "0");
            int lgth = valeurFormatee.length();
            // As in decodeSoldValue, a leading 0 selects the date-plus-count form.
            boolean isProprietary = valeurFormatee.startsWith("0");
            String dateEnd = null;
            Integer sold = null;
            Integer counterStructureNumber = null;
            Integer counterLastLoad = null;
            if (isProprietary) {
                // The first 14 bits are a day count added to 01/01/1997 with Calendar, so a count
                // of 31 gives 01/02/1997. The flag is the top bit of those 14, so this form only
                // covers counts below 8192. Parsing and formatting share one formatter, so the
                // same pattern is used in both directions.
                int nbCount = Integer.parseInt(valeurFormatee.substring(0, 14), 2);
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                Calendar origin = Calendar.getInstance();
                Date date = format.parse("01/01/1997");
                origin.setTime(date);
                origin.add(Calendar.DAY_OF_MONTH, nbCount);
                Date d2 = origin.getTime();
                dateEnd = format.format(d2);

            } else {
                String counters = valeurFormatee.substring(0, 14);
                // With 14 characters, splitCounterFields returns the structure number from bits 1
                // to 5 and the last load from bits 6 to 13.
                Pair<Integer, Integer> counterData = splitCounterFields(counters);
                counterStructureNumber = counterData.first;
                counterLastLoad = counterData.second;

            }
            // The sold count runs from bit 14 to the end of the string. For a 20-bit value that is
            // 6 bits, 0 to 63; a longer string gives a wider count.
            sold = Integer.parseInt(valeurFormatee.substring(14), 2);
            if (dateEnd != null) {
                // EndDate is present only in the first form, and the counter keys only in the
                // second. Sold is present in both.
                d.put("EndDate", dateEnd);
            }
            if (sold != null) {
                d.put("Sold", sold);
            }
            if (counterStructureNumber != null) {
                d.put("CounterStructureNumber", counterStructureNumber);
            }
            if (counterLastLoad != null) {
                d.put("CounterLastLoad", counterLastLoad);
            }
            d.put("Proprietary", isProprietary);
            j.put("pb", "unknown");
            j.put("Value", d);
            j.put("pb", "none");
        } catch (Exception e) {
            try {
                JSONObject d = new JSONObject();
                j.put("Value", d);
                j.put("pb", e.getMessage());
            } catch (Exception e2) {


            }
        }
        return j;
    }

    private static JSONObject decodeValidityPeriod(byte[] bytesValeur, int size) {
        JSONObject j = new JSONObject();
        try {
            // pb is set before any work, so a failure that happens before the end still leaves a
            // pb value. The catch then replaces it with the exception message.
            j.put("pb", "unknown");
            boolean[] bits = HexUtils.bytesToBits(bytesValeur);
            JSONObject d = new JSONObject();
            // An all-zero value is reported as never used. No duration is computed in that case.
            if (!isAllFalse(bits)) {
                // Every bit is inverted, and the last size bits of the result are parsed as a
                // count of 15-minute steps. For example, an inverted tail equal to 5 gives
                // nbSeconds 5 × 15 × 60 = 4500.
                boolean[] invertedBits = HexUtils.invertBits(bits);
                String bitString = HexUtils.bitsToString(invertedBits);
                // If the bit string is shorter than size, substring throws, and the catch stores
                // an empty string under Value.
                String valeurFormatee = bitString.substring(bitString.length() - size);
                long nbCount = Long.parseLong(valeurFormatee, 2);
                long nbCount0 = Long.parseLong(bitString, 2);
                d.put("hasBeenUsed", true);
                d.put("addToRefDate", false);
                d.put("nbSeconds", nbCount * 15 * 60);
            } else {
                d.put("hasBeenUsed", false);
            }
            j.put("Value", d);
            j.put("pb", "none");
        } catch (Exception e) {
            try {
                // Unlike the other helpers, the failure path stores a string, not an object, under
                // Value.
                j.put("Value", "");
                j.put("pb", e.getMessage());
            } catch (Exception e2) {

            }
        }
        return j;
    }

    private static JSONObject decodeCounterValue(byte[] bytesValeur, int size) {
        JSONObject j = new JSONObject();
        try {
            String hexString = HexUtils.bytesToHexString(bytesValeur);
            JSONObject d = new JSONObject();
            String binaryString = HexUtils.hexToBinary(hexString);
            String valeurFormatee = String.format("%" + size + "s", binaryString).replace(" ", "0");
            int lgth = valeurFormatee.length();
            // A leading 0 means the whole value, flag included, is the count. For 16 bits that
            // gives 0 to 32767.
            boolean isProprietary = valeurFormatee.startsWith("0");
            Integer sold = null;
            Integer counterStructureNumber = null;
            Integer counterLastLoad = null;
            if (isProprietary) {
                sold = Integer.parseInt(valeurFormatee, 2);
            } else {
                String counters = valeurFormatee;
                // The whole string goes to splitCounterFields. For 16 bits, the structure number
                // is bits 1 to 5 and the last load is bits 8 to 15. Bits 6 and 7 are not read.
                Pair<Integer, Integer> counterData = splitCounterFields(counters);
                counterStructureNumber = counterData.first;
                counterLastLoad = counterData.second;

            }
            if (sold != null) {
                d.put("Sold", sold);
            }
            if (counterStructureNumber != null) {
                d.put("CounterStructureNumber", counterStructureNumber);
            }
            if (counterLastLoad != null) {
                d.put("CounterLastLoad", counterLastLoad);
            }
            d.put("Proprietary", isProprietary);
            j.put("pb", "unknown");
            j.put("Value", d);
            j.put("pb", "none");
        } catch (Exception e) {
            try {
                JSONObject d = new JSONObject();
                j.put("Value", d);
                j.put("pb", e.getMessage());
            } catch (Exception e2) {


            }
        }
        return j;
    }

    private static JSONObject decodePeriodValue(byte[] bytesValeur, int size) {
        JSONObject j = new JSONObject();
        try {
            String hexString = HexUtils.bytesToHexString(bytesValeur);
            JSONObject d = new JSONObject();
            String binaryString = HexUtils.hexToBinary(hexString);
            String valeurFormatee = String.format("%" + size + "s", binaryString).replace(" ", "0");
            int lgth = valeurFormatee.length();
            boolean isProprietary = valeurFormatee.startsWith("0");
            Integer sold = null;
            Integer counterStructureNumber = null;
            Integer counterLastLoad = null;
            if (isProprietary) {
                // Same logic as decodeCounterValue: the whole value when the first bit is 0,
                // otherwise structure number and last load.
                sold = Integer.parseInt(valeurFormatee, 2);
            } else {
                String counters = valeurFormatee;

                Pair<Integer, Integer> counterData = splitCounterFields(counters);
                counterStructureNumber = counterData.first;
                counterLastLoad = counterData.second;

            }
            if (sold != null) {
                d.put("Sold", sold);
            }
            if (counterStructureNumber != null) {
                d.put("CounterStructureNumber", counterStructureNumber);
            }
            if (counterLastLoad != null) {
                d.put("CounterLastLoad", counterLastLoad);
            }
            d.put("Proprietary", isProprietary);
            j.put("pb", "unknown");
            j.put("Value", d);
            j.put("pb", "none");
        } catch (Exception e) {
            try {
                JSONObject d = new JSONObject();
                j.put("Value", d);
                j.put("pb", e.getMessage());
            } catch (Exception e2) {


            }
        }
        return j;
    }

    /**
     * Sépare un compteur en numéro de structure (bits 1 à 5) et,
     * pour 14 bits ou plus, dernière valeur chargée (8 derniers bits).
     */
    private static Pair<Integer, Integer> splitCounterFields(String counters) {
        // Bit 0 is the form flag and is skipped. The string must have at least 6 characters, or
        // substring throws. For example, 1 00101 00 00001010 gives structure 5 and last load 10.
        String structureBits = counters.substring(1, 6);
        // For strings of 14 or more characters, the last load is the final 8 bits, so any bits
        // between position 6 and those 8 are not read. Shorter strings give null, and callers then
        // omit the CounterLastLoad key.
        String lastLoadBits = counters.length() >= 14 ? counters.substring(counters.length() - 8) : null;

        // Interpret the two 5-bit and 8-bit segments as binary
        Integer structureNumber = Integer.parseInt(structureBits, 2);
        Integer lastLoad = null;
        if (lastLoadBits != null) {
            lastLoad = Integer.parseInt(lastLoadBits, 2);
        }

        return new Pair<>(structureNumber, lastLoad);
    }

    private static boolean isAllFalse(boolean[] bits) {
        // An empty array counts as all false, so empty data is reported as never used.
        for (boolean bit : bits) {
            if (bit) {
                return false;
            }
        }
        return true;
    }

    public static JSONObject decodeRecords(byte[] data, ArrayList<BitElement> elements) {
        int currentBit = 0;
        int level = 0;
        // A one-bit seed reader at position 0 governs the first element of the layout. level is 0,
        // and it serves both as that reader's position and as the starting element index.
        boolean[] seedBits = {true};
        Stack<BitReader> readers = new Stack<>();
        readers.push(new BitReader(seedBits, level));

        JSONObject result = new JSONObject();
        // Every bit offset used during parsing indexes into this array.
        boolean[] bits = HexUtils.bytesToBits(data);

        // Parsing starts at element 0 and bit 0, with nothing being skipped. Entries are added to
        // result in place, and the same object is returned.
        return parseFields(bits, elements, level, currentBit, result, readers, 0);
    }

    /**
     * Parcourt récursivement les éléments : les bitmaps empilent un lecteur qui indique
     * la présence des éléments suivants, les éléments absents (et leurs sous-éléments,
     * via skipCount) sont sautés sans consommer de bits.
     */
    public static JSONObject parseFields(boolean[] bits, ArrayList<BitElement> elements, int index, int bitOffset,
            JSONObject result, Stack<BitReader> readers, int skipCount) {
        // Each element takes one recursive call, so the call depth equals the layout length. Any
        // readers left on the stack at this point are simply dropped.
        if (index == elements.size()) {
            return result;
        }
        BitElement element = elements.get(index);
        // While skipCount is above zero the element belongs to an absent group. No bits are
        // consumed and the readers are left untouched. A nested bitmap replaces itself with its
        // own children by adding size - 1, and a counter adds value - 1. Example: an absent
        // 2-entry bitmap whose first child is a 3-entry bitmap starts at skipCount 2. At that
        // child it becomes 2 + 3 - 1 = 4, which covers the 3 grandchildren and the remaining
        // sibling.
        if (skipCount > 0) {
            if (element.enabled) {
                if (element.assigned) {
                    Arrays.copyOfRange(bits, bitOffset, element.size + bitOffset);
                    // An absent counter adds value - 1. Example from environmentLayout: when
                    // BitmapHolder is absent, skipCount starts at 8. HolderName raises it to 9,
                    // its two names lower it to 7, and HolderBirth raises it to 8. Five fields
                    // later, HolderProfiles is reached at 2 and raises it to 5. Each profile
                    // bitmap adds 2 and its three fields remove 3, leaving 1 before HolderData.
                    // HolderData raises it to 12, and its twelve fields bring it to 0.
                    return parseFields(bits, elements, index + 1, bitOffset, result, readers,
                            skipCount + element.value - 1);
                }
                return parseFields(bits, elements, index + 1, bitOffset, result, readers,
                        skipCount + element.size - 1);
            }
            // A field in an absent group has no bits on the card, so bitOffset stays the same and
            // only the count drops by one.
            return parseFields(bits, elements, index + 1, bitOffset, result, readers, skipCount - 1);
        }
        boolean present;
        // With no reader, or an empty stack, the element counts as present. Otherwise nextBit is
        // called up to three times. The element is absent only when the first call returns
        // something other than 1 and the second returns 0. Any state a nextBit call changes is
        // changed on each of those calls.
        if (readers != null && readers.size() != 0 && readers.peek().nextBit() != 1) {
            if (readers.peek().nextBit() == 0) {
                present = false;
            } else {
                readers.peek().nextBit();
                present = true;
            }
        } else {
            // Once the last reader has been popped, every following element is read
            // unconditionally. For example, in contractLayoutBasic, ContractDataExtendedMapping
            // comes after the seven children of the top bitmap and is therefore always read.
            present = true;
        }
        if (present) {
            if (element.enabled) {
                // Arrays.copyOfRange fills with false past the end of the data and throws when
                // bitOffset exceeds the array length. This branch is outside the try, so that
                // exception leaves parseFields.
                boolean[] bitmap = Arrays.copyOfRange(bits, bitOffset, element.size + bitOffset);
                String bitmapString = HexUtils.bitsToString(bitmap);
                if (element.assigned) {
                    // Le nombre lu active les derniers éléments du groupe répété
                    boolean[] counterBits = new boolean[element.value];
                    // The number read switches on the last count groups. For example, with value 4
                    // and count 2, i >= 2 gives false, false, true, true. A count of 0 sets none,
                    // and a count of value or more sets all four.
                    int count = Integer.parseInt(bitmapString, 2);
                    for (int i = element.value - 1; i >= 0; i--) {
                        if (i >= element.value - count) {
                            counterBits[i] = true;
                        } else {
                            counterBits[i] = false;
                        }
                    }
                    HexUtils.bitsToString(counterBits);
                    // A spent reader on top is removed before the new one is pushed. The parent's
                    // position is not stepped down in this branch, unlike after a field or an
                    // absent element.
                    if (readers.size() != 0 && readers.peek().position == 0) {
                        readers.pop();
                    }
                    // The nested reader starts at value - 1 and counts down to 0, one step per
                    // element it governs.
                    readers.push(new BitReader(counterBits, element.value - 1));
                    // The cursor moves past the counter's own bits. Its groups follow directly,
                    // and the reader just pushed governs them.
                    return parseFields(bits, elements, index + 1, bitOffset + element.size, result, readers, 0);
                }
                if (readers.size() != 0 && readers.peek().position == 0) {
                    readers.pop();
                }
                // The bitmap's bits become a reader at position size - 1 that governs the next
                // size elements. For example, the 10-bit mapping of contractLayoutExtended gets
                // position 9 and governs ContractDataOVD1 through ContractDataLinkedContract.
                readers.push(new BitReader(bitmap, element.size - 1));
                return parseFields(bits, elements, index + 1, bitOffset + element.size, result, readers, 0);
            }
            try {
                // Size-0 entries, such as ContractData and EnvData2, produce an empty array. They
                // add no key and, because the offset advances by 0, consume no bits.
                boolean[] fieldBits = Arrays.copyOfRange(bits, bitOffset, element.size + bitOffset);
                if (fieldBits.length != 0) {
                    String hex = HexUtils.binaryToHex(HexUtils.bitsToString(fieldBits));
                    // The entry is keyed by label, so a repeated label would replace an earlier
                    // entry. The labels within each layout here are distinct. decodeField runs
                    // twice, once for the decoded text and once as input to
                    // ProfileLookup.resolveProductText.
                    result.put(element.label,
                            HexUtils.buildJsonEntry(hex, TypeNames.typeName(element.code), decodeField(hex, element),
                                    ProfileLookup.resolveProductText(decodeField(hex, element), element.label, hex, "label", "fr",
                                            ApplicationHolder.getApplication()), element.size));
                }
            } catch (Exception e) {
                // A failing field is logged and left out of the result. Parsing goes on, and
                // bitOffset still advances by element.size, so later fields keep their positions.
                ErrorLogger.log("parseRecord", ContractDecoder.class, e);
            }
            // After a field, a reader that has reached position 0 is popped, and then whichever
            // reader is now on top is stepped down by one.
            if (readers.size() != 0 && readers.peek().position == 0) {
                readers.pop();
            }
            if (readers.size() > 0) {
                readers.peek().position--;
            }
            return parseFields(bits, elements, index + 1, bitOffset + element.size, result, readers, 0);
        }
        // An absent element still fills one slot of its parent bitmap, so the readers are updated
        // exactly as after a present field.
        if (readers.size() != 0 && readers.peek().position == 0) {
            readers.pop();
        }
        if (readers.size() > 0) {
            readers.peek().position--;
        }
        if (element.enabled) {
            // The absent group's children are skipped by count, with bitOffset unchanged. An
            // absent counter also uses its size here, which is 4 for HolderProfiles, the same as
            // its value.
            return parseFields(bits, elements, index + 1, bitOffset, result, readers, element.size);
        }
        // An absent plain field consumes nothing, and parsing moves on to the next element.
        return parseFields(bits, elements, index + 1, bitOffset, result, readers, 0);
    }

    public static class ContractFieldLayouts {
        public static ArrayList<BitElement> contractLayoutBasic() {
            // Elements are listed in bit order. A true flag marks a bitmap whose size is both its
            // bit width and its number of children. The top 7-bit bitmap governs Provider, Tariff,
            // SerialNumber, PassengerClass, ValidityInfo with its two dates, Status and
            // ContractData.
            ArrayList<BitElement> baseObjectPT = new ArrayList<>();

            baseObjectPT.add(new BitElement("PublicTransportContractBitmap", true, 7, " Bitmap\u00a0: \u201811x0111\u2019b "));
            baseObjectPT.add(new BitElement("ContractProvider", false, 8, " Exploitant d'exploitants assurant le service pour le contrat "));
            BitElement tariff = new BitElement("ContractTariff", false, 16, " Code tarif du contrat ");
            // withAlignment receives 972, the number decodeByCode maps to decodeProviderRole. All
            // four contract layouts make the same call on ContractTariff.
            tariff.withAlignment(972);
            baseObjectPT.add(tariff);
            baseObjectPT.add(new BitElement("ContractSerialNumber", false, 32, " Numéro de série du contrat "));
            baseObjectPT.add(new BitElement("ContractPassengerClass", false, 8, " Classe de service "));
            baseObjectPT.add(new BitElement("ContractValidityInfo", true, 2, " Bitmap \u2018xx\u2019b "));
            baseObjectPT.add(new BitElement("ContractValidityStartDate", false, 14, " Date de début de validité du contrat ", 974));
            baseObjectPT.add(new BitElement("ContractValidityEndDate", false, 14, " Date de fin de validité du contrat ", 974));
            baseObjectPT.add(new BitElement("ContractStatus", false, 8, " Etat du contrat ", 6666));
            // This entry has size 0 and only fills the seventh slot of the top bitmap. It consumes
            // no bits and adds no key.
            baseObjectPT.add(new BitElement("ContractData", false, 0, "  "));
            // This entry is read after the top bitmap's children. Its twelve children are the
            // twelve entries that follow, from JourneyOrigin through VehicleAllowed.
            baseObjectPT.add(new BitElement("ContractDataExtendedMapping", true, 12, " Bitmap\u00a0 "));
            baseObjectPT.add(new BitElement("ContractDataJourneyOrigin", false, 16, "  "));
            baseObjectPT.add(new BitElement("ContractDataJourneyDestination", false, 16, "  "));
            baseObjectPT.add(new BitElement("ContractDataValidityZoneOrigin", false, 8, "  "));
            baseObjectPT.add(new BitElement("ContractDataValidityZoneDestination", false, 8, "  "));
            baseObjectPT.add(new BitElement("ContractDataPayMethod", false, 11, "  "));
            baseObjectPT.add(new BitElement("ContractDataPriceAmount", false, 16, "  "));
            baseObjectPT.add(new BitElement("ContractDataSaleDate", false, 14, "  ", 974));
            baseObjectPT.add(new BitElement("ContractDataSaleAgent", false, 8, " ContractDataSaleAgent (exploitant ayant effectué la vente)(8b) "));
            baseObjectPT.add(new BitElement("ContractDataSaleDevice", false, 16, " Sale device "));
            baseObjectPT.add(new BitElement("ContractDataLinkedContract", false, 5, "  "));
            baseObjectPT.add(new BitElement("ContractDataReceiptDelivered", false, 1, "  ", 101010));
            baseObjectPT.add(new BitElement("ContractDataVehicleAllowed", false, 4, " Type de transport utilisé ", 4444));

            return baseObjectPT;
        }

        public static ArrayList<BitElement> contractLayoutExtended() {
            // Here the 10-bit mapping is the seventh child of the top bitmap, and its ten children
            // follow it. The group widths 48, 32, 16, 38 and 28 equal the totals of the
            // decodeGroup splits for their codes.
            ArrayList<BitElement> baseObjectPT = new ArrayList<>();
            baseObjectPT.add(new BitElement("PublicTransportContractBitmap", true, 7, " Bitmap\u00a0: \u201811x0111\u2019b "));
            baseObjectPT.add(new BitElement("ContractProvider", false, 8, " Exploitant d'exploitants assurant le service pour le contrat "));
            BitElement tariff = new BitElement("ContractTariff", false, 16, " Code tarif du contrat ");
            tariff.withAlignment(972);
            baseObjectPT.add(tariff);
            baseObjectPT.add(new BitElement("ContractSerialNumber", false, 32, " Numéro de série du contrat "));
            // Unlike the basic layout, this one decodes the class through code 5555.
            baseObjectPT.add(new BitElement("ContractPassengerClass", false, 8, " Classe de service ", 5555));

            baseObjectPT.add(new BitElement("ContractValidityInfo", true, 2, " Bitmap \u2018xx\u2019b "));
            baseObjectPT.add(new BitElement("ContractValidityStartDate", false, 14, " Date de début de validité du contrat ", 974));
            baseObjectPT.add(new BitElement("ContractValidityEndDate", false, 14, " Date de fin de validité du contrat ", 974));
            baseObjectPT.add(new BitElement("ContractStatus", false, 8, " Etat du contrat ", 6666));
            baseObjectPT.add(new BitElement("ContractDataExtendedMapping", true, 10, " Bitmap\u00a0 "));
            // The 48 bits are three 16-bit place codes, split by code 111.
            baseObjectPT.add(new BitElement("ContractDataOVD1", false, 48, " Restriction suivant OVD1. Code lieu origine(16b) + codelieuvia1 (16b) + code lieu desti (16b) ", 111));
            baseObjectPT.add(new BitElement("ContractDataOD2", false, 32, " Restriction suivant OD2, code lieu origine(16b) + code lieu destination (16b) ", 222));
            baseObjectPT.add(new BitElement("ContractDataValidityZones", false, 16, " Restriction zonale, Zones autorisée1 zones autorisées2 ", 333));
            // 38 bits, split by code 444 into 14-bit date, 16-bit device and 8-bit operator.
            baseObjectPT.add(new BitElement("ContractDataSale", false, 38, " Données de vente: ContractDataSaleDate(date de vente)(14b), ContractDataSaleDevice (equipement de vente)(16b), ContractDataSaleAgent (exploitant ayant effectué la vente)(8b) ", 444));
            // 28 bits, split by code 555 into 11-bit method, 16-bit amount and a 1-bit flag.
            baseObjectPT.add(new BitElement("ContractDataPay", false, 28, " Données de paiement :contractDataPayMethod(moyen de paiement)(11b), ContractDataPriceAmount(prix de vente)(16b), ContractDataReceiptDelivered(Indicateur justificatif émis) (1b) ", 555));
            baseObjectPT.add(new BitElement("ContractDataPassengerTotal", false, 6, " Nombre de passagers (groupe) "));
            // 20 bits, matching the size decodePeriodicity passes to decodeDateSold.
            baseObjectPT.add(new BitElement("ContractDataPeriodicity", false, 20, " Restriction en nombre de voyages par période: ContractDataEndPeriod (date de fin de période) (14b), ContractDataSoldPeriod Solde de voyages dans la période (8b) ", 777));
            // 13 bits, matching the size decodeSold passes to decodeSoldValue.
            baseObjectPT.add(new BitElement("ContractDataSold", false, 13, " Gestion des titres à décompte: ContractDataSoldX (solde de voyages ou unités (compteur)) (8b) ContractDataDebitSoldX (valeur de débit en voyages ou unités lors d'une validation) (5b) ", 888));
            baseObjectPT.add(new BitElement("ContractDataVehicleAllowed", false, 4, " Type de transport utilisé ", 4444));
            baseObjectPT.add(new BitElement("ContractDataLinkedContract", false, 5, " Pointeur vers le profil. "));


            return baseObjectPT;
        }


        public static ArrayList<BitElement> contractLayoutAlternate() {
            // The 17-bit mapping follows the seven children of the top bitmap, the last of which
            // is the size-0 ContractData. It governs the seventeen entries that follow, from
            // ContractDataOVD1 through ContractDataSaleSecureDevice.
            ArrayList<BitElement> baseObjectPT = new ArrayList<>();
            baseObjectPT.add(new BitElement("PublicTransportContractBitmap", true, 7, " Bitmap\u00a0: \u201811x0111\u2019b "));
            baseObjectPT.add(new BitElement("ContractProvider", false, 8, " Exploitant d'exploitants assurant le service pour le contrat "));
            BitElement tariff = new BitElement("ContractTariff", false, 16, " Code tarif du contrat ");
            tariff.withAlignment(972);
            baseObjectPT.add(tariff);
            baseObjectPT.add(new BitElement("ContractSerialNumber", false, 32, " Numéro de série du contrat "));
            baseObjectPT.add(new BitElement("ContractPassengerClass", false, 8, " Classe de service "));
            baseObjectPT.add(new BitElement("ContractValidityInfo", true, 2, " Bitmap \u2018xx\u2019b "));
            baseObjectPT.add(new BitElement("ContractValidityStartDate", false, 14, " Date de début de validité du contrat ", 974));
            baseObjectPT.add(new BitElement("ContractValidityEndDate", false, 14, " Date de fin de validité du contrat ", 974));
            baseObjectPT.add(new BitElement("ContractStatus", false, 8, " Etat du contrat ", 6666));
            baseObjectPT.add(new BitElement("ContractData", false, 0, "  "));
            baseObjectPT.add(new BitElement("ContractDataExtendedMapping", true, 17, " Bitmap\u00a0: \u2018xxx00x0x0xxx01x00\u2019b  "));
            baseObjectPT.add(new BitElement("ContractDataOVD1", false, 48, " Restriction suivant OVD1. Code lieu origine(16b) + codelieuvia1 (16b) + code lieu desti (16b) ", 111));
            baseObjectPT.add(new BitElement("ContractDataOD2", false, 32, " Restriction suivant OD2, code lieu origine(16b) + code lieu destination (16b) ", 222));
            baseObjectPT.add(new BitElement("ContractDataValidityZones", false, 16, " Restriction zonale, Zones autorisée1 zones autorisées2 ", 333));
            baseObjectPT.add(new BitElement("ContractDataSale", false, 38, " Données de vente: ContractDataSaleDate(date de vente)(14b), ContractDataSaleDevice (equipement de vente)(16b), ContractDataSaleAgent (exploitant ayant effectué la vente)(8b) ", 444));
            baseObjectPT.add(new BitElement("ContractDataPay", false, 28, " Données de paiement :contractDataPayMethod(moyen de paiement)(11b), ContractDataPriceAmount(prix de vente)(16b), ContractDataReceiptDelivered(Indicateur justificatif émis) (1b) ", 555));
            baseObjectPT.add(new BitElement("ContractDataPassengerTotal", false, 6, " Nombre de passagers (groupe) "));
            baseObjectPT.add(new BitElement("ContractDataPeriodicity", false, 22, " Restriction en nombre de voyages par période: ContractDataEndPeriod (date de fin de période) (14b), ContractDataSoldPeriod Solde de voyages dans la période (8b) ", 777));
            baseObjectPT.add(new BitElement("ContractDataSold", false, 13, " Gestion des titres à décompte: ContractDataSoldX (solde de voyages ou unités (compteur)) (8b) ContractDataDebitSoldX (valeur de débit en voyages ou unités lors d'une validation) (5b) ", 888));
            baseObjectPT.add(new BitElement("ContractDataVehicleAllowed", false, 4, " Type de transport utilisé ", 4444));
            baseObjectPT.add(new BitElement("ContractDataLinkedContract", false, 5, " Pointeur vers le profil. "));
            // The two 11-bit times use code 973 and are rendered as hh:mm from a minute count.
            baseObjectPT.add(new BitElement("ContractValidityStartTime", false, 11, " Heure de début de validité du contrat ", 973));
            baseObjectPT.add(new BitElement("ContractValidityEndTime", false, 11, " Heure de fin de validité du contrat ", 973));
            baseObjectPT.add(new BitElement("ContractDataEndInhibitionDate", false, 14, " Date jusqu\u2019\u00e0 laquelle la recherche en liste est inhib\u00e9e. ", 974));
            baseObjectPT.add(new BitElement("ContractDataValidityLimitDate", false, 14, " Date limite pour une première utilisation du contrat. ", 974));
            baseObjectPT.add(new BitElement("ContractDataGeoLine", false, 28, " Restriction suivant deux lignes\u00a0: ligne 1 et ligne 2, ContractDataJourneyLine1 (Code ligne 1) (14b), ContractDataJourneyLine2 (Code ligne 2) (14b) "));
            // 16 bits, matching the size decodeValidityJourneys passes to decodeCounterValue.
            baseObjectPT.add(new BitElement("ContractDataValidityJourneys", false, 16, " Nombre de voyages autorisés ou unités au chargement ", 99999));
            baseObjectPT.add(new BitElement("ContractDataSaleSecureDevice", false, 32, " Numéro du SAM "));

            return baseObjectPT;
        }

        public static ArrayList<BitElement> contractLayoutFull() {
            ArrayList<BitElement> baseObjectPT = new ArrayList<>();

            // The 20-bit top bitmap has twenty children. Five of them are nested bitmaps with 2,
            // 2, 7, 9, 8 and 4 children respectively: CustomerInfo, PassengerInfo, Restriction,
            // ValidityInfo, JourneyData and SaleData. The last child is the size-0 ContractData.
            baseObjectPT.add(new BitElement("Contract", true, 20, " Bitmap g\u00e9n\u00e9rale (\u2018x1x1 xxxx xxxx xxxx x11x\u2019b)\u00a0: \u20180101 1010 0000 0001 1110\u2019b "));
            baseObjectPT.add(new BitElement("ContractNetworkId", false, 24, " Identification du réseau "));
            baseObjectPT.add(new BitElement("ContractProvider", false, 8, " Identification de l\u2019exploitant ", 971));
            BitElement tariff = new BitElement("ContractTariff", false, 16, "  ");
            tariff.withAlignment(972);
            baseObjectPT.add(tariff);
            baseObjectPT.add(new BitElement("ContractSerialNumber", false, 32, " N° de série du contrat "));
            baseObjectPT.add(new BitElement("ContractCustomerInfoBitmap", true, 2, " Bitmap (\u2018xx\u2019b)\u00a0: \u201801\u2019b "));
            // The first child of the 2-bit CustomerInfo bitmap. No code is given, so the decoded
            // text depends on whatever code this constructor leaves.
            baseObjectPT.add(new BitElement("ContractCustomerProfile", false, 6, " Statut du titulaire ou Taux de réduction applicable Par pas de 5% "));
            baseObjectPT.add(new BitElement("ContractCustomerNumber", false, 32, " Numéro de client "));
            baseObjectPT.add(new BitElement("ContractPassengerInfoBitmap", true, 2, " Bitmap (\u2018xx\u2019b) "));
            baseObjectPT.add(new BitElement("ContractPassengerClass", false, 8, " Classe de service des voyageurs Numéro de profil des voyageurs ", 5555));
            baseObjectPT.add(new BitElement("ContractPassengerTotal", false, 8, " Nombre total de voyageurs "));
            baseObjectPT.add(new BitElement("ContractVehicleClassAllowed", false, 6, " Classes de véhicule autorisé ", 1111));
            baseObjectPT.add(new BitElement("ContractPaymentPointer(0..5)", false, 32, " Pointeurs sur les événements de paiement (4 octets) "));
            // 11 bits decoded by the payment-method table. Only ten values are named there.
            baseObjectPT.add(new BitElement("ContractPayMethod", false, 11, " Code mode de paiement ", 35383773));
            baseObjectPT.add(new BitElement("ContractServices", false, 16, " Services autorisés "));
            baseObjectPT.add(new BitElement("ContractPriceAmount", false, 16, " Montant total ", 81680085));
            baseObjectPT.add(new BitElement("ContractPriceUnit", false, 16, " Code de monnaie "));
            // Governs the seven ContractRestrict entries that follow, starting with two 11-bit
            // times.
            baseObjectPT.add(new BitElement("ContractRestrictionBitmap", true, 7, " Bitmap (\u2018xxx xxxx\u2019b) "));
            baseObjectPT.add(new BitElement("ContractRestrictStart", false, 11, " Heure de début de non validité dans la journée", 973));
            baseObjectPT.add(new BitElement("ContractRestrictEnd", false, 11, " Heure de fin de non validité dans la journée", 973));
            baseObjectPT.add(new BitElement("ContractRestrictDay", false, 8, " Jours de non validité dans la semaine "));
            baseObjectPT.add(new BitElement("ContractRestrictTimeCode", false, 8, " Code des périodes horaires de non validité dans la journée "));
            baseObjectPT.add(new BitElement("ContractRestrictCode", false, 8, " Code de restriction (Non spécifié par la pré-norme) "));
            baseObjectPT.add(new BitElement("ContractRestrictProduct", false, 16, " Produit de restriction (Non spécifié par la pré-norme) "));
            baseObjectPT.add(new BitElement("ContractRestrictLocation", false, 16, " Référence du lieu de restriction (Non spécifié par la pré-norme) "));
            // Governs nine entries, ending with the two 16-bit counters decoded through 99999 and
            // 111111.
            baseObjectPT.add(new BitElement("ContractValidityInfoBitmap", true, 9, " Bitmap (\u2018x xxxx xxxx\u2019b)\u00a0: \u20180 0000 0101\u2019b "));
            baseObjectPT.add(new BitElement("ContractValidityStartDate", false, 14, " Date de début de validité ", 974));
            baseObjectPT.add(new BitElement("ContractValidityStartTime", false, 11, " Heure de début de validité ", 973));
            baseObjectPT.add(new BitElement("ContractValidityEndDate", false, 14, " Date de fin de validité ", 974));
            baseObjectPT.add(new BitElement("ContractValidityEndTime", false, 11, " Heure de fin de validité ", 973));
            baseObjectPT.add(new BitElement("ContractValidityDuration", false, 8, " Durée de validité "));
            baseObjectPT.add(new BitElement("ContractValidityLimiteDate", false, 14, " Date limite de première utilisation ", 974));
            baseObjectPT.add(new BitElement("ContractValidityZones(0..10)", false, 8, " Numéros des zones autorisées (0 ou 1 octet) "));
            baseObjectPT.add(new BitElement("ContractValidityJourneys", false, 16, " Nombre de voyages autorisés (compteur) ", 99999));
            baseObjectPT.add(new BitElement("ContractPeriodJourneys", false, 16, " Nombre de voyages autorisés par période (compteur) ", 111111));
            // Governs the eight ContractJourney entries that follow.
            baseObjectPT.add(new BitElement("ContractJourneyData", true, 8, " Bitmap (\u2018xxxx xxxx\u2019b) "));
            baseObjectPT.add(new BitElement("ContractJourneyOrigin", false, 16, " Code lieu d\u2019origine "));
            baseObjectPT.add(new BitElement("ContractJourneyDestination", false, 16, " Code lieu de destination "));
            baseObjectPT.add(new BitElement("ContractJourneyRouteNumbers", false, 16, " Numéros des lignes autorisées (2 octets) "));
            baseObjectPT.add(new BitElement("ContractJourneyRouteVariants", false, 8, " Variantes aux numéros des lignes autorisées (1 octet) "));
            baseObjectPT.add(new BitElement("ContractJourneyRun", false, 16, " Référence du voyage "));
            baseObjectPT.add(new BitElement("ContractJourneyVia", false, 16, " Code lieu du via "));
            baseObjectPT.add(new BitElement("ContractJourneyDistance", false, 16, " Distance "));
            baseObjectPT.add(new BitElement("ContractJourneyInterchanges", false, 8, " Nombre de correspondances autorisées "));
            // Governs sale date, time, agent and device.
            baseObjectPT.add(new BitElement("ContractSaleData", true, 4, " Bitmap (\u2018xxxx\u2019b)\u00a0: \u20181101\u2019b "));
            baseObjectPT.add(new BitElement("ContractValiditySaleDate", false, 14, " Date de vente ", 974));
            baseObjectPT.add(new BitElement("ContractValiditySaleTime", false, 11, " Heure de vente ", 973));
            baseObjectPT.add(new BitElement("ContractValiditySaleAgent", false, 8, " Identification de l\u2019exploitant de vente "));
            baseObjectPT.add(new BitElement("ContractValiditySaleDevice", false, 16, " Identification du terminal de vente "));
            baseObjectPT.add(new BitElement("ContractStatus", false, 8, " \u00c9tat du contrat ", 6666));
            baseObjectPT.add(new BitElement("ContractLoyaltyPoints", false, 16, " Nombre de points de fidélité "));
            baseObjectPT.add(new BitElement("ContractAuthenticator", false, 16, " Code de contr\u00f4le de l\u2019int\u00e9grit\u00e9 des donn\u00e9es "));
            // The twentieth child of the top bitmap has size 0, so it consumes no bits and adds no
            // key.
            baseObjectPT.add(new BitElement("ContractData (0..255)", false, 0, " Données complémentaires "));

            return baseObjectPT;
        }


        public static ArrayList<BitElement> counterLayoutSimple() {
            ArrayList<BitElement> counterObject = new ArrayList<>();
            // There is no bitmap, so the single 24-bit field is read whole.
            counterObject.add(new BitElement("CounterVal", false, 24, " counter "));

            return counterObject;
        }

        public static ArrayList<BitElement> counterLayoutWithDate() {
            ArrayList<BitElement> counterObject = new ArrayList<>();
            // The fields total 5 + 14 + 5 = 24 bits. Code 44444 is not a case in decodeByCode, so
            // the passenger total decodes to the unknown text.
            counterObject.add(new BitElement("CounterVal",false, 5, " counter "));
            counterObject.add(new BitElement("CounterValidityEndDate",false, 14, " ",974));
            counterObject.add(new BitElement("CounterPassengerTotal", false,5, "  " ,44444));

            return counterObject;

        }

        public static ArrayList<BitElement> counterLayoutRelative() {
            ArrayList<BitElement> counterObject = new ArrayList<>();
            counterObject.add(new BitElement("CounterVal",false, 4, " counter "));
            // 17 bits, matching the size used by decodeValidityJourneyData for code 77777. The
            // whole layout totals 4 + 17 + 3 = 24 bits.
            counterObject.add(new BitElement("CounterRelativeEVD", false,17, " ",77777));
            counterObject.add(new BitElement("CounterPassengerTotal",false, 3, "  " ,44444));
            return counterObject;
        }

        public static ArrayList<BitElement> environmentLayout() {
            ArrayList<BitElement> objectEnvironment = new ArrayList<>();
            // The 6-bit version number precedes any bitmap. BmpGenerale then governs seven
            // entries, ending with EnvData and its two children. BitmapHolder governs eight
            // entries, ending with HolderData and its twelve children.
            objectEnvironment.add(new BitElement("EnvApplicationVersionNumber",false, 6, " Num\u00e9ro de version\u00a0de l\u2019application Billettique\u00a0 "));
            objectEnvironment.add(new BitElement("BmpGenerale",true, 7, " Bitmap "));
            objectEnvironment.add(new BitElement("EnvNetworkId",false, 24, " Identification du réseau "));
            objectEnvironment.add(new BitElement("EnvApplicationIssuerId",false, 8, " Identification de l\u2019\u00e9metteur et cr\u00e9ateur de l\u2019application Billettique "));
            objectEnvironment.add(new BitElement("EnvApplicationValidityEndDate",false, 14, " Date de fin de validit\u00e9 de l\u2019application Billettique ",974));
            objectEnvironment.add(new BitElement("EnvPayMethod",false, 11, "  ",35383773));
            objectEnvironment.add(new BitElement("EnvAuthenticator",false, 16, "  "));
            objectEnvironment.add(new BitElement("EnvSelectList",false, 32, " Bitmap de tableau de paramètre multiple "));
            objectEnvironment.add(new BitElement("EnvData",true, 2, " Bitmap "));
            objectEnvironment.add(new BitElement("EnvDataCardStatus",false, 1, " Statut de la carte ",  101010));
            objectEnvironment.add(new BitElement("EnvData2",false, 0, " Données supplémentaires "));
            objectEnvironment.add(new BitElement("BitmapHolder",true, 8, " Bitmap "));
            objectEnvironment.add(new BitElement("HolderName",true, 2, " Bitmap "));
            // The first of the two 85-bit name fields under the HolderName bitmap. With no code
            // given, the text depends on the constructor default.
            objectEnvironment.add(new BitElement("HolderSurname",false, 85, " Nom du porteur "));
            objectEnvironment.add(new BitElement("HolderForename",false, 85, " Prénom de naissance du porteur "));
            objectEnvironment.add(new BitElement("HolderBirth",true, 2, " Bitmap\u00a0: absent pour les cartes anonymes "));
            objectEnvironment.add(new BitElement("HolderBirthDate",false, 32, " Date de naissance "));
            objectEnvironment.add(new BitElement("HolderBirthPlace",false, 115, " Lieu de naissance (23 caractères) "));
            objectEnvironment.add(new BitElement("HolderBirthName",false, 85, " Nom de naissance du porteur (17 caractères) "));
            objectEnvironment.add(new BitElement("HolderIdNumber",false, 32, " Identifiant Porteur "));
            objectEnvironment.add(new BitElement("HolderCountryAlpha",false, 24, " Pays du titulaire "));
            objectEnvironment.add(new BitElement("HolderCompany",false, 32, " Société du titulaire "));
            BitElement profiles = new BitElement("HolderProfiles(0..4)",true, 4, " Nombre de profils (4 maximums) ");
            // This is the only element in these layouts given assignValue. It is followed by four
            // 4-element groups, each a 3-bit bitmap and three fields, and parseFields switches on
            // the last groups according to the 4-bit count.
            profiles.assignValue(4);
            objectEnvironment.add(profiles);
            objectEnvironment.add(new BitElement("HolderProfileBitmap",true, 3, " Bitmap "));
            objectEnvironment.add(new BitElement("HolderNetworkId",false, 24, " Réseau "));
            objectEnvironment.add(new BitElement("HolderProfileNumber",false, 8, " Numéro du profil ", 22222));
            objectEnvironment.add(new BitElement("HolderProfileDate",false, 14, " Date de fin de validité du profil ",974));
            objectEnvironment.add(new BitElement("HolderProfileBitmap2",true, 3, " Bitmap "));
            objectEnvironment.add(new BitElement("HolderNetworkId2",false, 24, " Réseau "));
            objectEnvironment.add(new BitElement("HolderProfileNumber2",false, 8, " Numéro du profil ", 22222));
            objectEnvironment.add(new BitElement("HolderProfileDate2",false, 14, " Date de fin de validité du profil ",974));
            objectEnvironment.add(new BitElement("HolderProfileBitmap3",true, 3, " Bitmap "));
            objectEnvironment.add(new BitElement("HolderNetworkId3",false, 24, " Réseau "));
            objectEnvironment.add(new BitElement("HolderProfileNumber3",false, 8, " Numéro du profils ",22222));
            objectEnvironment.add(new BitElement("HolderProfileDate3",false, 14, " Date de fin de validité du profil ",974));
            objectEnvironment.add(new BitElement("HolderProfileBitmap4",true, 3, " Bitmap "));
            objectEnvironment.add(new BitElement("HolderNetworkId4",false, 24, " Réseau "));
            objectEnvironment.add(new BitElement("HolderProfileNumber4",false, 8, " Numéro du profils ", 22222));
            objectEnvironment.add(new BitElement("HolderProfileDate4",false, 14, " Date de fin de validité du profil ",974));
            // Governs the twelve HolderData entries that follow, ending with four 14-bit dates.
            objectEnvironment.add(new BitElement("HolderData",true, 12, " Bitmap "));
            objectEnvironment.add(new BitElement("HolderDataCardStatus",false, 4, " Type de carte ",11111));
            objectEnvironment.add(new BitElement("HolderDataTeleReglement",false, 4, " Télérèglement "));
            objectEnvironment.add(new BitElement("HolderDataResidence",false, 17, " Ville du domicile "));
            objectEnvironment.add(new BitElement("HolderDataCommercialID",false, 6, " Produit carte "));
            objectEnvironment.add(new BitElement("HolderDataWorkPlace",false, 17, " Lieu de travail "));
            objectEnvironment.add(new BitElement("HolderDataStudyPlace",false, 17, " Lieu d'étude "));
            objectEnvironment.add(new BitElement("HolderDataSaleDevice",false, 16, " N° logique de SAM "));
            objectEnvironment.add(new BitElement("HolderDataAuthenticator",false, 16, " Signature "));
            objectEnvironment.add(new BitElement("HolderDataProfileStartDate1",false, 14, " Date de début de validité du statut ", 974));
            objectEnvironment.add(new BitElement("HolderDataProfileStartDate2",false, 14, " Date de début de validité du statut ", 974));
            objectEnvironment.add(new BitElement("HolderDataProfileStartDate3",false, 14, " Date de début de validité du statut ", 974));
            objectEnvironment.add(new BitElement("HolderDataProfileStartDate4",false, 14, " Date de début de validité du statut ", 974));
            return objectEnvironment;
        }


        public static ArrayList<BitElement> eventLayout() {
            ArrayList<BitElement> objectEvent = new ArrayList<>();
            // The date and time come before the 28-bit bitmap. That bitmap governs twenty-eight
            // entries, ending with EventData, whose 5-bit bitmap governs the last five fields.
            objectEvent.add(new BitElement("EventDateStamp",false, 14, " Date de l'événement ",974));
            objectEvent.add(new BitElement("EventTimeStamp",false, 11, " Heure de l\u2019\u00e9v\u00e8nement ", 973));
            objectEvent.add(new BitElement("Bitmap générale",true, 28, " Bitmap "));
            objectEvent.add(new BitElement("EventDisplayData",false, 8, " Données pour l'affichage "));
            objectEvent.add(new BitElement("EventNetworkId",false, 24, " Réseau "));
            // The 8-bit value is split by code 31415 into a transport-type nibble and a
            // movement-type nibble.
            objectEvent.add(new BitElement("EventCode",false, 8, " Nature de l'événement ", 31415));
            objectEvent.add(new BitElement("EventResult",false, 8, " Résultat "));
            objectEvent.add(new BitElement("EventServiceProvider",false, 8, " Identité de l'exploitant "));
            objectEvent.add(new BitElement("EventNotokCounter",false, 8, " Compteur événements anormaux "));
            objectEvent.add(new BitElement("EventSerialNumber",false, 24, " Numéro de série de l'événement "));
            objectEvent.add(new BitElement("EventDestination",false, 16, " Destination de l'usager "));
            objectEvent.add(new BitElement("EventLocationId",false, 16, " Lieu de l'événement "));
            objectEvent.add(new BitElement("EventLocationGate",false, 8, " Identification du passage "));
            objectEvent.add(new BitElement("EventDevice",false, 16, " Identificateur de l'équipement "));
            objectEvent.add(new BitElement("EventRouteNumber",false, 16, " Référence de la ligne "));
            objectEvent.add(new BitElement("EventRouteVariant",false, 8, " Ref d'une variante de la ligne "));
            objectEvent.add(new BitElement("EventJourneyRun",false, 16, " Course en cours "));
            objectEvent.add(new BitElement("EventVehiculeId",false, 16, " Identificateur du véhicule "));
            objectEvent.add(new BitElement("EventVehiculeClass",false, 8, " Type de véhicule utilisé "));
            objectEvent.add(new BitElement("EventLocaltionType",false, 5, " Endroit (gare, arrêt de bus) "));
            // A 240-bit field. When present, it moves every later field by 240 bits.
            objectEvent.add(new BitElement("EventEmployee",false, 240, " Code de l'employé impliqué "));
            objectEvent.add(new BitElement("EventLocationReference",false, 16, " Lieu de l'événement "));
            objectEvent.add(new BitElement("EventJourneyInterchanges",false, 8, " Nombre de correspondances "));
            objectEvent.add(new BitElement("EventPeriodJourneys",false, 16, " Nombre de voyages effectué "));
            objectEvent.add(new BitElement("EventTotalJourneys",false, 16, " Nb total de voyages effectué "));
            objectEvent.add(new BitElement("EventJourneyDistance",false, 16, " Distance parcourue "));
            objectEvent.add(new BitElement("EventPriceAmount",false, 16, " Montant en jeu ", 81680085));
            objectEvent.add(new BitElement("EventPriceUnit",false, 16, " Unité de montant en jeu "));
            objectEvent.add(new BitElement("EventContractPointer",false, 5, " Référence du contrat concerné "));
            objectEvent.add(new BitElement("EventAuthenticator",false, 8, " Code de sécurité "));
            objectEvent.add(new BitElement("EventData", true,5, " Bitmap "));
            objectEvent.add(new BitElement("EventDataDateFirstStamp",false, 14, " Date de 1ere montée ",974));
            objectEvent.add(new BitElement("EventDataTimeFirstStamp",false, 11, " Heure de première montée ", 973));
            objectEvent.add(new BitElement("EventDataSimulation",false, 1, " Dernière validation normal/dégradé ", 101010));
            objectEvent.add(new BitElement("EventDataTrip",false, 2, " Tronçon "));
            // The 2-bit direction goes through decodeRouteType, whose four cases cover every 2-bit
            // value.
            objectEvent.add(new BitElement("EventDataRouteDirection",false, 2, " Sens sur la ligne ", 7777));
            return objectEvent;
        }
        public static ArrayList<BitElement> celegoLayout() {
            // There are no bitmaps, so the fields are read back to back. Celego2D starts at bit
            // 360, Celego34 at 416, Celego35 at 424, CelegoChipType at 432 and CelegoRomVersion at
            // 440, for 448 bits in all.
            ArrayList<BitElement> objectCelego = new ArrayList<>();
            objectCelego.add(new BitElement("nothing",false, 360, " data we don't care about\u00a0 "));
            objectCelego.add(new BitElement("Celego2D",false, 8, " for celego must be 0 "));
            objectCelego.add(new BitElement("nothing2",false, 48, " data we don't care about\u00a0 "));
            objectCelego.add(new BitElement("Celego34",false, 8, " for celego must be 0 "));
            objectCelego.add(new BitElement("Celego35",false, 8, " for celego must be 00 "));
            objectCelego.add(new BitElement("CelegoChipType",false, 8, " or celego must be 3c"));
            objectCelego.add(new BitElement("CelegoRomVersion",false, 8, " for celego must be 10 "));
           return objectCelego;
        }



        public static ArrayList<BitElement> bestContractsLayout() {
            ArrayList<BitElement> objectBestContracts = new ArrayList<>();
            // The leading 4-bit count is a plain field, not a counter. Each of the eight groups is
            // governed by its own 3-bit bitmap, and a group with all parts present takes 24 + 16 +
            // 5 = 45 bits.
            objectBestContracts.add(new BitElement("BestContracts",false, 4, " Nombre de contrats effectifs "));
            objectBestContracts.add(new BitElement("BestContract1",true, 3, " Bitmap "));
            objectBestContracts.add(new BitElement("BestContractNetworkId1",false, 24, "  "));
            // The 16 bits are split by code 97220 into 4, 8 and 4 bits. Only the first nibble is
            // decoded, as a provider role.
            objectBestContracts.add(new BitElement("BestContractTariff1",false, 16, " Clé de tri contrat(4b)- Type du contrat(8b) - Priorité du contrat(4b) ", 97220));
            objectBestContracts.add(new BitElement("BestContractPointer1",false, 5, " Pointeur sur le contrat "));
            objectBestContracts.add(new BitElement("BestContract2",true, 3, " Bitmap "));
            objectBestContracts.add(new BitElement("BestContractNetworkId2",false, 24, "  "));
            objectBestContracts.add(new BitElement("BestContractTariff2",false, 16, " Clé de tri contrat(4b)- Type du contrat(8b) - Priorité du contrat(4b) ",97220));
            objectBestContracts.add(new BitElement("BestContractPointer2",false, 5, " Pointeur sur le contrat "));
            objectBestContracts.add(new BitElement("BestContract3",true, 3, " Bitmap "));
            objectBestContracts.add(new BitElement("BestContractNetworkId3",false, 24, "  "));
            objectBestContracts.add(new BitElement("BestContractTariff3",false, 16, " Clé de tri contrat(4b)- Type du contrat(8b) - Priorité du contrat(4b) ",97220));
            objectBestContracts.add(new BitElement("BestContractPointer3",false, 5, " Pointeur sur le contrat "));
            objectBestContracts.add(new BitElement("BestContract4",true, 3, " Bitmap "));
            objectBestContracts.add(new BitElement("BestContractNetworkId4",false, 24, "  "));
            objectBestContracts.add(new BitElement("BestContractTariff4",false, 16, " Clé de tri contrat(4b)- Type du contrat(8b) - Priorité du contrat(4b) ",97220));
            objectBestContracts.add(new BitElement("BestContractPointer4",false, 5, " Pointeur sur le contrat "));
            objectBestContracts.add(new BitElement("BestContract5",true, 3, " Bitmap "));
            objectBestContracts.add(new BitElement("BestContractNetworkId5",false, 24, "  "));
            objectBestContracts.add(new BitElement("BestContractTariff5",false, 16, " Clé de tri contrat(4b)- Type du contrat(8b) - Priorité du contrat(4b) ",97220));
            objectBestContracts.add(new BitElement("BestContractPointer5",false, 5, " Pointeur sur le contrat "));
            objectBestContracts.add(new BitElement("BestContract6",true, 3, " Bitmap "));
            objectBestContracts.add(new BitElement("BestContractNetworkId6",false, 24, "  "));
            objectBestContracts.add(new BitElement("BestContractTariff6",false, 16, " Clé de tri contrat(4b)- Type du contrat(8b) - Priorité du contrat(4b) ", 97220));
            objectBestContracts.add(new BitElement("BestContractPointer6",false, 5, " Pointeur sur le contrat "));
            objectBestContracts.add(new BitElement("BestContract7",true, 3, " Bitmap "));
            objectBestContracts.add(new BitElement("BestContractNetworkId7",false, 24, "  "));
            objectBestContracts.add(new BitElement("BestContractTariff7",false, 16, " Clé de tri contrat(4b)- Type du contrat(8b) - Priorité du contrat(4b) ",97220));
            objectBestContracts.add(new BitElement("BestContractPointer7",false, 5, " Pointeur sur le contrat "));
            objectBestContracts.add(new BitElement("BestContract8",true, 3, " Bitmap "));
            objectBestContracts.add(new BitElement("BestContractNetworkId8",false, 24, "  "));
            objectBestContracts.add(new BitElement("BestContractTariff8",false, 16, " Clé de tri contrat(4b)- Type du contrat(8b) - Priorité du contrat(4b) ",97220));
            objectBestContracts.add(new BitElement("BestContractPointer8",false, 5, " Pointeur sur le contrat "));
            return objectBestContracts;
        }
        public static ArrayList<BitElement> dummyCounterLayout() {
            ArrayList<BitElement> counterObjectPd = new ArrayList<>();
            // The fields total 4 + 14 + 6 = 24 bits. Code 88888 is not a case in decodeByCode, so
            // ContractDataPeriod decodes to the unknown text.
            counterObjectPd.add(new BitElement("dummy",false, 4, " counter "));
            counterObjectPd.add(new BitElement("ContractDataPeriod",false, 14, " ",88888 ));
            counterObjectPd.add(new BitElement("CounterVal",false, 6, "  "));
            return counterObjectPd;
        }

        public static ArrayList<BitElement> bufferSizeLayout() {
            ArrayList<BitElement> bufferSize = new ArrayList<>();
            // Seven 8-bit fields with no bitmap, 56 bits in all. With no code given to any entry,
            // each field's text depends on the constructor default.
            bufferSize.add(new BitElement("BufferSizeIndicator",false, 8, " Indication of the maximum number of bytes that can be modified in one session (buffer size indicator) \u00a0 "));
            bufferSize.add(new BitElement("Platform",false, 8, " chip type "));
            bufferSize.add(new BitElement("ApplicationType",false, 8, "  "));
            bufferSize.add(new BitElement("ApplicationSubType",false, 8, ""));
            bufferSize.add(new BitElement("SoftwareIssuer",false, 8, " "));
            bufferSize.add(new BitElement("SoftwareVersion",false, 8, " "));
            bufferSize.add(new BitElement("SoftwareRevision",false, 8, " "));

            return bufferSize;
        }
    }
}
