package com.fenlerel.connect.common.util;

/**
 * Binary units: each step is 1024 times the previous, so kb is 1024 and mb is 1048576 bytes.
 */
public enum SizeUnit {
    b(0),
    kb(10),
    mb(20),
    gb(30),
    tb(40),
    pb(50)
    ;
    public long sizeInBytes;

    SizeUnit(int power){
        // Powers of two up to 2^50 are exact as doubles, so the cast loses nothing.
        sizeInBytes = (long) Math.pow(2,power);
    }

    public long getSizeInBytes(){
        return sizeInBytes;
    }

    public long toBytes(long count){
        return count * getSizeInBytes();
    }


    /**
     * format the size in bytes to a string with a unit appended to the value
     */
    public static String format(Long sizeInBytes, boolean forceDivisible) {
        if (sizeInBytes != null && sizeInBytes == -1)
            return "-1";//preserve -1 special value

        if (sizeInBytes == null)
            return null;

        for (int i = 0; i < SizeUnit.values().length; i++) {
            SizeUnit unit = SizeUnit.values()[SizeUnit.values().length - i - 1];

            if ((forceDivisible && sizeInBytes % unit.sizeInBytes == 0 && (sizeInBytes != 0 || unit == b)) || (!forceDivisible && sizeInBytes / unit.sizeInBytes != 0)) {
                return (sizeInBytes / unit.sizeInBytes) + unit.name();
            }
        }
        return null;
    }

    public static String format(Long sizeInBytes) {
        if (sizeInBytes != null && sizeInBytes == -1)
            return "-1";//preserve -1 special value

        String ret;
        if (sizeInBytes == null) {
            ret = null;
        } else if ((ret = format(sizeInBytes, true)) != null) {
        } else if ((ret = format(sizeInBytes, false)) != null) {
        } else {
            ret = "0b";
        }
        return ret;
    }

    //the final precision of the formatted value is guaranteed to be 1 decimal
    public static String formatLoose(Long sizeInBytes) {
        try {
            for (int i = 0; i < values().length; i++) {
                SizeUnit unit = SizeUnit.values()[values().length - i - 1];
                if (unit == b)
                    return sizeInBytes + "b";

                if (sizeInBytes / unit.sizeInBytes >= 1) {
                    int val = (int) (sizeInBytes * 10 / unit.sizeInBytes);
                    return val / 10 + "," + val % 10 + " " + unit.name();
                }
            }
            return "0b";
        } catch (Throwable ignored) {
        }
        return "n/a?";
    }

    /**
     * parses a full size expression and returns the size in bytes. Might be composed of more units: eg: 5mb 800b
     */
    public static Long parse(String s) {
        if (s != null && s.equals("-1"))
            return -1l;//preserve -1 special value

        if (s == null || s.isEmpty())
            return null;
        long ret = 0;
        for (String token : s.split("\\s+"))
            ret += parseOne(token.trim());
        return ret;
    }

    /**
     * parses a single size expression and returns the size in bytes.
     */
    public static long parseOne(String sizeExpression) {
        // Largest unit first matters because every name ends in b: checking b first would leave
        // "5m" to parse from "5mb". Matching is case sensitive, and a token with no known suffix
        // counts as 0.
        for (int i = 0; i < values().length; i++) {
            SizeUnit unit = SizeUnit.values()[SizeUnit.values().length - i - 1];
            if (sizeExpression.endsWith(unit.name())) {
                String number = sizeExpression.substring(0, sizeExpression.length() - unit.name().length());
                return (Long.valueOf(number)) * unit.sizeInBytes;
            }
        }
        return 0;
    }
}
