/*
 * Holds the static default tables for phone number checks. One table holds the prefix rewrites
 * that TelephoneNumberFixedFormat applies to the start of a number. The other, keyed by total
 * length including the '+', holds the prefixes that PhoneNumberFormatIsError accepts.
 */
package com.pribevan.mars.TelephoneVerify;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PhoneNumberRules {

    // 電話前綴字串 替換方法
    public static HashMap<String, String> phonePrefixReplacements = new HashMap<>();

    // 電話前綴 電話位數長度對應
    public static HashMap<Integer, List<String>> phoneLengthPrefixes = new HashMap<>();

    static {

        // +886
        phonePrefixReplacements.put("+88609", "+8869");
        // +82 kr
        phonePrefixReplacements.put("+8201", "+821");
        // 010
        phonePrefixReplacements.put("010", "+8210");
        // +60
        phonePrefixReplacements.put("+600", "+60");
        // +62
        phonePrefixReplacements.put("+6208", "+628");
        // +666
        phonePrefixReplacements.put("+6606", "+666");
        // +668
        phonePrefixReplacements.put("+6608", "+668");
        // +669
        phonePrefixReplacements.put("+6609", "+669");

        // 電話號碼長度
        phoneLengthPrefixes.put(11, Arrays.asList("+65", "+666", "+668", "+669"));
        // A prefix may appear under several lengths. For example, "+628" is accepted at 12, 13 or
        // 14 characters, so the 12-character "+62812345678" passes.
        phoneLengthPrefixes.put(12, Arrays.asList("+852", "+853", "+60", "+628", "+666", "+668", "+669"));
        phoneLengthPrefixes.put(13, Arrays.asList("+8869", "+821", "+60", "+628"));
        phoneLengthPrefixes.put(14, Collections.singletonList("+628"));//印尼
    }
}
