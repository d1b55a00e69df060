/*
 * Two content cipher modes: toString returns each one's lowercase text, and GZ_RA marks a
 * gzip-compressed body.
 */
package cn.melbenex.sdk.crypto;

public enum CipherMode{
    RA("ra"),GZ_RA("gz_ra");
    private final String text;

    /**
     * Looks up by constant name, e.g. "GZ_RA", not by the lowercase text, and throws
     * IllegalArgumentException for an unknown name.
     */
    public static CipherMode fromName(String name) {
        return CipherMode.valueOf(CipherMode.class,name);
    }


    CipherMode(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    public static CipherMode[] copyValues() {
        return values().clone();
    }

}
