/*
 * Static lookup from product codes such as "M40" to Telium product descriptions (name and range).
 * The table is built lazily on the first call to either accessor, and later calls reuse it. Each
 * product can also derive a filename prefix from its name, so catalogue files can be matched to a
 * product regardless of case.
 */
package com.alnolix.jllt.file.core.teliumparser.impl;

import com.alnolix.jllt.core.device.TeliumRange;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class ProductCodeUtils {

    /**
     * Immutable description of one product; instances are only created by add while the table is
     * built.
     */
    public static class TeliumProduct {

        private final String code;
        private final String name;
        private final TeliumRange range;

        private TeliumProduct(String code, String name, TeliumRange range) {
            this.code = code;
            this.name = name;
            this.range = range;
        }

        /**
         * Returns the product code.
         * 
         * @return the code
         */
        public String getCode() {
            return code;
        }

        /**
         * Returns the product name.
         * 
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the product range.
         * 
         * @return the range
         */
        public TeliumRange getRange() {
            return range;
        }

        /**
         * Returns the prefix of the names of this product's catalogues: the product name in upper
         * case, its spaces replaced by '_', followed by '_' (e.g. "ICT2XX_").
         * 
         * @return the prefix label
         */
        public String getPrefixLabel() {
            // Example: "iMP350 iSMP" gives "IMP350_ISMP_", and the generic entry "Generic" gives
            // "GENERIC_".
            return name.toUpperCase().replace(' ', '_').concat("_");
        }

        /**
         * @param filename a catalogue filename
         * @return true when the filename starts with the prefix label, ignoring case
         */
        public boolean isFilenamePrefixMatches(String filename) {
            // Only the filename needs upper-casing, because the prefix label is already upper
            // case. M11 and M13 share the name "E530 China", so a filename matching one also
            // matches the other.
            return filename != null && filename.toUpperCase().startsWith(getPrefixLabel());
        }
    }

    /**
     * Null until init runs; keyed by product code.
     */
    private static Map<String, TeliumProduct> map;

    /**
     * Each code appears once, so no entry overwrites another, but several names repeat under
     * different codes.
     */
    private static void init() {
        map = new HashMap<String, TeliumProduct>();
        add("M10", "E530", TeliumRange.LANDI);
        add("M11", "E530 China", TeliumRange.LANDI);
        add("M12", "E560 Oversea", TeliumRange.LANDI);
        add("M13", "E530 China", TeliumRange.LANDI);
        add("M14", "iUC280", TeliumRange.LANDI);
        add("M15", "iUC250", TeliumRange.LANDI);
        add("M16", "iUC285", TeliumRange.LANDI);
        add("M30", "EFT30 SMART", TeliumRange.T1);
        add("M31", "EFT930 B1", TeliumRange.T1);
        add("M32", "TWIN30", TeliumRange.T1);
        add("M33", "EFT930S", TeliumRange.T1);
        add("M34", "UCM", TeliumRange.T1);
        add("M35", "MA2G", TeliumRange.T1);
        add("M36", "ML30", TeliumRange.T1);
        add("M37", "SMART2", TeliumRange.T1);
        add("M38", "MR40", TeliumRange.T1);
        add("M39", "EFT930 BL2", TeliumRange.T1);
        add("M40", "iCT2xx", TeliumRange.T2);
        add("M41", "iPA280", TeliumRange.T2);
        add("M42", "iMP350 iSMP", TeliumRange.T2);
        add("M43", "iSC350", TeliumRange.T2);
        add("M44", "iWL2xx", TeliumRange.T2);
        add("M45", "iSC250", TeliumRange.T2);
        add("M46", "iPP3xx", TeliumRange.T2);
        add("M47", "iST150", TeliumRange.T2);
        add("M48", "iWL280", TeliumRange.T2);
        add("M49", "iUP250", TeliumRange.T2);
        add("M50", "iUC1xx", TeliumRange.T2);
        add("M51", "iWL350", TeliumRange.T2);
        add("M52", "iPP480", TeliumRange.T2);
        add("M53", "iSC480", TeliumRange.T2);
        add("M54", "iWB2xx", TeliumRange.T2);
        add("M55", "iUC180B", TeliumRange.T2);
        add("M56", "iCMP", TeliumRange.T2);
        add("M57", "iWE280", TeliumRange.T2);
        add("M58", "iMP450 iSMP2", TeliumRange.T2);
        add("M59", "iHC951", TeliumRange.T2);
        add("M60", "iHC9xx", TeliumRange.T2);
        add("M61", "iDE280", TeliumRange.T2);
        add("M62", "iUI120", TeliumRange.T2);
        add("M63", "iPP3xx PCIv4", TeliumRange.T2);
        add("M64", "iMP550 iSMP3 PCIv4", TeliumRange.T2);
        add("M65", "iUC160B", TeliumRange.T2);
        add("M66", "iMP652 iSMP4", TeliumRange.T2);
        add("M70", "Desk5000", TeliumRange.TETRA);
        add("M71", "Move5000", TeliumRange.TETRA);
        add("M72", "Lane5000", TeliumRange.TETRA);
        add("M73", "Desk3200", TeliumRange.TETRA);
        add("M74", "Desk3500", TeliumRange.TETRA);
        add("M75", "Move3500", TeliumRange.TETRA);
        add("M76", "Move2500", TeliumRange.TETRA);
        add("M77", "Lane7000", TeliumRange.TETRA);
        add("M78", "Link2xxx", TeliumRange.TETRA);
        add("M79", "Lane8000", TeliumRange.TETRA);
        add("M80", "Move5000-R2", TeliumRange.TETRA);
        add("M81", "Move3500-R2", TeliumRange.TETRA);
        add("M82", "Move3500-LE", TeliumRange.TETRA);
        // The generic catalogue (.MXX), for any range
        add("MXX", "Generic", TeliumRange.ALL);
    }

    /**
     * A repeated code would replace the earlier product, since the map keeps one entry per key.
     */
    private static void add(String code, String name, TeliumRange range) {
        TeliumProduct product = new TeliumProduct(code, name, range);
        map.put(code, product);
    }

    /**
     * Returns the products by code, in the order of the codes.
     */
    public static Map<String, TeliumProduct> getProductsMap() {
        if (map == null) {
            init();
        }
        // Returns a fresh TreeMap, so callers get codes in natural string order ("M10" through
        // "M82", then "MXX") and changes they make to it do not reach the shared table.
        return new TreeMap<String, TeliumProduct>(map);
    }

    /**
     * Returns null for an unknown code, and also for a null code, because HashMap accepts null as
     * a lookup key.
     */
    public static TeliumProduct getProductFromCode(String code) {
        if (map == null) {
            init();
        }
        TeliumProduct product = map.get(code);
        return product;
    }

}
