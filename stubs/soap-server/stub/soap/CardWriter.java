/*
 * Part of the SOAP service stand-in (see SoapServer): plans the card writes of one reload from the
 * card's answers to READS, in the bit layouts the app decodes (ContractDecoder: best contracts
 * SFI 1E record 1, contracts SFI 09 records 1-4 as Basic (model 23) or Extended (model 32), counters
 * SFI 0A-0E record 1; bits MSB first, a bitmap governs the next elements from its last bit, dates
 * are days since 01/01/1997).
 */
package stub.soap;

import java.math.BigInteger;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

final class CardWriter {

    /** The reads the writes are planned from: best contracts, SFI 09 records 1-4, counters 0A-0E. */
    static final List<String> READS = Stream.of(Stream.of(read(0x1E, 1)), IntStream.rangeClosed(1, 4).mapToObj(record -> read(0x09, record)),
            IntStream.rangeClosed(0x0A, 0x0E).mapToObj(sfi -> read(sfi, 1))).flatMap(reads -> reads).toList();

    static String read(int sfi, int record) {
        return String.format("94B2%02X%02X00", record, sfi << 3 | 4);
    }

    static String update(int sfi, int record, String data) {
        return String.format("00DC%02X%02X%02X", record, sfi << 3 | 4, data.length() / 2) + data;
    }

    static boolean ok(String answer) {
        return answer != null && answer.toUpperCase().endsWith("9000");
    }

    /** A contract of SFI 09 as the app sees it: its record, its best-contracts key, its counted fields. */
    private static final class Contract {
        String hex;
        final int key, tariff, counted;

        Contract(String hex, int key) {
            this.hex = hex;
            this.key = key;
            String bits = bits(hex);
            int at = 7 + (bits.charAt(6) == '1' ? 8 : 0);
            tariff = bits.charAt(5) == '1' ? Integer.parseInt(bits.substring(at, at + 16), 2) : -1;
            counted = (key >> 4 & 0xFF) == 0x20 ? countedFields(bits) : 0;
        }
    }

    /**
     * The UPDATE RECORD commands that put the reload's product on the card: a pass (unused: no start,
     * end date 0, status 0) or a subscription (start, start + months - 1 day) as a Basic contract, in
     * place of the same product or in a new record; a trip book as an Extended contract with its
     * counter (10 trips a book), or more trips on the counter of the book already there. Contracts
     * with counters are put first (the app reads counters by contract position), then the
     * best-contracts record is rebuilt. Throws IllegalStateException with the message to show.
     */
    static List<String> commands(SoapServer.Reload reload, List<String> answers) {
        if (!ok(answers.get(0))) {
            throw new IllegalStateException("Lecture de la carte impossible.");
        }
        String best = bits(data(answers.get(0)));
        String[] old = new String[5];
        int[] pointer = new int[5];
        for (int record = 1, failures = 0; record <= 4; record++) { // a failed read takes no pointer
            if (ok(answers.get(record))) {
                old[record] = data(answers.get(record));
                pointer[record] = record - failures;
            } else {
                failures++;
            }
        }
        // 4-bit count, then 8 entries of a 3-bit bitmap (NetworkId 24, Tariff 16, Pointer 5);
        // entries that point at no record of SFI 09 are kept as they are
        Map<Integer, Integer> keys = new HashMap<>();
        List<String> kept = new ArrayList<>();
        for (int entry = 0, at = 4; entry < 8 && at + 3 <= best.length(); entry++) {
            String map = best.substring(at, at + 3);
            int start = at, slot = 0;
            at += 3 + (map.charAt(2) == '1' ? 24 : 0);
            Integer key = map.charAt(1) == '1' ? Integer.parseInt(best.substring(at, at += 16), 2) : null;
            Integer target = map.charAt(0) == '1' ? Integer.parseInt(best.substring(at, at += 5), 2) : null;
            for (int record = 1; record <= 4 && target != null; record++) {
                slot = old[record] != null && pointer[record] == target ? record : slot;
            }
            if (key != null && slot > 0) {
                keys.put(slot, key);
            } else if (!map.equals("000")) {
                kept.add(best.substring(start, at));
            }
        }
        List<Contract> contracts = new ArrayList<>();
        boolean[] visible = new boolean[5];
        Contract same = null;
        for (int record = 1; record <= 4; record++) {
            if (keys.containsKey(record) && !old[record].matches("0*")) {
                contracts.add(new Contract(old[record], keys.get(record)));
                visible[record] = true;
                same = same == null && contracts.get(contracts.size() - 1).tariff == reload.offer.tariff() ? contracts.get(contracts.size() - 1) : same;
            }
        }
        boolean fresh = same == null;
        int trips = 10 * reload.quantity, sale = days(LocalDate.now());
        if (reload.offer.kind() == SoapServer.TRIPS) {
            if (fresh) {
                contracts.add(same = new Contract(hex("1100011" + bin(5, 8) + bin(reload.offer.tariff(), 16) + bin(0, 8) + "0010001000"
                        + bin(sale, 14) + bin(0x0102, 16) + bin(5, 8) + bin(Math.min(trips, 127), 8) + bin(1, 5)), 0x200));
            }
        } else {
            LocalDate begin = reload.offer.kind() == SoapServer.PASS ? null : reload.start != null ? reload.start : LocalDate.now();
            String hex = hex("0110011" + bin(5, 8) + bin(reload.offer.tariff(), 16) + (begin == null ? "10" : "11" + bin(days(begin), 14))
                    + bin(begin == null ? 0 : days(begin.plusMonths(reload.quantity).minusDays(1)), 14) + bin(0, 8) + "000001000000" + bin(sale, 14));
            if (fresh) {
                contracts.add(same = new Contract(hex, 0x170));
            } else {
                same.hex = hex;
            }
        }
        if (contracts.size() > 4 || contracts.size() + kept.size() > 8) {
            throw new IllegalStateException("Plus de place sur la carte pour ce titre.");
        }
        List<Contract> ordered = new ArrayList<>();
        contracts.stream().filter(c -> c.counted > 0).forEach(ordered::add);
        contracts.stream().filter(c -> c.counted == 0).forEach(ordered::add);
        List<String> commands = new ArrayList<>();
        for (int record = 1; record <= 4; record++) { // the reload's own contract is written in any case
            String hex = record <= ordered.size() ? ordered.get(record - 1).hex : visible[record] ? "0".repeat(58) : old[record];
            if (hex != null && (!hex.equals(old[record]) || ordered.indexOf(same) == record - 1)) {
                commands.add(update(0x09, record, hex));
            }
        }
        StringBuilder newBest = new StringBuilder(bin(ordered.size() + kept.size(), 4));
        int counter = 0, counterIndex = -1;
        for (int i = 0; i < ordered.size(); i++) { // priority = position
            Contract contract = ordered.get(i);
            counterIndex = contract == same && contract.counted > 0 ? counter : counterIndex;
            counter += contract.counted;
            newBest.append("110").append(bin(contract.key & 0xFFF0 | Math.min(15, i + 1), 16)).append(bin(i + 1, 5));
        }
        if (reload.offer.kind() == SoapServer.TRIPS) {
            if (counterIndex < 0 || counterIndex > 4) {
                throw new IllegalStateException("Pas de compteur pour ce carnet sur la carte.");
            }
            String previous = ok(answers.get(5 + counterIndex)) ? data(answers.get(5 + counterIndex)) : "";
            int value = Math.min(0xFFFFFF, trips + (!fresh && previous.length() >= 6 ? Integer.parseInt(previous.substring(0, 6), 16) : 0));
            commands.add(update(0x0A + counterIndex, 1, String.format("%06X", value) + (previous.length() >= 58 ? previous.substring(6) : "0".repeat(52))));
        }
        String bestHex = hex(newBest.append(String.join("", kept)).append("000".repeat(8 - ordered.size() - kept.size())));
        if (!bestHex.equals(data(answers.get(0)))) {
            commands.add(update(0x1E, 1, bestHex));
        }
        return commands;
    }

    /** ContractDataPeriodicity and ContractDataSold present in an Extended contract (each takes a counter). */
    private static int countedFields(String bits) {
        int at = 7 + (bits.charAt(6) == '1' ? 8 : 0) + (bits.charAt(5) == '1' ? 16 : 0) + (bits.charAt(4) == '1' ? 32 : 0)
                + (bits.charAt(3) == '1' ? 8 : 0);
        if (bits.charAt(2) == '1') {
            at += 2 + (bits.charAt(at + 1) == '1' ? 14 : 0) + (bits.charAt(at) == '1' ? 14 : 0);
        }
        at += bits.charAt(1) == '1' ? 8 : 0;
        return bits.charAt(0) == '1' ? (bits.charAt(at + 3) == '1' ? 1 : 0) + (bits.charAt(at + 2) == '1' ? 1 : 0) : 0;
    }

    private static int days(LocalDate date) {
        return (int) ChronoUnit.DAYS.between(LocalDate.of(1997, 1, 1), date);
    }

    private static String data(String answer) {
        return answer.substring(0, answer.length() - 4).toUpperCase();
    }

    private static String bin(long value, int size) {
        String bits = Long.toBinaryString(value);
        return "0".repeat(Math.max(0, size - bits.length())) + bits.substring(Math.max(0, bits.length() - size));
    }

    private static String bits(String hex) {
        return hex.chars().mapToObj(c -> bin(Character.digit(c, 16), 4)).collect(Collectors.joining());
    }

    /** The bits as a 29-byte record (longer if they need it), zero-padded. */
    private static String hex(CharSequence bits) {
        String padded = bits + "0".repeat(Math.max(232, (bits.length() + 7) / 8 * 8) - bits.length());
        return new BigInteger("1" + padded, 2).toString(16).substring(1).toUpperCase();
    }
}
