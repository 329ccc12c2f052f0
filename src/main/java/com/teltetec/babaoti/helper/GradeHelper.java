/*
 * Converts between grade codes and grade labels through two parallel arrays paired by index. Each
 * lookup is a linear scan that returns "" or -1 when nothing matches.
 */
package com.teltetec.babaoti.helper;

public final class GradeHelper {
    /**
     * KEYS and VALUES must keep the same length and order, since index i of one pairs with index i
     * of the other.
     */
    private static final String KEYS[] = { "30001", "30002", "30003", "30004", "30005"};
    private static final String VALUES[] = {"小学", "初中", "高中", "大学", "其他"};

    /**
     * Returns the static arrays themselves, which every GradeHelper shares.
     */
    public String[] getKeys() {
        return KEYS;
    }

    public String[] getValues() {
        return VALUES;
    }

    /**
     * equals is called on the array entry, so a null key returns "" without throwing; e.g. "30004"
     * gives "大学".
     */
    public String getValue(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) {
                return VALUES[i];
            }
        }
        return "";
    }

    public String getKey(String Value) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].equals(Value)) {
                return KEYS[i];
            }
        }
        return "";
    }

    public int getIndexByKey(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public int getIndexByValue(String value){
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
